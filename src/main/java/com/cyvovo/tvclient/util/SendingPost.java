/*
 * Posts the parameter map as UTF-8 to the first URL given to execute on a background thread. On
 * the main thread it then parses the response as JSON and passes it, with the activity, to a
 * ResultHandler.
 */
package com.cyvovo.tvclient.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述:提交post请求的对象
 */
public class SendingPost extends AsyncTask<String, Void, String>{
	// 发送请求时所带的参数
	private Map<String, String> parameters = new HashMap<String, String>();
	// 进行异步处理的activity
	private Activity context;
	// 用于处理请求返回结果的对象
	private ResultHandler myResultHandler;

	/**
	 * 正常构造方法(常用)
	 * @param context 进行异步处理的activity
	 * @param myResultHandler 处理请求返回数据的接口对象
	 */
	public SendingPost(Activity context, ResultHandler myResultHandler) {
		this.context = context;
		this.myResultHandler = myResultHandler;
	}
	
	/**
	 * 设置Post请求携带的参数
	 * @param parameters
	 */
	public void setParameters(Map<String, String> parameters){
		// Set this before execute, because doInBackground reads the map off the main thread.
		this.parameters = parameters;
	}
	
	@Override
	protected String doInBackground(String... urls) {
		return HttpUtils.submitPostDataWithUrl(urls[0], parameters, "utf-8");
	}
	
	
	@Override
    protected void onPostExecute(String result) {
		Log.d("xiaoqi-tag", "com.cyvovo.tvclient.util.SendingPost.onPostExecute(): "+result);
		JSONObject j = null;
		try {
			// If parsing fails, j stays null, so the handler is still called, with a null
			// postResult.
			j = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		
    	if(myResultHandler != null){
    		myResultHandler.handle(context, j);
    	}
        super.onPostExecute(result);
    }
}
