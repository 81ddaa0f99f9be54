/*
 * Opens SaoCtrlAct as a new task when an incoming intent's action and data host match two strings
 * from SaoPatchUtils. Every exception is caught and logged, so a malformed intent is reported and
 * not rethrown.
 */
package com.renvelix.game.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvelix.game.util.SaoPatchUtils;
import com.renvelix.game.util.SaoUtil;

public class SaoReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
                try {
                        SaoUtil.ErrorLog("notify .........------> "+intent.getAction());
                        if(intent.getAction().equals(SaoPatchUtils.getString(100))){
                                // getData can be null for an intent without data. The resulting
                                // exception is caught below and logged.
                                String host = intent.getData().getHost();
                                SaoUtil.LogOut("收到按键响应!!!!!!  -> "+host);
                                if(host.equals(SaoPatchUtils.getString(101))){
                                        Intent actIntent = new Intent(context,SaoCtrlAct.class);

                                        actIntent.putExtra("type", 0);

                                        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's
                                        // context is not an activity.
                                        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(actIntent);
                                }
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                        SaoUtil.ErrorLog("on receiver error --> message = "+e.getMessage());
                }
        }
}
