/*
 * Exercises BlzMasterAccountStore over Robolectric's AccountManager, the way MasdkAccountManager
 * uses it. Accounts are upserted with a fixed clock value, then the tests check last-used order,
 * suggestion, region filtering, soft accounts, merging on update and removal. JUnit makes a new
 * test instance for each test method, so each test builds its own store.
 */
package com.telravik.mobile.auth.internal.account.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telravik.mobile.auth.account.BlzAccount;
import com.telravik.mobile.auth.environment.EnvironmentType;
import com.telravik.mobile.auth.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account store as MasdkAccountManager joins it, over Robolectric's AccountManager.
 */
@RunWith(RobolectricTestRunner.class)
public class BlzMasterAccountStoreTest {
    /**
     * Region filter passed to the queries. An account in "EU" is left out of every US result, so
     * account 2 never appears there.
     */
    private static final List<Region> US = Collections.singletonList(new Region.Builder().regionCode("US").build());

    private final MasterAccountStore store = new BlzMasterAccountStore(RuntimeEnvironment.getApplication(), MasdkAccountManager.ACCOUNT_TYPE);

    /**
     * The clock lambda fixes the use time, and the token encodes it ("token100"). login tells a
     * real login apart from plain use. In these tests, accounts given a guest id are the ones
     * reported as soft.
     */
    private BlzAccount upsert(String id, String region, String guestId, long time, boolean login) {
        return store.upsertMasterBlzAccount(new BlzAccount.Builder().setAccountId(id).setDisplayName("name" + id)
                .setAuthToken("token" + time).setRegionId(region).setBnetGuestId(guestId)
                .setEnvironmentType(EnvironmentType.PRODUCTION).build(), () -> time, login);
    }

    /**
     * Sorts the ids so the assertions do not depend on the order the store returns.
     */
    private static List<String> ids(List<BlzAccount> accounts) {
        List<String> ids = new ArrayList<>();
        for (BlzAccount account : accounts) {
            ids.add(account.getAccountId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void ordersByLastUsedAndSuggestsTheNewestConfiguredLoginThatIsNotSoft() {
        upsert("1", "US", null, 100, true);
        upsert("2", "EU", null, 200, true);
        upsert("3", "US", "guest", 300, true);

        assertEquals("3", store.getLastUsedBlzAccount().getAccountId());
        // Account 3 (300) is soft and account 2 (200) is in EU, so the newest login left is
        // account 1 at 100.
        assertEquals("1", store.getSuggestedBlzAccount(US).getAccountId());
        assertEquals(List.of("1", "3"), ids(store.getAllBlzAccounts(US)));
        assertEquals(List.of("3"), ids(store.getSoftAccounts(US)));

        // Use without a login moves last-used alone.
        upsert("1", "US", null, 400, false);
        assertEquals("1", store.getLastUsedBlzAccount().getAccountId());
        assertEquals("1", store.getSuggestedBlzAccount(US).getAccountId());

        // After heal-up, account 3 is no longer soft. Its login at 300 then beats account 1, whose
        // last login stays at 100 because the use at 400 had no login.
        store.healUpSoftAccount("3");
        assertEquals("3", store.getSuggestedBlzAccount(US).getAccountId());
        assertTrue(store.getSoftAccounts(US).isEmpty());
    }

    @Test
    public void anUpdateKeepsTheStoredValuesItLacks() {
        upsert("1", "US", "guest", 100, true);
        // The update carries no guest id. The stored "guest" survives while the token is replaced,
        // so the account stays soft.
        BlzAccount updated = store.upsertMasterBlzAccount(new BlzAccount.Builder().setAccountId("1").setDisplayName("name1").setAuthToken("new")
                .setRegionId("US").setEnvironmentType(EnvironmentType.PRODUCTION).build(), () -> 200, true);

        assertEquals("guest", updated.getBnetGuestId());
        assertEquals("new", updated.getAuthToken());
        assertTrue(updated.isSoftAccount());
        // Upserting the same id updates the account and adds no duplicate.
        assertEquals(1, store.getAllBlzAccounts(US).size());
    }

    @Test
    public void removingAnUnknownAccountReportsFalseAndKeepsTheOthers() {
        upsert("1", "US", null, 100, true);
        List<Boolean> removed = new ArrayList<>();
        // The outcome arrives through the callback. An unknown id gives a single false.
        store.removeAccountById("2", removed::add);

        assertEquals(List.of(false), removed);
        assertTrue(store.hasAccount("1"));
        assertFalse(store.hasAccount("2"));
        assertNull(store.getBlzAccountById("2"));
    }
}
