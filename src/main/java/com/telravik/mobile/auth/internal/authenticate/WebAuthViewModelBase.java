/*
 * Holds the shared state of a web login flow and turns a finished LoginResult into a completion
 * Intent. A region resolver fills the selected region through the RegionListener callbacks, which
 * also feed onRegionSelected. completeLogin checks for cancellation and failure, handles an
 * optional account merge, decrypts the token, then builds and validates the account and stores it
 * on success. Every path ends in terminateFlow, which sends telemetry, clears the stored flow
 * component and emits the intent on onLoginComplete. Errors are written into the intent and set
 * the result code to 20004, which the telemetry step reads.
 */
package com.telravik.mobile.auth.internal.authenticate;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.telravik.mobile.auth.MobileAuth;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.error.BlzMobileAuthError;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.geoip.RegionListener;
import com.telravik.mobile.auth.internal.Result;
import com.telravik.mobile.auth.internal.account.manager.MasdkAccountManager;
import com.telravik.mobile.auth.internal.di.FlowComponent;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthErrorFactory;
import com.telravik.mobile.auth.internal.error.BlzMobileAuthException;
import com.telravik.mobile.auth.internal.intent.IntentReader;
import com.telravik.mobile.auth.internal.intent.IntentWriter;
import com.telravik.mobile.auth.internal.region.RegionResolver;
import com.telravik.mobile.auth.internal.security.CodeVerifier;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.ClientTelemetrySender;
import com.telravik.mobile.auth.internal.telemetry.clienttelemetry.FlowStage;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.SharedPrefsUtils;
import com.telravik.mobile.auth.region.Region;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public abstract class WebAuthViewModelBase<T extends RegionResolver> implements WebAuthViewModel, RegionListener {

    public static final String TAG = WebAuthViewModelBase.class.getSimpleName();
    /**
     * Result code used until completeLogin records one.
     */
    public static final int WEB_AUTH_DEFAULT_RESULT_CODE = 2000;

    /**
     * Holds the application context taken in the constructor, not the context that was passed in.
     */
    protected Context context;
    protected WebFlowType webFlowType;

    private CompositeDisposable disposables;
    private Region selectedRegion;
    /**
     * A BehaviorSubject, so a late subscriber still receives the last region; an error from the
     * resolver terminates it for good.
     */
    private BehaviorSubject<Region> regionSubject;
    /**
     * Emits one intent per completeLogin call, and only to current subscribers.
     */
    private PublishSubject<Intent> loginCompleteSubject;
    private T regionResolver;
    /**
     * Written by completeLogin and setCompletionError and read by sendCompletionTelemetry, so it
     * must be final before terminateFlow runs.
     */
    private int resultCode;

    public WebAuthViewModelBase(Context context, WebFlowType webFlowType, T regionResolver) {
        regionSubject = BehaviorSubject.create();
        loginCompleteSubject = PublishSubject.create();
        resultCode = WEB_AUTH_DEFAULT_RESULT_CODE;

        // A null context throws here.
        this.context = context.getApplicationContext();
        this.webFlowType = webFlowType;
        this.regionResolver = regionResolver;
    }

    @CallSuper
    @Override
    public void initialize() {
        disposables = new CompositeDisposable();
    }

    @CallSuper
    @Override
    public void clear() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void selectGeoIpRegion() {
        // The resolver answers through onRegionRetrieved or onError on this object.
        regionResolver.getRegion(this);
    }

    @Override
    public void setSelectedRegion(@NonNull Region region) {
        selectedRegion = region;
    }

    @Override
    public Region getSelectedRegion() {
        return selectedRegion;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public WebFlowType getWebFlowType() {
        return webFlowType;
    }

    @Override
    public Observable<Region> onRegionSelected() {
        return regionSubject;
    }

    @Override
    public Observable<Intent> onLoginComplete() {
        return loginCompleteSubject;
    }

    @CallSuper
    @Override
    public void completeLogin(@NonNull Context context, @NonNull LoginResult loginResult) {
        resultCode = loginResult.getResultCode();

        Intent resultIntent = new Intent();
        resultIntent.setAction("com.telravik.mobile.auth.ACTION_LOGIN_COMPLETED");
        IntentWriter intentWriter = new IntentWriter(resultIntent);

        resultCode = loginResult.getResultCode();
        // Worked cases: code 20001 ends with CANCEL telemetry. Any other code that isResultCodeOk
        // rejects ends as COMPLETE with no account and no error written to the intent.
        if (resultCode == 20001) {
            terminateFlow(context, loginResult, resultIntent, FlowStage.CANCEL);
            return;
        } else if (!loginResult.isResultCodeOk()) {
            terminateFlow(context, loginResult, resultIntent, FlowStage.COMPLETE);
            return;
        }

        // For merge results the old account is removed before the token is decrypted; a failed
        // merge stops here and carries the merge error.
        if (loginResult.isFromMerge()) {
            Result<Boolean> mergeResult = handleMergeResult(loginResult);
            if (!mergeResult.isSuccessful()) {
                setCompletionError(mergeResult.getError(), intentWriter);
                terminateFlow(context, loginResult, resultIntent, FlowStage.COMPLETE);
                return;
            }
        }

        // Unencrypted tokens pass through unchanged; a decryption failure stops the flow with its
        // error.
        Result<String> decryptedTokenResult = getDecryptedToken(loginResult);
        if (!decryptedTokenResult.isSuccessful()) {
            setCompletionError(decryptedTokenResult.getError(), intentWriter);
            terminateFlow(context, loginResult, resultIntent, FlowStage.COMPLETE);
            return;
        }

        // The account is placed on the intent even if validation below fails, so the intent can
        // carry both the account and an error.
        BlzAccount blzAccount = buildBlzAccount(loginResult, decryptedTokenResult.getData());
        intentWriter.setBlzAccount(blzAccount);

        // Only a valid account is stored and has its URLs saved. An invalid one leaves an error in
        // the intent and result code 20004.
        if (isValidLoginResult(blzAccount, intentWriter)) {
            storeBlzAccount(loginResult, blzAccount);
            SharedPrefsUtils.setWebAuthUrls(context, loginResult.getUrls());
        }

        terminateFlow(context, loginResult, resultIntent, FlowStage.COMPLETE);
    }

    @Override
    public void onRegionRetrieved(Region region) {
        // The selection is updated before subscribers are notified, so getSelectedRegion already
        // returns the new region when they read it.
        selectedRegion = region;
        regionSubject.onNext(region);
    }

    @Override
    public void onError(BlzMobileAuthError error) {
        // The error is reduced to its string form; after this, regionSubject accepts no further
        // regions.
        regionSubject.onError(new Throwable(error.toString()));
    }

    /**
     * The tracking id is worked out as an argument, possibly from the stored flow component,
     * before clearFlowComponent runs; the intent is emitted last.
     */
    private void terminateFlow(Context context, LoginResult loginResult, Intent completionIntent, FlowStage flowStage) {
        sendCompletionTelemetry(loginResult, getFlowTrackingId(loginResult), completionIntent, flowStage);
        SharedPrefsUtils.clearFlowComponent(context);
        loginCompleteSubject.onNext(completionIntent);
    }

    private String getFlowTrackingId(@NonNull LoginResult loginResult) {
        String flowTrackingId;
        // An empty id on the result falls back to the current flow component's id; the result's id
        // must not be null.
        if (loginResult.getFlowTrackingId().isEmpty()) {
            flowTrackingId = MobileAuth.getInstance().getFlowComponent(context).getFlowTrackingId();
        } else {
            flowTrackingId = loginResult.getFlowTrackingId();
        }

        return flowTrackingId;
    }

    /**
     * Subclass hook, called with the just-stored account as the last step of storeBlzAccount.
     */
    protected abstract void retrieveAccountInfo(BlzAccount account);

    @NonNull
    private Result<String> getDecryptedToken(@NonNull LoginResult loginResult) {
        final Result<String> decryptedTokenResult;
        if (loginResult.isTokenEncrypted()) {
            //decrypt authToken
            decryptedTokenResult = decrypt(loginResult.getAuthToken());
        } else {
            decryptedTokenResult = Result.data(loginResult.getAuthToken());
        }

        return decryptedTokenResult;
    }

    private BlzAccount buildBlzAccount(@NonNull LoginResult loginResult, @NonNull String authToken) {
        BlzAccount blzAccount = new BlzAccount.Builder()
                .setAccountId(loginResult.getAccountId())
                .setAuthToken(authToken)
                .setVersion("4.3.1")
                .setEnvironmentType(MobileAuth.getInstance().getMobileAuthConfig().getEnvironmentType())
                .build();

        // Challenge flows use the region of the authenticated account, or the selected region if
        // there is none; other flows use the selected region, which must already be set.
        if (loginResult.isFromChallenge()) {
            blzAccount.setRegionId(getRegionCodeFromAccount());
        } else {
            blzAccount.setRegionId(selectedRegion.getRegionCode());
        }

        return blzAccount;
    }


    private void storeBlzAccount(LoginResult loginResult, BlzAccount account) {

        MasdkAccountManager masdkAccountManager = MobileAuth.getInstance().getConfigComponent().getMasdkAccountManager();
        // Heal-up results also pass the account id to healUpSoftAccount after the login.
        masdkAccountManager.login(account, true);

        if (loginResult.isFromHealUp()) {
            masdkAccountManager.healUpSoftAccount(account.getAccountId());
        }

        retrieveAccountInfo(account);
    }

    private void sendCompletionTelemetry(@NonNull LoginResult loginResult, String flowTrackingId, Intent completionIntent, FlowStage flowStage) {
        ClientTelemetrySender clientTelemetrySender = MobileAuth.getInstance().getConfigComponent().getClientTelemetrySender();

        IntentReader reader = new IntentReader(completionIntent);
        // Error telemetry is sent when the code is 20004 or the intent carries an error. For
        // example, a cancel with code 20001 and no error goes to sendToCurrentRegion with CANCEL.
        if (resultCode == 20004 || reader.hasMobileAuthError()) {
            BlzMobileAuthError blzMobileAuthError = reader.getMobileAuthError();

            if (blzMobileAuthError == null) {
                // Code 20004 with no error in the intent is reported as UNKNOWN_ERROR.
                blzMobileAuthError = BlzMobileAuthErrorFactory.create(ErrorCode.UNKNOWN_ERROR);
            }

            clientTelemetrySender.sendError(flowTrackingId, loginResult.getWebFlowType(), blzMobileAuthError);
        } else {
            clientTelemetrySender.sendToCurrentRegion(flowTrackingId, loginResult.getWebFlowType(), flowStage);
        }
    }

    @NonNull
    private Result<Boolean> handleMergeResult(@NonNull LoginResult loginResult) {
        final Result<Boolean> mergeResult;
        MergeStatus mergeStatus = loginResult.getMergeStatus();
        String oldAccountId =  loginResult.getOldAccountId();

        // There are three outcomes: no status fails with ACCOUNT_MERGE_FAILED; SUCCESS removes the
        // old account and succeeds; any other status fails with the service error code wrapped as
        // the cause.
        if (mergeStatus == null) {
            Logger.error(TAG, "[completeLogin] Merge result missing mergeStatus");
            mergeResult = Result.error(BlzMobileAuthErrorFactory.create(ErrorCode.ACCOUNT_MERGE_FAILED));
        } else if (mergeSucceeded(mergeStatus)){
            MobileAuth.getInstance().removeAccountById(oldAccountId, null);
            mergeResult = Result.data(true);
        } else {
            Logger.error(TAG, "[completeLogin] Merge Failed: Service returned an error");
            BlzMobileAuthError blzMobileAuthError = BlzMobileAuthErrorFactory.create(ErrorCode.ACCOUNT_MERGE_FAILED, new BlzMobileAuthException(loginResult.getErrorCode()));
            mergeResult = Result.error(blzMobileAuthError);
        }

        return mergeResult;
    }

    private boolean mergeSucceeded(MergeStatus mergeStatus) {
        // The constant comes first, so a null status yields false instead of throwing.
        return MergeStatus.SUCCESS.equals(mergeStatus);
    }

    @NonNull
    private String getRegionCodeFromAccount() {
        MasdkAccountManager masdkAccountManager = MobileAuth.getInstance().getConfigComponent().getMasdkAccountManager();
        BlzAccount masdkAccount = masdkAccountManager.getAuthenticatedAccount();
        // With no authenticated account the selected region is used, so it must be set.
        return masdkAccount == null ? selectedRegion.getRegionCode() : masdkAccount.getRegionCode();
    }

    private Result<String> decrypt(String encryptedAuthToken) {
        FlowComponent flowComponent = MobileAuth.getInstance().getFlowComponent(context);

        // With no flow component there is no code verifier, so decryption fails with
        // UNKNOWN_ERROR.
        if (flowComponent == null) {
            BlzMobileAuthError blzMobileAuthError = BlzMobileAuthErrorFactory.create(
                    ErrorCode.UNKNOWN_ERROR,
                    new BlzMobileAuthException("Unable to decrypt auth token: WebFlowComponent was null")
            );
            Logger.error(TAG, blzMobileAuthError.toString());
            return Result.error(blzMobileAuthError);
        } else {
            CodeVerifier codeVerifier = flowComponent.getCodeVerifier();
            try {
                // Any exception from the verifier becomes SECURITY_UNABLE_TO_DECRYPT_AUTH_TOKEN,
                // with the exception kept as its cause.
                return Result.data(codeVerifier.decrypt(encryptedAuthToken));
            } catch (Exception e) {
                Logger.error(TAG,"Unable to decrypt auth token", e);
                return Result.error(BlzMobileAuthErrorFactory.create(
                        ErrorCode.SECURITY_UNABLE_TO_DECRYPT_AUTH_TOKEN, new BlzMobileAuthException(e)));
            }
        }
    }

    private boolean isValidLoginResult(@NonNull BlzAccount blzAccount, @NonNull IntentWriter intentWriter) {
        // The checks run in order and only the first failure sets its error: missing token, then
        // missing account id, then missing context.
        if (TextUtils.isEmpty(blzAccount.getAuthToken())) {
            setCompletionError(ErrorCode.AUTH_RESULT_MISSING_AUTH_TOKEN, intentWriter);
            return false;
        } else if (TextUtils.isEmpty(blzAccount.getAccountId())) {
            setCompletionError(ErrorCode.AUTH_RESULT_MISSING_ACCOUNT_ID, intentWriter);
            return false;
        } else if (context == null) {
            setCompletionError(ErrorCode.UNKNOWN_ERROR, intentWriter);
            return false;
        } else {
            return true;
        }
    }

    private void setCompletionError(@NonNull ErrorCode errorCode, @NonNull IntentWriter intentWriter) {
        setCompletionError(BlzMobileAuthErrorFactory.create(errorCode), intentWriter);
    }

    private void setCompletionError(@NonNull BlzMobileAuthError blzMobileAuthError, @NonNull IntentWriter intentWriter) {
        // Both overloads end here, so every completion error also sets result code 20004, which
        // sendCompletionTelemetry treats as an error.
        resultCode = 20004;
        intentWriter.setMobileAuthError(blzMobileAuthError);
    }
}
