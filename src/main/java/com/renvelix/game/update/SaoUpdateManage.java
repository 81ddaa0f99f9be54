/*
 * Downloads an app update and hands the resulting APK to the system installer, optionally
 * rebuilding it by applying the downloaded patch to a copy of the installed APK. A caller can show
 * a confirmation dialog through showDialog, whose confirm button calls SaoS.update; Update backs
 * up the current APK when a split install is asked for, registers a completion receiver and starts
 * a SaoDownload thread. The download reports progress through the handler to a SaoNotify
 * notification and signals completion with a DOWN_OVER_FILTER broadcast, whose receiver patches or
 * installs on a background thread. The singleton instance and the shared SaoDownloadBean carry
 * state between these steps.
 */
package com.renvelix.game.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.renvelix.game.bean.SaoDownloadBean;
import com.renvelix.game.sdk.SaoNotify;
import com.renvelix.game.sdk.SaoS;
import com.renvelix.game.util.SaoConstans;
import com.renvelix.game.util.SaoDownload;
import com.renvelix.game.util.SaoPatchUtils;
import com.renvelix.game.util.SaoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("SdCardPath") 
public class SaoUpdateManage implements OnClickListener{
	
	public static final int NOTI_ID = 1200;
	/**
	 * Last progress value passed on by the handler; static so getCurrentProgress can read it
	 * without a reference to the instance.
	 */
	private static int currentProgress = 0;
	private static SaoUpdateManage instance = null;
	/**
	 * Resolved from the external storage root when the instance is built; the downloaded file,
	 * old.apk and new.apk all live in this folder.
	 */
	private String updateSavePath = Environment.getExternalStorageDirectory()+File.separator+"funuGame"+File.separator;
	private updateDownloadReceiver receiver;
	private Context context;
	private String url;
	private boolean isSplitUpdate = false;
	/**
	 * True only when the installed APK was copied to old.apk, so the completion receiver applies
	 * the download as a patch instead of installing it directly.
	 */
	private boolean isSplitInstall = false;
	private SaoNotify notify =null;
	private AlertDialog builder;
	/**
	 * Returns 0 until getInstance has created the instance, otherwise the last value stored by the
	 * handler.
	 */
	public static int getCurrentProgress(){
		if(instance!=null){
			return currentProgress;
		}else{
			return 0;
		}
	}
	
	// 下载的过程的监听器
	@SuppressLint("HandlerLeak") Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SaoConstans.updateProgress:
				SaoUtil.LogOut("current -> " + msg.arg2);
				if(notify !=null){
					currentProgress = msg.arg2;
					notify.updateDownloadPro(currentProgress);
				}
				break;
			}
		}
	};

	/**
	 * Replaces the stored context on every call, so later dialogs, receivers and installs use the
	 * most recent context given.
	 */
	public static SaoUpdateManage getInstance(Context mcontext) {
		if (instance == null) {
			instance = new SaoUpdateManage();
		}
		instance.context = mcontext;
		return instance;
	}
   /**
    * 
    * @param mcontext
    * @param url 更新地址
    * @param isSplitInstall
    */
	public void Update(Context mcontext,String url,boolean isSplitInstall){
		// If split install is requested but copying the installed APK fails, isSplitInstall falls
		// back to false and the downloaded file is later installed as a complete APK. The URL goes
		// into the shared bean first because downLoadStart and SaoDownload read it from there.
		notify = SaoNotify.getInstance(mcontext);
	    String packageName = mcontext.getPackageName();
	    if(isSplitInstall){
	        if(backupApplication(packageName, updateSavePath+"old.apk")){
	        	instance.isSplitInstall = true;
	        }else{
	        	instance.isSplitInstall = false;
	        }
	    }else{
	    	instance.isSplitInstall = false;
	    }
	    
	    SaoDownloadBean.getDownloadBean().downloadUrl = url;
	    instance.context = mcontext;		
		instance.registerBroadCast();
		instance.downLoadStart(SaoDownloadBean.getDownloadBean().downloadUrl);
	}
	/**
	 * Starts a new download thread with the bean as the previous download left it, without
	 * resetting path, size or state as downLoadStart does.
	 */
	public void downloadContinue(){
		new SaoDownload(context , handler , SaoDownloadBean.getDownloadBean()).start();
	}
	private void downLoadStart(String url) {
		
		String[] urlParts = SaoDownloadBean.getDownloadBean().downloadUrl.split("/");
		SaoDownloadBean.getDownloadBean().path 	= mkdirPath(updateSavePath)+urlParts[urlParts.length-1];
		SaoDownloadBean.getDownloadBean().fileName = urlParts[urlParts.length-1];
		SaoDownloadBean.getDownloadBean().state 	= SaoDownloadBean.STATE_LOADING;
		// Resetting downloadSize makes the new download count from zero rather than from an
		// earlier run.
		SaoDownloadBean.getDownloadBean().downloadSize =0;
		SaoUtil.LogOut("download path->" + SaoDownloadBean.getDownloadBean().path);
		new SaoDownload(context , handler , SaoDownloadBean.getDownloadBean()).start();
	}
	private String mkdirPath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}
	private void registerBroadCast(){
		// Prevents a second registration on repeated Update calls; onDestroy clears the field so
		// the next Update registers again.
		if (receiver != null)
			return;
		IntentFilter filter= new IntentFilter();
		filter.addAction(SaoConstans.DOWN_OVER_FILTER);
		this.receiver = new updateDownloadReceiver();
		// Registered on the application context so it outlives the caller; onDestroy unregisters
		// on the same application context.
		context.getApplicationContext().registerReceiver(receiver, filter);
	}
	
	public static void onDestroy() {
		if (instance!=null&&instance.receiver != null){
			instance.context.getApplicationContext().unregisterReceiver(instance.receiver);
			instance.receiver = null;
		}
				
	}
	
	class updateDownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SaoConstans.DOWN_OVER_FILTER)) {
				SaoUtil.LogOut("下载完毕.");
				// Patching and installing run on a new thread, off the main thread on which
				// onReceive is called.
				new Thread() {
					public void run() {
						// In split mode the download is a patch: old.apk plus the patch produce
						// new.apk, which is installed; the return value of patch is not checked.
						if (instance.isSplitInstall) {
							SaoUtil.LogOut("准备合成APK");
							SaoPatchUtils.patch(updateSavePath + "old.apk", updateSavePath + "new.apk",
									SaoDownloadBean.getDownloadBean().path);
							installAPK(updateSavePath +"new.apk");
						} else {
							installAPK(SaoDownloadBean.getDownloadBean().path);
						}
					};
				}.start();
			}
		}

	};


	/**
	 * 执行apk安装
	 * @param apkURL apk本地路径
	 */
	public void installAPK(String apkURL){		
		SaoUtil.LogOut("准备执行apk安装.");
		if (apkURL!=null) {
	        Intent intent = new Intent(Intent.ACTION_VIEW); 
	        SaoUtil.LogOut("install apk--->  "+apkURL);
			intent.setDataAndType(Uri.parse("file://"+apkURL), 
					new String(new byte[]{97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 97, 110, 100, 114, 111, 105, 100, 46, 112, 97, 99, 107, 97, 103, 101, 45, 97, 114, 99, 104, 105, 118, 101}) 
					);
			// Needed because the stored context may be an application context, and starting an
			// activity from a non-activity context requires a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent); 
		}		
	}

	private native int patch(String oldPath, String newPath,String patchPath);
	
	private boolean backupApplication(String packageName, String dest) {
		if (packageName == null || packageName.length() == 0)
			return false;
		if (dest == null || dest.length() == 0)
			return false;
		String oldAPKPath = null;
		try {
			SaoUtil.LogOut("packageName = " + packageName);
			// sourceDir is the file path of the currently installed APK, which is copied to dest
			// below.
			oldAPKPath = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
			SaoUtil.LogOut("old package path1 ->" + oldAPKPath);
			if (oldAPKPath == null)
				return false;
		} catch (PackageManager.NameNotFoundException e1) {
			SaoUtil.LogOut("old package path2 ->" + oldAPKPath);
			return false;
		}
		FileInputStream fis = null;
		byte[] buffer = new byte[1024];
		File file = new File(oldAPKPath);
		try {
			fis = new FileInputStream(file);

		} catch (FileNotFoundException e) {
			SaoUtil.ErrorLog(e.getMessage());
			return false;
		}
		// Creates the parent folders of dest, so "…/old.apk" makes the save folder exist before
		// writing.
		int i = dest.lastIndexOf('/');
		if (i != -1) {
			file = new File(dest.substring(0, i));
			file.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dest);
			int count = 0;
			// Copies 1024 bytes at a time until read returns -1 at end of file.
			while (true) {
				count = fis.read(buffer, 0, buffer.length);
				if (count == -1)
					break;
				fos.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			SaoUtil.ErrorLog(e.getMessage());
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					SaoUtil.ErrorLog(e.getMessage());
					e.printStackTrace();
					return false;
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
					SaoUtil.ErrorLog(e.getMessage());
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * url and isSplitUpdate are kept in fields so onClick can pass them to SaoS.update; the views
	 * are found by the ids getView assigns.
	 */
	public void showDialog(String url, boolean isSplitUpdate){
		this.url = url;
		this.isSplitUpdate = isSplitUpdate;
		View view = getView();
		
		Button cancelButton = (Button) view.findViewById(SaoConstans.sdk_game_btn_cancel);
		Button confirmButton = (Button) view.findViewById(SaoConstans.sdk_game_btn_confirm);
		TextView textView =(TextView) view.findViewById(SaoConstans.sdk_game_txv_content);
		textView.setText("hello world ---> ");
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		
		builder = new AlertDialog.Builder(context).setTitle("发现有新的版本....").setView(view)
		.show();
	}
	
	/**
	 * Builds the dialog content in code: a text view above a horizontal row of two buttons, each
	 * given the id that showDialog and onClick look up.
	 */
	private View getView() {
		//主布局
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		mainLayout.setOrientation(LinearLayout.VERTICAL);
		//显示信息
		TextView content = new TextView(context);
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.setMargins(SaoUtil.dip2px(context, 10), SaoUtil.dip2px(context, 10),
				SaoUtil.dip2px(context, 10), SaoUtil.dip2px(context, 10));
		params.gravity = Gravity.CENTER;
		content.setLayoutParams(params);
		content.setId(SaoConstans.sdk_game_txv_content);
		content.setTextSize(18);
		mainLayout.addView(content);

		//确认取消layout
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		Button cancelButton = new Button(context);
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Weight 1 on both buttons splits the row width equally between cancel and confirm.
		cancelParams.weight = 1;
		cancelButton.setId(SaoConstans.sdk_game_btn_cancel);
		cancelButton.setLayoutParams(cancelParams);
		cancelButton.setText("cancel");
		buttonLayout.addView(cancelButton);
		
		Button confirmButton = new Button(context);
		LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		confirmParams.weight = 1;
		confirmButton.setId(SaoConstans.sdk_game_btn_confirm);
		confirmButton.setLayoutParams(confirmParams);
		confirmButton.setText("confirm");
		buttonLayout.addView(confirmButton);
		mainLayout.addView(buttonLayout);
		return mainLayout;
	}

	@Override
	public void onClick(View v) {
		// Cancel only logs, confirm starts the update, and any click dismisses the dialog created
		// in showDialog.
		if(v.getId() == SaoConstans.sdk_game_btn_cancel){
			SaoUtil.LogOut("取消");
		}else if(v.getId() == SaoConstans.sdk_game_btn_confirm){
			SaoUtil.LogOut("确认");
			SaoS.update(url, isSplitUpdate);
		}
		builder.dismiss();
	}
}
