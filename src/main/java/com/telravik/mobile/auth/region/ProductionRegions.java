/*
 * Holds the four production regions, US, EU, KR and CN, as shared constants and returns them as a
 * list in that order. Each region has its own login and account creation address on a separate
 * host.
 */
package com.telravik.mobile.auth.region;

import com.telravik.mobile.auth.R;

import java.util.ArrayList;
import java.util.List;

public class ProductionRegions {

  /**
   * Private constructor to prevent instantiation.
   */
  private ProductionRegions() {
  }

  /**
   * A new list is built on each call, so changing it does not affect other callers. The Region
   * objects inside are the shared constants, though, and Region.clone rewrites its receiver, so
   * calling clone on one would alter it for every user.
   */
  public static List<Region> getAll() {
    List<Region> allRegions = new ArrayList<>(4);
    allRegions.add(US);
    allRegions.add(EU);
    allRegions.add(KR);
    allRegions.add(CN);
    return allRegions;
  }

//  @formatter:off
  public static final Region US =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_region_display_name_us)
          .regionCode("US")
          .tassadarEnvironment("https://one.portal.example/login/")
          .accountCreationUrl("https://one.portal.example/account/creation/")
          .build();

  public static final Region EU =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_region_display_name_eu)
          .regionCode("EU")
          .tassadarEnvironment("https://two.portal.example/login/")
          .accountCreationUrl("https://two.portal.example/account/creation/")
          .build();

  public static final Region KR =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_region_display_name_kr)
          .regionCode("KR")
          .tassadarEnvironment("https://three.portal.example/login/")
          .accountCreationUrl("https://three.portal.example/account/creation/")
          .build();

  public static final Region CN =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_region_display_name_cn)
          .regionCode("CN")
          .tassadarEnvironment("https://four.portal.example/login/")
          .accountCreationUrl("https://four.portal.example/account/creation/")
          .build();
//  @formatter:on

}
