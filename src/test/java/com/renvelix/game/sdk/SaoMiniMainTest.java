/*
 * Robolectric tests of the Sao game SDK's entry points, each run in a new SdkHost whose local
 * GameServer records the reports the SDK posts. Most tests call one SaoMiniMain method and then
 * read report n through host.report, which runs the main looper until that report exists. This
 * means reports are checked in the order they are sent. Other tests drive a SaoS restart, the
 * control activity and its broadcast receiver, SaoUtil and SaoHttpManager helpers, and
 * SaoAsyncDataThread's error callback.
 */
package com.renvelix.game.sdk;

import static com.renvelix.game.SdkHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import com.renvelix.game.SdkHost;
import com.renvelix.game.bean.SaoRunListener;
import com.renvelix.game.net.SaoAsyncDataThread;
import com.renvelix.game.net.SaoHttpManager;
import com.renvelix.game.util.SaoPatchUtils;
import com.renvelix.game.util.SaoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaoMiniMainTest {
    private SdkHost host;

    @Before
    public void start() throws Exception {
        // SdkHost.start clears the SDK's singletons, starts the server and runs initSDK, so each
        // test begins with a newly started SDK.
        host = SdkHost.start();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    @Test
    public void initStartsHeartbeatAndReadsManifestData() throws Exception {
        // These values come from the app's manifest data; later reports carry the same appId and
        // channelId.
        assertEquals("1", SaoMiniMain.curData.getString("appId"));
        assertEquals("10", SaoMiniMain.curData.getString("channelId"));
        assertEquals("100", SaoMiniMain.curData.getString("subChannelId"));
        assertEquals("1", SaoMiniMain.curData.getString("appVersion"));
        // SdkHost counts each onGetRunTimeState call, so a count above zero shows the SDK has
        // started asking.
        await(() -> host.heartbeats.get() > 0);
    }

    @Test
    public void loginSendsParamsAndKeepsUserInfo() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", "player-7");
        // setParams must run before the login report for its userId to appear in it.
        SaoMiniMain.setParams(params);
        SaoMiniMain.StatisticsRequest("login");
        JSONObject login = host.report(0).getJSONArray("login").getJSONObject(0);
        assertEquals("player-7", login.getString("userId"));
        assertEquals("1", login.getString("appId"));
        // Login also saves user info in the SDK's shared preferences, which quit later clears.
        assertTrue(SaoUtil.getSharedPre(host.game).getString("userInfo", "").contains("player-7"));
    }

    @Test
    public void addThenQuitSendsPlayTimeDropsUserInfoAndStops() throws Exception {
        SaoMiniMain.StatisticsRequest("add");
        // Only checks that report 0 has an add array; getJSONArray throws if it is missing.
        host.report(0).getJSONArray("add");
        assertFalse(SaoUtil.getSharedPre(host.game).getString("userInfo", "").isEmpty());
        SaoMiniMain.StatisticsRequest("quit");
        JSONObject quit = host.report(1).getJSONArray("quit").getJSONObject(0);
        // Quit carries a non-negative playTime, empties the stored user info, and the service then
        // stops itself.
        assertTrue(quit.getLong("playTime") >= 0);
        assertEquals("", SaoUtil.getSharedPre(host.game).getString("userInfo", ""));
        await(() -> shadowOf(host.service.get()).isStoppedBySelf());
    }

    @Test
    public void purchaseReports() throws Exception {
        // Code 1000 sends a goods entry whose number is the second argument parsed as an int, 3
        // here, with the last argument as tagType; 1001 sends get and 1002 sends pay.
        SaoMiniMain.StatisticsRequest(1000, "3", 600, "alipay", "pack");
        JSONObject goods = host.report(0).getJSONArray("goods").getJSONObject(0);
        assertEquals(3, goods.getInt("number"));
        assertEquals("pack", goods.getString("tagType"));
        SaoMiniMain.StatisticsRequest(1001, "sword", 100, "sms", "");
        JSONObject get = host.report(1).getJSONArray("get").getJSONObject(0);
        assertEquals("sword", get.getString("tag"));
        assertEquals(100, get.getInt("price"));
        SaoMiniMain.StatisticsRequest(1002, "gems", 300, "card", "");
        JSONObject pay = host.report(2).getJSONArray("pay").getJSONObject(0);
        assertEquals("card", pay.getString("payType"));
    }

    @Test
    public void logPropAndProcessReports() throws Exception {
        // Type 3 sends the JSON as an insertLog entry with the channel data added, 5 sends
        // insertProp with the appId, and 4 sends the text as a process type.
        SaoMiniMain.StatisticsRequest(3, "{\"event\":\"boss\"}");
        JSONObject log = host.report(0).getJSONArray("insertLog").getJSONObject(0);
        assertEquals("boss", log.getString("event"));
        assertEquals("10", log.getString("channelId"));
        SaoMiniMain.StatisticsRequest(5, "{\"prop\":\"shield\"}");
        assertEquals("1", host.report(1).getJSONArray("insertProp").getJSONObject(0).getString("appId"));
        SaoMiniMain.StatisticsRequest(4, "tutorial-done");
        assertEquals("tutorial-done", host.report(2).getJSONArray("process").getJSONObject(0).getString("type"));
    }

    @Test
    public void amountReport() throws Exception {
        // The three ints arrive as gold, diamond and level, in that order.
        SaoMiniMain.StatisticsRequest(500, 20, 7);
        JSONObject amount = host.report(0).getJSONArray("amount").getJSONObject(0);
        assertEquals(500, amount.getInt("gold"));
        assertEquals(20, amount.getInt("diamond"));
        assertEquals(7, amount.getInt("level"));
    }

    @Test
    public void selfDetectionGivesThePublicKeyOfTheSignature() throws Exception {
        // The package's signature is replaced by a certificate read from resources, and
        // selfDetection must return that certificate's public key as text.
        byte[] cert = getClass().getResourceAsStream("/game-cert.der").readAllBytes();
        PackageInfo info = shadowOf(host.game.getPackageManager())
                .getInternalMutablePackageInfo(host.game.getPackageName());
        info.signatures = new Signature[] {new Signature(cert)};
        String expected = CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(cert)).getPublicKey().toString();
        assertEquals(expected, SaoMiniMain.selfDetection());
    }

    @Test
    public void debugSwitchAndCtrlButton() {
        SaoMiniMain.setDebug(true);
        assertTrue(SaoUtil.isDebug);
        SaoCtrlAct act = Robolectric.buildActivity(SaoCtrlAct.class).setup().get();
        // Found by the id the activity gives its button; the label names what the next click does,
        // and each click flips SaoUtil.isDebug from its current value, even after setDebug changed
        // it elsewhere.
        Button button = act.findViewById(10086);
        assertEquals("关闭DEBUG状态", button.getText().toString());
        button.performClick();
        assertFalse(SaoUtil.isDebug);
        assertEquals("开启DEBUG状态", button.getText().toString());
        SaoMiniMain.setDebug(false);
        button.performClick();
        assertTrue(SaoUtil.isDebug);
    }

    @Test
    public void broadcastOpensCtrlActWithDeviceInfo() throws Exception {
        TelephonyManager tm = (TelephonyManager) host.game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setSubscriberId("460000000000002");
        // Action and data come from SaoPatchUtils; the package manager query checks that the
        // manifest's filter, data included, selects SaoReceiver.
        Intent broadcast = new Intent(SaoPatchUtils.getString(100),
                Uri.parse("sao://" + SaoPatchUtils.getString(101)));
        // the manifest's filter takes it (Robolectric's own delivery matches actions only)
        assertEquals(SaoReceiver.class.getName(), host.game.getPackageManager()
                .queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.name);
        // onReceive is called directly, and the activity it starts is read back and built from
        // that intent.
        new SaoReceiver().onReceive(host.game.getApplication(), broadcast);
        Intent intent = shadowOf(host.game.getApplication()).getNextStartedActivity();
        assertEquals(SaoCtrlAct.class.getName(), intent.getComponent().getClassName());
        SaoCtrlAct act = Robolectric.buildActivity(SaoCtrlAct.class, intent).setup().get();
        android.view.ViewGroup root = (android.view.ViewGroup) act.findViewById(10086).getParent();
        // The first child beside the button holds the info text: the debug state, a version and
        // the telephony ids set above.
        String text = ((TextView) root.getChildAt(0)).getText().toString();
        assertTrue(text.contains("现在不处于DEBUG状态"));
        assertTrue(text.contains("1.0.1"));
        assertTrue(text.contains("IMEI:860000000000001"));
        assertTrue(text.contains("IMSI:460000000000002"));
    }

    @Test
    public void restartWithNoIntentSendsStoredQuitOrStops() throws Exception {
        SaoMiniMain.StatisticsRequest("login");
        host.report(0);
        // A null intent is what Android passes when it restarts a service; with a login stored,
        // the service sends a quit report and stops itself.
        host.service.get().onStartCommand(null, 0, 2);
        assertTrue(host.report(1).has("quit"));
        await(() -> shadowOf(host.service.get()).isStoppedBySelf());

        // A new host with no login behind it must stop without sending any report.
        host.server.stop();
        host = SdkHost.start();
        host.service.get().onStartCommand(null, 0, 2);
        await(() -> shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(host.server.reports.isEmpty());
    }

    @Test
    public void deviceAndNetworkHelpers() throws Exception {
        // With no device id set, getImei returns the text NULL, and Robolectric's default network
        // reads as connected GPRS.
        assertEquals("NULL", SaoUtil.getImei(host.game));
        assertTrue(SaoUtil.checkNetworkStat(host.game));
        assertEquals("GPRS", SaoUtil.getCurrentNetType(host.game));
        File file = new File(host.game.getFilesDir(), "abc.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes("UTF-8"));
        }
        // The file's MD5 as 32 hex digits, the known digest of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SaoUtil.getMD5(file));
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "a b&c");
        // encodeUrl form-encodes values, space to + and & to %26, and gives an empty string for
        // null.
        assertEquals("name=a+b%26c", SaoHttpManager.encodeUrl(params));
        assertEquals("", SaoHttpManager.encodeUrl(null));
    }

    @Test
    public void failedReportsReachOnError() throws Exception {
        BlockingQueue<String> errors = new ArrayBlockingQueue<>(2);
        // This SdkHost is used only as a listener that queues errors; its own server is never
        // started.
        SaoRunListener listener = new SdkHost() {
            @Override
            public void onError(int errorCode, String msg) {
                errors.add(errorCode + ":" + msg);
            }
        };
        // The fifth request argument comes back as the error code: an HTTP 500 gives it with a
        // null message, and a stopped server gives an exception message.
        host.server.status = 500;
        SaoAsyncDataThread.request(host.game, SaoPatchUtils.getString(1), "login", new JSONObject(), 0, listener);
        assertEquals("0:null", errors.poll(10, TimeUnit.SECONDS));
        host.server.stop();
        SaoAsyncDataThread.request(host.game, SaoPatchUtils.getString(1), "login", new JSONObject(), 7, listener);
        assertTrue(errors.poll(10, TimeUnit.SECONDS).startsWith("7:Exception : "));
        // A new server replaces the stopped one so the After step has one to stop.
        host.server = server.GameServer.start();
    }
}
