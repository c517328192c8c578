/*
 * Contract between the login screen and its state: region choice by geo IP or by hand, flow type,
 * result code, and streams for the chosen region and the finished login intent.
 */
package com.telravik.mobile.auth.internal.authenticate;

import android.content.Context;
import android.content.Intent;

import com.telravik.mobile.auth.region.Region;

import io.reactivex.Observable;

public interface WebAuthViewModel extends Initializable {

    void selectGeoIpRegion();

    void setSelectedRegion(Region region);

    Region getSelectedRegion();

    int getResultCode();

    WebFlowType getWebFlowType();

    Observable<Region> onRegionSelected();

    Observable<Intent> onLoginComplete();

    void completeLogin(Context context, LoginResult loginResult);
}
