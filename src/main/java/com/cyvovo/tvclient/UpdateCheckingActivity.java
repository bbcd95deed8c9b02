/*
 * Runs a timed progress bar while posting a request for the latest version, and hands any returned
 * version, name and url to UpdateManager for its update check. A Timer thread raises
 * completedPercent every 50 ms and signals the main-thread handler, which draws the value and
 * opens MainActivity at 100 while canUpdateSystem is false. The network reply and the timer run
 * independently, and neither waits for the other.
 */
package com.cyvovo.tvclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvovo.tvclient.util.MyApplication;
import com.cyvovo.tvclient.util.ResultHandler;
import com.cyvovo.tvclient.util.SendingPost;
import com.cyvovo.tvclient.util.UpdateManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *检查升级、更新activity并与服务器通信并处理数据
 * 
 * 
 */
public class UpdateCheckingActivity extends Activity {
	/**
	 * While true, reaching 100 percent neither cancels the timer nor opens MainActivity.
	 */
	public boolean canUpdateSystem = false;
	private ProgressBar myProgressBar;
	private Timer timer;
	private TextView myCompletedProgressText;

	private int completedPercent = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_checking);
		MyApplication.getInstance().addActivity(this);
		myProgressBar = (ProgressBar) findViewById(R.id.myProgressBar);
		myCompletedProgressText = (TextView) findViewById(R.id.completedProgressText);

		String url=getString(R.string.url_get_lastest_version);
		/**
		 * 启动线程，从服务器获取升级信息，对版本进行检查升级；并在handler中接收处理的数据
		 */
		SendingPost sp=new SendingPost(this, new ResultHandler() {
			@Override
			public void handle(Activity context, JSONObject postResult) {
				try {
					// Comparing toString() with "1" accepts the status as either the number 1 or
					// the string "1"; only the first entry of the result array is read, and a
					// missing key throws JSONException caught below.
					if(postResult != null && "1".equals(postResult.get("status").toString())){
						JSONObject info=(JSONObject)((JSONArray)postResult.get("result")).get(0);
						HashMap<String, String> updateInfo=new HashMap<String,String>();
						updateInfo.put("version", info.get("version").toString());
						updateInfo.put("name", info.get("name").toString());
						updateInfo.put("url", info.get("url").toString());
						UpdateManager updateManager = new UpdateManager(UpdateCheckingActivity.this, updateInfo);
						//检查软件更新
						updateManager.checkUpdate();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		Map<String,String> params = new HashMap<String,String>();//请求参数
		params.put("a", "1");
		sp.setParameters(params);
		sp.execute(new String[]{url});
		Log.d("xiao-qi", "onCreate() 方法执行完毕。");
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Capped at 100, so with one tick per 50 ms the bar fills after 100 ticks, about
				// five seconds, and then stays at 100 while any further ticks continue.
				completedPercent++;
				if (completedPercent >= 100) {
					completedPercent = 100;
				}
				handler.sendEmptyMessage(0x1234);
			}
		}, 0, 50);
	}

	/**
	 * Built during instance setup on the main thread, so handleMessage runs there and may touch
	 * views even though the messages come from the Timer thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0x1234) {
				myProgressBar.setProgress(completedPercent);
				myCompletedProgressText.setText(completedPercent + " %");
				if (completedPercent >= 100 && !canUpdateSystem) {
					// Cancelling first stops later ticks from starting MainActivity again.
					timer.cancel();
					Intent intent = new Intent(
							UpdateCheckingActivity.this,
							MainActivity.class);
					startActivity(intent);
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.update_checking, menu);
		return true;
	}

}
