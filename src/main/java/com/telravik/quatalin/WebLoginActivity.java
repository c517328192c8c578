/*
 * Shows a transparent, borderless dialog holding a WebView placed at caller-given pixel
 * coordinates, loads a login page in it and reports progress and results to a Unity game object
 * through UnityPlayer.UnitySendMessage. Unity drives a single shared instance through the static
 * methods: Init builds and shows it on the UI thread, Show and Hide toggle it, and Destroy
 * dismisses it and frees the WebView. After each page finishes, injected scripts report link rel
 * values, external URLs and the page state through WebLoginInterface; the state goes on to Unity
 * and, on an authenticator page, a code from a bound ITokenService is filled into the page. A
 * navigation to the fixed success URL ends the flow: the token is read from its query, kept, and
 * sent to Unity. Cookie and cache clears requested while no instance exists are stored as
 * preference flags and carried out by the next constructor.
 */
package com.telravik.quatalin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.telravik.bma.service.ITokenService;
import com.unity3d.player.UnityPlayer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class WebLoginActivity extends Dialog {
    private final static String TAG = "WebLoginActivity";

    /**
     * Values returned by GetWebViewActivityStatus. The constructor sets LOADING, onPageFinished
     * moves LOADING to READY_TO_DISPLAY, and the success redirect sets SUCCESS or ERROR; no method
     * here assigns CLOSED or PROCESSING.
     */
    public static final int STATUS_CLOSED              = 0;
    public static final int STATUS_LOADING             = 1;
    public static final int STATUS_READY_TO_DISPLAY    = 2;
    public static final int STATUS_PROCESSING          = 3;
    public static final int STATUS_SUCCESS   	         = 4;
    public static final int STATUS_ERROR               = 5;

    private static final String SUCCESS_URL = "http://localhost:0";
    private static final String TOKEN_PARAM = "?ST=";

    /**
     * The one instance the static methods act on; it is set by the constructor and again by Init's
     * runnable, and cleared by Destroy.
     */
    private static WebLoginActivity s_instance = null;

    private int m_nStatus;
    /**
     * Pixel position and size, truncated to int for the margins and the WebView's layout size.
     */
    private float m_x, m_y, m_width, m_height;
    /**
     * Set true only as the constructor's last step; IsWebLoginActivityReady reads it.
     */
    private boolean m_isReady = false;

    private RelativeLayout m_layout = null;
    /**
     * The Unity activity, used for display metrics, for starting intents and for posting work to
     * the UI thread.
     */
    Activity _this = null;
    private PassthroughWebView m_webView;

    private String m_sInitUrl = null;
    private String m_sGameObject = null;

    private WebLoginInterface m_webLoginInterface;

    private boolean m_bHasBreakingNews = false;
	/**
	 * Stays false in a new instance, so the WebView starts GONE until ShowWebView(true) runs.
	 */
	private boolean m_bSetAsVisible = false;

    private String m_sBreakingNewsTitle = "";
    private String m_sBreakingNewsBody = "";

    /**
     * Null until a success redirect that carries a token.
     */
    private String m_sWebToken = null;

    // Token Service Binding
    Object tokenLock = new Object();
    /**
     * m_tokenService and m_tokenServiceBound are read and written only under tokenLock, because
     * the connection callbacks and the bind, unbind and get methods can run at different times.
     */
    ITokenService m_tokenService;
    boolean m_tokenServiceBound = false;
    /**
     * Binding is asynchronous, so m_tokenService stays null, and TokenServiceGetCode returns null,
     * until onServiceConnected has run.
     */
    private final ServiceConnection m_tokenServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (tokenLock) {
                m_tokenService = ITokenService.Stub.asInterface(service);
            }
			Log.i(TAG, "m_tokenService = " + m_tokenService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (tokenLock) {
                m_tokenService = null;
            }
        }
    };

    public static void SetWebViewCountryCodeCookie(String countryCode, String gameObject)
    {
    }


 	/**
 	 * The dialog is not cancelable, so the back key does not dismiss it. Its window has a
 	 * transparent background, no dimming behind it, and top-left gravity, so only the WebView
 	 * rectangle covers the Unity view.
 	 */
 	@SuppressLint("NewApi")
    WebLoginActivity(Context context, String initUrl, String gameObject, float xVal, float yVal, float widthVal, float heightVal, String deviceUniqueIdentifier) {
    	super(context);
    	this.m_x = xVal;
    	this.m_y = yVal;
    	this.m_width = widthVal;
    	this.m_height = heightVal;
    	setCancelable(false);
    	ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
    	getWindow().setBackgroundDrawable(colorDrawable);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	this.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
        // The window feature must be requested before addContentView at the layout step, or
        // Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        // Log a message stating that onCreate was entered..
        Log.i(TAG, "onCreate()");
                
        // Assigned before the flag checks below, so ClearWebViewCookies and ClearURLCache find an
        // instance and clear now instead of deferring again.
        s_instance = this;
        _this = UnityPlayer.currentActivity;
        
        m_sInitUrl = initUrl;
        m_sGameObject = gameObject;

        // The override only logs each URL, including the javascript: URLs injected after each page
        // load.
        m_webView = new PassthroughWebView(UnityPlayer.currentActivity) {

            @Override
            public void loadUrl(String url)
            {
                Log.i(TAG, "WebView - loadUrl(" + "url="+url + ")");

                super.loadUrl(url);
            }
        };

        m_webView.setBackgroundColor(Color.TRANSPARENT);
        m_webView.setVerticalScrollBarEnabled(false);
        m_webView.setFocusable(true);
        m_webView.setFocusableInTouchMode(true);
        
        // These flags are set to true by ClearWebViewCookies or ClearURLCache when they were
        // called with no instance.
        boolean bClearCookies = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).getBoolean("clearCookies", false);
        if(bClearCookies==true)
        {
        	ClearWebViewCookies();
        }
        
        boolean bClearUrlCache = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).getBoolean("clearUrlCache", false);
        if(bClearUrlCache == true)
        {
        	ClearURLCache();
        }

        m_nStatus = STATUS_LOADING;

        // The holding layout spans the full display width and full height; the WebView sits inside
        // it at the given margins.
        Display display = _this.getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();


        // A new instance always has a null layout here, so this block runs once per construction.
        if(m_layout == null)
        {
            m_layout = new RelativeLayout(_this);

            RelativeLayout.LayoutParams frameLayout = new RelativeLayout.LayoutParams(w, ViewGroup.LayoutParams.FILL_PARENT);
            m_layout.setGravity(Gravity.TOP | Gravity.LEFT);
            addContentView(m_layout, frameLayout);
            m_layout.setFocusable(true);
            m_layout.setFocusableInTouchMode(true);
        }

        // Casts truncate: x=10.9, width=300.7 give a left margin of 10 and a width of 300.
        RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams((int)m_width, (int)m_height);
        webViewLayout.leftMargin = (int)m_x;
        webViewLayout.topMargin = (int)m_y;
        m_layout.addView(m_webView, webViewLayout);
        // Page console output goes to the log; returning true marks each message handled.
        m_webView.setWebChromeClient(new WebChromeClient () {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i(TAG, cm.message());
                return true;
            }
        });
        m_webView.setWebViewClient(new WebViewClient() {

           @Override
           public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "WebViewClient - shouldOverrideUrlLoading (" + "url="+url + ")");

                //Checking any relation to host domain sent to web view
                String reqHost = GetHostFromUrlString(url);
                // GetHostFromUrlString keeps only scheme and host, so each navigation to the
                // initial URL's scheme and host, whatever the path or port, sets the device id
                // cookie again.
                if( reqHost.equals(GetHostFromUrlString(m_sInitUrl)) ){
                    Log.i(TAG, "WebViewClient - Sending Device Id Cookie");
                    SendDeviceIdCookie(reqHost);
                }

                if( url.startsWith(SUCCESS_URL)) {
                    int iTokenStartIndex = url.indexOf(TOKEN_PARAM);
                    if( iTokenStartIndex != -1 ) {
                        m_sWebToken = url.substring(iTokenStartIndex+TOKEN_PARAM.length());

                        m_nStatus = STATUS_SUCCESS;
                        Log.i(TAG,"--------------------- token received ------------------------");
                        Log.i(TAG, "WebViewClient - shouldOverrideUrlLoading (token received)");

                        UnityPlayer.UnitySendMessage(m_sGameObject, "WebViewReceivedToken", m_sWebToken);

                    } else {
                      Log.i(TAG, "setting error for url " + url);
                        m_nStatus = STATUS_ERROR;
                    }

                   // Returning true stops the WebView from loading the local success URL, whether
                   // or not a token was found.
                   return true;
                }

                // Check for rel="external" links that are being tapped
                String linkRel = m_webLoginInterface.getRelStatus(url);
                // A tapped link recorded with rel "external" opens through ACTION_VIEW in another
                // app instead of the WebView. The table is filled only after a page finishes, so
                // links not yet reported fall through to a normal load.
                if(linkRel != null && !linkRel.equals(WebLoginInterface.INTERNAL) && linkRel.equals(WebLoginInterface.EXTERNAL)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    _this.startActivity(i);
                    return true;
                }

                return false;
           }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // This runs for every resource request, not just taps. For a URL recorded as
                // external an ACTION_VIEW intent is started; returning null leaves the request to
                // the WebView's normal loading.
                String linkRel = m_webLoginInterface.getRelStatus(url);
                if(linkRel != null && linkRel.equals(WebLoginInterface.EXTERNAL)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    _this.startActivity(i);
                    return null;
                }

                return super.shouldInterceptRequest(view, url);
            }

          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged; m_nStatus is not changed.
            Log.i(TAG, "WebViewClient - onReceivedError("
                + "errorCode=" + errorCode
                + " description=" + description
                + " failingUrl=" + failingUrl
                + ")");
          }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are never bypassed
                super.onReceivedSslError(view, handler, error);
            }

           @Override
           public void onPageFinished(WebView view, String url){
           	      Log.i(TAG, "WebViewClient - "
                               + "onPageFinished(" + "url="+url + ")"
                                + "  - Breaking news ?" + m_bHasBreakingNews);

                    // The panel is shown again on every page that finishes while the flag is set.
                    if(m_bHasBreakingNews) {
                    	ShowBreakingNews();
                    }

                    // Only LOADING is advanced, so a SUCCESS or ERROR set earlier by the redirect
                    // is kept.
                    if(m_nStatus == STATUS_LOADING) {
                        m_nStatus = STATUS_READY_TO_DISPLAY;
                    }

                // Collects every anchor with a rel attribute into a flat array [href0, rel0,
                // href1, rel1, ...] for relCallback.
                String js = "javascript:( function () { " +
                                "var result = document.querySelectorAll('a[rel]'); var urlMapping=[]; " +
                                "for(var i=0;i<result.length;++i) { " +
                                "urlMapping[2*i]=result[i].href;" +
                                "urlMapping[2*i+1]=result[i].rel } " +
                                "window.jsCallback.relCallback(urlMapping); " +
                                "} ) ()";
                view.loadUrl(js);

                // window.getExternalUrls is supplied by the page; its result goes to
                // relExternalCallback, which splits it on newlines.
                String jsExternal = "javascript:( function () { " +
                                "var result = window.getExternalUrls(); " +
                                "window.jsCallback.relExternalCallback(result); " +
                                "} ) ()";
                view.loadUrl(jsExternal);

                // Reads the trimmed data-embedded-state attribute of the first element that has
                // one; stateCallback passes it on to StateReceived.
                String stateJs = "javascript:( function () { " +
                        "var result = document.querySelector(\"[data-embedded-state]\").getAttribute(\"data-embedded-state\").trim(); " +
                        "window.jsCallback.stateCallback(result); " +
                        "} ) ()";
                view.loadUrl(stateJs);
           }
        });

        // Integrate PassThrough JavaScriptInterface
        m_webLoginInterface = new WebLoginInterface();
        // Registered under the name the injected scripts call, and before the first loadUrl, so
        // the first page can already reach it.
        m_webView.addJavascriptInterface(m_webLoginInterface , "jsCallback");
        // Without this listener, stateCallback stores the state but nothing reaches Unity.
        m_webLoginInterface.SetStateListener(this);

        WebSettings webSettings = m_webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(RenderPriority.HIGH);
        // LOAD_NO_CACHE makes each load go to the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        m_webView.loadUrl(m_sInitUrl);
        // m_bSetAsVisible is false in a new instance, so this hides the WebView until Unity calls
        // Show.
        m_webView.setVisibility(m_bSetAsVisible ? View.VISIBLE : View.GONE);

        // A failed bind is only logged; later TokenServiceGetCode returns null and no code is
        // filled in.
        if (TokenServiceBind() == false)
        {
           Log.i(TAG, "TokenServiceBind failed!");
        }

        m_isReady = true;
    }

    /**
     * Called from the JavaScript bridge thread, so WebView calls such as canGoBack are posted to
     * the UI thread. Unity receives the state, a "|", then "canGoBack" or nothing, e.g.
     * "S|canGoBack" or "S|".
     */
    public void StateReceived(String finalState){
        if(m_webView == null)
            return;

        Runnable unityRunnable = new Runnable() {
            public void run() {
                String result = finalState + "|" + (m_webView.canGoBack() ? "canGoBack" : "");
                Log.i(TAG, "WebViewClient - "
                              + "UnitySendMessage(" + "gameObject="+m_sGameObject
                                                    +" state="+result + ")");

                UnityPlayer.UnitySendMessage(m_sGameObject, "WebViewDidFinishLoad", result);
            }
        };
        UnityPlayer.currentActivity.runOnUiThread(unityRunnable);

        // Matches any state string that contains "STATE_AUTHENTICATOR", not only an exact value.
        if(finalState.contains("STATE_AUTHENTICATOR")) {
            Log.i(TAG, "WebViewClient - Authenticator page detected");

            _this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String code = TokenServiceGetCode();

                    // Pass credentials to WebView, only while it shows a page of the login host
                    if( code != null )
                    {
                        String fillJsString = String.format("javascript:( function () { " +
                                                            "var result = AppEmbeddedAuth.fill('%s'); } ) ()" ,code);

                        // The page's host is read at injection time on the UI thread, so a
                        // navigation away from the login host before this runs skips the fill.
                        if( m_webView != null && GetHostFromUrlString(m_webView.getUrl()).equals(GetHostFromUrlString(m_sInitUrl)) ){
                            m_webView.loadUrl(fillJsString);
                        }
                    }
                }
            });
        }
    }

	/**
	 * Each touch that reaches the dialog is forwarded to the Unity activity first. While region
	 * select is shown it returns false, leaving the event unconsumed by the dialog.
	 */
	@SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouchEvent(MotionEvent event) {  
        // Dispatching both Unity and webview
		UnityPlayer.currentActivity.dispatchTouchEvent(event);
        if(m_webView.regionSelectVisible) {
            return false;
        }
        
        return super.onTouchEvent(event);  
    }
    
    /**
     * The token service is unbound before the dialog closes, so a later bind starts from a cleared
     * state.
     */
    public void dismiss()
    {
        TokenServiceUnbind();
        super.dismiss();
    }

    public int GetWebViewActivityStatus(){
    	
	    	return m_nStatus;
	     
    }

    /**
     * The flag is stored before posting, so the runnable uses the latest request. It acts on
     * s_instance, so after Destroy it does nothing. Hiding uses INVISIBLE, which keeps the
     * WebView's space, while construction uses GONE.
     */
    public void ShowWebView(boolean isVisible)
    {
    	m_bSetAsVisible = isVisible;
    	Runnable runnableWebView = new Runnable()
	    {
	    	@Override
	        public void run()
	        {
                Log.i(TAG, "Setting WebView Visibility: " + m_bSetAsVisible);
	    		if(s_instance != null)
	    		{
                    if(m_bSetAsVisible) {
                        s_instance.m_webView.setVisibility(m_webView.VISIBLE);
                        s_instance.show();
                    }
                    else {
                        s_instance.m_webView.setVisibility(m_webView.INVISIBLE);
                        s_instance.hide();
                    }
	    		}
	        }
	    };
	    UnityPlayer.currentActivity.runOnUiThread(runnableWebView);
    }
    
    /**
     * With no instance, it only records a flag for the next constructor. Otherwise createInstance
     * must come before CookieSyncManager.getInstance, sync flushes the removal, and the flag is
     * reset.
     */
    public static void ClearWebViewCookies(){
    	if(s_instance == null)
    	{
    		// save bool and set to clear next time
    		PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).edit().putBoolean("clearCookies", true).commit();
    		return;
    	}
        Log.i(TAG, "ClearingWebViewCookies");
    	CookieSyncManager.createInstance(s_instance._this);
       	CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).edit().putBoolean("clearCookies", false).commit();
        
	}
	
	/**
	 * clearCache runs on the UI thread, where WebView calls must run; the flag is reset at once,
	 * before that runnable has run.
	 */
	public static void ClearURLCache(){
		
    	if(s_instance == null)
    	{
    		// save bool and set to clear next time
    		PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).edit().putBoolean("clearUrlCache", true).commit();
    		return;
    	}
        Log.i(TAG, "ClearingURLCache");
		s_instance._this.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
		      	 s_instance.m_webView.clearCache(true);
	        }
	    });
		PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).edit().putBoolean("clearUrlCache", false).commit();
		
	}

    /**
     * Returns null until the success redirect has delivered a token.
     */
    public String GetWebViewLoginCode() {
    	Log.i(TAG, "GetWebViewLoginCode");
		return m_sWebToken;
    }
    
    public void SetBreakingNews(String breakingNewsTitle, String breakingNewsBody, String shouldDisplay)
    {
    	 Log.i(TAG, "setting breaking news..?");
    	 // Only "true" (case-insensitive) enables the panel; null or any other text disables it.
    	 // The change shows at the next onPageFinished.
    	 m_bHasBreakingNews = Boolean.parseBoolean(shouldDisplay);
    	 m_sBreakingNewsTitle = breakingNewsTitle;
    	 m_sBreakingNewsBody = breakingNewsBody;
    }
    
    private void ShowBreakingNews()
    {
    	 Log.i(TAG, "showing breaking news in webview " + m_sBreakingNewsBody);
    	 
    	 // Both values are escaped because they go into double-quoted JavaScript arguments, e.g. a
    	 // title He said "hi" is sent as He said \"hi\".
    	 String breakingNewsJsString = String.format("javascript:( function () { " +
    			  "var result=InfoPanel.toggle(true, \"%s\", \"%s\"); } ) ()",EscapeJsString(m_sBreakingNewsTitle),EscapeJsString(m_sBreakingNewsBody));
    	 
    	 if( m_webView != null ){
    	     m_webView.loadUrl(breakingNewsJsString);
    	 }
    }

    // Escapes text placed inside a double quoted JavaScript string literal
    private static String EscapeJsString(String value)
    {
        // A null value stays null, and String.format writes it as the text null. Backslashes are
        // doubled first so the ones added for quotes and line breaks are not doubled again: a"b\
        // becomes a\"b\\.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
     
    
    private void SendDeviceIdCookie(String reqHost)
    {
    	// The cookie carries ANDROID_ID, lasts 315360000 seconds (3650 days) and has the secure
    	// flag, so it is sent only over HTTPS to the given scheme and host.
    	String androidId = Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        String cookieString = "device.id=" + androidId + "; max-age=315360000; secure;";
        CookieManager.getInstance().setCookie(reqHost, cookieString);
    }
    
    private String GetHostFromUrlString(String url){
    	String hostFromUrlString = "";
    	try {
    	    URL reqUrl = new URL(url);
    	    hostFromUrlString = reqUrl.getProtocol() + "://" + reqUrl.getHost(); 
    	} catch (MalformedURLException e) {
    	    Log.w(TAG, "MalformedURLException: " + e.getLocalizedMessage());
    	} 
    	
    	return hostFromUrlString;
    }

    /**
     * onTouchEvent reads this flag to decide whether the dialog handles a touch.
     */
    public void SetRegionSelectVisualState(boolean isVisible) {
        Log.i(TAG, "region select visual state " + isVisible);

        if(m_webView != null) {
            m_webView.regionSelectVisible = isVisible;
        }
    }

    /**
     * Back navigation is posted to the UI thread because WebView methods must run there.
     */
    public void GoBack() {
        _this.runOnUiThread(new Runnable(){
            public void run() {
                if(m_webView != null)
                    m_webView.goBack();
            }
        });
    }

    public String getGameObject(){
    	return m_sGameObject;
    }

    	/*********************************************************************************************
	 * 												     *
	 *			public/private functions designed to be driven by Unity			     *
	 *											     *
	 ********************************************************************************************/
    public static void Show()
    {
		// Show and Hide do nothing until Init's runnable has created an instance.
		if(s_instance != null)
		{
		    s_instance.ShowWebView(true);
		}
    }

    public static void Hide()
    {
		if(s_instance != null)
		{
		    s_instance.ShowWebView(false);
		}
    }

	/**
	 * The dialog and WebView are built on the UI thread, so this returns before the instance
	 * exists; IsWebLoginActivityReady stays false until the runnable has finished.
	 */
	public static void Init( String url, float xVal, float yVal, float widthVal, float heightVal, String deviceUniqueIdentifier, String gameObject) throws InterruptedException {

	    Runnable unityRunnable = new Runnable() {
	        public void run() {
	            s_instance = new WebLoginActivity(UnityPlayer.currentActivity, url, gameObject, xVal, yVal, widthVal, heightVal, deviceUniqueIdentifier);
	            s_instance.show();
	            Log.i(TAG, "Initializing web pane with " + s_instance.m_x + " " + s_instance.m_y + " " + s_instance.m_width + " " + s_instance.m_height);
	        }
	    };
	    UnityPlayer.currentActivity.runOnUiThread(unityRunnable);
	}

	public static void Destroy() {

	    	if (s_instance != null) {
	    	    Log.i(TAG, "static Destroying..");
	    	    // The WebView is captured before s_instance is cleared, so the posted destroy
	    	    // still reaches it after static calls already see no instance.
	    	    final WebView webView = s_instance.m_webView;
	    	    s_instance.dismiss();
	    	    s_instance = null;

	    	    Runnable unityRunnable = new Runnable() {
	    	        public void run() {
	    	            webView.destroy();
	    	        }
	    	    };
	    	    UnityPlayer.currentActivity.runOnUiThread(unityRunnable);
	    	}
	}
	     
	/**
	 * Returns 6 when there is no instance, a value outside the STATUS_ constants 0 to 5.
	 */
	public static int GetWebViewStatus() {
	    	if(s_instance != null ){
                return s_instance.GetWebViewActivityStatus();
            }

	        return 6;
	}

    public static boolean IsWebLoginActivityReady() {
        return (s_instance != null) && (s_instance.m_isReady);
    }

	public static String GetStoredLoginToken() {
		// Returns "" when no token has been stored or after DeleteStoredLoginToken.
		String loginToken = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).getString("loginToken", "");
		Log.i(TAG, "GetStoredLoginToken");
		return loginToken;
	}

	public static boolean SetStoredLoginToken( String loginToken ){
		boolean rc = false;

	    Log.i(TAG, "SetStoredLoginToken");
		// commit writes synchronously and returns whether the write succeeded.
		rc = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).edit().putString("loginToken", loginToken).commit();
		return rc;
	}

	public static void DeleteStoredLoginToken() {
		Log.i(TAG, "DeleteStoredLoginToken ");
		
		// Deletion stores "", which GetStoredLoginToken cannot tell apart from never having stored
		// a token.
		PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).edit().putString("loginToken", "").commit();
	}

        public static WebLoginActivity getInstance() {
            return s_instance;
        }

        /**
         * Returns null unless exactly one service matches the action. Otherwise it copies the
         * intent with that service's component set, because bindService needs an explicit intent
         * on Android 5.0 and later.
         */
        public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
            if (resolveInfo == null || resolveInfo.size() != 1) {
                return null;
            }

            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);

            return explicitIntent;
        }

    /**
     * Returns true at once if a service is already connected. Otherwise it returns bindService's
     * result, which is also kept in m_tokenServiceBound. Any exception, including one from a null
     * intent, is caught and leaves rc false.
     */
    private boolean TokenServiceBind() {
        Log.i(TAG, "TokenServiceBind");
        boolean rc = false;

        synchronized (tokenLock) {
            if (m_tokenService != null) {
                rc = true;
            }
            else
            {
                try {
                    Intent implicitIntent = new Intent(ITokenService.class.getName());
                    Intent intent = createExplicitFromImplicitIntent(getContext(), implicitIntent);
                    rc = m_tokenServiceBound = getContext().bindService(intent, m_tokenServiceConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    Log.i(TAG, "Binding to authenticator failed: " + e.toString());
                }
            }
        }
        return rc;
    }

    /**
     * Only unbinds after a successful bind; the finally clears both fields even if unbindService
     * throws.
     */
    private void TokenServiceUnbind() {
        Log.i(TAG, "TokenServiceUnbind");

        synchronized (tokenLock) {
            if (m_tokenServiceBound) {
                try {
                    getContext().unbindService(m_tokenServiceConnection);
                } catch (Exception e) {
                    Log.i(TAG, "Unbinding to authenticator failed: " + e.toString());
                } finally {
                    m_tokenService = null;
                    m_tokenServiceBound = false;
                }
            }
        }
    }

    /**
     * getToken is a remote call; it returns null when no service is connected or the call throws.
     */
    private String TokenServiceGetCode() {
        Log.i(TAG, "TokenServiceGetCode");
        String code = null;

        synchronized (tokenLock) {
            if (m_tokenService != null) {
                try {
                    code = m_tokenService.getToken();
                } catch (Exception e) {
                    Log.i(TAG, "Get code from authenticator failed: " + e.toString());
                }
            } else {
                Log.i(TAG, "m_tokenService = " + null);
            }
        }
        return code;
    }
}
