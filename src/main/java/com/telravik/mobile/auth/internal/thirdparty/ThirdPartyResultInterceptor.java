/*
 * Receives an ACTION_VIEW completion URL from a third-party login. WebCompletionParser pulls out
 * the token, account id, encryption flag and flow tracking id. These go as extras to the
 * explicit-region or implicit-region auth activity, chosen by a config flag. The interceptor then
 * finishes, so it only ever passes data along and holds no state.
 */
package com.telravik.mobile.auth.internal.thirdparty;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.internal.authenticate.AuthActivity;
import com.telravik.mobile.auth.internal.authenticate.explicit.ExplicitRegionAuthActivity;
import com.telravik.mobile.auth.internal.authenticate.implicit.ImplicitRegionAuthActivity;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.WebCompletionParser;

/**
 * Intercepts authentication url's, parses them out and passes along the data to the corresponding
 * region auth {@link androidx.appcompat.app.AppCompatActivity}.
 */
public class ThirdPartyResultInterceptor extends AppCompatActivity
{
    private static final String TAG = ThirdPartyResultInterceptor.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();

        // A launch with any other action, or with no action at all, closes the activity and
        // forwards nothing.
        if (intent.getAction() == null || !intent.getAction().equals(Intent.ACTION_VIEW))
        {
            //If we reach here, something went very wrong with flow setup.
            finish();
            return;
        }
        
        Uri data = intent.getData();

        WebCompletionParser webCompletionParser = new WebCompletionParser(data);

        String externalLoginToken = webCompletionParser.getToken();
        String accountId = webCompletionParser.getAccountId();
        boolean isTokenEncrypted = webCompletionParser.isEncrypted();
        String flowTrackingId = webCompletionParser.getFlowTrackingId();
        
        //If the completion url has no flowTrackingId, fall back to the last saved flowTrackingId
        if(flowTrackingId.isEmpty())
        {
            Logger.error(TAG, "ThirdParty completion url missing flowTrackingId");
            
            // When the URL has no tracking id, the id saved by the flow component for this context
            // is used; the error log above still records that the URL lacked it.
            flowTrackingId = MobileAuth
                    .getInstance()
                    .getFlowComponent(this)
                    .getFlowTrackingId();
        }
        
        boolean usesExplicitRegions = MobileAuth.getInstance().getMobileAuthConfig().usesExplicitRegions();
        // Both target activities get the same four extras; only this config flag decides which one
        // handles the result.
        Class regionSpecificActivity = usesExplicitRegions ? ExplicitRegionAuthActivity.class :
                ImplicitRegionAuthActivity.class;
        
        Intent authenticateIntent = new Intent(this, regionSpecificActivity);

        Bundle extras = new Bundle();
        // The keys are AuthActivity's own, which its handleThirdPartyLoginResult reads back.
        extras.putString(AuthActivity.EXTRA_EXTERNAL_LOGIN_TOKEN, externalLoginToken);
        extras.putString(AuthActivity.EXTRA_EXTERNAL_LOGIN_ACCOUNT_ID, accountId);
        extras.putBoolean(AuthActivity.EXTRA_EXTERNAL_LOGIN_IS_ENCRYPTED, isTokenEncrypted);
        extras.putString(AuthActivity.EXTRA_EXTERNAL_LOGIN_FLOW_TRACKING_ID, flowTrackingId);
        authenticateIntent.putExtras(extras);

        startActivity(authenticateIntent);
        // Finishing takes the interceptor off the back stack, so pressing back does not return to
        // it.
        finish();
    }
}
