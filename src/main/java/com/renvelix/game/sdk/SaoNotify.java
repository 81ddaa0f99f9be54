/*
 * Shows an ongoing download-progress notification, keeps it updated and reacts when the user taps
 * it. The constructor builds and posts the notification at 0%. It then registers a receiver for
 * the same action string that the notification's PendingIntent broadcasts, so a tap arrives at
 * notifyReceiver. The receiver reads and changes the shared SaoDownloadBean state to pause the
 * download, resume it through SaoUpdateManage, or install the finished file. getInstance keeps one
 * instance, and onDestroy cancels the notification, unregisters the receiver and clears that
 * instance so the next getInstance builds a fresh one.
 */
package com.renvelix.game.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renvelix.game.bean.SaoDownloadBean;
import com.renvelix.game.update.SaoUpdateManage;
import com.renvelix.game.util.SaoConstans;
import com.renvelix.game.util.SaoUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SaoNotify {
	
	/**
	 * 通知类对象
	 */
	private static SaoNotify instance = null;
	
	private NotificationManager mNotificationManager;
	private Notification notify;  
	private PendingIntent contentIntent;
	private Context context = null;
	
	private String downloadingWord;

	/**
	 * Starts true and is set false only at the end of initNotification; while true,
	 * updateDownloadPro does nothing.
	 */
	boolean isStop = true;
	/**
	 * Fixed id, so every notify and cancel call here replaces or removes the same single
	 * notification.
	 */
	private int notifyID = 1234321;
	
	private notifyReceiver receiver = null;
	
	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public SaoNotify(Context context){
		
		this.context = context;
		
		// initNotification needs a non-null context because it calls getSystemService directly, so
		// a null context fails there before the null check in registerReceiver is reached.
		initNotification();
		registerReceiver();
	}
	
	/**
	 * 初始化类对象
	 * @param c
	 * @return
	 */
	public static SaoNotify getInstance(Context c){
		
		if(instance == null){
			
			instance = new SaoNotify(c);
		}
		
		return instance;	
	}
	
	private void registerReceiver(){
		
		if(context!=null){
			
			receiver = new notifyReceiver();
			IntentFilter filter = new IntentFilter();  
			// Must match the action of the Intent wrapped in contentIntent, or taps on the
			// notification would never reach notifyReceiver.
			filter.addAction("com.action.download.kim");
			
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * 初始化通知
	 */
	private void initNotification(){

		downloadingWord = new String(new byte[]{(byte) 0xe4, (byte) 0xb8, (byte) 0x8b, (byte) 0xe8,(byte) 0xbd, (byte) 0xbd, (byte) 0xe4, (byte) 0xb8, (byte) 0xad, (byte) 0x3a, (byte) 0x20});

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notify = new Notification(android.R.drawable.stat_sys_download, new String(new byte[]{(byte) 0xe6, (byte) 0xad, (byte) 0xa3, (byte) 0xe5,(byte) 0x9c, (byte) 0xa8, (byte) 0xe4, (byte) 0xb8, (byte) 0x8b, (byte) 0xe8,(byte) 0xbd, (byte) 0xbd}),
				 System.currentTimeMillis()); 
		
		contentIntent = PendingIntent.getBroadcast(context, 0,  new Intent("com.action.download.kim"),  PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Ongoing, so the user cannot swipe it away while downloading; the receiver switches to
		// FLAG_AUTO_CANCEL when the download is paused.
		notify.flags = Notification.FLAG_ONGOING_EVENT;
		
		notify.contentIntent = contentIntent;  

		// setLatestEventInfo fills notify.contentView, which setDisplayTx and pauseDownload later
		// edit in place; for example, the title becomes downloadingWord followed by "0%".
		notify.setLatestEventInfo(context, downloadingWord+0+"%", getCurGameName()+"玩命更新中....",  contentIntent); 
		
		mNotificationManager.notify(notifyID, notify);
		
		// Cleared before the call below, otherwise updateDownloadPro(0) would return at its isStop
		// check.
		isStop = false;
		
		updateDownloadPro(0);
	}
 
	/**
	 * 更新下载进度
	 * @param currentProgress
	 */
	public void updateDownloadPro(final int currentProgress) {
		
		// Progress is only redrawn while the network check passes, so offline updates are dropped
		// silently.
		if (!SaoUtil.checkNetworkStat(context) || mNotificationManager == null ||notify == null || isStop){
			return;
		}
		
		setDisplayTx(downloadingWord+currentProgress+"%");
		
		// At exactly 100 the percent title is shown first, then a one-shot Timer replaces it with
		// the install prompt 500 ms later on the timer thread.
		if (currentProgress == 100) {
			
			new Timer().schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					setDisplayTx("下载完成,点击安装!");
				}
			}, 500);
		}
	}
	
	/**
	 * 根据应用的游戏ID获得游戏名称
	 * @return
	 */
	private String getCurGameName(){
		
		String tmpStr = "";
		
		String gameId = SaoUtil.getMetaDataValue(SaoConstans.GAME_APPID, context);
		
		// Only ids "1", "2" and "3" get a name; any other value leaves the name empty in the
		// notification text.
		if(gameId.equals("1"))
			tmpStr = "<功夫熊猫3>";
		else if(gameId.equals("2"))
			tmpStr = "<屌丝打土豪>";
		else if(gameId.equals("3"))
			tmpStr = "<天天赛车>";

		return tmpStr;
	}
	
	/**
	 * 显示暂停界面
	 */
	public void pauseDownload(){
		
		if (!SaoUtil.checkNetworkStat(context) || mNotificationManager == null || notify == null)  {
			
			return;
		}

		// Changes only the second text line; the title with the last percentage stays as it was.
		notify.contentView.setTextViewText(android.R.id.text2, "暂停下载!!!");
		mNotificationManager.notify(notifyID, notify);
	}
	
	/**
	 * 通知取消
	 */
	public void cancel(){

		// Removes the notification only; the receiver stays registered and instance stays set
		// until onDestroy.
		mNotificationManager.cancel(notifyID);
	}
	
	/**
	 * 设置下载动画文字
	 * @param text
	 */
	public void setDisplayTx(String text){

		// RemoteViews are edited in place, so re-posting under the same id is what makes the
		// system redraw the new text.
		notify.contentView.setTextViewText(android.R.id.title, text);
		mNotificationManager.notify(notifyID, notify);

	}
	
	/**
	 * 界面消除
	 */
	public static void onDestroy(){
		
		if(instance != null){
			instance.cancel();
			instance.context.unregisterReceiver(instance.receiver);
			instance = null;
		}
	}
	
	/**
	 * 通知广播接收器
	 */
	class notifyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent intent) {
			
			// Example: state loading at rate 40 becomes suspended, and the title shows the resume
			// text with 40 and auto-cancel; a second tap resumes and redraws 40%.
			if(intent.getAction().equals("com.action.download.kim")){

				if(SaoDownloadBean.getDownloadBean().state == SaoDownloadBean.STATE_LOADING){
					
					SaoDownloadBean.getDownloadBean().state = SaoDownloadBean.STATE_SUSPEND;
					notify.flags = Notification.FLAG_AUTO_CANCEL;
					
					setDisplayTx("点击继续 已完成("+SaoDownloadBean.getDownloadBean().rate + "%)");
					
				}else if(SaoDownloadBean.getDownloadBean().state == SaoDownloadBean.STATE_SUSPEND
						||SaoDownloadBean.getDownloadBean().state == SaoDownloadBean.STATE_DOWNLOAD_ERROR){
					
					SaoDownloadBean.getDownloadBean().state = SaoDownloadBean.STATE_LOADING;
					notify.flags = Notification.FLAG_ONGOING_EVENT;
					
					//继续下载
					SaoUpdateManage.getInstance(context).downloadContinue();
					
					updateDownloadPro(SaoDownloadBean.getDownloadBean().rate);
					
				}else if(SaoDownloadBean.getDownloadBean().state == SaoDownloadBean.STATE_COMPLETE){
					
					//安装
					SaoUpdateManage.getInstance(context).installAPK(SaoDownloadBean.getDownloadBean().path);
					
					// Uses the static instance rather than the enclosing object, so it relies on
					// instance not having been cleared yet.
					instance.cancel();
				}
			}
		}
	}
	
}
