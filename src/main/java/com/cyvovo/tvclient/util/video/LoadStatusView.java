/*
 * A gray, centered overlay with a progress bar and a text line, inflated from a layout, that the
 * caller switches between loading, failed, empty and hidden states. Each show or hide method sets
 * isLoading, and some also set isEnd or failStatus, flags the caller can read to decide whether to
 * start another load. A retry after showLoadingFailStatus() goes through OnRetryLoadlistener,
 * which fires when the failure text is clicked.
 */
package com.cyvovo.tvclient.util.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvovo.tvclient.R;

/**
 * 类名称：LoadStatusView
 * 类描述：显示加载中、加载失败、无数据等状态的视图
 */
public class LoadStatusView extends RelativeLayout {
	TextView textView;
	ProgressBar progressBar = null;
	ViewGroup viewGroup;
	Context context;
	OnRetryLoadlistener onRetryLoadlistener;
	public boolean failStatus;//APP处于加载失败状态

	
	public LoadStatusView(Context context) {
		this(context, null);
  }
	
	public LoadStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's views to it, so both lookups
		// below search its children.
		View parent = layoutInflater.inflate(R.layout.view_loading, this);
		this.setBackgroundColor(Color.GRAY);
		setGravity(android.view.Gravity.CENTER);

		textView = (TextView) parent.findViewById(R.id.load_more_textview);
		progressBar = (ProgressBar) parent.findViewById(R.id.progressbar_loading);
	}

	public LoadStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isLoading = false;
	/**
	 * isEnd is set by both showEmptyStatus methods and cleared by none of the methods here.
	 */
	public boolean isEnd = false;

	public void showLoadingStatus() {
		isLoading = true;
		this.setVisibility(View.VISIBLE); 
		progressBar.setVisibility(View.VISIBLE);
		textView.setText("正在加载...");
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * Unlike the no-argument form, this leaves this view's own visibility unchanged, so the view
	 * stays hidden if hide was called before.
	 */
	public void showLoadingStatus(String loadingText) {
		isLoading = true;
		progressBar.setVisibility(View.VISIBLE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(loadingText);
	}
	
	public void showLoadingFailStatus() {
		setVisibility(View.VISIBLE);
		isLoading = false;
		progressBar.setVisibility(View.GONE);
		textView.setText("视频加载失败，请重试！");
		
		// Each call replaces the text's click listener. The listener stays attached after later
		// state changes, because no method here removes it.
		textView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onRetryLoadlistener != null)
					onRetryLoadlistener.onRetryLoad();
			}
		});
		
	}
	
	public void showLoadingShoppingCartEmpty() {
		isLoading = false;
		if(getVisibility() == View.GONE)
			setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		textView.setText("购物车，为空！");
	}

	
	/**
	 * Also leaves this view's own visibility unchanged.
	 */
	public void showLoadingFailStatus(String failText) {
		// failStatus is set here and in showEmptyStatus(String), and none of these methods
		// clears it.
		failStatus = true;
		isLoading = false;
		progressBar.setVisibility(View.GONE);
		textView.setText(failText);
	}
	
	public void showEmptyStatus(String emptyText) {
		failStatus = true;
		isLoading = false;
		isEnd = true;
		setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		textView.setText(emptyText);
	}

	public void showEmptyStatus() {
		setVisibility(View.VISIBLE);
		isLoading = false;
		isEnd = true;
		progressBar.setVisibility(View.GONE);
		textView.setText("暂无数据");
	}
	
	/**
	 * 隐藏加载菊花，加载文字和自身
	 */
	public void hideEverything(){
		progressBar.setVisibility(View.GONE);
		// Clears the text, unlike hide, which keeps the last message for the next time the view is
		// shown.
		textView.setText("");
		setVisibility(View.GONE);
		isLoading = false;
	}

	/**
	 * 只将自身隐藏
	 */
	public void hide() {
		isLoading = false;
		setVisibility(View.GONE);
	}
	
	public void setOnRetryLoadlistener(OnRetryLoadlistener onRetryLoadlistener) {
		this.onRetryLoadlistener = onRetryLoadlistener;
	}

	public interface OnRetryLoadlistener{
		public void onRetryLoad();
	}
}
