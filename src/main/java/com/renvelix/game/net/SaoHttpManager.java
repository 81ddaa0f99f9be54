/*
 * Posts JSON with Apache HttpClient and returns the response body on HTTP 200, or null for other
 * statuses. Before sending, generateJsonRequest wraps the caller's object in a one-element array
 * under the given key. For "login" or "add" it records the start time in the static loginTime and
 * saves the object to shared preferences. For "quit" it adds the elapsed play time in seconds and
 * removes that preference entry. encodeUrl separately builds form-style query strings.
 */
package com.renvelix.game.net;

import android.content.Context;
import android.util.Log;

import com.renvelix.game.util.SaoUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求工具
 */
public class SaoHttpManager {

    private static final int SET_CONNECTION_TIMEOUT = 5000; // 请求超时为5s
    /**
     * The socket timeout limits how long a read may wait for data once connected.
     */
    private static final int SET_SOCKET_TIMEOUT = 20000;
    /**
     * -1 means no login or add has happened in this process, and quit then sends playTime -1.
     */
    private static long loginTime = -1;

    public static String openUrl(Context context, String url, String jsonStr, JSONObject json) throws IOException {
        String response = null;
        // 设置超时时间
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, SET_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SET_SOCKET_TIMEOUT);

        // Each call creates its own client and shuts it down, so no connections are reused between
        // requests.
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpPost request = new HttpPost(url);

        JSONObject params = generateJsonRequest(context, jsonStr, json);

        if(params != null){
            request.addHeader("Content-Type", "application/json;charset=utf-8");
        }

        request.setEntity(new StringEntity(params.toString(), "UTF-8"));

        SaoUtil.LogOut("request json --> " + params.toString());
        SaoUtil.LogOut("request url --> " + request.getURI());

        try {
            HttpResponse httpResponse = client.execute(request);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                response = EntityUtils.toString(httpResponse.getEntity());
            } else {
                SaoUtil.ErrorLog("Http request error!  error code :" + httpResponse.getStatusLine().getStatusCode());
            }
        } finally {
            // Runs whether execute returned or threw, and an IOException still reaches the caller
            // afterwards.
            client.getConnectionManager().shutdown();
        }

        return  response;
    }

    /**
     * 生成URL请求参数
     */
    public static String encodeUrl(HashMap<String, String> param) {
        // Returns "" for null. Pairs are joined with "&" in HashMap iteration order, which is
        // unspecified. Keys and values are each URL-encoded, so {"a":"x y"} gives "a=x+y".
        if (param == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        Set<String> keyList = param.keySet();
        for (String key : keyList) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(key) + "=").append(URLEncoder.encode(param.get(key)));
        }
        return sb.toString();
    }

    /**
     * 生成服务器数据格式
      */
    private static JSONObject generateJsonRequest(Context context, String key, JSONObject obj){
        // An empty or null key returns obj unchanged, with no wrapping and no side effects. Key
        // "login" with {"id":1} yields {"login":[{"id":1}]}.
        JSONObject json = null;
        if(key == null || "".equals(key)){
            return obj;
        }
        json = new JSONObject();
        try {
            JSONArray ct = new JSONArray();
            // The array holds obj itself, so playTime added to obj below also appears in the sent
            // JSON.
            ct.put(obj);
            json.put(key, ct);

            if(key.equals("login") || key.equals("add")){
                loginTime = System.currentTimeMillis();
                Log.i("loginfo", "login -> " + loginTime);
                SaoUtil.getSharedPre(context).edit().putString("userInfo", obj.toString()).commit();

            }else if(key.equals("quit")) {
                // 将游戏时间添加到参数中
                if(loginTime != -1){
                    // A quit 95,000 ms after login gives playTime 95, because integer division
                    // drops the remainder.
                    obj.put("playTime", (System.currentTimeMillis() - loginTime) / 1000);
                }else{
                    obj.put("playTime", -1);
                }
                json.put("quit", ct);

                SaoUtil.getSharedPre(context).edit().remove("userInfo").commit();

            }

        } catch (JSONException e) {
            // Any JSON failure makes the whole result null.
            json = null;
            SaoUtil.ErrorLog(e.getMessage());
        }

        return json;
    }

}
