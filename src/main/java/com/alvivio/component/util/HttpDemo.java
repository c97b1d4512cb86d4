/*
 * Callback that prints the result of an HTTP request to standard output, marking it as a success
 * or a failure.
 */
package com.alvivio.component.util;

/**
 * HttpUtil.main使用的回调，打印收到的结果
 */
public class HttpDemo implements HttpCallBack {

	@Override
	public void onSuccess(String result) {
		System.out.println("请求成功:" + result);
	}

	@Override
	public void onError(String error) {
		System.out.println("请求失败:" + error);
	}
}
