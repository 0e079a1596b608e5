/*
 * Maps a URL to a file path and opens streams on it: on mounted external storage the file goes
 * into a per-package .files or .cache folder, created if absent, otherwise into the app's internal
 * files directory. The folder paths are built when the class loads, from VocabApplication's
 * package name, so that instance must exist first.
 */
package org.belrenex.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.belrenex.android.VocabApplication;

public class FileCache {

	public enum StorageType {
		LOCAL_FILE, CACHE_FILE
	}

	private static final String FILES_PATH = "/Android/data/" + VocabApplication
		.getInstance().getApplicationContext().getPackageName() + "/.files/";
	private static final String CACHE_PATH = "/Android/data/" + VocabApplication
		.getInstance().getApplicationContext().getPackageName() + "/.cache/";

	public static String getFilePath(String url, Context context, StorageType storageType) {
		StringBuilder filePath = new StringBuilder();

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			switch (storageType) {
			case LOCAL_FILE:
				filePath.append(Environment.getExternalStorageDirectory()).append(FILES_PATH);
				break;
			case CACHE_FILE:
				filePath.append(Environment.getExternalStorageDirectory()).append(CACHE_PATH);
				break;
			default:
				break;
			}

			File directory = new File(filePath.toString());
			if (!directory.exists()) {
				directory.mkdirs();
			}
		} else {
			// Without mounted external storage, storageType is ignored and both types share the
			// internal files directory.
			filePath.append(context.getFilesDir());
		}

		filePath.append(File.separator).append(sanitizeFileName(url));

		return filePath.toString();
	}

	public static InputStream openInputStream(String url, Context context,
		StorageType storageType) throws FileNotFoundException {
		return new FileInputStream(getFilePath(url, context, storageType));
	}

	public static FileOutputStream openOutputStream(String url, Context context,
		StorageType storageType) throws FileNotFoundException {
		File file = new File(getFilePath(url, context, storageType));
		return new FileOutputStream(file);
	}

	/**
	 * Deletes every character that is not an ASCII letter, digit or dot, so a/b-c.mp3 becomes
	 * abc.mp3, and ab-c.mp3 gives the same name.
	 */
	private static String sanitizeFileName(String url) {
		return url.replaceAll("[^a-zA-Z0-9.]?", "");
	}

}
