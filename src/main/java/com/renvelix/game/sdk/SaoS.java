/*
 * Android Service that acts as the static entry point of the SDK. onCreate stores the service in
 * m_Instance, and the static update, selfDetection and StatisticsRequest methods use it as both
 * Context and request callback; they throw a RuntimeException if the service has not been created
 * yet. Statistics calls add fields to the shared SaoMiniMain.curData JSON, or to a new object, and
 * send it with request type 0. updateRequest uses type 1, whose reply onComplete parses and passes
 * to the handler to show the update dialog. onStartCommand either starts the heartbeat timer or,
 * when restarted without an intent, sends a "quit" report from saved data and stops the service.
 */
package com.renvelix.game.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.renvelix.game.bean.SaoRunListener;
import com.renvelix.game.net.SaoAsyncDataThread;
import com.renvelix.game.update.SaoUpdateManage;
import com.renvelix.game.util.SaoConstans;
import com.renvelix.game.util.SaoPatchUtils;
import com.renvelix.game.util.SaoUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SaoS extends Service implements SaoRunListener{
	private static final long serialVersionUID = 1L;

	/**
	 * 当前服务实例
	 */
	private static SaoS m_Instance = null;

	private Timer timer;
	/**
	 * Set true when the heartbeat starts and never reset, so each service object starts at most
	 * one heartbeat timer.
	 */
	private boolean isRun;

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		SaoUtil.LogOut("in sao service on Create");
		
		m_Instance = this;
	}
	
    private void startHeartService(final SaoRunListener listener){
    	
		timer = new Timer();
		isRun = true;
		
		// First tick after 2 s and then every 10 s on the timer thread; the boolean returned by
		// the listener is ignored.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				listener.onGetRunTimeState();
			}
		},2000, 10000);
	}
    
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		switch(msg.what){
    		case SaoConstans.showDlg:
    			
    			// obj carries the download url and arg1 is 1 for split install, as packed in
    			// onComplete.
    			SaoUpdateManage.getInstance(SaoMiniMain.context).showDialog((String) msg.obj, msg.arg1 == 1);
    			break;
    			
    		case 122312:
    			
    			update(SaoUtil.getUpdateUrl(), false);
    			break;
    		}
    		
    	}
    };

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SaoUtil.LogOut("in sao service on startCommand");
		
		// Because super.onStartCommand returns a sticky result, the platform can restart the
		// service with a null intent; that path reports a quit using the saved user info.
		if(intent!=null){
			SaoRunListener listener = (SaoRunListener) intent.getSerializableExtra(SaoConstans.LISTENER_TAG);
			SaoUtil.LogOut("listener ->"+listener);
			// The isRun check keeps repeated start commands from stacking extra heartbeat timers.
			if(listener != null&&isRun == false)
				startHeartService(listener);
		}else{
			
			try {
				String param = SaoUtil.getSharedPre(this).getString("userInfo", "");
				
				// With no saved userInfo there is nothing to report, so the service just schedules
				// its own stop.
				if(!param.equals("")){
					
					JSONObject obj = new JSONObject(param);
					
					SaoMiniMain.curData = obj;
					// This report also calls destroyService, so both branches end with a delayed
					// stopSelf.
					StatisticsRequest("quit");
				}else 
					destroyService();

			} catch (JSONException e) {
				// A malformed saved value is only printed; no report is sent and the service is
				// not stopped.
				e.printStackTrace();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		
		SaoUtil.LogOut("in sao service on start");
		
		super.onStart(intent, startId);
	}

	public static void  updateRequest(){
		
		try {
			JSONObject params = new JSONObject();
			params.put("verCode", "1");
			params.put("gameName", "kongfuracing");
			
			// Request type 1 is the only type that onComplete parses, as an update reply.
			SaoAsyncDataThread.request(m_Instance,SaoUtil.getUpdateUrl(), null, params, 1, m_Instance);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始更新
	 * @param url
	 * @param isSplitUp
	 */
	public static void update(String url,boolean isSplitUp){

		// A null url fails with the same init message as a missing service.
		if(m_Instance == null||url == null)
			throw new RuntimeException("please init sdk ---->");

		SaoUpdateManage.getInstance(m_Instance).Update(m_Instance,url,isSplitUp);
	}

	/**
	 * 签名信息自检
	 * @return
	 */
	public static String selfDetection(){

		if(m_Instance == null)
			throw new RuntimeException("please init sdk ---->");

		return SaoUtil.getSigInfo(m_Instance, m_Instance.getPackageName());
	}

	// ==================SDK数据接口====================

	/**
	 * 用于上报启动相关信息
	 * @param tag
	 */
	public static void StatisticsRequest(String tag){

		if(m_Instance == null)
			throw new RuntimeException("please init sdk ---->");

		// curData is sent as it stands, so it must already be filled, here from the saved userInfo
		// or by earlier calls.
		SaoAsyncDataThread.request(m_Instance, SaoPatchUtils.getString(1), tag, SaoMiniMain.curData, 0, m_Instance);

		if("quit".equals(tag))
			destroyService();
	}

	/**
	 * 上报购买道具的信息统计
	 * @param tag : 上报类型（1000、1001、1002）
	 * @param payTag : 道具标识或数量
	 * @param payMoney : 交易的价格
	 * @param payType : 支付类型
	 * @param payCode : 支付编号
	 * @throws JSONException 
	 */
	public static void StatisticsRequest(int tag,String payTag,int payMoney,String payType,String payCode) throws JSONException{

		if(m_Instance == null)
			throw new RuntimeException("please init sdk ---->");

		// Each branch writes into the shared curData, so keys persist into later reports; after a
		// BUY_FOR_OUT call, for example, "number" and "tagType" are still sent with a later
		// BUY_FOR_IN report. Any other tag sends nothing.
		if(tag == SaoConstans.BUY_FOR_IN){//购买同一道具

			SaoMiniMain.curData.put("price", payMoney);
			SaoMiniMain.curData.put("tag", payTag);
			SaoMiniMain.curData.put("payType", payType);

			SaoAsyncDataThread.request(m_Instance, SaoPatchUtils.getString(2), "get", SaoMiniMain.curData, 0, m_Instance);

		}else if (tag == SaoConstans.BUY_FOR_OUT) {//购买一次多个道具
			SaoMiniMain.curData.put("price", payMoney);
			// A non-numeric payTag throws NumberFormatException here, after price is already
			// stored in curData.
			SaoMiniMain.curData.put("number", Integer.parseInt(payTag));

			SaoMiniMain.curData.put("payType", payType);

			SaoMiniMain.curData.put("tag", "");
			SaoMiniMain.curData.put("tagType", payCode);
			SaoAsyncDataThread.request(m_Instance, SaoPatchUtils.getString(2), "goods", SaoMiniMain.curData, 0, m_Instance);

		}else if (tag == SaoConstans.BUY_PAY) {//领取道具
			SaoMiniMain.curData.put("price", payMoney);

			SaoMiniMain.curData.put("tag", payTag);

			SaoMiniMain.curData.put("payType", payType);

			SaoAsyncDataThread.request(m_Instance, SaoPatchUtils.getString(2), "pay", SaoMiniMain.curData, 0, m_Instance);
		}

	}
	/**
	 * 数值数据类型上报
	 * @param tag : 上报的类型（3、5：JSON格式数据，4：存储标识的字符串）
	 * @param str : 上报的数据
	 * @throws JSONException 
	 */
	public static void StatisticsRequest(int tag,String str) throws JSONException{

		if(m_Instance == null)
			throw new RuntimeException("please init sdk ---->");

		if(tag == 3||tag == 5){
			//同一个数据表的字段共有数据的加入
			JSONObject obj = new JSONObject(str);
			obj.put("appId", SaoUtil.getMetaDataValue(SaoConstans.GAME_APPID, m_Instance));
			obj.put("channelId", SaoUtil.getMetaDataValue(SaoConstans.GAME_CHANNELID, m_Instance));
			obj.put("subChannelId", SaoUtil.getMetaDataValue(SaoConstans.GAME_SUBID, m_Instance));
			obj.put("appVersion", SaoUtil.getPackageVersion(m_Instance));
			obj.put("deviceId", SaoUtil.getImei(m_Instance));

			if(tag == 3){
				SaoAsyncDataThread.request(m_Instance, SaoPatchUtils.getString(3), "insertLog", obj, 0, m_Instance);
			}else if(tag == 5){
				SaoAsyncDataThread.request(m_Instance, SaoPatchUtils.getString(3), "insertProp", obj, 0, m_Instance);
			}
		}else if(tag == 4){
			// Tag 4 stores str as "type" on the shared curData; any tag other than 3, 4 or 5 sends
			// nothing.
			SaoMiniMain.curData.put("type", str);

			SaoAsyncDataThread.request(m_Instance, SaoPatchUtils.getString(3), "process", SaoMiniMain.curData, 0, m_Instance);
		}
	}
	
	/**
	 * 上报金币、钻石和等级数据
	 * @param gold
	 * @param diamond
	 * @param level
	 */
	public static void StatisticsRequest(int gold,int diamond,int level) throws JSONException{
		
		if(m_Instance == null)
			throw new RuntimeException("please init sdk ---->");

		// Each call overwrites the previous gold, diamond and level values in curData.
		SaoMiniMain.curData.put("gold", gold);
		SaoMiniMain.curData.put("diamond", diamond);
		SaoMiniMain.curData.put("level", level);
		
		SaoAsyncDataThread.request(m_Instance, SaoPatchUtils.getString(3), "amount", SaoMiniMain.curData, 0, m_Instance);
	}
	
	/**
	 * 服务销毁
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the heartbeat; m_Instance is not cleared here, so the static methods still use
		// this service object after it is destroyed.
		if(timer != null)
			timer.cancel();
		
		SaoUtil.LogOut("service on destroy");
	}
	
	public static void destroyService(){
		if(m_Instance!=null){
			// Every call creates a new Timer, so several calls schedule several stopSelf calls,
			// each 1900 ms later.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					SaoUtil.LogOut("正常退出。。。");
					m_Instance.stopSelf();
				}
			}, 1900);
		}
	}
	
	public static SharedPreferences getSharInstance(){
		// Unlike the other static methods there is no m_Instance check, so calling this before
		// onCreate throws NullPointerException.
		return m_Instance.getSharedPreferences("KongfuRacing", MODE_PRIVATE);
	}

	// ================SDK数据接口==================
	
	@Override
	public void onError(int type, String dataString) {
		
		SaoUtil.ErrorLog(dataString);
	}

	@Override
	public void onComplete(int type, String dataString) {
		
		SaoUtil.LogOut(dataString);
		
		// Example reply {"update":"true","url":u,"isSplitInstall":"true"} posts showDlg with arg1
		// 1 and obj u; a missing key throws JSONException, which is only printed.
		if(type == 1){
			
			if(dataString==null||"".equals(dataString))
				return;
			
			try {
				JSONObject obj = new JSONObject(dataString);
				if(obj.getString("update").equals("true")){
					
					String url = obj.getString("url");
					boolean isSplitInstall = Boolean.parseBoolean(obj.getString("isSplitInstall"));
					Log.i("kimkim", "url -> "+url+"\n isSplitInstall->"+isSplitInstall);
					
					handler.obtainMessage(SaoConstans.showDlg, isSplitInstall ? 1 : 0, 0, url).sendToTarget();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onGetRunTimeState() {
		
		
		// Always false, and the heartbeat timer discards the value anyway.
		return false;
	}

}
