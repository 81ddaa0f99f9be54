/*
 * An activity that plays a game's side of both SDKs. onCreate starts the Sao SDK with itself as
 * the run listener and hands it the player's params, then starts the account SDK and switches to
 * the player's account and level. play then sends a login report and a purchase report. The
 * listener methods tell the SDK the game is running and ignore results and errors.
 */
package com.renvelix.game.example;

import android.app.Activity;
import android.os.Bundle;

import com.dataeye.account.IdentityManager;
import com.dataeye.account.SdkCore;
import com.renvelix.game.bean.SaoRunListener;
import com.renvelix.game.sdk.SaoMiniMain;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/** A game's part: it starts both SDKs and reports as a player plays. */
public class ExampleGame extends Activity implements SaoRunListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SaoMiniMain.initSDK(this, this);
        Map<String, String> params = new HashMap<>();
        params.put("userId", "player-1");
        params.put("serverId", "s1");
        try {
            // setParams declares JSONException, so it is rethrown unchecked and onCreate stops
            // rather than going on without params.
            SaoMiniMain.setParams(params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        SdkCore.init(this);
        IdentityManager.switchAccount("player-1");
        IdentityManager.setLevel(7);
    }

    /** The player logs in and buys; the SDK's service is running by then. */
    public void play() {
        SaoMiniMain.StatisticsRequest("login");
        SaoMiniMain.StatisticsRequest(1001, "sword", 600, "alipay", "");
    }

    @Override
    public boolean onGetRunTimeState() {
        return true;
    }

    @Override
    public void onComplete(int id, String data) {
    }

    @Override
    public void onError(int errorCode, String msg) {
    }
}
