/*
 * Plays a video full screen from the "url" intent extra, starting at the "seek" extra when that
 * extra is nonzero. Pressing back returns the player's current position to the caller as a "seek"
 * extra with RESULT_OK. Reaching the end of the video finishes the activity without setting a
 * result. The player's timer and playback are stopped when the activity is destroyed.
 */
package com.cyvovo.tvclient.util.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;
import android.widget.VideoView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.LogCat;

public class FullScreenActivity extends Activity {
	private VideoViewPlayer videoViewPlayer;
	private int seek;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen);
		videoViewPlayer = (VideoViewPlayer) findViewById(R.id.view_video_player_full);
		initData();
	}

	private void initData(){
		String url = getIntent().getStringExtra("url");
		// With no URL, only a toast is shown; playback and the finish listener are left unset.
		if(TextUtils.isEmpty(url)){
			Toast.makeText(this,"无法获取播放地址！",Toast.LENGTH_SHORT).show();
		}else{
			seek = getIntent().getIntExtra("seek", 0);
			if(seek == 0){
				videoViewPlayer.playUrl(url);
			}else{
				videoViewPlayer.seekPlayUrl(url, seek);
			}
			videoViewPlayer.setIsShowController(true);
			videoViewPlayer.setOnVideoFinishedListener(new VideoViewPlayer.OnVideoFinishedListener() {
				
				@Override
				public void onVideoFinished(VideoView videoView) {
					finish();
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean out = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			LogCat.e("onKeyDown");
			Intent intent = new Intent(this,MainActivity.class);
			// The position is read before finish so that it reflects where playback stopped.
			intent.putExtra("seek", videoViewPlayer.getSeekOfVideo());
			setResult(Activity.RESULT_OK, intent);
			finish();
			out = true;
		}else{
			out = super.onKeyDown(keyCode, event);
		}
		return out;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoViewPlayer.stopTimer();
		videoViewPlayer.stop();
	}
}
