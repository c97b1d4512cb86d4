package com.alvivio.component.util;

/**
 * Receives the outcome of an HttpUtil request. onError gets either the server's message or
 * exception text.
 */
public interface HttpCallBack {
	
	/**
	 * 请求成功
	 * @param result
	 */
	public void onSuccess(String result);
	
	/**
	 * 请求失败返回错误信息
	 * @param error
	 */
	public void onError(String error);
}
