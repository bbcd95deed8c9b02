/*
 * Shows one category of videos as a grid next to an embedded player, and plays the item the user
 * picks. setParamsMap must supply TYPE_ID, and optionally CHANNEL_ID, before onActivityCreated
 * runs init. init loads the list through the activity, fills the grid, and then either auto-plays
 * CHANNEL_ID or gives the grid focus. Clicking a grid item, or calling playVideoByIndex, makes a
 * second request that turns the item's VU into a playable URL. The buttons, the player listeners
 * and the full-screen return all share playUrl, isPlay and isLoadUrl, and these flags decide
 * whether the play button starts, pauses or resumes playback.
 */
package com.cyvovo.tvclient.page.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.VideoAdapter;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.LogCat;
import com.cyvovo.tvclient.util.video.FullScreenActivity;
import com.cyvovo.tvclient.util.video.VideoViewPlayer;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single onClick serves all five buttons and picks the action by view id.
 */
public class VideoPageFragment extends Fragment implements android.view.View.OnClickListener{

	/**
	 * Each entry keeps only TITLE, THUMBNAIL, VU and DESC, and its list index equals its grid
	 * position.
	 */
	private List<Map<String, Object>> videoList;
	private GridView gridView;
	VideoAdapter adapter;
	/**
	 * The highlight drawable is compared by reference, so a view's background is reset only when
	 * it holds something else.
	 */
	private Drawable drawable;
	
	/**
	 * True while playback is treated as running: the play button flips it, and the finished
	 * listener clears it.
	 */
	private boolean isPlay = true;
	private String playUrl;
	private VideoViewPlayer videoViewPlayer;
	private Map<String, Object> paramMap;
	/**
	 * True once playUrl has been given to the player. Finishing clears it, so the next play press
	 * reloads the URL instead of resuming.
	 */
	private boolean isLoadUrl;
	
	private Button btnPlay,btnFForward,btnRewind,btnFullScreen,btnBack;
	/**
	 * 标记是否第一次加载
	 */
	private boolean isFirstLoad;
	
	
	
	/**
	 * 标记按键，当前按键的索引
	 */
	private int pressedItemIndex;
	
	/**
	 * Set in onActivityCreated and used for requests, dialogs, resources and key forwarding.
	 */
	private MainActivity parent;

	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
			android.os.Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself.
		View view = inflater.inflate(R.layout.video_page, container,false);
		initView(view);
		return view;
	}

	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		parent = (MainActivity) getActivity();
		// init needs the views from onCreateView and parent from the line above, so this order
		// must hold.
		init();
		bindEvent();
	}

	private void initView(View v){
		gridView = (GridView) v.findViewById(R.id.gridview_video);
		videoViewPlayer = (VideoViewPlayer) v.findViewById(R.id.view_video_player);
		btnPlay = (Button) v.findViewById(R.id.btn_plays);
		btnFForward = (Button) v.findViewById(R.id.btn_fforwards);
		btnRewind = (Button) v.findViewById(R.id.btn_rws);
		btnFullScreen = (Button) v.findViewById(R.id.btn_fall_screens);
		btnBack = (Button) v.findViewById(R.id.btn_back);
	}
	
	LinearLayout videoControllerBarLinearLayout;
	
	@SuppressLint("NewApi")
	private void init() {
		// Without parameters no request is made and the grid stays empty.
		if(paramMap == null || paramMap.size() == 0) return ; 
		
		videoList = new ArrayList<Map<String,Object>>();
		videoViewPlayer.setIsShowController(false);
		//控制条的位置
		videoViewPlayer.setControllerBottom();
		
		// String.valueOf turns a missing TYPE_ID into "null", which getURLByVideoTypeId maps to an
		// empty URL.
		String url = getURLByVideoTypeId(String.valueOf(paramMap.get("TYPE_ID")));
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		// The dialog is closed in the callback whatever status comes back.
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {

			@Override
			public void processData(ResultVo result, boolean success) {
				if(result.getStatus().equals("1")){
					List<Map<String, Object>> list = result.getList();
					for(Map<String, Object> ele: list){
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("TITLE", ele.get("TITLE"));
						item.put("THUMBNAIL", ele.get("THUMBNAIL"));
						item.put("VU", ele.get("VU"));
						item.put("DESC", ele.get("DESC"));
						videoList.add(item);
					}
					adapter = new VideoAdapter(parent, videoList);
					gridView.setAdapter(adapter);
					// Posting waits for the grid to lay out the new adapter's children, so the
					// first visible position and getChildAt are up to date.
					gridView.post(new Runnable() {
						
						@Override
						public void run() {
							// 某一个视频播放，
							if(paramMap.get("CHANNEL_ID") != null){
								int first = gridView.getFirstVisiblePosition();
								int channelId = Integer.parseInt(String.valueOf(paramMap.get("CHANNEL_ID")));
								// CHANNEL_ID counts from 1, so it is turned into a child index
								// relative to the first visible row. For example, CHANNEL_ID 3
								// with first visible 0 gives index 2.
								int index = (channelId-1) - first;
								playVideoByIndex(index);
							}else{
								// Both calls are needed so remote-key navigation starts inside the
								// grid.
								gridView.requestFocus();
								gridView.requestFocusFromTouch();
							}
							
						}
					});
					
				}
				parent.closeProgressDialog();
			}
		});
		
		
	}

	private void bindEvent() {
		btnPlay.setOnClickListener(this);
		btnRewind.setOnClickListener(this);
		btnFForward.setOnClickListener(this);
		btnFullScreen.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		
		parent.setOnFullScreenBackListener(new MainActivity.OnFullScreenBackListener() {
			
			@Override
			public void onFullScreenBack(int seek) {
				LogCat.e("onFullScreenBack");
				// The seek value is applied only when a URL is loaded; otherwise it is ignored.
				if(isLoadUrl) videoViewPlayer.seekPlayUrl(seek);
			}
		});
		
		
		videoViewPlayer.setOnVideoFinishedListener(new VideoViewPlayer.OnVideoFinishedListener() {
			
			public void onVideoFinished(VideoView videoView) {
				// The button goes back to the play icon, and the URL counts as unloaded so the
				// next press starts over.
				isPlay = false;
				btnPlay.setBackgroundResource(R.drawable.selector_btn_play);
				isLoadUrl = false;
			}
		});
		videoViewPlayer.setOnVideoPreparedListener(new VideoViewPlayer.OnVideoPreparedListener(){

			public void onVideoPrepared() {
				btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
			}
		});
		
		/**焦点背景图片**/
		drawable = parent.getResources().getDrawable(R.drawable.b1);
		
		// Grid children are recycled views, so the highlight follows pressedItemIndex and is
		// reapplied when the selection moves.
		gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {
				// 处理滚动
				int first = gridView.getFirstVisiblePosition();
				int last = gridView.getLastVisiblePosition();
				// When the clicked item has scrolled out of view, no visible child may stay
				// highlighted, so all backgrounds are cleared.
				if(pressedItemIndex<first || pressedItemIndex>last){
					int length = gridView.getChildCount();
					View view = null;
					for(int i=0; i<length; i++){
						view = gridView.getChildAt(i);
						if(view != null && view.getBackground() != null){
							view.setBackgroundDrawable(null);
						} 
					}
					return ;
				}
				// The highlight is redrawn only after a manual click, because playVideoByIndex
				// clears isFirstLoad.
				if(isFirstLoad){
					// This turns the adapter position into a child index. For example,
					// pressedItemIndex 9 with first visible 6 gives child 3.
					int index = pressedItemIndex - first;
					int length = gridView.getChildCount();
					View view = null;
					for(int i=0; i<length; i++){
						view = gridView.getChildAt(i);
						if(i == index) {
							if(view != null && view.getBackground() != drawable) view.setBackgroundDrawable(drawable);
						} else{
							if(view != null && view.getBackground() != null){
								view.setBackgroundDrawable(null);
							}
						}
					}
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
				if(!isFirstLoad) isFirstLoad = true;
				pressedItemIndex = position;
				
				int length = gridView.getChildCount();
				View view = null;
				for(int i=0; i<length; i++){
					view = gridView.getChildAt(i);
					// Only the child at position minus the first visible position is highlighted.
					// For example, position 7 with first 4 highlights child 3.
					if(i == position - gridView.getFirstVisiblePosition()) {
						if(view != null && view.getBackground() != drawable) view.setBackgroundDrawable(drawable);
					} else{
						if(view != null && view.getBackground() != null){
							view.setBackgroundDrawable(null);
						}
					}
				}
				videoViewPlayer.showLoadingStatus();
				
				// The VU of the clicked entry keys the URL lookup and is appended to the query
				// unchanged.
				String vu = (String) videoList.get( position).get("VU");
				RequestVo reqvo = new RequestVo("http://usercenter.tvclient.example/api/web/query/getVideoUrl.json?VU="+vu, parent, null, false, false);
				parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {

					@Override
					public void processData(ResultVo result, boolean success) {
						// There are two levels of status: the outer ResultVo status, then the
						// inner map status. An inner failure shows the server's message.
						if(result.getStatus().equals("1")){
							Map<String, Object> map = result.getResultMap();
							String status = map.get("status").toString();
							String message = map.get("message").toString();
							List<Map<String, Object>> list = result.getList();
							if("1".equals(status) ){
								// Only the first list entry's VIDEO_URL is used.
								playUrl = list.get(0).get("VIDEO_URL").toString();
								
								if(TextUtils.isEmpty(playUrl)) {
									AlertUtils.alert(parent, "视频地址获取失败，请重试！");
								}else{
					            	videoViewPlayer.playUrl(playUrl); 
					            	// Setting both flags makes the next play press pause instead
					            	// of reloading.
					            	isLoadUrl = true;
					            	isPlay = true;
								}
								
							} else{
								parent.showMessage(message);
							}
						}else{
							AlertUtils.alert(parent, "视频地址获取失败，请重试！");
						}
					}
				}); 
				
				
			}
		});
	}
	

	/**
	 * @param index 当前列表的索引值
	 */
	public void playVideoByIndex(int index){
		// Clearing isFirstLoad stops the selection listener from redrawing a highlight at the old
		// pressed index.
		isFirstLoad = false;
		// The same index picks the grid child, the videoList entry and pressedItemIndex.
		View v = gridView.getChildAt(index);
		pressedItemIndex = index;
		if(v != null) v.setBackgroundResource(R.drawable.b1);
		videoViewPlayer.showLoadingStatus();
		
		String vu = (String) videoList.get( index).get("VU");
		RequestVo reqvo = new RequestVo("http://usercenter.tvclient.example/api/web/query/getVideoUrl.json?VU="+vu, parent, null, false, false);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {

			@Override
			public void processData(ResultVo result, boolean success) {
				// The result is handled exactly as in onItemClick, including the alert on failure.
				if(result.getStatus().equals("1")){
					Map<String, Object> map = result.getResultMap();
					String status = map.get("status").toString();
					String message = map.get("message").toString();
					List<Map<String, Object>> list = result.getList();
					if("1".equals(status) ){
						playUrl = list.get(0).get("VIDEO_URL").toString();
						if(TextUtils.isEmpty(playUrl)) {
							AlertUtils.alert(parent, "视频地址获取失败，请重试！");
						}else{
			            	videoViewPlayer.playUrl(playUrl); 
			            	isLoadUrl = true;
			            	isPlay = true;
						}
						
					} else{
						parent.showMessage(message);
					}
				}else{
					AlertUtils.alert(parent, "视频地址获取失败，请重试！");
				}
			}
		}); 
	}
	
	
	/**
	 * Type ids "1" to "6" map to their string resources, and any other value gives "".
	 */
	private String getURLByVideoTypeId(String type){
		return type.equals("1") ? parent.getString(R.string.url_search_video_list_by_video_type_id_1)
							: type.equals("2") ? parent.getString(R.string.url_search_video_list_by_video_type_id_2)
							: type.equals("3") ? parent.getString(R.string.url_search_video_list_by_video_type_id_3)
							: type.equals("4") ? parent.getString(R.string.url_search_video_list_by_video_type_id_4)
							: type.equals("5") ? parent.getString(R.string.url_search_video_list_by_video_type_id_5)
							: type.equals("6") ? parent.getString(R.string.url_search_video_list_by_video_type_id_6): "";
	}
	
	
	/**
	 * 获取传过来的参数
	 * @param paramMap
	 */
	public void setParamsMap(Map<String, Object> paramMap){
		// Must be called before onActivityCreated, because init reads this map once.
		this.paramMap = paramMap;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// The back button sends a made-up back key-down to the activity, so it behaves like
			// the remote's back key.
			parent.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			break;
		case R.id.btn_plays:
			// Presses are ignored while the player is loading or before any URL has been fetched.
			if(!videoViewPlayer.isVideoLoading()){
				if(TextUtils.isEmpty(playUrl)) return;
	            	// There are three states: not loaded starts playUrl, playing pauses, and
	            	// paused resumes.
	            	if(!isLoadUrl){
	            		videoViewPlayer.playUrl(playUrl);
		            	btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
		            	isPlay = true;
		            	isLoadUrl = true;
		            	
	            	}else if(isPlay){
	            		videoViewPlayer.pause();
	            		btnPlay.setBackgroundResource(R.drawable.selector_btn_play);
	            		isPlay = false;
	            	}else{
	            		videoViewPlayer.play();
	            		btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
	            		isPlay = true;
	            	}
			}
			
			break;
		case R.id.btn_fforwards:
			// The player decides the size of each step; the fragment's flags stay the same.
			videoViewPlayer.setVideoFForward();
			break;
		case R.id.btn_rws:
			videoViewPlayer.setVideoRewind();
			break;
		case R.id.btn_fall_screens:
			// The URL and current position go out as the "url" and "seek" extras, with request
			// code 100.
			Intent intent = new Intent(parent, FullScreenActivity.class);
			intent.putExtra("url", playUrl);
			intent.putExtra("seek", videoViewPlayer.getSeekOfVideo());
			parent.startActivityForResult(intent, 100);
			break;
		default:
			break;
		}
	}
	
	
	
	public void onStop() {
		// Only logs, then defers to the default onStop.
		LogCat.e("VideoPageFragment onStop");
		super.onStop();
	}
}
