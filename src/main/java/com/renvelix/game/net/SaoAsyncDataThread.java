package com.renvelix.game.net;

import android.content.Context;

import com.renvelix.game.bean.SaoRunListener;

import org.json.JSONObject;

/**
 * 异步网络请求方式
 */
public class SaoAsyncDataThread {

    /**
     * Each call starts a new thread, so listener callbacks run on that thread and not on the
     * caller's.
     */
    public static void request(final Context context, final String urlStr, final String jsonStr, final JSONObject json, final int id, final SaoRunListener listener){

        new Thread() {
            @Override
            public void run() {
                try {
                    String result = SaoHttpManager.openUrl(context, urlStr, jsonStr, json);
                    if(result == null || "".equals(result)){
                        // Null or empty results, including non-200 responses, reach onError with
                        // the request id as the errorCode argument.
                        listener.onError(id, result);
                        return;
                    }
                    listener.onComplete(id, result);

                } catch (Exception e) {
                    listener.onError(id, "Exception : " + e.getMessage());
                }
            }
        }.start();
    }
}
