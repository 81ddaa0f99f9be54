package com.renvelix.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renvelix.game.bean.SaoDownloadBean;
import com.renvelix.game.bean.SaoRunListener;
import com.renvelix.game.sdk.SaoMiniMain;
import com.renvelix.game.sdk.SaoNotify;
import com.renvelix.game.sdk.SaoS;
import com.renvelix.game.update.SaoUpdateManage;
import com.renvelix.game.util.SaoUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import server.GameServer;

/**
 * Runs the game SDK as a game and Android run it: the stand-in game server, a game activity
 * that calls initSDK with itself as the listener, and SaoS made from the intent initSDK started.
 */
public class SdkHost implements SaoRunListener {
    public final AtomicInteger heartbeats = new AtomicInteger();
    public GameServer server;
    public Activity game;
    public ServiceController<SaoS> service;

    public static SdkHost start() throws Exception {
        // the SDK's singletons outlive a test in Robolectric's shared class loader
        for (Class<?> c : new Class<?>[] {SaoNotify.class, SaoUpdateManage.class, SaoDownloadBean.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        SaoUtil.isDebug = false;
        SdkHost host = new SdkHost();
        host.server = GameServer.start();
        host.game = Robolectric.buildActivity(Activity.class).setup().get();
        SaoMiniMain.initSDK(host.game, host);
        Intent intent = shadowOf(host.game).getNextStartedService();
        host.service = Robolectric.buildService(SaoS.class, intent).create().startCommand(0, 1);
        return host;
    }

    /** Waits for the report with this index and returns its body. */
    public JSONObject report(int index) throws Exception {
        await(() -> server.reports.size() > index);
        return new JSONObject(server.reports.get(index));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    @Override
    public boolean onGetRunTimeState() {
        heartbeats.incrementAndGet();
        return true;
    }

    @Override
    public void onComplete(int id, String data) {
    }

    @Override
    public void onError(int errorCode, String msg) {
    }
}
