package com.dataeye.account;

/**
 * The file copy of the account records.
 */
public class FileStore {

    public static void save(String path, String data) {
        if (CommonUtil.isStorageAvailable()) {
            CommonUtil.writeFile(path, data);
        }
    }
}
