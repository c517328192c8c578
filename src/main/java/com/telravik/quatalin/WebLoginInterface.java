/*
 * Collects what the scripts injected after each page load send back, and answers lookups from the
 * activity. relCallback and relExternalCallback fill a URL-to-rel table that the navigation hooks
 * query through getRelStatus; stateCallback stores the page state and forwards it to the
 * registered WebLoginActivity. The callbacks run on the WebView's JavaScript bridge thread while
 * lookups come from WebViewClient callbacks, and Hashtable's synchronized methods serve both.
 * Entries pile up across pages and are never removed.
 */
package com.telravik.quatalin;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Hashtable;

class WebLoginInterface
    {
        private final static String TAG = "WebLoginInterface";

        private Hashtable<String,String> m_relStatus = new Hashtable<String,String>();
        private String m_sState = null;
        static final String INTERNAL = "internal";
        static final String EXTERNAL = "external";
        private WebLoginActivity m_activity;

        @JavascriptInterface
        public void relCallback(String[] jsResult)
        {
            Log.i(TAG, "WebViewPluginInterface - relCallback("
                  + "jsResult="+jsResult.length + ")");

            String linkHref;
            String linkRel;

            // NOTE: the array returned is a combination of sets of two strings
            // first string = url
            // second string = url rel
            for(int i=0;i<jsResult.length;i+=2) {
                linkHref = jsResult[i];
                linkRel = jsResult[i+1];

                // A later pair for the same href overwrites the earlier rel.
                m_relStatus.put(linkHref, linkRel);
            }
        }

        @JavascriptInterface
        public void relExternalCallback(String jsResult)
        {
            Log.i(TAG, "WebViewPluginInterface - relExternalallback("
                  + "jsResult="+jsResult + ")");

            // External urls arrive as a newline separated list
            String[] externalUrls = jsResult.split("\\n");

            // This script runs after the rel script, so a URL listed here ends up as external even
            // if its anchor had another rel. An empty result adds "" as a key.
            for(int i=0; i<externalUrls.length; ++i)
            {
                Log.i(TAG, "external url " + externalUrls[i]);
                m_relStatus.put(externalUrls[i], EXTERNAL);
            }
        }

        @JavascriptInterface
        public void stateCallback(String jsResult)
        {
            Log.i(TAG, "WebViewPluginInterface - stateCallback("
                  + "jsResult="+jsResult + ")");

            m_sState = jsResult;
            if(m_activity != null) {
                m_activity.StateReceived(m_sState);
            }
        }

        public String getRelStatus(String url) {
           String result = null;

           if (m_relStatus.containsKey(url)) {
               result = m_relStatus.get(url);
           }
           else if (m_relStatus.containsKey(url + "/")) {
               result = m_relStatus.get(url + "/");
           }
           else if( url.length() > 1 && url.endsWith("/") ){
               // Check for short url matches as well
               String shortUrl = url.substring(0, url.length() - 1);
               if( m_relStatus.containsKey(shortUrl) ) {
                   result = m_relStatus.get(shortUrl);
               }
           }
           else
           {
               result = null;
           }

           return result;
        }

        public String getState() {
            return m_sState;
        }

        public void SetStateListener(WebLoginActivity _activity) {
            m_activity = _activity;
        }
    }
