/*
 * An error reported to the app: its code, a message and, when an exception caused it, a context
 * naming that exception. Parcelable, so it travels in the result intent of a login screen.
 */
package com.telravik.mobile.auth.error;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BlzMobileAuthError implements Parcelable {
    private final ErrorCode errorCode;
    private final String message;
    private final ErrorContext errorContext;

    public BlzMobileAuthError(ErrorCode errorCode, String message, ErrorContext errorContext) {
        this.errorCode = errorCode;
        this.message = message;
        this.errorContext = errorContext;
    }

    /**
     * The Parcel is read in the order writeToParcel writes it. valueOf throws
     * IllegalArgumentException for a code name that no ErrorCode has.
     */
    protected BlzMobileAuthError(Parcel in) {
        errorCode = ErrorCode.valueOf(in.readString());
        message = in.readString();
        String exception = in.readString();
        // A null exception string marks that there is no context. In that case no context message
        // was written, so the fourth string is read only when an exception string is present.
        errorContext = exception == null ? null : new ErrorContext(exception, in.readString());
    }

    public int getCode() {
        return errorCode.getCode();
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return the exception behind the error, or null when there was none
     */
    public ErrorContext getErrorContext() {
        return errorContext;
    }

    /**
     * Builds something like
     * {"code":10004,"name":"SECURITY_UNABLE_TO_DECRYPT_AUTH_TOKEN","message":"..."}. The context
     * is nested as an object by parsing its own JSON string. org.json drops a key whose value is
     * null, so a null message leaves no "message" key.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", getCode());
            json.put("name", errorCode.name());
            json.put("message", message);
            if (errorContext != null) {
                json.put("context", new JSONObject(errorContext.toJson()));
            }
        } catch (JSONException e) {
            // The checked JSONException is wrapped so that toJson and toString declare none.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return "BlzMobileAuthError" + toJson();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(errorCode.name());
        dest.writeString(message);
        // Writes null when there is no context. The Parcel constructor relies on this marker to
        // know whether a context message follows.
        dest.writeString(errorContext == null ? null : errorContext.exception);
        if (errorContext != null) {
            dest.writeString(errorContext.message);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BlzMobileAuthError> CREATOR = new Creator<BlzMobileAuthError>() {
        @Override
        public BlzMobileAuthError createFromParcel(Parcel in) {
            return new BlzMobileAuthError(in);
        }

        @Override
        public BlzMobileAuthError[] newArray(int size) {
            return new BlzMobileAuthError[size];
        }
    };

    /**
     * The class and message of the exception that caused an error.
     */
    public static class ErrorContext {
        private final String exception;
        private final String message;

        public ErrorContext(String exception, String message) {
            this.exception = exception;
            this.message = message;
        }

        /**
         * Either name is left out of the JSON when its value is null.
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("exception", exception);
                json.put("message", message);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json.toString();
        }
    }
}
