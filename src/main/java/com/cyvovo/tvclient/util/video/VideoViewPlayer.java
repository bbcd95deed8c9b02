/*
 * A TV video player view built from an inflated layout that holds a MyVideoView, a seek bar, a
 * play/pause button and a LoadStatusView, with playback driven by D-pad keys. Callers load media
 * with playUrl or seekPlayUrl. onPrepared then starts playback, restores a suspended position and
 * starts a one-second timer whose messages to handleProgress refresh the seek bar. Left and right
 * keys move the bar by 2% and seek through SeekBarChangeEvent, with operateLeftOrRight and
 * positionByLeftOrRight coordinating that seek with the progress updates. A second timer,
 * mediaControllerTimer, hides the seek row after inactivity, and stop() releases and nulls the
 * video view.
 */
package com.cyvovo.tvclient.util.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.LogCat;

import java.util.Timer;
import java.util.TimerTask;

public class VideoViewPlayer extends RelativeLayout implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {

    private LoadStatusView loadStatusView;
    private Timer mTimer;
    private MyVideoView videoView;
    private SeekBar seekBar;
    private TextView btnPlay;
    private OnVideoFinishedListener onVideoFinishedListener;
    private OnVideoPreparedListener onVideoPreparedListener;
    /**
     * Key handling in the video view's listener runs only while this is true; setIsShowController
     * sets it.
     */
    private boolean isKeyCanUsed;
    /**
     * True between a key seek computing its target and onProgressChanged consuming it; while set,
     * doTimerTask sends no progress updates.
     */
    private boolean operateLeftOrRight;

    /**
     * Target in milliseconds of the latest key seek, or 0 when none is pending; playUrl, both
     * seekPlayUrl overloads and onStopTrackingTouch reset it to 0.
     */
    private int positionByLeftOrRight;
    /**
     * Set by setVideoSuspend and cleared by onPrepared after it seeks back to suspendPosition.
     */
    private boolean isSuspend;
    /**
     * Last playback position recorded by the progress handler; onCompletion resets it to 0.
     */
    private int suspendPosition;
    private LinearLayout linearController;
    private LinearLayout linearSeek;
    private String currentUrl;
    /**
     * Lets playUrl skip reloading the URL already playing; loading and play() set it, completion
     * clears it, and pause() leaves it unchanged.
     */
    private boolean isPlaying;
    /**
     * Play/pause state toggled by the center key.
     */
    private boolean isStatusPlay = true;
    private Timer mediaControllerTimer;
    private boolean isMediaControllerShow = true;
    /**
     * Time of the last arrow key or center-key resume; 0 until one happens, which
     * controllerMediaShow treats as its own case.
     */
    private long lastKeyTime;
    private int ffProgress;
    /**
     * setVideoResume acts only while this is true; loading a URL sets it and stop() clears it.
     */
    private boolean isSetUrl;

    public VideoViewPlayer(Context context) {
        this(context, null);
    }

    /**
     * The layout is inflated into this view before initView, so the findViewById lookups resolve,
     * and initView must run before initData, which uses those fields.
     */
    public VideoViewPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_player, this, true);
        initView();
        initData();
    }

    private void initView() {
        videoView = (MyVideoView) findViewById(R.id.view_video);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        btnPlay = (TextView) findViewById(R.id.btn_play);
        linearController = (LinearLayout) findViewById(R.id.linear_controller);
        linearSeek = (LinearLayout) findViewById(R.id.linear_seekbar);
        loadStatusView = (LoadStatusView) findViewById(R.id.view_loading);
        // 进度条先隐藏，待 initData 中按视频尺寸布局后再显示
        seekBar.setVisibility(View.INVISIBLE);
    }

    private void initData() {
    	
    	// Posted so that it runs after layout, when the video view has real sizes instead of 0.
    	// For example, a 1920x1080 view gives a bar 1344 wide with a top margin of 756.
    	post(new Runnable() {
			
			@Override
			public void run() {
				int w=videoView.getWidth();
				int h=videoView.getHeight();
				LayoutParams layoutparams=(LayoutParams) linearSeek.getLayoutParams();
				layoutparams.width=(int)(w*0.7);
				layoutparams.topMargin=(int)(h*0.7);
				linearSeek.setLayoutParams(layoutparams);
				seekBar.setVisibility(View.VISIBLE);
			}
		});
    	
        loadStatusView.hideEverything();
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        
        videoView.setKeepScreenOn(true);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        // Acts on every key action except key-up, so a held arrow keeps seeking. It returns false,
        // so the events still propagate.
        videoView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                if (isKeyCanUsed && keyEvent.getAction() != KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            showMediaController();
                            controllerMediaShow();
                            lastKeyTime = System.currentTimeMillis();
                            operateLeftOrRight = true;
                            setVideoFForward();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            showMediaController();
                            controllerMediaShow();
                            lastKeyTime = System.currentTimeMillis();
                            operateLeftOrRight = true;
                            setVideoRewind();
                            break;
                        case KeyEvent.KEYCODE_ENTER://中间键
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            showMediaController();
                            // Pausing cancels the hide timer so the bar stays visible while
                            // paused; resuming restarts that timer.
                            if (isStatusPlay) {
                                isStatusPlay = false;
                                pause();
                                if (mediaControllerTimer != null) {
                                    mediaControllerTimer.cancel();
                                    mediaControllerTimer = null;
                                }
                                btnPlay.setBackgroundResource(R.drawable.selector_btn_play);
                            } else {
                                controllerMediaShow();
                                play();
                                isStatusPlay = true;
                                btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
                                lastKeyTime = System.currentTimeMillis();
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        // An error releases the player through stop(), which leaves videoView null, so later calls
        // that check for null do nothing.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                loadStatusView.hideEverything();
                stop();
                return false;
            }
        });
    }

    /**
     * Anchors the seek row to the bottom edge of the video view.
     */
    public void setControllerBottom() {
        LayoutParams layoutparams = (LayoutParams) linearSeek.getLayoutParams();
        layoutparams.addRule(ALIGN_BOTTOM, R.id.view_video);
        linearSeek.setLayoutParams(layoutparams);
    }

    /**
     * Resets suspendPosition so that a later suspend and resume does not seek back to the finished
     * position.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e("VideoViewPlayer", " onCompletion");
        btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
        isPlaying = false;
        if (onVideoFinishedListener != null) {
            onVideoFinishedListener.onVideoFinished(videoView);
        }
        suspendPosition = 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e("VideoViewPlayer", " onPrepared");
        if (onVideoPreparedListener != null) {
            onVideoPreparedListener.onVideoPrepared();
        }
        // Runs on the UI thread: start first, then the seek back to the suspended position. Any
        // earlier progress timer is cancelled before a new one is created, so only one feeds
        // handleProgress.
        post(new Runnable() {
            @Override
            public void run() {
                btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
                videoView.start();
                Log.e("VideoViewPlayer", " resume:" + suspendPosition);
                if (isSuspend) {
                    videoView.seekTo(suspendPosition);
                    isSuspend = false;
                }
                loadStatusView.hideEverything();
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                    mTimer = new Timer();
                }
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        doTimerTask();
                    }
                }, 0, 1000);
            }
        });
    }

    /**
     * Enables or disables key control together with the controller's visibility and focus; when
     * enabled, the video view takes focus so its key listener receives the D-pad events.
     */
    public void setIsShowController(boolean isShow) {
        isKeyCanUsed = isShow;
        if (isShow) {
            linearController.setVisibility(View.VISIBLE);
            videoView.setFocusable(true);
            videoView.requestFocus();
        } else {
            linearController.setVisibility(View.INVISIBLE);
            videoView.setFocusable(false);
        }
        if (isKeyCanUsed) {
            controllerMediaShow();
        }
    }

    /**
     * 显示进度条
     */
    private void showMediaController() {
        isMediaControllerShow = true;
        linearSeek.setVisibility(View.VISIBLE);
    }

    /**
     * Each call replaces the pending hide timer. Hiding is done by message 1 on handleProgress,
     * because the timer task runs off the UI thread. Example: a key at t=0 schedules a recheck at
     * t=2 s; 2 s have then passed, so the hide message is scheduled for t=7 s. A key at t=1 s
     * instead rechecks at t=3 s and hides at t=8 s.
     */
    private void controllerMediaShow() {
        if (isMediaControllerShow && linearSeek.getVisibility() == View.VISIBLE) {
            if (mediaControllerTimer != null) {
                mediaControllerTimer.cancel();
                mediaControllerTimer = null;
            }
            mediaControllerTimer = new Timer();
            // A lastKeyTime of 0 means no key has been pressed yet, so the bar hides after 5 s.
            // Otherwise, if the last key was at least 2 s ago the bar hides in 5 s. If not, the
            // check repeats every 2 s, so hiding waits until keys stop arriving.
            if (lastKeyTime == 0){
                mediaControllerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 1;
                        handleProgress.sendMessage(msg);
                    }
                }, 5000);
            }else {
                if (mediaControllerTimer != null) {
                    mediaControllerTimer.cancel();
                    mediaControllerTimer = null;
                }
                if ((System.currentTimeMillis() - 2000) >= lastKeyTime) {
                    mediaControllerTimer = new Timer();
                    mediaControllerTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = 1;
                            handleProgress.sendMessage(msg);
                        }
                    }, 5000);
                } else {
                    mediaControllerTimer = new Timer();
                    mediaControllerTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            controllerMediaShow();
                        }
                    }, 2000);
                }
            }
        } else if (!isMediaControllerShow && linearSeek.getVisibility() == View.INVISIBLE) {
            if (mediaControllerTimer != null) {
                mediaControllerTimer.cancel();
                mediaControllerTimer = null;
            }
            mediaControllerTimer = new Timer();
            mediaControllerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    handleProgress.sendMessage(msg);
                }
            }, 5000);
        }
    }

    /**
     * Runs on the progress timer's thread and only posts message 0, so the seek bar is touched on
     * the UI thread. If the view has been released, the timer cancels itself.
     */
    private void doTimerTask() {
        if (videoView == null || seekBar == null) {
            Timer timer = mTimer;
            if (timer != null) {
                timer.cancel();
            }
            return;
        }
        if (!operateLeftOrRight) {
            Message msg = new Message();
            msg.what = 0;
            handleProgress.sendMessage(msg);
        }
    }

    /**
     * Does not start playback while the loading indicator is showing, but the button still
     * switches to the pause icon.
     */
    public void play() {
        btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
        Log.e("VideoViewPlayer", " play");
        if (videoView != null) {
            if (loadStatusView.isLoading) {
                Log.e("VideoViewPlayer", "视频正在加载……");
            } else {
                isPlaying = true;
                videoView.start();
            }
        }
    }

    /**
     * The same URL while playing only hides the loading indicator. An empty URL sets isSetUrl but
     * loads nothing. After stop() has nulled the video view, nothing loads.
     */
    public void playUrl(String videoUrl) {
        btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
        if (currentUrl != null && currentUrl.equals(videoUrl) && isPlaying) {
            Log.e("videoview", "正在播放当前视频");
            loadStatusView.hideEverything();
        } else {
            isSetUrl = true;
            if (videoView != null && !TextUtils.isEmpty(videoUrl)) {
                currentUrl = videoUrl;
                loadStatusView.showLoadingStatus();
                isPlaying = true;
                positionByLeftOrRight = 0;
                videoView.setVideoPath(videoUrl);
            }
        }
    }

    /**
     * The seek is issued right after setting the path. Unlike playUrl, the same-URL case leaves
     * the loading indicator as it is.
     */
    public void seekPlayUrl(String videoUrl, int seek) {
        btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
        if (currentUrl != null && currentUrl.equals(videoUrl) && isPlaying) {
            Log.e("videoview", "正在播放当前视频");
        } else {
            isSetUrl = true;
            if (videoView != null && !TextUtils.isEmpty(videoUrl)) {
                currentUrl = videoUrl;
                loadStatusView.showLoadingStatus();
                isPlaying = true;
                positionByLeftOrRight = 0;
                videoView.setVideoPath(videoUrl);
                videoView.seekTo(seek);
            }
        }
    }

    /**
     * Seeks within the current media and shows the loading indicator; it does nothing to the video
     * view if it has been released.
     */
    public void seekPlayUrl(int seek) {
        btnPlay.setBackgroundResource(R.drawable.selector_btn_pause);
        loadStatusView.showLoadingStatus();
        isPlaying = true;
        positionByLeftOrRight = 0;
        if (videoView != null) {
            videoView.seekTo(seek);
        }
    }

    public void showLoadingStatus() {
        loadStatusView.showLoadingStatus();
    }

    /**
     * Only the video view's canPause answer decides whether the pause happens; isPlaying stays
     * true.
     */
    public void pause() {
        btnPlay.setBackgroundResource(R.drawable.selector_btn_play);
        Log.e("VideoViewPlayer", " pause");
        if (videoView != null) {
            if (videoView.canPause()) {
                videoView.pause();
            }
        }
    }

    /**
     * Example: a duration of 600000 ms and a progress of 40 give p = 42 and a target of 252000 ms.
     * Progress stops at 100.
     */
    public void setVideoFForward() {
        if (videoView != null) {
            if (videoView.canSeekForward()) {
                LogCat.e("VideoViewPlayer", " FForward");
                operateLeftOrRight = true;
                int p = seekBar.getProgress() + 2;
                if (p > 100) {
                    p = 100;
                }
                positionByLeftOrRight = videoView.getDuration() * p / 100;
                // setProgress fires onProgressChanged, which sees operateLeftOrRight, clears it
                // and performs the actual seek. It fires nothing when p is the current progress,
                // so the flag is cleared below in any case.
                seekBar.setProgress(p);
            }
        }
        operateLeftOrRight = false;
    }

    /**
     * Mirrors setVideoFForward with a 2% step back, clamped at 0. The same flag clearing applies
     * after setProgress.
     */
    public void setVideoRewind() {
        Log.e("VideoViewPlayer", " Rewind");
        if (videoView != null) {
            if (videoView.canSeekBackward()) {
                operateLeftOrRight = true;
                int p = seekBar.getProgress() - 2;
                if (p < 0) {
                    p = 0;
                }
                positionByLeftOrRight = videoView.getDuration() * p / 100;
                seekBar.setProgress(p);
            }
        }
        operateLeftOrRight = false;
    }

    /**
     * Cancels the progress timer and nulls videoView, so this player cannot load media again, and
     * clears isSetUrl so setVideoResume becomes a no-op.
     */
    public void stop() {
        Log.e("VideoViewPlayer", " stop");
        btnPlay.setBackgroundResource(R.drawable.selector_btn_play);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
            isSetUrl = false;
        }
    }

    /**
     * After stop(), which clears videoView, the position last kept by the progress updates.
     */
    public int getSeekOfVideo() {
        return videoView == null ? suspendPosition : videoView.getCurrentPosition();
    }

    /**
     * Pairs with setVideoSuspend: when preparation completes, onPrepared sees isSuspend, seeks to
     * suspendPosition and hides the loading indicator shown here.
     */
    public void setVideoResume() {
        if (isSetUrl) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (videoView != null) {
                        videoView.resume();
                    }
                    if (loadStatusView != null) {
                        loadStatusView.showLoadingStatus();
                    }
                }
            });
        }
    }

    public boolean isVideoLoading() {
        if (loadStatusView != null) {
            return loadStatusView.isLoading;
        }
        return false;
    }

    /**
     * Returns the video view's own playing state, not the isPlaying field.
     */
    public boolean isAccessOperate() {
        return videoView.isPlaying();
    }

    /**
     * Stopping the progress timer keeps suspendPosition at the last recorded position, ready for
     * the seek in onPrepared.
     */
    public void setVideoSuspend() {
        btnPlay.setBackgroundResource(R.drawable.selector_btn_play);
        isSuspend = true;
        if (videoView != null) {
            videoView.suspend();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Cancels only the hide timer; the progress timer keeps running.
     */
    public void stopTimer() {
        if (mediaControllerTimer != null) {
            mediaControllerTimer.cancel();
            mediaControllerTimer = null;
        }
    }

    /**
     * Created on the constructing thread, so the messages that timer threads post here are handled
     * on that thread's looper. Message 0 refreshes progress and message 1 hides the seek row.
     */
    Handler handleProgress = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // No update while paused or after release, so the bar holds its last value.
                    if ((videoView != null && !videoView.isPlaying()) || videoView == null) {
                        return;
                    }
                    int position = videoView.getCurrentPosition();
                    int duration = videoView.getDuration();
                    int bufferPercentage = videoView.getBufferPercentage();
                    // While a key seek is pending, positionByLeftOrRight holds its target in
                    // milliseconds, and updates are skipped until playback reaches it. This keeps
                    // the bar from jumping back to the old position while the seek completes.
                    if (positionByLeftOrRight <= position) {
                        suspendPosition = position;
                        // Example: a position of 90000 ms in a 600000 ms video with a max of 100
                        // gives 15.
                        int currentPercent = position * seekBar.getMax()
                                / duration;
                        seekBar.setSecondaryProgress(bufferPercentage);
                        seekBar.setProgress(currentPercent);
                        // Once the bar is full, the progress timer stops; only the next onPrepared
                        // starts a new one.
                        if (currentPercent >= seekBar.getMax()) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                        }
                    }
                    break;
                case 1:
                    isMediaControllerShow = false;
                    linearSeek.setVisibility(View.INVISIBLE);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Handles both key-driven and touch changes to the bar.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int seekPosition;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Computed on every change, including the handler's own setProgress calls, so a touch
            // release seeks to the last value the bar reached.
            seekPosition = videoView.getDuration() * progress / seekBar.getMax();

            // Only key-driven changes seek here. Touch drags seek once in onStopTrackingTouch,
            // using the seekPosition value kept above.
            if (operateLeftOrRight) {
                operateLeftOrRight = false;
                // Example: a duration of 600000 ms and a progress of 42 give 252000 ms. This
                // equals positionByLeftOrRight, so progress updates resume once playback passes
                // that point.
                int position = videoView.getDuration() * progress / 100;
                LogCat.e("onProgressChanged progress:" + progress);
                LogCat.e("onProgressChanged position:" + position);
                videoView.seekTo(position);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Clears any pending key target so that progress updates resume right after a touch
            // seek.
            positionByLeftOrRight = 0;
            videoView.seekTo(seekPosition);
            LogCat.e("onStopTrackingTouch position:" + seekPosition);
        }
    }

    public void setOnVideoFinishedListener(OnVideoFinishedListener onVideoFinishedListener) {
        this.onVideoFinishedListener = onVideoFinishedListener;
    }

    public void setOnVideoPreparedListener(OnVideoPreparedListener onVideoPreparedListener) {
        this.onVideoPreparedListener = onVideoPreparedListener;
    }

    /**
     * Called from onCompletion with the video view that finished.
     */
    public interface OnVideoFinishedListener {
        void onVideoFinished(VideoView view);
    }

    /**
     * Called at the start of onPrepared, before the posted start of playback.
     */
    public interface OnVideoPreparedListener {
        void onVideoPrepared();
    }
}
