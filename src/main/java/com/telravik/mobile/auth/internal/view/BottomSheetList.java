/*
 * Shows a list of options in a bottom sheet dialog and reports which option the user tapped
 * through an RxJava stream. When the dialog is created, subclasses first read their arguments,
 * then build view models, then add one child view per model into the options container.
 * initializeClickableOptions then links each child's view id to the model at the same position. A
 * tap sends that model to onItemSelected subscribers and dismisses the dialog, and dismissal
 * clears the subscriptions held in disposables.
 */
package com.telravik.mobile.auth.internal.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telravik.mobile.auth.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public abstract class BottomSheetList<VM> extends BottomSheetDialogFragment implements View.OnClickListener {

  /**
   * A PublishSubject keeps no history, so a tap reaches only subscribers that were already
   * attached when it happened.
   */
  private final PublishSubject<VM> itemSelectedSubject = PublishSubject.create();

  protected CompositeDisposable disposables = new CompositeDisposable();

  private View rootView;

  private List<VM> viewModels = new ArrayList<>();

  private SparseArray<VM> viewModelMap = new SparseArray<>();

  @Override
  @SuppressWarnings("PMD.AccessorMethodGeneration")
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
    LayoutInflater inflater = LayoutInflater.from(getContext());
    rootView = inflater.inflate(R.layout.mobile_auth_bottom_sheet_list, null, false);
    LinearLayout container =
        rootView.findViewById(R.id.mobile_auth_bottom_sheet_options_container);
    dialog.setContentView(rootView);

    // The order matters here. Arguments are parsed before models are generated, and viewModels is
    // assigned before addChildren so that initializeClickableOptions can index into it.
    parseArgs();

    viewModels = generateViewModels();

    addChildren(container);

    return dialog;
  }

  @Override
  public void onClick(View view) {
    itemSelectedSubject.onNext(viewModelMap.get(view.getId()));
    getDialog().dismiss();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // clear, unlike dispose, leaves the composite usable, so subscriptions added after a later
    // show are still tracked.
    disposables.clear();
  }

  public List<VM> getViewModels() {
    return viewModels;
  }

  public View getRootView() {
    return rootView;
  }

  /**
   * Initialize the clickable options.
   *
   * @param container parent layout of the options. The container must have the id
   *                  "bottom_sheet_options_container".
   */
  protected void initializeClickableOptions(final ViewGroup container) {
    if (container == null) {
      throw new IllegalStateException(
          "The class extending BottomSheetList is required"
              + " to have a ViewGroup in the layout with the id \"bottom_sheet_options_container\""
      );
    }
    // Child i is paired with viewModels.get(i), so the container must hold no more children than
    // there are models. Each child also needs its own id, because children sharing an id, for
    // example several with no id, all map to the last model put.
    for (int i = 0; i < container.getChildCount(); ++i) {
      View view = container.getChildAt(i);
      // Add view IDs and corresponding view models to trace clicks to view models
      viewModelMap.put(view.getId(), viewModels.get(i));
      view.setOnClickListener(this);
    }
  }

  public Observable<VM> onItemSelected() {
    return itemSelectedSubject;
  }

  protected abstract int getItemLayoutResId();

  protected abstract void parseArgs();

  protected abstract List<VM> generateViewModels();

  protected abstract void addChildren(ViewGroup container);
}
