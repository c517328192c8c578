/*
 * Why an event failed: the server's code and its description.
 */
package com.netease.pushservice.event;

public class Error {
    private int errorType;
    private String errorDes;

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public void setErrorDes(String errorDes) {
        this.errorDes = errorDes;
    }
}
