/*
 * Reads a Retrofit response: its body when it succeeded, its error body when it did not.
 */
package com.telravik.mobile.auth.internal.utils;

import com.telravik.mobile.auth.internal.error.HttpResponseException;

import java.io.IOException;

import retrofit2.Response;

public class RetrofitUtil {
    private RetrofitUtil() {
    }

    public static <T> T getResponseObject(Response<T> response) throws HttpResponseException {
        if (!response.isSuccessful() || response.body() == null) {
            throw new HttpResponseException(getErrorBody(response), response.code());
        }
        return response.body();
    }

    public static String getErrorBody(Response<?> response) {
        try {
            return response.errorBody() == null ? null : response.errorBody().string();
        } catch (IOException e) {
            return null;
        }
    }
}
