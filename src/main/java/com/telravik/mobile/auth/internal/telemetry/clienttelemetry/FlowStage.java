/*
 * The stage of a login flow a telemetry event reports.
 */
package com.telravik.mobile.auth.internal.telemetry.clienttelemetry;

public enum FlowStage {
    INIT,
    SWITCH,
    CANCEL,
    COMPLETE
}
