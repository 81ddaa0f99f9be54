/*
 * Static entry point for the game. initSDK stores the context, starts the SaoS service with the
 * caller's listener, and builds curData, the shared JSON of app and device fields. Every other
 * public method forwards to a SaoS static method, and those throw a RuntimeException until the
 * service's onCreate has stored its instance, so initSDK must come first. Several report methods
 * write keys into curData, so those values stay and go out with later reports.
 */
package com.renvelix.game.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvelix.game.bean.SaoRunListener;
import com.renvelix.game.update.SaoUpdateManage;
import com.renvelix.game.util.SaoConstans;
import com.renvelix.game.util.SaoPatchUtils;
import com.renvelix.game.util.SaoUtil;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运营上报信息的入口
 * 负责开启自身service并转发统计请求
 *
 */
public class SaoMiniMain {
	

	//服务开启的环境上下文
	public static Context context = null;

	//用来存储本机信息的变量
	public static JSONObject curData = null;

	/**
	 * 当前SDK的初始化函数
	 * @param c : 启动SDK的context
	 * @param listener : 启动SDK类所实现的接口
	 */
	public static void initSDK(Context c,SaoRunListener listener){
		
		SaoUtil.LogOut("service init");
		
		context = c;
		startService(c, listener);
		
		initData();
	}
	
	/**
	 * 超级参数接口，所有接口都设置后，进行统一更新
	 * @param params : key:value存储的键值对
	 * @throws JSONException
	 */
	public static void setParams(Map<String,String> params) throws JSONException{
		
		// Each entry overwrites the curData key of the same name. curData is null before initSDK,
		// or after initData hits a JSONException, so this needs a successful initSDK first.
		Set<String> keys = params.keySet();
		for(String key:keys)
			curData.put(key, params.get(key));
	}
		
	/**
	 * 上报统计信息
	 * @param tag : 上报标识，"quit"时上报后关闭服务
	 */
	public static void StatisticsRequest(String tag) {
		SaoS.StatisticsRequest(tag);
	}
	
	/**
	 * 上报购买道具的信息统计
	 * @param tag : 上报类型（1000、1001、1002）
	 * @param payTag : 道具标识或数量
	 * @param payMoney : 交易的价格
	 * @param payType : 支付类型
	 * @param payCode : 支付编号
	 */
	public static void StatisticsRequest(int tag,String payTag,int payMoney,String payType,String payCode){
		// The JSONException from SaoS is caught and printed, so the report is dropped. The
		// RuntimeException thrown before the service is ready is not caught here.
		try {
			SaoS.StatisticsRequest(tag,payTag,payMoney,payType,payCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 数值型数据统计
	 * @param type : 上报的类型（3、5：JSON格式数据，4：存储标识的字符串）
	 * @param params : 上报的数据
	 */
	public static void StatisticsRequest(int type, String params){
		try {
			SaoS.StatisticsRequest(type, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 上报金币、钻石和等级数据
	 * @param gold
	 * @param diamond
	 * @param level
	 */
	public static void StatisticsRequest(int gold,int diamond,int level){
		try {
			SaoS.StatisticsRequest(gold, diamond, level);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设备自检，获得签名信息
	 * @return
	 */
	public static String selfDetection(){
		SaoUtil.LogOut("get sig");
		return SaoS.selfDetection();
	}
	
	/**
	 * 开启/关闭服务中的debug状态
	 * @param isDebug
	 */
	public static void setDebug(boolean isDebug){
		SaoUtil.LogOut("setDebug - >"+isDebug);
		// The boolean is handed on as the integer 1 for true or 0 for false.
		SaoPatchUtils.setDebug(isDebug?1:0);
	}

	/**
	 * 开启更新
	 * @param url
	 * @param isSplitUp
	 */
	public static void update(String url,boolean isSplitUp){
		
		SaoS.update(url,isSplitUp);
	}

	/**
	 * 关闭更新和通知
	 */
	public static void onDestroy(){
		
		SaoUpdateManage.onDestroy();
		SaoNotify.onDestroy();
		
	}
	
	/**
	 * 开启主服务的函数
	 * @param c
	 * @param listener
	 */
	private static void startService(Context c,SaoRunListener listener){
		
		Intent intent = new Intent();
		intent.setClass(c, SaoS.class);
		Bundle b = new Bundle();
		// The listener travels to the service as a Serializable extra, so the object given to
		// initSDK must be serializable. SaoS reads it back with the same LISTENER_TAG key.
		b.putSerializable(SaoConstans.LISTENER_TAG, listener);
		intent.putExtras(b);
		c.startService(intent);
	}

	/**
	 * deviceId and imei are both filled from getImei. On any JSONException the whole object is
	 * thrown away and curData becomes null rather than partly filled.
	 */
	private static void initData(){
		
		JSONObject obj = new JSONObject();
		
		try {
			// Reads the meta-data through the static context, which initSDK assigns before calling
			// this method.
			obj.put("appId", SaoUtil.getMetaDataValue(SaoConstans.GAME_APPID, context));
			obj.put("channelId", SaoUtil.getMetaDataValue(SaoConstans.GAME_CHANNELID, context));
			obj.put("subChannelId", SaoUtil.getMetaDataValue(SaoConstans.GAME_SUBID, context));
			obj.put("appVersion", SaoUtil.getPackageVersion(context));
			obj.put("androidVersion", SaoUtil.getAndroidVersion());
			obj.put("deviceId", SaoUtil.getImei(context));
			obj.put("imei", SaoUtil.getImei(context));
			obj.put("imsi", SaoUtil.getImsi(context));
			
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		
		curData = obj;
	}
	
}
