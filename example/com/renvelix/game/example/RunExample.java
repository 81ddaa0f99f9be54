/*
 * A Robolectric test that runs ExampleGame end to end against a local GameServer. It builds the
 * activity, whose onCreate starts the SDK's service intent, and creates SaoS from that intent by
 * hand. It then calls play and runs the main looper until the server holds two reports. Last, it
 * prints those reports and reads the current account's record back from external storage, showing
 * the level onCreate set.
 */
package com.renvelix.game.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dataeye.account.CommonUtil;
import com.dataeye.account.IdentityManager;
import com.dataeye.codec.ByteReader;
import com.dataeye.codec.Codec;
import com.dataeye.model.Account;
import com.renvelix.game.sdk.SaoS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import server.GameServer;

/**
 * The host's part: Android (Robolectric) and the stand-in game server run the example game; the
 * pom points sao.update.url at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start();
        // CommonUtil.isStorageAvailable checks this state, and FileStore.save writes only while it
        // reads as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
            Intent started = shadowOf(game).getNextStartedService();
            Robolectric.buildService(SaoS.class, started).create().startCommand(0, 1);
            game.play();
            // At most 250 rounds of 20 ms, about 5 s; the loop stops early once both the login and
            // the purchase report have arrived.
            for (int i = 0; i < 250 && server.reports.size() < 2; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            for (String report : server.reports) {
                System.out.println("game server received: " + report);
            }
            String id = IdentityManager.getCurrentAccountId();
            Account stored = new Account();
            // The record file is named by the MD5 of the account id under accountDataPath, and its
            // text is Base64 of Account.toBytes, hence decode and then readFrom.
            stored.readFrom(new ByteReader(Codec.decode(
                    CommonUtil.readFile(IdentityManager.accountDataPath + CommonUtil.hash(id)))));
            System.out.println("current account: " + id + ", stored level: " + stored.level);
        } finally {
            // Stopped in finally so a failed step does not leave the server running.
            server.stop();
        }
    }
}
