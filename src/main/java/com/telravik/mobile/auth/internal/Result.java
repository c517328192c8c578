/*
 * The outcome of an operation: its data on success, or the error that stopped it.
 */
package com.telravik.mobile.auth.internal;

import com.telravik.mobile.auth.error.BlzMobileAuthError;

/**
 * Each constructor sets exactly one of the two fields. Success is judged only by whether error is
 * null, so Result.data(null) counts as a success with null data, and so does Result.error(null).
 */
public class Result<T> {
    private final T data;
    private final BlzMobileAuthError error;

    public Result(T data) {
        this.data = data;
        this.error = null;
    }

    public Result(BlzMobileAuthError error) {
        this.data = null;
        this.error = error;
    }

    public static <T> Result<T> data(T data) {
        return new Result<>(data);
    }

    public static <T> Result<T> error(BlzMobileAuthError error) {
        return new Result<>(error);
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public T getData() {
        return data;
    }

    public BlzMobileAuthError getError() {
        return error;
    }
}
