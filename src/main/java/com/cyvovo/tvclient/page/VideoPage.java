/*
 * Plays videos from one category. init loads the video_page layout, fetches the list for the
 * TYPE_ID in paramMap and shows each row's title, thumbnail, VU and description in a grid. Picking
 * a grid item highlights it, asks the server for that VU's playable address and starts it in the
 * VideoViewPlayer. The fields playUrl, isLoadUrl and isPlay hold player state shared by the item
 * callback, onClick, the finish and prepared listeners and the full-screen return listener. The
 * player and buttons are wired right after the list request is sent, before its reply arrives.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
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
import com.cyvovo.tvclient.util.RollingPicWindow;
import com.cyvovo.tvclient.util.video.FullScreenActivity;
import com.cyvovo.tvclient.util.video.VideoViewPlayer;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class VideoPage extends CommonPage implements View.OnClickListener
{

	private GridView gridView;
	private VideoViewPlayer videoViewPlayer;
	private Button btnPlay;
	private Button btnRewind;// rw
	private Button btnFForward;// ff
	private Button btnFullScreen;
	private Button btnBack;
	private String playUrl;
	LinearLayout videoControllerBarLinearLayout;
	private List<Map<String, Object>> videoList;
	/**
	 * True while playback runs rather than paused; once a URL is loaded, the play button toggles
	 * on this flag.
	 */
	private boolean isPlay=true;
	/**
	 * True from the moment playUrl is handed to the player until the video finishes. While it is
	 * false, Play restarts from playUrl instead of resuming, and a return from full screen does
	 * not seek.
	 */
	private boolean isLoadUrl;
	private MainActivity parent;
	private LinearLayout videoPageRowContainer;
	private List<View> videoPageRowList = new ArrayList<View>();
	private Map<String, Object> paramMap;

	public VideoPage(MainActivity parent, Map<String, Object> param)
	{
		this.parent = parent;
		this.paramMap = param;
	}

	@Override
	public void init()
	{
		LogCat.e("videopage");
		parent.changeContentLayout(R.layout.video_page, paramMap);
		gridView = (GridView) parent.findContentViewById(R.id.gridview_video);
		videoPageRowContainer = (LinearLayout) parent.findContentViewById(R.id.videoPageRowContainer);
		// A fresh list on each init. The callback appends to it, and the item click handler
		// indexes it by grid position.
		videoList = new ArrayList<Map<String, Object>>();

		// String.valueOf turns a missing TYPE_ID into "null", which getURLByVideoTypeId maps to an
		// empty URL.
		String url = getURLByVideoTypeId(String.valueOf(paramMap.get("TYPE_ID")));
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>()
		{
			@Override
			public void processData(ResultVo resultVo, boolean isSuccess)
			{
				if (resultVo.getStatus().equals("1"))
				{
					List<Map<String, Object>> list = resultVo.getList();
					// Copies from each row only the four keys used by the adapter and the click
					// handler.
					for (Map<String, Object> ele : list)
					{
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("TITLE", ele.get("TITLE"));
						item.put("THUMBNAIL", ele.get("THUMBNAIL"));
						item.put("VU", ele.get("VU"));
						item.put("DESC", ele.get("DESC"));
						videoList.add(item);
					}
					VideoAdapter adapter = new VideoAdapter(parent, videoList);
					gridView.setAdapter(adapter);

					// Focus is requested in a posted runnable, so it runs later on the UI queue,
					// after the new adapter is set.
					gridView.post(new Runnable()
					{

						@Override
						public void run()
						{
							gridView.requestFocus();
							gridView.requestFocusFromTouch();
						}

					});

					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
						{
							// getChildAt counts only visible children, so the clicked position is
							// shifted by the first visible position. For example, if item 10 is
							// clicked while item 8 is first visible, child 2 gets the highlight
							// and every other visible child loses its background.
							int length = gridView.getChildCount();
							for (int i = 0; i < length; i++)
							{
								if (i == position - gridView.getFirstVisiblePosition())
								{
									view.setBackgroundResource(R.drawable.b1);
								}
								else
								{
									gridView.getChildAt(i).setBackgroundResource(0);
								}
							}

							// The loading status is shown before the address request, so it stays
							// up across the network round trip.
							videoViewPlayer.showLoadingStatus();

							String url = (String) videoList.get(position).get("VU");
							RequestVo reqvo = new RequestVo("http://usercenter.shop.example/api/web/query/getVideoUrl.json?VU=" + url, parent, null, false, false);
							parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>()
							{
								@Override
								public void processData(ResultVo resultVo, boolean isSuccess)
								{
									// Two statuses are checked: the ResultVo status for the
									// request and the status entry of the result map for the
									// lookup. Only when both are "1" is the first row's VIDEO_URL
									// used; otherwise the map's message or an alert is shown.
									if (resultVo.getStatus().equals("1"))
									{
										Map<String, Object> map = resultVo.getResultMap();
										String status = map.get("status").toString();
										String message = map.get("message").toString();
										List<Map<String, Object>> list = resultVo.getList();
										if ("1".equals(status))
										{
											playUrl = list.get(0).get("VIDEO_URL").toString();

											if (TextUtils.isEmpty(playUrl))
											{
												AlertUtils.alert(parent, "视频地址获取失败，请重试！");
											}
											else
											{
												videoViewPlayer.playUrl(playUrl);
												isLoadUrl = true;
												// Marks the new URL as loaded and playing, so the
												// next Play press pauses it.
												isPlay = true;
											}
										}
										else
										{
											parent.showMessage(message);
										}
									}
									else
									{
										AlertUtils.alert(parent, "视频地址获取失败，请重试！");
									}
								}
							});
						}
					});

					// Called only after a successful list load, with the row list, a count of 4,
					// the row container and the UP direction.
					RollingPicWindow.operateBtn(videoPageRowList, 4, videoPageRowContainer, RollingPicWindow.UP);
				}
				// Closes the dialog for any status; a failed list request leaves the grid empty
				// and shows no alert.
				parent.closeProgressDialog();
			}
		});

		View videoControlContainer = parent.findContentViewById(R.id.videoContainer);
		videoViewPlayer = (VideoViewPlayer) videoControlContainer.findViewById(R.id.view_video_player);
		videoViewPlayer.setControllerBottom();

		btnPlay = (Button) videoControlContainer.findViewById(R.id.btn_plays);
		btnFForward = (Button) videoControlContainer.findViewById(R.id.btn_fforwards);
		btnRewind = (Button) videoControlContainer.findViewById(R.id.btn_rws);
		btnFullScreen = (Button) videoControlContainer.findViewById(R.id.btn_fall_screens);
		btnBack = (Button) videoControlContainer.findViewById(R.id.btn_back);

		btnPlay.setOnClickListener(this);
		btnRewind.setOnClickListener(this);
		btnFForward.setOnClickListener(this);
		btnFullScreen.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		// Registered with the activity to receive a seek position after full screen; the position
		// is applied only while a URL is loaded.
		parent.setOnFullScreenBackListener(new MainActivity.OnFullScreenBackListener()
		{
			@Override
			public void onFullScreenBack(int seek)
			{
				if (isLoadUrl)
				{
					videoViewPlayer.seekPlayUrl(seek);
				}
			}
		});
		videoViewPlayer.setIsShowController(false);
		// When playback ends, the page returns to the not-loaded state, so the next Play press
		// reloads playUrl from the start.
		videoViewPlayer.setOnVideoFinishedListener(new VideoViewPlayer.OnVideoFinishedListener()
		{
			@Override
			public void onVideoFinished(VideoView view)
			{
				isPlay=false;
				btnPlay.setBackgroundResource(R.drawable.selector_btn_play);
				isLoadUrl=false;
			}
		});
		
		// The button switches to pause once the player reports it is prepared, whether playback
		// started from the grid or from Play.
		videoViewPlayer.setOnVideoPreparedListener(new VideoViewPlayer.OnVideoPreparedListener() {
			
			@Override
			public void onVideoPrepared() {
				btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);	
			}
		});
	}

	/**
	 * Maps TYPE_IDs "1" through "6" to their list URL resources; any other value, including
	 * "null", yields an empty string.
	 */
	private String getURLByVideoTypeId(String type)
	{
		return type.equals("1") ? parent.getString(R.string.url_search_video_list_by_video_type_id_1) : type.equals("2") ? parent.getString(R.string.url_search_video_list_by_video_type_id_2) : type.equals("3") ? parent.getString(R.string.url_search_video_list_by_video_type_id_3)
				: type.equals("4") ? parent.getString(R.string.url_search_video_list_by_video_type_id_4) : type.equals("5") ? parent.getString(R.string.url_search_video_list_by_video_type_id_5) : type.equals("6") ? parent.getString(R.string.url_search_video_list_by_video_type_id_6) : "";
	}

	private void clearVideoStatus()
	{
		isLoadUrl = false;
		isPlay = false;
		btnPlay.setBackgroundResource(R.drawable.selector_btn_play);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

			case R.id.btn_back:

				// Sends a synthetic back key-down to the activity, so this button acts like the
				// remote's back key.
				parent.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

				break;
			case R.id.btn_rws:
				videoViewPlayer.setVideoRewind();
				break;
			case R.id.btn_plays:
				// Play does nothing while the video is loading (isVideoLoading gives the loading
				// flag), or before any URL has been fetched.
				if (!videoViewPlayer.isVideoLoading() &&!TextUtils.isEmpty(playUrl))
				{
					// Nothing is loaded yet, either on the first press after the address arrived
					// or after the video finished, so playback starts from the beginning of
					// playUrl.
					if (!isLoadUrl)
					{
						videoViewPlayer.playUrl(playUrl);
						btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
						isPlay = true;
						isLoadUrl = true;
						
					}
					else 
					{
						// Otherwise Play toggles between pause and resume, and the button image
						// shows the action the next press will take.
						if(isPlay)
						{
							videoViewPlayer.pause();
							btnPlay.setBackgroundResource(R.drawable.selector_btn_play);
							isPlay = false;
						}
						else
						{
							videoViewPlayer.play();
							btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
							isPlay=true;
						}	
					}
				}
				break;
			case R.id.btn_fforwards:
				videoViewPlayer.setVideoFForward();
				break;
			case R.id.btn_fall_screens:
				{
					// Hands the current URL and playback position to FullScreenActivity, which is
					// started for a result with request code 100.
					Intent intent = new Intent(parent, FullScreenActivity.class);
					intent.putExtra("url", playUrl);
					intent.putExtra("seek", videoViewPlayer.getSeekOfVideo());

					parent.startActivityForResult(intent, 100);
					break;
				}
		}
	}
}
