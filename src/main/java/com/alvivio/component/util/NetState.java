/*
 * Checks that endpoints are reachable and throws a plain Exception naming the address when they
 * are not. testTcpConnect takes one host:port or several joined by a caller-given separator. It
 * probes each host with InetAddress.isReachable, then opens a socket with a 3-second timeout, and
 * passes once any one connects. testHttpConnect takes one URL or a comma-separated list and sends
 * GETs through one Apache HttpClient closed by try-with-resources, passing on status 200. Callers
 * learn the result only by whether an exception is thrown.
 */
package com.alvivio.component.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class NetState {

	/**
	 * 验证Tcp4层连接
	 * @param addr 连接地址
	 * @param separator  分隔符
	 * @throws Exception 
	 */
	public static void testTcpConnect(String addr,String separator ) throws Exception{
		boolean result = false;
		try{
			// The test uses the whole separator string, but StringUtils.split treats it as a set
			// of characters. With "," the input "a:1,b:2" gives "a:1" and "b:2". Entries without a
			// colon are skipped silently.
			if(addr.indexOf(separator) != -1){//多个连接地址
				String[] addrs = StringUtils.split(addr, separator);
				for(String tmp:addrs){
					if(tmp.indexOf(":") != -1){
						String[] splitAddr = StringUtils.split(tmp, ":");
						InetAddress inet = InetAddress.getByName(splitAddr[0]);
						// A host that fails this probe is skipped without trying its port.
						boolean reachable = inet.isReachable(3000);
						if(reachable){
							Socket socket = new Socket();
							try{
								socket.connect(new InetSocketAddress(splitAddr[0], Integer.valueOf(splitAddr[1])),3000);
								//设置超时时间
								socket.setSoTimeout(3000);
								result = true;
								// The first successful connection ends the loop with result still
								// true.
								break;
							}catch(IOException e){
								result = false;
							}finally{
								try {
									socket.close();
								} catch (IOException e) {
								}
							}
						}
					}
				}
				
			}else if(addr.indexOf(":") != -1){ //单个连接地址
				String[] splitAddr = StringUtils.split(addr, ":");
				InetAddress inet = InetAddress.getByName(splitAddr[0]);
				boolean reachable = inet.isReachable(3000);
				if(reachable){
					Socket socket = new Socket();
					try{
						socket.connect(new InetSocketAddress(splitAddr[0], Integer.valueOf(splitAddr[1])),3000);
						result = true;
					}catch(IOException e){
						result = false;
					}finally{
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}catch(Exception e){
			// Unknown hosts, a non-numeric port or a missing port after the colon all land here.
			// They get the same message, and the original cause is dropped.
			throw new Exception("IP:"+addr+"连接异常");
		}
		if(!result){
			throw new Exception("IP:"+addr+"连接异常");
		}
	}
	
	/**
	 * 验证http 7层连接
	 * @param url
	 * @throws Exception 
	 */
	public static void testHttpConnect(String url) throws Exception{
		try(CloseableHttpClient client = HttpClients.createDefault()){
			if(url.indexOf(",") != -1){
				 String[] splits = StringUtils.split(url, ",");
				 int num = 0;
				 for(String tmp:splits){
					try{
						 URI uri = new URI(tmp);
						 HttpGet get = new HttpGet(uri);
						 // Allows 1.5 s to connect, 1 s to lease a pooled connection and 5 s of
						 // silence while reading.
						 RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(1500).setConnectionRequestTimeout(1000).setSocketTimeout(5000).build();
						 get.setConfig(requestConfig);
						 CloseableHttpResponse response = client.execute(get);
						 int status = response.getStatusLine().getStatusCode();
						 // The response is closed right after reading the status, releasing its
						 // connection before the next GET on the shared client.
						 response.close();
						 if(status ==200)
							 num++;
					}catch(Exception e){
						throw new Exception("地址:"+url+"连接异常");
					}
				 }
				 if(num==0)
					 throw new Exception("地址:"+url+"连接异常");
			}else{
				try{
					URI uri = new URI(url);
					HttpGet get = new HttpGet(uri);
					RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(1500).setConnectionRequestTimeout(1000).setSocketTimeout(5000).build();
					get.setConfig(requestConfig);
					CloseableHttpResponse response = client.execute(get);
					int status = response.getStatusLine().getStatusCode();
					response.close();
					// This throw is caught by the catch below and rethrown with the same message.
					if(status !=200)
						throw new Exception("地址:"+url+"连接异常");
				}catch(Exception e){
					throw new Exception("地址:"+url+"连接异常");
				}
			}
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		new NetState();
	}
}
