/*
 * What lives as long as the SDK's config: the config itself, the telemetry sender and the account
 * manager.
 */
package com.telravik.mobile.auth.internal.di;

import android.content.Context;

import com.telravik.mobile.auth.MobileAuthConfig;
import com.telravik.mobile.auth.internal.account.manager.MasdkAccountManager;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.ClientTelemetrySender;

/**
 * AccountInfoUpdater reaches the account manager through
 * MobileAuth.getInstance().getConfigComponent(). Each component creates its own telemetry sender
 * and account manager, so two components do not share those objects.
 */
public class ConfigComponent {
    private final MobileAuthConfig config;
    private final ClientTelemetrySender clientTelemetrySender;
    private final MasdkAccountManager masdkAccountManager;

    /**
     * The context is used only to build the account manager. The config is kept as passed, not
     * copied.
     */
    public ConfigComponent(Context context, MobileAuthConfig config) {
        this.config = config;
        clientTelemetrySender = new ClientTelemetrySender();
        masdkAccountManager = new MasdkAccountManager(context);
    }

    public MobileAuthConfig getConfig() {
        return config;
    }

    public ClientTelemetrySender getClientTelemetrySender() {
        return clientTelemetrySender;
    }

    public MasdkAccountManager getMasdkAccountManager() {
        return masdkAccountManager;
    }
}
