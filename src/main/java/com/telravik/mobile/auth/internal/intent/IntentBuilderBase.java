/*
 * Base for fluent builders that put together an Intent aimed at a given Activity class and launch
 * it from the calling Activity. All settings go through one IntentWriter into the same Intent.
 * Subclasses implement getThis so that chained setters such as setWebFlowType return the subclass
 * type.
 */
package com.telravik.mobile.auth.internal.intent;

import android.app.Activity;
import android.content.Intent;

import com.telravik.mobile.auth.internal.authenticate.WebFlowType;

public abstract class IntentBuilderBase<B extends IntentBuilderBase>
{
    private final Activity activity;
    private final IntentWriter intentWriter;

    protected IntentBuilderBase(Activity activity, Class activityClass)
    {
        this.activity = activity;
        intentWriter = new IntentWriter(
                new Intent(activity, activityClass));
        // FLAG_ACTIVITY_CLEAR_TOP makes Android bring back an existing instance of the target in
        // the task, closing the activities above it, instead of stacking a new copy.
        intentWriter.getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentWriter.setAppPackageName(activity.getPackageName());
    }

    /**
     * @return The created intent.
     */
    public Intent getIntent()
    {
        return intentWriter.getIntent();
    }

    /**
     * Sets the type of web flow to be used by the Activities
     * started by this library.
     *
     * @param webFlowType The type of web flow to use.
     */
    public B setWebFlowType(WebFlowType webFlowType)
    {
        intentWriter.setWebFlowType(webFlowType);
        return getThis();
    }

    /**
     * Returns itself, generic to allow for method chaining on subclasses.
     * Allows sub-classes to return correct type.
     */
    protected abstract B getThis();

    /**
     * Calls the {@link Activity#startActivityForResult(Intent, int)} method,
     * on the intent built from this class.
     *
     * @param requestCode An int to track which request this is.
     */
    public void startActivityForResult(int requestCode)
    {
        // Launches the Intent as it stands when called, so every setter must run before this.
        activity.startActivityForResult(getIntent(), requestCode);
    }
}
