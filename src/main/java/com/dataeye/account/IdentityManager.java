package com.dataeye.account;

import android.content.Context;
import android.text.TextUtils;

import com.dataeye.codec.ByteReader;
import com.dataeye.codec.Codec;
import com.dataeye.model.Account;

import java.io.File;
import java.util.Random;

/**
 * All state is static. The setters and tag methods need a current account first, set by init,
 * switchAccount or initCurrentAccount.
 */
public class IdentityManager {
    public static String appDataPath = "";
    public static String deviceDataPath = "";
    public static String accountDataPath = "";
    public static String dataeyeDirPath = "";
    public static String uidKey = "uid";
    public static String oidKey = "oid";
    public static String userId = "";
    public static int actTime = 0;
    public static int accountCount = 0;
    private static Account currentAccount = null;

    /**
     * The same encoded record goes to SdkCore prefs and to a file, both keyed by the hashed
     * account id. loadAccount tries prefs first and falls back to the file.
     */
    public static synchronized void saveAccount(Account account) {
        String key = CommonUtil.hash(account.accountId);
        String data = Codec.encode(account.toBytes());
        SdkCore.putString("DC_ACCOUNT_" + key, data);
        FileStore.save(accountDataPath + key, data);
    }

    public static void setLevel(int i) {
        currentAccount.level = i;
        saveAccount(currentAccount);
    }

    public static void setNickname(String str) {
        currentAccount.nickname = str;
        saveAccount(currentAccount);
    }

    public static void setVipLevel(int i) {
        currentAccount.vipLevel = i;
        saveAccount(currentAccount);
    }

    public static void setServerId(String str) {
        currentAccount.serverId = str;
        saveAccount(currentAccount);
    }

    public static void setStatus(int i) {
        currentAccount.status = i;
        saveAccount(currentAccount);
    }

    public static void setRank(int i) {
        currentAccount.rank = i;
        saveAccount(currentAccount);
    }

    public static void setPayAmount(int i) {
        currentAccount.payAmount = i;
        saveAccount(currentAccount);
    }

    public static void setScore(int i) {
        currentAccount.score = i;
        saveAccount(currentAccount);
    }

    /**
     * Tags are kept as one string with a comma on each side of every tag, so each tag can be
     * matched as ",tag,". Adding "a" then "b" gives ",a,b,". Adding a tag already present writes
     * nothing.
     */
    public static void addTag(String str) {
        String str2 = currentAccount.tags;
        if (TextUtils.isEmpty(str2)) {
            currentAccount.tags = "," + str + ",";
            saveAccount(currentAccount);
        } else if (str2.indexOf("," + str + ",") < 0) {
            currentAccount.tags = str2 + str + ",";
            saveAccount(currentAccount);
        }
    }

    /**
     * Replacing ",tag," with a single comma keeps the delimiters, so removing "a" from ",a,b,"
     * gives ",b,". A tag that is not present writes nothing.
     */
    public static void removeTag(String str) {
        String str2 = currentAccount.tags;
        if (TextUtils.isEmpty(str2) || str2.indexOf("," + str + ",") <= -1) {
            return;
        }
        currentAccount.tags = str2.replace("," + str + ",", ",");
        saveAccount(currentAccount);
    }

    private static void recordAccountInList(String str) {
        String list = SdkCore.getString("DC_ACCOUNT_LIST", "");
        if (TextUtils.isEmpty(list) || list.indexOf(str) < 0) {
            list = list + str + ",";
            SdkCore.putString("DC_ACCOUNT_LIST", list);
        }
        // The trailing comma adds no entry, because split drops trailing empty strings. For
        // example, "x,y," counts as 2.
        accountCount = list.split(",").length;
    }

    /**
     * A non-empty prefs copy always wins, and the file is read only when prefs is empty. If
     * Codec.decode throws, this returns null. If readFrom throws, the partly filled account is
     * returned.
     */
    private static Account loadAccount(String str) {
        Account account = null;
        String stored = SdkCore.getString("DC_ACCOUNT_" + CommonUtil.hash(str), "");
        if (!TextUtils.isEmpty(stored)) {
            try {
                byte[] bytes = Codec.decode(stored);
                account = new Account();
                account.readFrom(new ByteReader(bytes));
                return account;
            } catch (Throwable th) {
                return account;
            }
        }
        return loadAccountFromFile(str);
    }

    /**
     * Returns null when storage is unavailable, the file is empty, or decoding fails.
     */
    private static Account loadAccountFromFile(String str) {
        String stored;
        if (CommonUtil.isStorageAvailable() && !TextUtils.isEmpty(stored = CommonUtil.readFile(accountDataPath + CommonUtil.hash(str)))) {
            try {
                byte[] bytes = Codec.decode(stored);
                Account account = new Account();
                account.readFrom(new ByteReader(bytes));
                return account;
            } catch (Throwable th) {
            }
        }
        return null;
    }

    /**
     * The directories are made before loadActTimeInfo, which may write the uid file under
     * appDataPath. userId must be set before account selection, because initCurrentAccount keys on
     * it.
     */
    public static void init(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        appDataPath = CommonUtil.getRootDir(context) + File.separator + ".SystemService" + File.separator + packageName + File.separator;
        CommonUtil.makeDirs(appDataPath);
        deviceDataPath = CommonUtil.getRootDir(context) + File.separator + ".SystemService" + File.separator + "DEID" + File.separator;
        CommonUtil.makeDirs(deviceDataPath);
        accountDataPath = CommonUtil.getRootDir(context) + File.separator + packageName + File.separator + ".account" + File.separator;
        CommonUtil.makeDirs(accountDataPath);
        dataeyeDirPath = context.getFilesDir().getAbsolutePath() + File.separator + ".dataeye" + File.separator;
        CommonUtil.makeDirs(dataeyeDirPath);
        String[] loadActTimeInfo = loadActTimeInfo();
        userId = loadActTimeInfo[0];
        actTime = Integer.parseInt(loadActTimeInfo[1]);
        // In mode 1 the account is keyed by userId; in any other mode a fixed default id is used.
        if (SdkCore.accountMode == 1) {
            initCurrentAccount();
        } else {
            switchAccount("_DESelf_DEFAULT_ACCOUNTID");
        }
        // An actTime of 0 means no activation time has been saved yet.
        if (!hasActTime()) {
            SdkCore.onNewUser();
        }
    }

    public static void switchAccount(String str) {
        Account loadAccount;
        // The default id is never saved or added to DC_ACCOUNT_LIST; it gets a fresh Account every
        // time.
        if (!TextUtils.isEmpty(str) && str.equals("_DESelf_DEFAULT_ACCOUNTID")) {
            loadAccount = new Account();
            loadAccount.accountId = str;
            currentAccount = loadAccount;
            currentAccount.custom = false;
            accountCount = 1;
        } else {
            loadAccount = loadAccount(str);
            // An unknown id becomes a custom account and is saved at once, so later loads find it.
            if (loadAccount == null) {
                Account account = new Account();
                account.accountId = str;
                account.custom = true;
                saveAccount(account);
                loadAccount = account;
            }
            currentAccount = loadAccount;
            recordAccountInList(str);
            // A status of 0 counts as unregistered, so onNewUser fires on every switch to such an
            // account.
            if (!isRegistered()) {
                SdkCore.onNewUser();
            }
        }
    }

    private static void saveUid(String str) {
        if (CommonUtil.isStorageAvailable()) {
            CommonUtil.writeFile(appDataPath + uidKey, str);
        }
    }

    private static String readUidFromFile() {
        if (CommonUtil.isStorageAvailable()) {
            return CommonUtil.readFile(appDataPath + uidKey);
        }
        return null;
    }

    /**
     * Writes "<userId>|<actTime>" to prefs and to the uid file, the same format loadActTimeInfo
     * splits.
     */
    public static void saveActTime(int i) {
        String str = userId + "|" + i;
        SdkCore.putString("DC_UID_ActTime", str);
        saveUid(str);
        actTime = i;
    }

    private static void saveDeviceId(String str) {
        if (CommonUtil.isStorageAvailable()) {
            CommonUtil.writeFile(deviceDataPath + oidKey, str);
        }
    }

    private static String readDeviceIdFromFile() {
        if (CommonUtil.isStorageAvailable()) {
            return CommonUtil.readFile(deviceDataPath + oidKey);
        }
        return null;
    }

    public static String getCurrentAccountId() {
        // Falls back to userId when no account is selected, for example after clearCurrentAccount.
        return currentAccount != null ? currentAccount.accountId : getUserId();
    }

    public static Account getCurrentAccount() {
        return currentAccount;
    }

    public static boolean hasCurrentAccount() {
        return currentAccount != null;
    }

    public static boolean isRegistered() {
        return currentAccount.status != 0;
    }

    public static boolean isPaid() {
        return currentAccount.rank != 0;
    }

    /**
     * Unlike switchAccount, a newly created account here is neither saved nor added to
     * DC_ACCOUNT_LIST.
     */
    public static void initCurrentAccount() {
        if (currentAccount == null) {
            currentAccount = loadAccount(getUserId());
            if (currentAccount == null) {
                currentAccount = new Account();
                currentAccount.accountId = getUserId();
                currentAccount.custom = false;
                accountCount = 1;
            }
        }
    }

    /**
     * The id is kept in a file, so a new one is made only when that file cannot be read. The new
     * id is a hash of the current millis plus a random suffix from 0 to 999.
     */
    public static String getOrCreateDeviceId() {
        String readDeviceIdFromFile = readDeviceIdFromFile();
        if (readDeviceIdFromFile != null) {
            return readDeviceIdFromFile;
        }
        String suffix = String.valueOf(new Random().nextInt(1000));
        String deviceId = CommonUtil.hash(System.currentTimeMillis() + suffix);
        saveDeviceId(deviceId);
        return deviceId;
    }

    // Stored as "<userId>|<actTime>"
    private static String[] loadActTimeInfo() {
        // A prefs copy wins and is mirrored to the file. Otherwise the file copy is restored into
        // prefs. Otherwise a new entry with actTime 0 is built from the device id and written to
        // the file only.
        String stored = SdkCore.getString("DC_UID_ActTime", null);
        if (TextUtils.isEmpty(stored)) {
            stored = readUidFromFile();
            if (TextUtils.isEmpty(stored)) {
                stored = getDeviceId() + "|0";
                saveUid(stored);
            } else {
                SdkCore.putString("DC_UID_ActTime", stored);
            }
        } else {
            saveUid(stored);
        }
        return stored.split("\\|");
    }

    public static String getUserId() {
        return userId;
    }

    public static boolean hasActTime() {
        return actTime != 0;
    }

    public static void clearCurrentAccount() {
        currentAccount = null;
    }

    public static String getDeviceId() {
        String str = DeviceInfo.current.primaryId;
        String str2 = DeviceInfo.current.secondaryId;
        // A generated id is used only when primaryId is empty and secondaryId is empty or one of
        // the two listed values. Otherwise the id is a hash of both concatenated.
        return (TextUtils.isEmpty(str) && (TextUtils.isEmpty(str2) || "0000000000000".equals(str2) || "0".equals(str2))) ? getOrCreateDeviceId() : CommonUtil.hash(str + str2);
    }
}
