/*
 * Wraps SharedPreferencesUtil in two static facades over the same preference store. UserConfig
 * prefixes every key with the current user id and a "|" so that each user's values stay separate.
 * ClientConfig passes keys through unchanged, for values shared by every user.
 */
package com.common.gmacs.utils;

import com.common.gmacs.parse.contact.GmacsUser;

public class GmacsConfig {
	/**
	 * key only in the scope of UID
	 */
	public static class UserConfig {
		/**
		 * The user id is read again on each call, so a value set before the user changes is not
		 * found under the same key afterwards.
		 */
		public static void setParam(String key, Object object) {
			SharedPreferencesUtil.setParam(GmacsUser.getInstance().getUserId() + "|" + key, object);
		}

		public static Object getParam(String key, Object defaultObject) {
			return SharedPreferencesUtil.getParam(GmacsUser.getInstance().getUserId() + "|" + key, defaultObject);
		}

		public static void removeParam(String key) {
			SharedPreferencesUtil.removeParam(GmacsUser.getInstance().getUserId() + "|" + key);
		}
	}

	/**
	 * key global valid
	 */
	public static class ClientConfig {
		public static final String KEY_PA_FUNCTION_CONFIG = "pa_function_config";

		public static void setParam(String key, Object object) {
			SharedPreferencesUtil.setParam(key, object);
		}

		public static Object getParam(String key, Object defaultObject) {
			return SharedPreferencesUtil.getParam(key, defaultObject);
		}

		public static void removeParam(String key) {
			SharedPreferencesUtil.removeParam(key);
		}
	}
}
