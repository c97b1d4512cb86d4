/*
 * Holds one OkHttpClient, created when the class loads, and hands that same client to every
 * caller.
 */
package com.alvivio.component.util;

import okhttp3.OkHttpClient;

/**
 * 所有HttpUtil共用的OkHttpClient
 */
public class OkHttpInstance {

	private static final OkHttpClient INSTANCE = new OkHttpClient();

	public static OkHttpClient getInstance() {
		return INSTANCE;
	}
}
