/*
 * An HTTP answer that was not a success: its status code and the body it carried, as message.
 */
package com.telravik.mobile.auth.internal.error;

public class HttpResponseException extends BlzMobileAuthException {
    public HttpResponseException(String errorBody, int code) {
        super("HTTP " + code + ": " + errorBody);
    }
}
