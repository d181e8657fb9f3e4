/*
 * Lazily builds one shared object that reads key–value settings from a raw properties resource
 * once and keeps user and network preferences in a private SharedPreferences file. getInstance
 * hands out that object; only the Context of the first successful call is used to open both
 * sources, and later calls ignore their argument. Properties lookups are read-only, each setter
 * writes one key and commits it, and each getter returns a fixed default ("" or false) when the
 * key was never saved.
 */
package com.mellador.teaching.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.mellador.teaching.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigUtils {
	private static final String SHARED_PRE_FILE = "Study_Prefs";
	/**
	 * Set once by getInstance and reused for the life of the process.
	 */
	private static ConfigUtils instance = null;
	private Properties props;
	private SharedPreferences prefs;

	/**
	 * The properties load runs before the preferences are opened; if the resource cannot be read
	 * the IOException escapes, instance stays null, and the next getInstance tries again.
	 */
	private ConfigUtils(Context context) throws IOException {
		props = new Properties();
		try (InputStream in = context.getResources().openRawResource(R.raw.config)) {
			props.load(in);
		}
		prefs  = context.getSharedPreferences(SHARED_PRE_FILE, Context.MODE_PRIVATE);
	}

	public static ConfigUtils getInstance(Context context) throws IOException {
		if (instance == null) {
			instance = new ConfigUtils(context);
		}
		return instance;
	}

	/**
	 * Returns whatever SimpleUtils.objectToString makes of the raw value, which is null when the
	 * key is absent.
	 */
	public String getAttrValue(String key) {
		return SimpleUtils.objectToString(props.get(key));
	}

	/**
	 * 保存密码
	 * @param password
     */
	public void savePassword(String password) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("password", password);
		// commit() writes on the calling thread before returning, so the value is on disk when
		// this method ends.
		editor.commit();
	}

	/**
	 * 获取密码
	 * @return
     */
	public String getPassword() {
		return prefs.getString("password", "");
	}

	public void saveUid(String uid) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("uid", uid);
		editor.commit();
	}

	public String getUid() {
		return prefs.getString("uid", "");
	}
	public void setUsername(String username) {
		SharedPreferences.Editor editor = prefs.edit();
		// The key spelling "userName" must match getUsername exactly, or reads fall back to "".
		editor.putString("userName", username);
		editor.commit();
	}

	public String getUsername() {
		return prefs.getString("userName", "");
	}
	public void setCityName(String cityName) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("city", cityName);
		editor.commit();
	}

	public String getCityName() {
		return prefs.getString("city", "");
	}
	public void setProvince(String province) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("province", province);
		editor.commit();
	}

	public String getProvince() {
		return prefs.getString("province", "");
	}
	/**
	 * Both network flags read as false until one of these setters has run.
	 */
	public void setWifiMode(boolean wifiMode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("wifiMode", wifiMode);
		editor.commit();
	}

	public void setGprMode(boolean gprMode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("gprMode", gprMode);
		editor.commit();
	}

	public boolean getWifiMode() {
		return prefs.getBoolean("wifiMode", false);
	}
	public boolean getGprMode() {
		return prefs.getBoolean("gprMode", false);
	}
}
