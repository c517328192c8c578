/*
 * Posts a flow's telemetry events to the telemetry address of a region: the one given, or the
 * region the last event went to. Sending is best effort; a failure is only logged.
 */
package com.telravik.mobile.auth.internal.telemetry.clienttelemetry;

import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.internal.authenticate.WebFlowType;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.region.Region;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The region is kept between calls on one instance. sendToCurrentRegion and sendError reach a
 * server only after a sendToRegion on the same sender; before that, send logs a warning and drops
 * the event.
 */
public class ClientTelemetrySender {
    public static final String TAG = ClientTelemetrySender.class.getSimpleName();

    /**
     * Each sender has its own OkHttp client, with its own connection pool and dispatcher.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private Region currentRegion;

    public void sendToRegion(Region region, String flowTrackingId, WebFlowType webFlowType, FlowStage flowStage) {
        // The region is stored even when it is null. Every later send is then dropped until
        // sendToRegion is called with a region.
        currentRegion = region;
        send(new FormBody.Builder().add("flowStage", flowStage.name()), flowTrackingId, webFlowType);
    }

    public void sendToCurrentRegion(String flowTrackingId, WebFlowType webFlowType, FlowStage flowStage) {
        send(new FormBody.Builder().add("flowStage", flowStage.name()), flowTrackingId, webFlowType);
    }

    public void sendError(String flowTrackingId, WebFlowType webFlowType, BlzMobileAuthError error) {
        // An error event carries the error's code in place of a flow stage.
        send(new FormBody.Builder().add("errorCode", String.valueOf(error.getCode())), flowTrackingId, webFlowType);
    }

    /**
     * Every form ends with flowTrackingId and webFlowType after the event's own field.
     * String.valueOf sends a null tracking id as the text "null", and webFlowType must not be
     * null.
     */
    private void send(FormBody.Builder body, String flowTrackingId, WebFlowType webFlowType) {
        if (currentRegion == null) {
            Logger.warn(TAG, "[send] No region to send telemetry to");
            return;
        }
        Request request = new Request.Builder()
                .url(currentRegion.getTassadarEnvironment() + "telemetry")
                .post(body.add("flowTrackingId", String.valueOf(flowTrackingId)).add("webFlowType", webFlowType.name()).build())
                .build();
        // enqueue returns at once and runs the call and its callbacks on OkHttp's threads, so the
        // caller never waits.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.warn(TAG, "[send] Telemetry not sent: %s", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any status counts as done. Closing the response releases its connection.
                response.close();
            }
        });
    }
}
