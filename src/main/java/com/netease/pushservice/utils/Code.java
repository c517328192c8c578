/*
 * The result codes the push service and server put in replies and state messages, with the text
 * that describes each.
 */
package com.netease.pushservice.utils;

public class Code {

    public static String getDes(int code) {
        switch (code) {
            case 200: return "success";
            case 400: return "some accounts failed to bind again";
            case 440: return "domain has registered before";
            case 500: return "network is not available";
            case 510: return "connection to the server is lost";
            case 520: return "connect to the server failed";
            case 530: return "service is not connected";
            case 540: return "send failed: persistence error";
            case 550: return "send failed: illegal argument";
            case 560: return "send failed: mqtt error";
            default: return "unknown error";
        }
    }
}
