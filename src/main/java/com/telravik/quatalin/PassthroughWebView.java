package com.telravik.quatalin;

import android.content.Context;
import android.webkit.WebView;

/*
 * The web view of WebLoginActivity. Touches the dialog gets outside it are passed on to the game's
 * activity; while the page shows its region select, the dialog keeps them from its own handling.
 */
public class PassthroughWebView extends WebView {
    public boolean regionSelectVisible = false;

    public PassthroughWebView(Context context) {
        super(context);
    }
}
