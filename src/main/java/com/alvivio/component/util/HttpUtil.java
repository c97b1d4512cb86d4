/*
 * Posts a map as a JSON body to one fixed URL, using an OkHttp client from OkHttpInstance.
 * synRequest blocks until the reply arrives, while asyRequest queues the call on OkHttp's
 * dispatcher. Both hand the response to doResponse, which reads the body, checks its success field
 * and calls the HttpCallBack's onSuccess or onError. Network and JSON failures are logged and
 * reported through onError as text.
 */
package com.alvivio.component.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {  
    
	private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);
	
    private String mUrl;  
  
    private OkHttpClient mClient;  
  
    public HttpUtil(String url) {  
        mUrl = url;  
        mClient = OkHttpInstance.getInstance();  
  
    }
    
  
    /**
     * The calling thread waits for the response, and the callback runs on that same thread.
     */
    public  void synRequest(Map<Object,Object> map,HttpCallBack netCallBack) {  
        // An empty map serializes to {}, which is what main sends.
        String params = JSON.toJSONString(map);  
        
        // From here on, the local variable JSON hides the fastjson JSON class in this method, so
        // the class can only be used above this line.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, params);
        
        Request request = new Request.Builder().url(mUrl).post(body).build();
        Response response = null;
        try {
			response = mClient.newCall(request).execute();
			doResponse(response, netCallBack);
		} catch (IOException e) {
			logger.error("request exception!!",e);
			netCallBack.onError("request exception!"+e);
		}
    } 
  
    /**
     * enqueue returns at once. The callback fires later on an OkHttp worker thread, so
     * HttpCallBack implementations must tolerate calls from another thread.
     */
    public  void asyRequest(Map<Object,Object> map,final HttpCallBack netCallBack) {  
        String params = JSON.toJSONString(map);  
        
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, params);
        
        Request request = new Request.Builder().url(mUrl).post(body).build();  
  
        mClient.newCall(request).enqueue(new Callback() {  
        	  
            @Override  
            public void onFailure(Call call, IOException e) {  
            	logger.error("request exception!!",e);
            	netCallBack.onError("request exception!"+e);
            }  
  
            @Override  
            public void onResponse(Call call, Response response) throws IOException {  
               doResponse(response, netCallBack);
            }  
        });  
    }

	/**
	 * The HTTP status is never checked; only the body decides. A success of "true" passes the raw
	 * body to onSuccess, and "false" passes the message field to onError. A blank body, a missing
	 * success field or any other value calls neither callback.
	 */
	private void doResponse(Response response, final HttpCallBack netCallBack) {
		try {
			String result = response.body().string();
			if(StringUtils.isNotBlank(result)){
				JSONObject jsonObject = JSON.parseObject(result);
				// getString turns a JSON boolean true into "true", so both the boolean and the
				// string form match below.
				String success = jsonObject.getString("success");
				if("true".equals(success)){
					netCallBack.onSuccess(result);
				}else if("false".equals(success)){
					netCallBack.onError(jsonObject.getString("message"));
				}
			}
		} catch (IOException e) {
			logger.error("request exception!!",e);
			netCallBack.onError("request exception!!"+e);
		} catch(JSONException e){
			logger.error("json transform error!!!",e);
			netCallBack.onError("json transform error!!"+e);
		}
	}
	
	public static void main(String[] args) {
		HttpUtil net = new HttpUtil("http://api.example:8085/debtcore/loancalc/calcRepayPlanByLoanInfo.do?timeKey=1527165956860&dataObject=%7B%22clientNo%22%3A%22190939270771511296%22%2C%22coopNo%22%3A%22100120161124078521%22%2C%22loanAmt%22%3A%7B%22amount%22%3A100.00%2C%22cent%22%3A10000%2C%22centFactor%22%3A100%2C%22currency%22%3A%22CNY%22%7D%2C%22loanDate%22%3A1527091200000%2C%22loanLimit%22%3A36%2C%22loanType%22%3A%22P1024%22%2C%22periodType%22%3A%22MonthPeriod%22%2C%22repaymentWay%22%3A%22MONTHLY_EQUAL_INTEREST%22%7D");
		Map<Object,Object> params = new HashMap<>();
		net.synRequest(params,new HttpDemo());
	}
  
}
