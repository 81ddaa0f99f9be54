/*
 * Holds the SDK's shared constants, which are implicitly public static final as interface fields.
 * They include the log tag and preference file name read by SaoUtil, string keys for stored and
 * reported values, the NULL placeholder, and the message code and broadcast action that
 * SaoDownload emits while and after downloading.
 */
package com.renvelix.game.util;

public interface SaoConstans {
	public String log_tag = "tangtang";
	public String SDK_DATE = "2014-05-10";
	public String SDK_VERSION = "1.0.1";
	public String GAME_APPID = "funu.game.app.id";
	public String getUrl = "http://192.168.1.168:8080/gameSDK/servlet/test";
	public int HTTPMETHOD_GET = 424287;
	public int HTTPMETHOD_POST = 524287;
	/**
	 * Message code that SaoDownload posts to its Handler; arg1 carries the count of buffer reads
	 * so far and arg2 the percent done.
	 */
	public int updateProgress = 324287;
	public int showDlg = 65520;
	public String PREFS_NAME = "funugame.statistics.info";
	public String LISTENER_TAG = "listener_tag";
	public String NOTIFY_RECEIVER = "com.action.download.tang";
	public String PEDFS_KEY = "userInfo";
	public String USER_ID = "userId";
	/**
	 * Placeholder that SaoUtil returns in place of a device value that is empty or could not be
	 * read.
	 */
	public String NULL = "NULL";
	public String APPID = "appId";
	public String DEVICE_ID = "deviceId";
	public String IMEI = "imei";
	public String IMSI = "imsi";
	public String ANDROID_VERSION = "androidVersion";
	public String APP_VERSION = "appVersion";
	public String OPERATOR = "operatorCode";
	public String PROVINCE = "provinceCode";
	public String CITY = "cityCode";
	public String WEIBO = "weiboId";
	public String EMAIL = "email";
	public String QQ = "qqId";
	public String PHONE_NUM = "mobi";
	public String UUID = "uuid";
	public String TAG_TYPE = "tagType";
	public String CHANNEL = "channelId";
	public String SUB_CHANNEL = "subChannelId";
	public String PAY_MONEY = "price";
	public String PAY_TAG = "productTag";
	public String PROPS_NUM = "number";
	public String PAY_TYPE = "payType";
	public String CURRENT_IP = "ip";
	public String TAG = "tag";
	public String TYPE = "type";
	public String DOWN_OVER_FILTER = "funu.game.sdk.download.over";
	/**
	 * Built once at class initialisation from a byte array with the platform default charset.
	 */
	public String GAME_CHANNELID = new String(new byte[] { 102, 117, 110, 117,
			46, 103, 97, 109, 101, 46, 99, 104, 97, 110, 110, 101, 108, 46,
			105, 100 });
	public String GAME_SUBID = new String(new byte[] { 102, 117, 110, 117, 46,
			103, 97, 109, 101, 46, 99, 104, 97, 110, 110, 101, 108, 46, 115,
			117, 98, 105, 100 });
	int BUY_FOR_OUT = 1000;// 游戏自购
	int BUY_FOR_IN = BUY_FOR_OUT + 1;// 游戏商店殖人购买
	int BUY_PAY = BUY_FOR_OUT + 2;// 充值

	int sdk_game_txv_content = 0xFF2;
	/**
	 * Derived from sdk_game_txv_content (0xFF2, which is 4082), giving 4080 for cancel and 4081
	 * for confirm.
	 */
	int sdk_game_btn_cancel = sdk_game_txv_content - 2;
	int sdk_game_btn_confirm = sdk_game_txv_content - 1;
}
