package com.evrorex.service.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.evrorex.ui.ABApplication;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shared preferences and file storage of the app.
 */
public class IOHelper {

	private static SharedPreferences preferences() {
		return ABApplication.getContext().getSharedPreferences("evrorex", Context.MODE_PRIVATE);
	}

	public static String getSharedPreferences(String key, String defaultValue) {
		return preferences().getString(key, defaultValue);
	}

	public static void writeSharedPreferences(String key, String value) {
		preferences().edit().putString(key, value).apply();
	}

	/**
	 * The app's own folder for support and cached files, ending in "/".
	 */
	public static String getExternalDirectory() {
		File dir = ABApplication.getContext().getExternalFilesDir(null);
		if (dir == null)
			dir = ABApplication.getContext().getFilesDir();
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * The shared storage folder for files handed to other apps.
	 */
	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/evrorex/";
	}

	public static void writeStorage(String path, String text) {
		copy(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), path);
	}

	/**
	 * Writes all of in to the file at path and closes in.
	 */
	public static void copy(InputStream in, String path) {
		try (InputStream input = in; OutputStream out = new FileOutputStream(path)) {
			copy(input, out);
		} catch (IOException e) {
			Log.e("IOHelper", e.getMessage(), e);
		}
	}

	/**
	 * Writes all of in to out; closes neither.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
	}

	public static ExternalFileData readExternal(String name) {
		File file = new File(getExternalDirectory() + name);
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		} catch (IOException e) {
			data = new byte[0];
		}
		return new ExternalFileData(data);
	}
}
