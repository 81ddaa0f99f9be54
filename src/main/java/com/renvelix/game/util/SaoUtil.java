/*
 * Collects static helpers for the SDK: logging switched by isDebug, device and telephony
 * identifiers, package meta-data, version and signing key, a file MD5 in hex, screen size and unit
 * conversion, the preference store, cell location and network state. Several device lookups return
 * SaoConstans.NULL instead of an empty or missing value, so callers get a non-empty string. By
 * contrast, getMetaDataValue throws, and getSigInfo and parseSignature fall back to an empty
 * string. The only shared state is the isDebug flag.
 */
package com.renvelix.game.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class SaoUtil {
	/**
	 * Off by default, which silences both LogOut and ErrorLog.
	 */
	public static boolean isDebug = false;

	public static void LogOut(String from) {
		if (isDebug) {
			// Appending an empty string turns a null message into the text null.
			Log.i(SaoConstans.log_tag, from + "");
		}
	}

	public static void ErrorLog(String from) {
		if (isDebug) {
			Log.e(SaoConstans.log_tag, from + "");
		}
	}

	/** The update address: the system property sao.update.url, else the game server's. */
	public static String getUpdateUrl() {
		return System.getProperty("sao.update.url", "http://203.0.113.10:8080/gameSDK/servlet/test");
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Both a null and an empty number map to the NULL placeholder; getImei and getImsi follow
		// the same rule.
		String tel = tm.getLine1Number();
		if (TextUtils.isEmpty(tel)) {
			tel = SaoConstans.NULL;
		}
		return tel;
	}

	/**
	 * Returns the first non-loopback address in enumeration order, which may be IPv4 or IPv6, or
	 * NULL if none exists or the interface list cannot be read.
	 */
	public static String getLocalIpAddress() {
		String ip = SaoConstans.NULL;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ip = inetAddress.getHostAddress();
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
			SaoUtil.ErrorLog(ex.toString());
		}
		return ip;
	}

	/**
	 * Unlike the other lookups, this throws a RuntimeException when the package or the key is
	 * missing; a numeric entry such as 123 comes back as the string 123 through toString.
	 */
	public static String getMetaDataValue(String name, Context context) {
		Object value = null;
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null) {
				value = applicationInfo.metaData.get(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(
					"Could not read the name in the manifest file.", e);
		}
		if (value == null) {
			throw new RuntimeException("The name '" + name
					+ "' is not defined in the manifest file's meta data.");
		}
		return value.toString();
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (TextUtils.isEmpty(imei)) {
			imei = SaoConstans.NULL;
		}
		return imei;
	}

	public static String getImsi(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = manager.getSubscriberId();
		if (TextUtils.isEmpty(imsi)) {
			imsi = SaoConstans.NULL;
		}
		return imsi;
	}

	public static String getPackageVersion(Context context) {
		String ver = SaoConstans.NULL;
		PackageManager pm = context.getPackageManager();
		try {
			// Reports the integer versionCode as text, so 12 becomes the string 12, and keeps NULL
			// if the package lookup fails.
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			ver = String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ver;
	}

	public static String getSigInfo(Context context, String pkgName) {
		String sigInfo = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo packageInfo = manager.getPackageInfo(pkgName,
					PackageManager.GET_SIGNATURES);
			// Only the first signing certificate is read; any failure, including a missing
			// package, leaves the empty string.
			Signature sign = packageInfo.signatures[0];
			sigInfo = parseSignature(sign.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sigInfo;
	}

	private static String parseSignature(byte[] signature) {
		String pubKey = "";
		try {
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certFactory
					.generateCertificate(new ByteArrayInputStream(signature));
			// Yields the public key's toString text rather than its encoded bytes, so the format
			// follows the security provider.
			pubKey = cert.getPublicKey().toString();
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		return pubKey;
	}

	public static String getMD5(File file) {
		String value = null;
		FileInputStream in = null;
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// Hashes in 8 KB chunks so a large file is not held in memory whole; null comes back
			// on a read error or missing MD5 support, and an opened stream is closed in the
			// finally block.
			byte[] b = new byte[8192];
			int byteCount;
			while ((byteCount = in.read(b)) != -1) {
				digester.update(b, 0, byteCount);
			}
			byte[] bs = digester.digest();
			value = bytesToString(bs);
		} catch (IOException e) {
			ErrorLog(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			ErrorLog(e.getMessage());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				ErrorLog(e.getMessage());
			}
		}
		return value;
	}

	public static String bytesToString(byte[] value) {
		char hex[] = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'a', 'b', 'c', 'd', 'e', 'f' };
		char temp[] = new char[value.length * 2];
		for (int i = 0; i < value.length; i++) {
			// Writes the high nibble then the low one; masking with 0x0f discards the sign
			// extension, so byte -1 gives ff and 10 gives 0a, and a 16-byte MD5 becomes 32
			// characters.
			temp[i * 2] = hex[(value[i] >>> 4) & 0x0f];
			temp[1 + i * 2] = hex[value[i] & 0x0f];
		}
		return new String(temp);
	}

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive results to the nearest pixel: 3 dip at
		// density 1.5 is 4.5, plus 0.5 gives 5 px.
		return (int) (dipValue * scale + 0.5f);
	}

	public static SharedPreferences getSharedPre(Context context) {
		return context.getSharedPreferences(
				SaoConstans.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getScreenDensity(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Returns pixel width and height such as 720x1280, not a density figure.
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static String getCellInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String cellStr = tm.getNetworkOperator();
		String cellInfoStr = SaoConstans.NULL;
		// The operator string is the three-digit MCC followed by the MNC, so anything shorter than
		// four characters cannot be split and yields NULL; non-digit text would make parseInt
		// throw.
		if (TextUtils.isEmpty(cellStr) || cellStr.length() < 4) {
			return cellInfoStr;
		}
		int mcc = Integer.parseInt(cellStr.substring(0, 3));
		int netType = tm.getNetworkType();
		boolean b = true;
		switch (netType) {
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			// Clearing b makes the fall-through into the GSM cases skip their block, so a CDMA
			// result is returned as mcc,systemId,baseStationId,networkId.
			b = false;
			CdmaCellLocation cdma = (CdmaCellLocation) tm.getCellLocation();
			if (cdma == null) {
				return cellInfoStr;
			}
			int sid = cdma.getNetworkId();
			int cid = cdma.getBaseStationId();
			int mnc = cdma.getSystemId();
			cellInfoStr = new StringBuilder(String.valueOf(mcc)).append(",")
					.append(mnc).append(",").append(cid).append(",")
					.append(sid).toString();
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			if (b) {
				b = false;
				GsmCellLocation gsm = (GsmCellLocation) tm.getCellLocation();
				if (gsm == null) {
					return cellInfoStr;
				}
				// mnc and cid were declared in the CDMA case but share the switch scope, and on
				// this path they are assigned here before use; operator 12345 gives mcc 123, mnc
				// 45 and the text 123,45,cid,lac.
				mnc = Integer.parseInt(cellStr.substring(3));
				cid = gsm.getCid();
				int lac = gsm.getLac();
				cellInfoStr = new StringBuilder(String.valueOf(mcc))
						.append(",").append(mnc).append(",").append(cid)
						.append(",").append(lac).toString();
			}
		// UMTS and any unlisted network type produce no cell text and return NULL.
		case TelephonyManager.NETWORK_TYPE_UMTS:
		default:
			break;
		}

		return cellInfoStr;
	}

	/**
	 * Returns NULL for every context.
	 */
	public static String getSmsc(Context context) {
		return SaoConstans.NULL;
	}

	public static String getCurrentNetType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileState = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Wi-Fi is checked first, so a device connected to both reports WIFI; any connected mobile
		// network reports GPRS whatever its generation.
		if (wifiState != null
				&& wifiState.getState() == NetworkInfo.State.CONNECTED) {
			return "WIFI";
		} else if (mobileState != null
				&& mobileState.getState() == NetworkInfo.State.CONNECTED) {
			return "GPRS";
		}
		return SaoConstans.NULL;
	}

	public static boolean checkNetworkStat(Context context) {
		boolean ret = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// True when an active network exists and is available, which does not require it to be
		// connected.
		if (networkInfo != null && networkInfo.isAvailable()) {
			ret = true;
		}
		return ret;
	}
}
