/*
 * Defines the fixed set of non-production sign-in regions as shared Region constants and hands out
 * lists of them. getAll returns every constant in a set order, while getAllCn returns the three
 * whose codes are ST5, ST25 and INT-CN. Each constant is built once when the class initializes, so
 * both methods hand out the same instances.
 */
package com.telravik.mobile.auth.region;

import com.telravik.mobile.auth.R;

import java.util.ArrayList;
import java.util.List;

public class InternalRegions {

  /**
   * Private constructor to prevent instantiation.
   */
  private InternalRegions() {
  }

  /**
   * Builds a new list on each call, so callers can reorder or trim it without touching the
   * constants. The order is the stage regions ST1 to ST25, then DEV-US, QA-US, INT-US and INT-CN.
   * The constants are declared below these methods, but static initialization finishes before any
   * outside caller can run this.
   */
  public static List<Region> getAll() {
    List<Region> sortedList = new ArrayList<>(11);
    sortedList.add(REGION_INTERNAL_ST1);
    sortedList.add(REGION_INTERNAL_ST2);
    sortedList.add(REGION_INTERNAL_ST3);
    sortedList.add(REGION_INTERNAL_ST5);
    sortedList.add(REGION_INTERNAL_ST21);
    sortedList.add(REGION_INTERNAL_ST22);
    sortedList.add(REGION_INTERNAL_ST23);
    sortedList.add(REGION_INTERNAL_ST25);
    sortedList.add(REGION_INTERNAL_DEV_US);
    sortedList.add(REGION_QA_US);
    sortedList.add(REGION_INTEGRATION_US);
    sortedList.add(REGION_INTEGRATION_CN);
    return sortedList;
  }

  /**
   * Every entry here also appears in getAll. ST5 and ST25 share login and account creation
   * addresses, while INT-CN has its own integration addresses.
   */
  public static List<Region> getAllCn() {
    List<Region> allCn = new ArrayList<>(3);
    allCn.add(REGION_INTERNAL_ST5);
    allCn.add(REGION_INTERNAL_ST25);
    allCn.add(REGION_INTEGRATION_CN);
    return allCn;
  }

//  @formatter:off
  public static final Region REGION_INTERNAL_ST1 =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_st_1)
          .regionCode("ST1")
          .tassadarEnvironment("https://signin-one.stage.example/login/")
          .accountCreationUrl("https://signup-one.stage.example/account/creation/")
          .build();

  /**
   * Each constant sets a display name resource, a region code, a login environment and an account
   * creation address. No displayName is given, so getDisplayName falls back to the Builder's
   * default name only if the resource lookup fails.
   */
  public static final Region REGION_INTERNAL_ST2 =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_st_2)
          .regionCode("ST2")
          .tassadarEnvironment("https://signin-two.stage.example/login/")
          .accountCreationUrl("https://signup-two.stage.example/account/creation/")
          .build();

  public static final Region REGION_INTERNAL_ST3 =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_st_3)
          .regionCode("ST3")
          .tassadarEnvironment("https://signin-three.stage.example/login/")
          .accountCreationUrl("https://signup-three.stage.example/account/creation/")
          .build();

  public static final Region REGION_INTERNAL_ST5 =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_st_5)
          .regionCode("ST5")
          .tassadarEnvironment("https://signin-four.stage.example/login/")
          .accountCreationUrl("https://signup-four.stage.example/account/creation/")
          .build();

  /**
   * ST21, ST22, ST23 and ST25 reuse the login and account creation addresses of ST1, ST2, ST3 and
   * ST5 in turn. They still compare unequal to those regions because equals also checks regionCode
   * and displayNameRes.
   */
  public static final Region REGION_INTERNAL_ST21 =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_st_21)
          .regionCode("ST21")
          .tassadarEnvironment("https://signin-one.stage.example/login/")
          .accountCreationUrl("https://signup-one.stage.example/account/creation/")
          .build();

  public static final Region REGION_INTERNAL_ST22 =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_st_22)
          .regionCode("ST22")
          .tassadarEnvironment("https://signin-two.stage.example/login/")
          .accountCreationUrl("https://signup-two.stage.example/account/creation/")
          .build();

  public static final Region REGION_INTERNAL_ST23 =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_st_23)
          .regionCode("ST23")
          .tassadarEnvironment("https://signin-three.stage.example/login/")
          .accountCreationUrl("https://signup-three.stage.example/account/creation/")
          .build();

  public static final Region REGION_INTERNAL_ST25 =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_st_25)
          .regionCode("ST25")
          .tassadarEnvironment("https://signin-four.stage.example/login/")
          .accountCreationUrl("https://signup-four.stage.example/account/creation/")
          .build();

  public static final Region REGION_INTERNAL_DEV_US =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_dev_us)
          .regionCode("DEV-US")
          .tassadarEnvironment("https://signin.dev.example/login/")
          .accountCreationUrl("https://signup.dev.example/account/creation/")
          .build();

  public static final Region REGION_QA_US =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_qa_us)
          .regionCode("QA-US")
          .tassadarEnvironment("https://signin.qa.example/login/")
          .accountCreationUrl("https://signup.qa.example/account/creation/")
          .build();

  /**
   * The two integration regions share a domain but use different hosts, so US and CN sign-ins go
   * to separate endpoints.
   */
  public static final Region REGION_INTEGRATION_US =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_integration_us)
          .regionCode("INT-US")
          .tassadarEnvironment("https://signin-one.int.example/login/")
          .accountCreationUrl("https://signup-one.int.example/account/creation/")
          .build();

  public static final Region REGION_INTEGRATION_CN =
      new Region.Builder()
          .displayNameRes(R.string.mobile_auth_login_bgs_integration_cn)
          .regionCode("INT-CN")
          .tassadarEnvironment("https://signin-four.int.example/login/")
          .accountCreationUrl("https://signup-four.int.example/account/creation/")
          .build();
  //  @formatter:on

}
