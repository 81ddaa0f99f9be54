/*
 * Keeps one process-wide identity in static fields: a user id with its activation time, a device
 * id, and the current account record. init must run first. It builds the storage directories,
 * loads or creates the "userId|actTime" pair, picks the current account by SdkCore.accountMode,
 * and reports a new user when actTime is zero. Each account is encoded and written both to SdkCore
 * preferences under a hashed key and to a file in accountDataPath, and loadAccount reads it back.
 * Every setter changes currentAccount and saves it at once, so one of init, switchAccount or
 * initCurrentAccount must have set it.
 */
package com.dataeye.account;

import android.content.Context;
import android.text.TextUtils;

import com.dataeye.codec.ByteReader;
import com.dataeye.codec.Codec;
import com.dataeye.model.Account;

import java.io.File;
import java.util.Random;

public class IdentityManager {
    /**
     * These directory paths stay empty until init sets them, and each ends in a separator so a
     * file name can be appended directly.
     */
    public static String appDataPath = "";
    public static String deviceDataPath = "";
    public static String accountDataPath = "";
    public static String dataeyeDirPath = "";
    /**
     * uidKey names the "userId|actTime" file under appDataPath, and oidKey names the device id
     * file under deviceDataPath.
     */
    public static String uidKey = "uid";
    public static String oidKey = "oid";
    public static String userId = "";
    /**
     * Zero means not yet activated. hasActTime tests this value and saveActTime replaces it.
     */
    public static int actTime = 0;
    /**
     * Counts the entries in the stored account list, or is 1 for the default or a freshly built
     * account.
     */
    public static int accountCount = 0;
    /**
     * This is null until an account is chosen. The setters, isRegistered and isPaid dereference it
     * without a check.
     */
    private static Account currentAccount = null;

    /**
     * Hashing the id means the same account always overwrites the same preference key and file.
     * Writing to both places lets loadAccount read from either one.
     */
    public static synchronized void saveAccount(Account account) {
        String key = CommonUtil.hash(account.accountId);
        String data = Codec.encode(account.toBytes());
        SdkCore.putString("DC_ACCOUNT_" + key, data);
        FileStore.save(accountDataPath + key, data);
    }

    /**
     * This and the setters below change one field and persist the whole record at once.
     */
    public static void setLevel(int level) {
        currentAccount.level = level;
        saveAccount(currentAccount);
    }

    public static void setNickname(String nickname) {
        currentAccount.nickname = nickname;
        saveAccount(currentAccount);
    }

    public static void setVipLevel(int vipLevel) {
        currentAccount.vipLevel = vipLevel;
        saveAccount(currentAccount);
    }

    public static void setServerId(String serverId) {
        currentAccount.serverId = serverId;
        saveAccount(currentAccount);
    }

    public static void setStatus(int status) {
        currentAccount.status = status;
        saveAccount(currentAccount);
    }

    public static void setRank(int rank) {
        currentAccount.rank = rank;
        saveAccount(currentAccount);
    }

    public static void setPayAmount(int payAmount) {
        currentAccount.payAmount = payAmount;
        saveAccount(currentAccount);
    }

    public static void setScore(int score) {
        currentAccount.score = score;
        saveAccount(currentAccount);
    }

    /**
     * Tags are kept as ",a,b,", with commas on both sides of each entry. Adding "vip" to empty
     * tags gives ",vip,", and adding "gold" then gives ",vip,gold,". Searching for ",tag," stops
     * "ip" from matching inside ",vip,". A tag that is already present causes no save.
     */
    public static void addTag(String tag) {
        String tags = currentAccount.tags;
        if (TextUtils.isEmpty(tags)) {
            currentAccount.tags = "," + tag + ",";
            saveAccount(currentAccount);
        } else if (tags.indexOf("," + tag + ",") < 0) {
            currentAccount.tags = tags + tag + ",";
            saveAccount(currentAccount);
        }
    }

    /**
     * Replacing ",gold," with "," turns ",vip,gold," into ",vip,". A tag that is absent returns
     * without saving.
     */
    public static void removeTag(String tag) {
        String tags = currentAccount.tags;
        if (TextUtils.isEmpty(tags) || tags.indexOf("," + tag + ",") <= -1) {
            return;
        }
        currentAccount.tags = tags.replace("," + tag + ",", ",");
        saveAccount(currentAccount);
    }

    /**
     * The list has only trailing commas, such as "a,b,". Prefixing a comma lets the first entry
     * match: ",a,b," contains ",a,". split drops the trailing empty string, so "a,b," counts as 2.
     */
    private static void recordAccountInList(String accountId) {
        String list = SdkCore.getString("DC_ACCOUNT_LIST", "");
        if (TextUtils.isEmpty(list) || ("," + list).indexOf("," + accountId + ",") < 0) {
            list = list + accountId + ",";
            SdkCore.putString("DC_ACCOUNT_LIST", list);
        }
        accountCount = list.split(",").length;
    }

    private static Account loadAccount(String accountId) {
        Account account = null;
        // A non-empty preference value is decoded here and never falls back to the file. If
        // decoding throws, the result is null. If readFrom throws, it is the partly filled
        // Account.
        String stored = SdkCore.getString("DC_ACCOUNT_" + CommonUtil.hash(accountId), "");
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
        return loadAccountFromFile(accountId);
    }

    /**
     * Returns null when storage is unavailable, the file is empty, or decoding throws.
     */
    private static Account loadAccountFromFile(String accountId) {
        String stored;
        if (CommonUtil.isStorageAvailable() && !TextUtils.isEmpty(stored = CommonUtil.readFile(accountDataPath + CommonUtil.hash(accountId)))) {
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

    public static void init(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        // The paths must exist before loadActTimeInfo, because saveUid writes into appDataPath.
        appDataPath = CommonUtil.getRootDir(context) + File.separator + ".SystemService" + File.separator + packageName + File.separator;
        CommonUtil.makeDirs(appDataPath);
        deviceDataPath = CommonUtil.getRootDir(context) + File.separator + ".SystemService" + File.separator + "DEID" + File.separator;
        CommonUtil.makeDirs(deviceDataPath);
        accountDataPath = CommonUtil.getRootDir(context) + File.separator + packageName + File.separator + ".account" + File.separator;
        CommonUtil.makeDirs(accountDataPath);
        dataeyeDirPath = context.getFilesDir().getAbsolutePath() + File.separator + ".dataeye" + File.separator;
        CommonUtil.makeDirs(dataeyeDirPath);
        String[] loadActTimeInfo = loadActTimeInfo();
        // userId must be set before initCurrentAccount, which looks the account up by getUserId.
        userId = loadActTimeInfo[0];
        actTime = Integer.parseInt(loadActTimeInfo[1]);
        // Mode 1 keys the account by user id. Any other mode uses the fixed default account, which
        // is built fresh and is not loaded from storage.
        if (SdkCore.accountMode == 1) {
            initCurrentAccount();
        } else {
            switchAccount("_DESelf_DEFAULT_ACCOUNTID");
        }
        if (!hasActTime()) {
            SdkCore.onNewUser();
        }
    }

    public static void switchAccount(String accountId) {
        Account account;
        // The default id builds an Account that is neither saved nor listed, and it never triggers
        // onNewUser. Any other id is loaded, or created and saved, then added to the list.
        // onNewUser fires when its status is 0.
        if (!TextUtils.isEmpty(accountId) && accountId.equals("_DESelf_DEFAULT_ACCOUNTID")) {
            account = new Account();
            account.accountId = accountId;
            currentAccount = account;
            currentAccount.custom = false;
            accountCount = 1;
        } else {
            account = loadAccount(accountId);
            if (account == null) {
                Account newAccount = new Account();
                newAccount.accountId = accountId;
                newAccount.custom = true;
                saveAccount(newAccount);
                account = newAccount;
            }
            currentAccount = account;
            recordAccountInList(accountId);
            if (!isRegistered()) {
                SdkCore.onNewUser();
            }
        }
    }

    private static void saveUid(String uid) {
        if (CommonUtil.isStorageAvailable()) {
            CommonUtil.writeFile(appDataPath + uidKey, uid);
        }
    }

    private static String readUidFromFile() {
        if (CommonUtil.isStorageAvailable()) {
            return CommonUtil.readFile(appDataPath + uidKey);
        }
        return null;
    }

    public static void saveActTime(int time) {
        // Keeps the current userId and replaces only the time, in both preferences and file.
        String uid = userId + "|" + time;
        SdkCore.putString("DC_UID_ActTime", uid);
        saveUid(uid);
        actTime = time;
    }

    private static void saveDeviceId(String deviceId) {
        if (CommonUtil.isStorageAvailable()) {
            CommonUtil.writeFile(deviceDataPath + oidKey, deviceId);
        }
    }

    private static String readDeviceIdFromFile() {
        if (CommonUtil.isStorageAvailable()) {
            return CommonUtil.readFile(deviceDataPath + oidKey);
        }
        return null;
    }

    public static String getCurrentAccountId() {
        // Falls back to the user id when no account is chosen.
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
     * Does nothing if an account is already set. A new account built here is not saved or added to
     * the list.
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

    public static String getOrCreateDeviceId() {
        String stored = readDeviceIdFromFile();
        if (stored != null) {
            return stored;
        }
        // The fallback id hashes the current milliseconds followed by a random 0–999. Once saved,
        // later calls return the same value. If storage is unavailable, each call produces a new
        // one.
        String suffix = String.valueOf(new Random().nextInt(1000));
        String deviceId = CommonUtil.hash(System.currentTimeMillis() + suffix);
        saveDeviceId(deviceId);
        return deviceId;
    }

    // Stored as "<userId>|<actTime>"
    private static String[] loadActTimeInfo() {
        // A preference value wins and is mirrored to the file. Otherwise a file value is copied
        // into preferences. Otherwise a new pair with time 0 is written to the file only. split
        // escapes "|" because it takes a regex, so "abc|1700" gives ["abc","1700"].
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
        String primaryId = DeviceInfo.current.primaryId;
        String secondaryId = DeviceInfo.current.secondaryId;
        // Hashes the two DeviceInfo ids joined together. It falls back to the stored or generated
        // id when the primary id is empty and the secondary is empty, "0", or the zero-filled
        // string compared here.
        return (TextUtils.isEmpty(primaryId) && (TextUtils.isEmpty(secondaryId) || "0000000000000".equals(secondaryId) || "0".equals(secondaryId))) ? getOrCreateDeviceId() : CommonUtil.hash(primaryId + secondaryId);
    }
}
