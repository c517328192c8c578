/*
 * Declares the account store contract: insert or update, lookups by id, last-used and suggested
 * accounts, and region-filtered listings. It also covers clearing a soft account's guest id and
 * removal reported through a listener.
 */
package com.telravik.mobile.auth.internal.account.manager;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.SuggestedAccount;
import com.telravik.mobile.auth.account.manager.OnAccountRemovedListener;
import com.telravik.mobile.auth.internal.utils.TimeSource;
import com.telravik.mobile.auth.region.Region;

import java.util.List;

public interface MasterAccountStore {
  BlzAccount upsertMasterBlzAccount(BlzAccount blzAccount, TimeSource timeSource, boolean updateLastLogin);

  BlzAccount getBlzAccountById(String id);

  BlzAccount getLastUsedBlzAccount();

  SuggestedAccount getSuggestedBlzAccount(List<Region> configuredRegions);

  void healUpSoftAccount(String id);

  void removeAccountById(String id, OnAccountRemovedListener listener);

  List<BlzAccount> getSoftAccounts(List<Region> regionList);

  List<BlzAccount> getAllBlzAccounts(List<Region> regions);

  boolean hasAccount(String id);
}
