/*
 * Shows an activity banner's web page. init switches to the carousel_activity layout, titles the
 * window from ad_source_title, and loads the url found in the first "param" entry of the
 * ad_source_url JSON into a WebView with JavaScript enabled. Links clicked in the page open in the
 * same WebView.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.JsonUtil;

import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class CarouselActivityPage extends CommonPage {

    private static final String TAG = "CarouselRecommendationPage";
    private MainActivity parent;
    private Map<String, Object> paramMap;

    /**
     * param must contain ONE_PIC_DATA_MAP, the entry map that BannerPage builds on click.
     */
    public CarouselActivityPage(MainActivity parent, Map<String, Object> param) {
        this.parent = parent;
        this.paramMap = param;
    }
    
    @Override
    public void init() {
        parent.changeContentLayout(R.layout.carousel_activity, paramMap);
        Map<String, Object> onePicDataMap = (Map<String, Object>) paramMap.get("ONE_PIC_DATA_MAP");
        String adSourceTitle = (String) onePicDataMap.get("ad_source_title");
        ((TextView)parent.findContentViewById(R.id.windowTitle)).setText(adSourceTitle);
        // ad_source_url is a JSON string; the first element of its "param" list supplies the
        // "url".
        List<Map<String, Object>> paramMapList = (List<Map<String, Object>>) JsonUtil.parseJSON2Map((String) onePicDataMap.get("ad_source_url")).get("param");
        final String url = (String) paramMapList.get(0).get("url");
        WebView wv = (WebView) parent.findContentViewById(R.id.myBrowser);
        wv.getSettings().setJavaScriptEnabled(true);// 设置支持javascript脚本
        wv.getSettings().setPluginsEnabled(true);
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {//捕获新网页
                view.loadUrl(url);// 使用当前WebView处理跳转
                return true;// true表示此事件在此处被处理，不需要再广播
            }
        });
        wv.loadUrl(url);
    }
}
