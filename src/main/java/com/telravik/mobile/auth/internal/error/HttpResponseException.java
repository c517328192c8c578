/*
 * An HTTP answer that was not a success: its status code, with the body it carried as message.
 */
package com.telravik.mobile.auth.internal.error;

public class HttpResponseException extends BlzMobileAuthException {
    private final int code;

    public HttpResponseException(String errorBody, int code) {
        super("HTTP " + code + ": " + errorBody);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
