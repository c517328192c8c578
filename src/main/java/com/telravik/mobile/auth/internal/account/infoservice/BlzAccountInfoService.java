/*
 * The account-info address of a region (its Tassadar environment + "account-info"), asked with an
 * account's token.
 */
package com.telravik.mobile.auth.internal.account.infoservice;

import io.reactivex.Single;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

public interface BlzAccountInfoService {
    @GET
    Single<Response<AccountInfo>> getAccountInfo(@Url String url, @Header("Authorization") String authorization);

    class AccountInfo {
        String accountId;
        String accountName;
        String displayName;
        String battleTag;
    }
}
