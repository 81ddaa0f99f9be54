/*
 * Stand-in for the SDK's native library (its Java face SaoPatchUtils), which this project
 * does not have. Its string table is not decoded here: the entries come from the plain settings
 * file SaoPatchUtils.properties beside this file. The bsdiff patch is done by io.sigpipe:jbsdiff.
 */
package com.renvelix.game.util;

import io.sigpipe.jbsdiff.ui.FileUI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SaoPatchUtils {

	private static Properties strings = null;

	/** The entry of the string table, or null when it has none. */
	public static synchronized String getString(int id) {
		if (strings == null) {
			strings = new Properties();
			try (InputStream in = SaoPatchUtils.class.getResourceAsStream("SaoPatchUtils.properties")) {
				strings.load(in);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return strings.getProperty(String.valueOf(id));
	}

	/** 1 turns the SDK's debug state on, 0 off. */
	public static void setDebug(int debug) {
		SaoUtil.isDebug = debug == 1;
	}

	/** Applies the bsdiff patch to the old apk and writes the new one; 0 on success, -1 on failure. */
	public static int patch(String oldPath, String newPath, String patchPath) {
		try {
			FileUI.patch(new File(oldPath), new File(newPath), new File(patchPath));
			return 0;
		} catch (Exception e) {
			SaoUtil.ErrorLog("patch failed: " + e.getMessage());
			return -1;
		}
	}
}
