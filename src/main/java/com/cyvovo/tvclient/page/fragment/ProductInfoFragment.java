/*
 * Shows a product's detail HTML in a WebView. The HTML comes either straight from the "detail"
 * string of productInfo's "mainInfo" map or, when that is empty, from a row of radio buttons built
 * from the "INFO" list, where each button carries its own "DETAIL" HTML. onCreateView only looks
 * up the views. Once the activity exists, init builds the content and bindEvent wires D-pad
 * scrolling and link handling. openUrlInWebView wraps whatever HTML it is given in white-text
 * markup and loads it as page data.
 */
package com.cyvovo.tvclient.page.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.LogCat;
import com.cyvovo.tvclient.widget.ChangeLineRgView;

import java.util.List;
import java.util.Map;

/**
 * 产品详情
 * 
 */
public class ProductInfoFragment extends Fragment {
	private MainActivity parent;
	/**
	 * Shared static instance: getInstance creates it once and then keeps returning it.
	 */
	private static ProductInfoFragment productInfoFragment;

	private Map<String, Object> productInfo;
	
	private ChangeLineRgView changeLineRgView;
	private WebView wv;

	/**
	 * Only the first call stores mainInfo. Later calls return the existing instance with its old
	 * map, so new data has to go through setData before the view is rebuilt.
	 */
	public static ProductInfoFragment getInstance(Map<String, Object> mainInfo) {
		if (productInfoFragment == null) {
			productInfoFragment = new ProductInfoFragment();
			productInfoFragment.productInfo = mainInfo;
		}
		return productInfoFragment;
	}

	public void setData(Map<String, Object> productInfo) {
		this.productInfo = productInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pro_info_detail, container, false);
		initView(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		bindEvent();
	}

	private void initView(View view) {
		changeLineRgView = (ChangeLineRgView) view.findViewById(R.id.rg_product_detail);
		wv = (WebView) view.findViewById(R.id.web);
		// LOAD_NO_CACHE keeps the WebView from serving stale content from its cache.
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}


	@SuppressLint("NewApi")
	private void init() {
		// Runs from onActivityCreated, so getActivity is attached here. parent is then used as the
		// inflater context for the buttons.
		parent = (MainActivity) getActivity();
		Map<String, Object> mainInfo = (Map<String, Object>) productInfo.get("mainInfo");
		Log.d("xqqq: ", "mainInfo: " + mainInfo);
		if (mainInfo != null) {
			String detail = (String)mainInfo.get("detail");
			if (!TextUtils.isEmpty(detail)) {
                openUrlInWebView(detail);
			} else {
				List<Map<String, Object>> singleProductListInBindingList = (List<Map<String, Object>>)mainInfo.get("INFO");
				// Returning here leaves the radio group empty. That keeps the getChildAt(0) calls
				// below from running on a group with no child.
				if (singleProductListInBindingList == null || singleProductListInBindingList.size() <= 0) {
				    return;    
				}
				int size = singleProductListInBindingList.size();
				for (int i = 0; i < size; i++) {
					Map<String, Object> ele = singleProductListInBindingList.get(i);
					RadioButton btn = (RadioButton) LayoutInflater.from(parent)
							.inflate(R.layout.item_product_detail, null);
					String proName = String.valueOf(ele.get("PRODUCT_NAME"));
					// String.valueOf turns a missing key into the text "null". That case is
					// blanked, so a missing NUM gives "Name  X " instead of "Name  X null".
					proName = TextUtils.isEmpty(proName) || "null".equals(proName) ? "" : proName;
					String proNum = String.valueOf(ele.get("NUM"));
					proNum = TextUtils.isEmpty(proNum) || "null".equals(proNum) ? "" : proNum;
					//拼接产品名称和数量
					btn.setText(proName + " " + " X " + proNum);
					// The tag holds this product's DETAIL HTML. The click listener reads it back
					// and shows it.
					btn.setTag((String) ele.get("DETAIL"));
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            openUrlInWebView((String) v.getTag());							
						}
					});
					changeLineRgView.addView(btn);
				}
				((RadioButton) changeLineRgView.getChildAt(0)).setChecked(true);
				//调用点击默认第一个资源
				((RadioButton) changeLineRgView.getChildAt(0)).callOnClick();

			}
		}
	}

	private void bindEvent() {
		wv.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
		// Returning true keeps the key in the WebView instead of moving focus. UP is kept while
		// the page can still scroll up. DOWN is kept while content remains below.
		wv.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP
						&& event.getAction() == KeyEvent.ACTION_UP) {
					if (wv.getScrollY()>0) {
						consumed = true;
					}
				} else if(keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (wv.getScrollY()>0) {//可向上滚
						float dy = wv.getScrollY();
						// Steps are at most 250px. When less than 100px is left, it scrolls
						// exactly to the top: scrollY 80 scrolls by -80, while scrollY 400 scrolls
						// by -250.
						if (dy<100)
							wv.scrollBy(0, -(int)dy);
						else {
							wv.scrollBy(0, -250);
						}
						consumed = true;
					}
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
						&& event.getAction() == KeyEvent.ACTION_DOWN) {

					// Pixels left below the visible area. Example: content 1000 at scale 1.5 is
					// 1500px; with height 720 and scrollY 700, dy is 80, so the page scrolls by
					// 80.
					float dy = wv.getContentHeight() * wv.getScale()
							- (wv.getHeight() + wv.getScrollY());
					if (dy > 0) {
						if (dy<100)
							wv.scrollBy(0, (int)dy);
						else
							wv.scrollBy(0, 250);
						consumed = true;
					} else {
						LogCat.e("到了低端了");
					}
					
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
						&& event.getAction() == KeyEvent.ACTION_UP) {
					
					float dy = wv.getContentHeight() * wv.getScale()
							- (wv.getHeight() + wv.getScrollY());
					// On key release, the key is kept only while more than 60px remain below.
					if (dy > 60) {
						consumed = true;
					} else {
						LogCat.e("到了低端了");
					}
				}

				return consumed;
			}
		});
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open inside this same WebView. Returning true tells the WebView the load
				// has been handled.
				view.loadUrl(url);
				return true;
			}
		});
	}

	private void openUrlInWebView(String html) {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><body><font face=黑体 size=3 color=white>");
		sb.append(html);
		sb.append("</font></body></html>");
		wv.setVisibility(View.VISIBLE);
		// The string is loaded as HTML data with a null base URL, not fetched as a URL.
		wv.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8",
						null);
	}


}
