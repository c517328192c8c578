/*
 * Keeps Blizzard accounts as Android system accounts of one account type, storing each field as a
 * user-data entry on the system account. Every public method builds a fresh NativeAccountManager
 * from the application context. Lookups scan all accounts of the type and match the stored account
 * id, then convert the result back through transmuteSystemAccountToBlzAccount. Writes go through
 * upsertMasterBlzAccount, which creates or renames the system account and then rewrites its user
 * data. Listings and suggestions are filtered by the caller's configured regions, and accounts
 * with a guest id count as soft accounts.
 */
package com.telravik.mobile.auth.internal.account.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.telravik.mobile.auth.R;
import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.account.SuggestedAccount;
import com.telravik.mobile.auth.account.manager.OnAccountRemovedListener;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.error.ErrorCode;
import com.telravik.mobile.auth.internal.authenticate.explicit.region.RegionMatcher;
import com.telravik.mobile.auth.internal.utils.Logger;
import com.telravik.mobile.auth.internal.utils.TimeSource;
import com.telravik.mobile.auth.region.Region;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BlzMasterAccountStore implements MasterAccountStore {
  public static final String TAG = BlzMasterAccountStore.class.getSimpleName();
  /**
   * Passed as the password to addAccountExplicitly; the code here only ever stores this fixed
   * value there, never a real password.
   */
  private static final String PSWD_PLACEHOLDER = "com.telravik.mobile.auth.PASSWORD_PLACEHOLDER";

  private Context context;
  private String accountType;

  public BlzMasterAccountStore(Context context, String accountType) {
    // Keeps the application context, which outlives any Activity context passed in.
    this.context = context.getApplicationContext();
    this.accountType = accountType;
  }

  /**
   * Turns a soft account into a regular one by clearing its guest id. isSoftAccount,
   * getSoftAccounts and the suggestion comparator all test that entry for emptiness, so a healed
   * account becomes eligible as a suggestion and drops out of the soft list.
   */
  @Override
  public void healUpSoftAccount(String accountId) {
    NativeAccountManager accountManager = new NativeAccountManager(context);
    Account systemAccount = getSystemAccountById(accountManager, accountId);
    accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID", null);
  }

  /**
   * Creates or updates the system account for blzAccount.getAccountId() and returns the account as
   * re-read from storage. The system account's name comes from resolveSystemAccountName, so a
   * changed display name or battle tag triggers a rename.
   */
  @Override
  public BlzAccount upsertMasterBlzAccount(BlzAccount blzAccount, TimeSource timeSource, boolean updateLastLogin) {
    NativeAccountManager accountManager = new NativeAccountManager(context);
    Account systemAccount = getSystemAccountById(accountManager, blzAccount.getAccountId());

    String accountName = resolveSystemAccountName(blzAccount);

    if (systemAccount == null) {
      Logger.verbose(TAG, "[upsertMasterBlzAccount] Account does not exist, addAccountExplicitly");
      systemAccount = new Account(accountName, accountType);
      // A new account starts with no user data. The fall-through to updateMasterAccountData below
      // writes KEY_ACCOUNT_ID, without which getSystemAccountById could never find this account
      // again.
      accountManager.addAccountExplicitly(systemAccount, PSWD_PLACEHOLDER, null);
    } else if (accountNameChanged(systemAccount, accountName)) {
      Logger.verbose(TAG, "[upsertMasterBlzAccount] Account exists and the name has changed, renaming account");
      // User data is written through the old Account before renameAccount, because after a rename
      // that Account object no longer names the stored account. The returned BlzAccount is
      // therefore read before the rename takes effect.
      BlzAccount updatedAccount = updateMasterAccountData(accountManager, systemAccount, timeSource, blzAccount, updateLastLogin);
      accountManager.renameAccount(systemAccount, accountName, null, null);
      return updatedAccount;
    } else {
      Logger.verbose(TAG, "[upsertMasterBlzAccount] Account exists and the name didn't change, no-op");
    }
    return updateMasterAccountData(accountManager, systemAccount, timeSource, blzAccount, updateLastLogin);
  }

  /**
   * Returns null when id is empty or when no system account stores it.
   */
  @Override
  public BlzAccount getBlzAccountById(String id) {
    NativeAccountManager accountManager = new NativeAccountManager(context);
    Account account = getSystemAccountById(accountManager, id);
    return transmuteSystemAccountToBlzAccount(accountManager, account);
  }

  /**
   * Picks the account with the latest stored last-used time; null when no accounts of this type
   * exist.
   */
  @Override
  public BlzAccount getLastUsedBlzAccount() {
    NativeAccountManager accountManager = new NativeAccountManager(context);
    Account account = getLastUsedAccount(accountManager);
    return transmuteSystemAccountToBlzAccount(accountManager, account);
  }

  @Override
  public SuggestedAccount getSuggestedBlzAccount(List<Region> regions) {
    BlzAccount blzAccount;

    NativeAccountManager accountManager = new NativeAccountManager(context);
    Account account = getSuggestedAccount(accountManager, regions);

    blzAccount = transmuteSystemAccountToBlzAccount(accountManager, account);

    // getSuggestedAccount already stops at soft accounts; this check still returns null for an
    // account with a guest id, as well as when nothing matched.
    if (blzAccount != null && TextUtils.isEmpty(blzAccount.getBnetGuestId())) {
      return blzAccount.toSuggestedAccount();
    }

    return null;
  }

  /**
   * Soft accounts are those with a non-empty guest id; each must also have a region code found in
   * regions. Returns an empty list, not null, when none match.
   */
  @Override
  public List<BlzAccount> getSoftAccounts(List<Region> regions) {
    NativeAccountManager accountManager = new NativeAccountManager(context);

    List<BlzAccount> softAccounts = new ArrayList<>();

    for (Account systemAccount : accountManager.getAccountsByType(accountType)) {
      if (!TextUtils.isEmpty(accountManager.getUserData(systemAccount, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID"))) {
        if (isAccountRegionInConfiguration(accountManager, regions, systemAccount)) {
          softAccounts.add(transmuteSystemAccountToBlzAccount(accountManager, systemAccount));
        }
      }
    }
    return softAccounts;
  }

  @Override
  public void removeAccountById(String id, OnAccountRemovedListener listener) {
    NativeAccountManager accountManager = new NativeAccountManager(context);
    Account systemAccount = getSystemAccountById(accountManager, id);

    if (systemAccount != null) {
      // The Bundle-returning removeAccount is available from API 22, which is what SDK_INT greater
      // than LOLLIPOP (API 21) selects; older devices use the Boolean-returning form. With a null
      // listener no callback is passed and the outcome is not reported.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
        accountManager.removeAccount(systemAccount, null, listener != null ? createBundleAccountManagerCallback(listener) : null, null);
      } else {
        accountManager.removeAccount(systemAccount, listener != null ? createBooleanAccountManagerCallback(listener) : null, null);
      }
    } else {
      // When no account stores this id, the listener is told false at once on the calling thread,
      // not through the asynchronous path.
      if (listener != null) {
        listener.onAccountRemovedResult(false);
      }
      Logger.warn(TAG, "Unable to delete account " + id + ": Account not found.");
    }
  }

  /**
   * Same region filter as getSoftAccounts but without the guest-id test, so soft and regular
   * accounts both appear. Accounts with no stored region code are dropped.
   */
  @Override
  public List<BlzAccount> getAllBlzAccounts(List<Region> regions) {
    NativeAccountManager accountManager = new NativeAccountManager(context);
    List<BlzAccount> blzAccounts = new ArrayList<>();

    for (Account systemAccount : accountManager.getAccountsByType(accountType)) {
      if (isAccountRegionInConfiguration(accountManager, regions, systemAccount)) {
        blzAccounts.add(transmuteSystemAccountToBlzAccount(accountManager, systemAccount));
      }
    }
    return blzAccounts;
  }

  @Override
  public boolean hasAccount(String id) {
    NativeAccountManager accountManager = new NativeAccountManager(context);
    return getSystemAccountById(accountManager, id) != null;
  }

  /* Package */
  Account[] getAllSystemAccounts() {
    NativeAccountManager accountManager = new NativeAccountManager(context);
    return accountManager.getAccountsByType(accountType);
  }

  /* Package */
  String getTempAccountName(BlzAccount blzAccount) {
    // Fallback system account name built from a localized default and the account id; for example,
    // id 42 gives the default name followed by " (42)".
    return context.getString(R.string.mobile_auth_default_account_name) + " (" + blzAccount.getAccountId() + ")";
  }

  /* Package */
  Account getSystemAccountById(NativeAccountManager accountManager, String id) {
    // A null or empty id matches nothing, so such lookups return null without scanning.
    if (TextUtils.isEmpty(id)) {
      return null;
    }
    // Look for the Blizzard account ID stored in the system account user data. If we find a match,
    // then return the corresponding system account
    for (Account systemAccount : accountManager.getAccountsByType(accountType)) {
      String accountId = accountManager.getUserData(systemAccount, "com.telravik.mobile.auth.KEY_ACCOUNT_ID");
      // Accounts without a stored id are logged but the scan continues; they can never match
      // because id is non-empty here.
      if (accountId == null) {
        Logger.warn(TAG, "%s missing a Blizzard Account ID", systemAccount);
      }

      // The first match wins, so if two system accounts stored the same id, only the first
      // returned by getAccountsByType is ever used.
      if (id.equals(accountId)) {
        return systemAccount;
      }
    }
    return null;
  }

  /**
   * Wraps the listener for the pre-API-22 removal path. AccountManagerFuture.getResult blocks
   * until removal finishes, so it is called on the io scheduler, and the outcome is delivered on
   * the main thread.
   */
  private AccountManagerCallback<Boolean> createBooleanAccountManagerCallback(
      final OnAccountRemovedListener listener) {
    return new AccountManagerCallback<Boolean>() {
      @Override
      public void run(final AccountManagerFuture<Boolean> result) {
        Single.create(new SingleOnSubscribe<Boolean>() {
          @Override
          public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
            try {
              boolean accountRemoved = result.getResult();
              // The isDisposed checks skip emitting to a subscriber that has already been
              // disposed.
              if (!emitter.isDisposed()) {
                emitter.onSuccess(accountRemoved);
              }
            } catch (Exception ex) {
              if (!emitter.isDisposed()) {
                emitter.onError(ex);
              }
            }
          }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
              @Override
              public void accept(Boolean accountRemoved) throws Exception {
                listener.onAccountRemovedResult(accountRemoved);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                Logger.error(TAG, "removeAccountById: " + throwable.getMessage());
                listener.onAccountRemovedResult(false); //Swallow Exception and return false
              }
            });
      }
    };
  }

  /**
   * Same flow as the Boolean callback, but the outcome arrives inside a Bundle.
   */
  private AccountManagerCallback<Bundle> createBundleAccountManagerCallback(
      final OnAccountRemovedListener listener) {
    return new AccountManagerCallback<Bundle>() {
      @Override
      public void run(final AccountManagerFuture<Bundle> result) {
        Single.create(new SingleOnSubscribe<Bundle>() {
          @Override
          public void subscribe(SingleEmitter<Bundle> emitter) throws Exception {
            try {
              Bundle resultBundle = result.getResult();
              if (!emitter.isDisposed()) {
                emitter.onSuccess(resultBundle);
              }
            } catch (Exception ex) {
              if (!emitter.isDisposed()) {
                emitter.onError(ex);
              }
            }
          }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Bundle>() {
              @Override
              public void accept(Bundle resultBundle) throws Exception {
                // Reads KEY_BOOLEAN_RESULT, which yields false if the Bundle lacks that key.
                listener.onAccountRemovedResult(resultBundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                Logger.error(TAG, "removeAccountById: " + throwable.getMessage());
                listener.onAccountRemovedResult(false); //Swallow Exception and return false
              }
            });
      }
    };
  }

  /**
   * Collections.min with a comparator that orders newest first yields the most recently used
   * account. Accounts lacking a last-used time sort after all others.
   */
  private Account getLastUsedAccount(NativeAccountManager accountManager) {
    List<Account> accounts = Arrays.asList(accountManager.getAccountsByType(accountType));

    if (accounts.isEmpty()) {
      return null;
    }

    return Collections.min(accounts, new BlzAccountLastUsedTimeComparator(accountManager));
  }

  private Account getLastLoggedInAccount(NativeAccountManager accountManager) {
    List<Account> accounts = Arrays.asList(accountManager.getAccountsByType(accountType));

    if (accounts.isEmpty()) {
      return null;
    }

    return Collections.min(accounts, new BlzAccountLoginTimeComparator(accountManager));
  }

  private Account getSuggestedAccount(NativeAccountManager accountManager, List<Region> regions) {
    List<Account> accounts = Arrays.asList(accountManager.getAccountsByType(accountType));

    if (accounts.isEmpty()) {
      return null;
    }

    // Arrays.asList writes through to the array and supports sorting. After sorting, accounts
    // without a guest id come first, newest login first, and all soft accounts follow.
    Collections.sort(accounts, new SuggestedBlzAccountComparator(accountManager));

    // For example, with A (login "200", region not configured), B (login "100", configured) and a
    // guest account C, the order is A, B, C. A is skipped and B is returned.
    for (Account account : accounts) {
      // Reaching a soft account means every remaining account is soft too, so the scan stops.
      if (isSoftAccount(accountManager, account)) {
        break;
      } else if (isAccountRegionInConfiguration(accountManager, regions, account)) {
        return account;
      }
    }
    return null;
  }

  private boolean isAccountRegionInConfiguration(NativeAccountManager accountManager,
      List<Region> configuredRegions, Account account) {
    // An account with no stored region code never counts as configured. Otherwise the code must be
    // found among configuredRegions by RegionMatcher, and success of that lookup decides.
    String regionCode = accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_REGION_CODE");
    if (regionCode == null) {
      return false;
    }

    return RegionMatcher.findRegionByCode(
        configuredRegions, regionCode, ErrorCode.UNKNOWN_ERROR).isSuccessful();
  }

  private boolean accountNameChanged(Account systemAccount, String newAccountName) {
    return systemAccount != null && !systemAccount.name.equals(newAccountName);
  }

  private String resolveSystemAccountName(BlzAccount blzAccount) {
    // Name priority is display name, then battle tag, then the temporary name from
    // getTempAccountName; empty strings count as missing.
    String displayName = blzAccount.getDisplayName();
    if (!TextUtils.isEmpty(displayName)) {
      return displayName;
    }

    String battleTag = blzAccount.getBattleTag();
    if (!TextUtils.isEmpty(battleTag)) {
      return battleTag;
    }

    return getTempAccountName(blzAccount);
  }

  private BlzAccount transmuteSystemAccountToBlzAccount(NativeAccountManager accountManager, Account systemAccount) {
    // Null in, null out, so lookups that found nothing pass null straight to their callers.
    if (systemAccount == null) {
      return null;
    }

    String displayName = accountManager.getUserData(systemAccount, "com.telravik.mobile.auth.BNET_DISPLAY_NAME");
    // Accounts without a stored display name fall back to the system account's own name.
    if (displayName == null) {
      displayName = systemAccount.name;
    }

    String accountName = accountManager.getUserData(systemAccount, "com.telravik.mobile.auth.BNET_ACCOUNT_NAME");
    String authToken = accountManager.getUserData(systemAccount, "com.telravik.mobile.auth.KEY_AUTH_TOKEN");
    String accountId = accountManager.getUserData(systemAccount, "com.telravik.mobile.auth.KEY_ACCOUNT_ID");
    String regionCode = accountManager.getUserData(systemAccount, "com.telravik.mobile.auth.KEY_REGION_CODE");
    String version = accountManager.getUserData(systemAccount, "com.telravik.mobile.auth.KEY_VERSION");
    String battleTag = accountManager.getUserData(systemAccount, "com.telravik.mobile.auth.KEY_BATTLE_TAG");
    String bnetGuestId = accountManager.getUserData(systemAccount, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID");

    String environmentType = accountManager.getUserData(systemAccount, "com.telravik.mobile.auth.KEY_ENVIRONMENT_TYPE");

    BlzAccount.Builder blzAccountBuilder = new BlzAccount.Builder()
        .setDisplayName(displayName)
        .setAccountName(accountName)
        .setAccountId(accountId)
        .setAuthToken(authToken)
        .setRegionId(regionCode)
        .setEnvironmentType(EnvironmentType.fromString(environmentType))
        .setVersion(version)
        .setBattleTag(battleTag)
        // A guest id is read back only while stored; healUpSoftAccount clears it, so healed
        // accounts come back without one.
        .setBnetGuestId(bnetGuestId);

    return blzAccountBuilder.build();
  }

  private BlzAccount updateMasterAccountData(NativeAccountManager accountManager, Account systemAccount,
                                                TimeSource timeSource, BlzAccount blzAccount, boolean updateLastLogin) {
    // One timestamp serves both last-login and last-used, so an upsert with updateLastLogin set
    // leaves the two equal.
    String lastUsedTime = String.valueOf(timeSource.currentTimeMillis());

    // Display name, account name, battle tag and guest id are written only when non-empty, so an
    // update lacking them keeps the stored values. Auth token, region, version and account id are
    // always overwritten, even with null.
    String displayName = blzAccount.getDisplayName();
    if (!TextUtils.isEmpty(displayName)) {
      accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.BNET_DISPLAY_NAME", displayName);
    }

    String accountName = blzAccount.getAccountName();
    if (!TextUtils.isEmpty(accountName)) {
      accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.BNET_ACCOUNT_NAME", accountName);
    }

    accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.KEY_AUTH_TOKEN", blzAccount.getAuthToken());

    // update login time first then last used time
    if (updateLastLogin) {
      accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.KEY_LAST_LOGIN_TIME", lastUsedTime);
    }
    accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.KEY_LAST_USED_TIME", lastUsedTime);

    accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.KEY_REGION_CODE", blzAccount.getRegionCode());
    accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.KEY_ENVIRONMENT_TYPE", blzAccount.getEnvironmentType().getValue());
    accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.KEY_VERSION", blzAccount.getVersion());
    accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.KEY_ACCOUNT_ID", blzAccount.getAccountId());

    String battleTag = blzAccount.getBattleTag();
    if (!TextUtils.isEmpty(battleTag)) {
      accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.KEY_BATTLE_TAG", battleTag);
    }

    // A guest id is never removed here; only healUpSoftAccount clears it.
    String bnetGuestId = blzAccount.getBnetGuestId();
    if (!TextUtils.isEmpty(bnetGuestId)) {
      accountManager.setUserData(systemAccount, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID", bnetGuestId);
    }

    // Re-reads storage, so the result also reflects values kept from earlier writes, not only
    // those in blzAccount.
    return transmuteSystemAccountToBlzAccount(accountManager, systemAccount);
  }

  private boolean isSoftAccount(NativeAccountManager accountManager, Account account) {
    return !TextUtils.isEmpty(accountManager.getUserData(account, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID"));
  }

  /**
   * Inner class used to sort the Blizzard accounts from the user's account manager, in order to
   * select the Blizzard account that was last used.
   * Accounts are ordered from the most recent last used time; accounts without one come last.
   */
  private static class BlzAccountLastUsedTimeComparator implements Comparator<Account> {
    private NativeAccountManager accountManager;

    BlzAccountLastUsedTimeComparator(NativeAccountManager accountManager) {
      this.accountManager = accountManager;
    }

    @Override
    public int compare(Account account1, Account account2) {
      String lastUsedTime1 = accountManager.getUserData(account1, "com.telravik.mobile.auth.KEY_LAST_USED_TIME");
      String lastUsedTime2 = accountManager.getUserData(account2, "com.telravik.mobile.auth.KEY_LAST_USED_TIME");

      // When account1 has no time it is placed after account2, even when neither has one.
      if (lastUsedTime1 == null) {
        return 1;
      } else if (lastUsedTime2 == null) {
        return -1;
      } else {
        // Reversed string comparison, so the larger timestamp string sorts first.
        return lastUsedTime2.compareTo(lastUsedTime1);
      }
    }
  }

  /**
   * Inner class used to sort the Blizzard accounts from the user's account manager, in order to
   * select the "suggested" Blizzard account that was logged in most recently.
   * Accounts are ordered from the most recent login time; accounts without one come last.
   */
  private static class BlzAccountLoginTimeComparator implements Comparator<Account> {
    private NativeAccountManager accountManager;

    BlzAccountLoginTimeComparator(NativeAccountManager accountManager) {
      this.accountManager = accountManager;
    }

    @Override
    public int compare(Account account1, Account account2) {
      String loginTime1 = accountManager.getUserData(account1, "com.telravik.mobile.auth.KEY_LAST_LOGIN_TIME");
      String loginTime2 = accountManager.getUserData(account2, "com.telravik.mobile.auth.KEY_LAST_LOGIN_TIME");

      if (loginTime1 == null) {
        return 1;
      } else if (loginTime2 == null) {
        return -1;
      } else {
        return loginTime2.compareTo(loginTime1);
      }
    }
  }

  /**
   * Orders accounts with no guest id first, newest login first via BlzAccountLoginTimeComparator,
   * and puts every soft account after them. getSuggestedAccount relies on this order to stop at
   * the first soft account.
   */
  private static class SuggestedBlzAccountComparator implements Comparator<Account> {
    private NativeAccountManager accountManager;
    private BlzAccountLoginTimeComparator loginTimeComparator;

    SuggestedBlzAccountComparator(NativeAccountManager accountManager) {
      this.accountManager = accountManager;
      this.loginTimeComparator = new BlzAccountLoginTimeComparator(accountManager);
    }

    @Override
    public int compare(Account account1, Account account2) {
      String bnetGuestId1 = accountManager.getUserData(account1, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID");
      String bnetGuestId2 = accountManager.getUserData(account2, "com.telravik.mobile.auth.KEY_BNET_GUEST_ID");

      if (hasGuestId(bnetGuestId1) && hasGuestId(bnetGuestId2)) {
        // Two soft accounts compare equal; Collections.sort is stable, so they keep their listed
        // order.
        return 0;
      } else if (hasGuestId(bnetGuestId1)) {
        return 1;
      } else if (hasGuestId(bnetGuestId2)) {
        return -1;
      } else {
        return loginTimeComparator.compare(account1, account2);
      }
    }

    /**
     * An empty guest id counts as none, matching isSoftAccount.
     */
    private boolean hasGuestId(String guestId) {
      return !TextUtils.isEmpty(guestId);
    }
  }
}
