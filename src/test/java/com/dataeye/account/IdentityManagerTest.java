/*
 * Robolectric tests of IdentityManager and SdkCore, which keep the current account, the user id,
 * the device id and the activation time in static state. Each test runs start() to wipe that
 * static state and rerun SdkCore.init, much as a fresh process would. Account fields, tags and the
 * activation time are written through, so a switchAccount after clearCurrentAccount has to reload
 * them. Some tests also clear the "DataEyeSdk" preferences and still expect the data back, so it
 * must be kept somewhere besides those preferences.
 */
package com.dataeye.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dataeye.model.Account;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityManagerTest {
    private Context context;

    @Before
    public void mountStorage() {
        context = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted, because the tests that clear the preferences
        // expect the data to come back from somewhere other than them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mode is reset before every test because startInBothAccountModes sets this static to
        // 1, and that value would otherwise carry into later tests.
        SdkCore.accountMode = 0;
    }

    /** A game's start, as in a new process: the static state is gone. */
    private void start() {
        // Both the current account and actTime are cleared, so init has to restore or create them
        // rather than find them still in memory.
        IdentityManager.clearCurrentAccount();
        IdentityManager.actTime = 0;
        SdkCore.init(context);
    }

    /**
     * Only the "DataEyeSdk" preferences file is cleared; any data kept elsewhere stays.
     */
    private void clearPrefs() {
        context.getSharedPreferences("DataEyeSdk", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void startInBothAccountModes() {
        start();
        // In mode 0 the first start sets up a single fixed default account.
        assertEquals("_DESelf_DEFAULT_ACCOUNTID", IdentityManager.getCurrentAccountId());
        assertEquals(1, IdentityManager.accountCount);
        assertTrue(IdentityManager.hasActTime());

        // In mode 1 the current account id is the generated, non-empty user id.
        SdkCore.accountMode = 1;
        start();
        assertFalse(IdentityManager.getUserId().isEmpty());
        assertEquals(IdentityManager.getUserId(), IdentityManager.getCurrentAccountId());
    }

    @Test
    public void switchAccountToNewIdThenBack() {
        start();
        IdentityManager.switchAccount("alice");
        assertTrue(IdentityManager.getCurrentAccount().custom);
        IdentityManager.setLevel(3);
        // Switching away from the default account to the first custom id still leaves a count of
        // 1.
        assertEquals(1, IdentityManager.accountCount);
        IdentityManager.switchAccount("bob");
        assertEquals(0, IdentityManager.getCurrentAccount().level);
        IdentityManager.switchAccount("alice");
        assertEquals(3, IdentityManager.getCurrentAccount().level);
        // Going back to a known id does not count it again; the id list stores each id followed by
        // a comma.
        assertEquals(2, IdentityManager.accountCount);
        assertEquals("alice,bob,", SdkCore.getString("DC_ACCOUNT_LIST", ""));
        // "ali" is a prefix of "alice" in that list, yet it counts as a new third account, so
        // lookups match whole entries.
        IdentityManager.switchAccount("ali");
        assertEquals(3, IdentityManager.accountCount);
    }

    @Test
    public void settersAreReadBackFromPrefsThenFromFile() {
        start();
        IdentityManager.switchAccount("carol");
        IdentityManager.setLevel(12);
        IdentityManager.setNickname("Carol");
        IdentityManager.setVipLevel(2);
        IdentityManager.setServerId("s-9");
        IdentityManager.setStatus(1);
        IdentityManager.setRank(4);
        IdentityManager.setPayAmount(600);
        IdentityManager.setScore(900);
        // Dropping the in-memory account forces the next switchAccount to read carol back from
        // storage.
        IdentityManager.clearCurrentAccount();
        IdentityManager.switchAccount("carol");
        Account carol = IdentityManager.getCurrentAccount();
        assertEquals("Carol", carol.nickname);
        assertEquals("s-9", carol.serverId);
        assertEquals(2, carol.vipLevel);
        assertEquals(4, carol.rank);
        assertEquals(600, carol.payAmount);
        assertEquals(900, carol.score);

        // With the preferences wiped, level and nickname must still come back.
        clearPrefs();
        IdentityManager.clearCurrentAccount();
        IdentityManager.switchAccount("carol");
        assertEquals(12, IdentityManager.getCurrentAccount().level);
        assertEquals("Carol", IdentityManager.getCurrentAccount().nickname);
    }

    @Test
    public void tagsAddedOnceAndRemoved() {
        start();
        IdentityManager.switchAccount("dan");
        IdentityManager.addTag("a");
        IdentityManager.addTag("b");
        // The repeated tag is ignored, and the stored form wraps every tag in commas: ",a,b,".
        IdentityManager.addTag("a");
        assertEquals(",a,b,", IdentityManager.getCurrentAccount().tags);
        IdentityManager.removeTag("a");
        // Removing a tag that is absent changes nothing.
        IdentityManager.removeTag("zz");
        IdentityManager.clearCurrentAccount();
        IdentityManager.switchAccount("dan");
        assertEquals(",b,", IdentityManager.getCurrentAccount().tags);
    }

    @Test
    public void activationTimeKeptAcrossStarts() {
        start();
        int actTime = IdentityManager.actTime;
        String userId = IdentityManager.getUserId();
        assertTrue(actTime > 0);
        // An earlier activation time is saved; later starts must keep it rather than taking the
        // current time.
        IdentityManager.saveActTime(actTime - 100);
        start();
        assertEquals(actTime - 100, IdentityManager.actTime);
        // The activation time and the user id both survive clearing the preferences.
        clearPrefs();
        start();
        assertEquals(actTime - 100, IdentityManager.actTime);
        assertEquals(userId, IdentityManager.getUserId());
    }

    @Test
    public void deviceIdMadeOnceOrHashedFromTheDeviceIds() throws Exception {
        start();
        // With no IMEI or ANDROID_ID available, an id is made once, and getOrCreateDeviceId
        // returns that same id.
        String made = IdentityManager.getDeviceId();
        assertEquals(made, IdentityManager.getOrCreateDeviceId());

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        start();
        // The expected id is the MD5 of the IMEI followed by the ANDROID_ID. BigInteger(1, …)
        // reads the digest as positive, and %032x pads it to 32 lowercase hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("860000000000001a1b2".getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), IdentityManager.getDeviceId());
        assertNotEquals(made, IdentityManager.getDeviceId());
    }

    @Test
    public void registeredPaidAndCurrentAccount() {
        start();
        IdentityManager.switchAccount("erin");
        assertFalse(IdentityManager.isRegistered());
        assertFalse(IdentityManager.isPaid());
        IdentityManager.setStatus(1);
        IdentityManager.setRank(1);
        // After status 1 and rank 1, erin reports both registered and paid.
        assertTrue(IdentityManager.isRegistered());
        assertTrue(IdentityManager.isPaid());
        IdentityManager.clearCurrentAccount();
        assertFalse(IdentityManager.hasCurrentAccount());
        // With no current account, the current account id falls back to the user id.
        assertEquals(IdentityManager.getUserId(), IdentityManager.getCurrentAccountId());
    }

    @Test
    public void prefsRecordThatDoesNotDecodeGivesANewAccount() {
        start();
        // A record that does not decode is stored under erin's key scheme for "fay". switchAccount
        // must then build a fresh custom account instead of failing, and the first save replaces
        // the bad record.
        SdkCore.putString("DC_ACCOUNT_" + CommonUtil.hash("fay"), "not base64!");
        IdentityManager.switchAccount("fay");
        assertEquals("fay", IdentityManager.getCurrentAccountId());
        assertTrue(IdentityManager.getCurrentAccount().custom);
        IdentityManager.setLevel(5);
        IdentityManager.clearCurrentAccount();
        IdentityManager.switchAccount("fay");
        assertEquals(5, IdentityManager.getCurrentAccount().level);
    }
}
