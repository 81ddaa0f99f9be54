/*
 * Static helpers the account code uses for storage: an MD5 hex digest used to name records, a
 * check that external storage is mounted, whole-file UTF-8 read and write, directory creation and
 * the external storage root.
 */
package com.dataeye.account;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtil {

    /** The MD5 of the string as 32 hex digits. */
    public static String hash(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as positive and %032x pads with leading zeros, so a digest
            // starting with a zero byte still gives 32 digits; "abc" gives
            // 900150983cd24fb0d6963f7d28e17f72.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The file's text, or null when it can't be read. */
    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeFile(String path, String text) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Write errors are only printed, so a caller cannot tell that the file was not
            // written.
            e.printStackTrace();
        }
    }

    public static void makeDirs(String path) {
        new File(path).mkdirs();
    }

    /** The external storage root. */
    public static String getRootDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
