/*
 * Shows the products of one recommendation group in pages of COL_COUNT items. Paging happens
 * locally over a single server response. init reads the group name and id from the entry's first
 * param, requests the group, and keeps the returned items in list. subListByCount copies one page
 * into listAdapter, the list the adapter shows, and controllerPage writes the page label. The Back
 * button rebuilds the banner page from fields set only by saveHomeDate; if that was not called,
 * those fields are null.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.RecommendAdapter;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.JsonUtil;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class CarouselRecommendationPage extends CommonPage implements View.OnClickListener {

	private static final String TAG = "CarouselRecommendationPage";

	
	/**
	 * Items per page.
	 */
	protected static final int COL_COUNT = 3;
	private MainActivity parent;
	private Map<String, Object> paramMap;
	

	private GridView gv;

	private RecommendAdapter adapter;
	
	private TextView tvPage;
	
	private Button btnPre;
	private Button btnNext;
	private Button btnBack;

	/**
	 * The 1-based current page, the total page count and the total item count; all three are set
	 * when the response arrives.
	 */
	private int pageIndex;
	private int pageCount;
	private int paramsSize;

	/**
	 * list holds every item of the group; listAdapter is reused across pages and holds only the
	 * visible slice.
	 */
	private List<Map<String, Object>> list;
	private List<Map<String, Object>> listAdapter;
	
	ArrayList<Map<String, Object>> dataList;
	ArrayList<Bitmap> mBitmaps;
	
	private View product;


	public CarouselRecommendationPage(MainActivity parent, Map<String, Object> param) {
		this.parent = parent;
		this.paramMap = param;
	}

	@Override
	public void init() {
		parent.changeContentLayout(R.layout.carousel_recommandation, paramMap);
		
		gv = (GridView) parent.findContentViewById(R.id.gridview);
		
		btnBack = (Button) parent.findContentViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new BannerPage(parent, null).initByDate(dataList,mBitmaps);
			}
		});
		
		btnPre = (Button) parent.findContentViewById(R.id.btnPrev);
		btnNext = (Button) parent.findContentViewById(R.id.btnNext);
		tvPage = (TextView) parent.findContentViewById(R.id.curPageNum);
		
		btnPre.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		
		// Only the first param entry is used: its recommend value becomes the title and its
		// recommendId names the group to fetch.
		Map<String, Object> onePicDataMap = (Map<String, Object>) this.paramMap.get("ONE_PIC_DATA_MAP");
		String adSourceUrl = (String) onePicDataMap.get("ad_source_url");
		Map<String, Object> recommandDataMap = JsonUtil.parseJSON2Map(adSourceUrl);
		
		List<Map<String, Object>> paramsList = (List<Map<String, Object>>) recommandDataMap.get("param");
		//某个栏目中可以包括一个id，获取id下面的栏目组
		Map<String, Object> map = paramsList.get(0);
		TextView tabTitle = (TextView) parent.findContentViewById(R.id.windowTitle);
		tabTitle.setText(map.get("recommend").toString());
		//获取指定栏目下的所有商品，请求如下：
		ParamVo paramVo = new ParamVo();
		final String recommendId = String.valueOf(map.get("recommendId"));
		paramVo.put("keyId", recommendId)
				.append(SharedFileUtil.getInstance(this.parent).
					getCookie("COOKIE_LINKDATA"));
		// The key id and the link-data cookie are appended to the group-info URL as query text.
		final String url = parent.getString(R.string.url_get_group_info_by_id) + paramVo.toString();
		
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {

			@Override
			public void processData(ResultVo result, boolean isDone) {
				gv = (GridView)parent.findContentViewById(R.id.gridview);
			if(gv != null)	
			{	
				if(result.getStatus().equals("1")){
					List<Map<String, Object>> wholeList = result.getList();
					//获取指定ID下面的所有商品信息
					Map<String, Object> oneMap = wholeList.get(0);
					list = (List<Map<String, Object>>) oneMap.get(recommendId);
					
					if(list != null && list.size() != 0)
					{
						paramsSize = list.size();
						// For example, 7 items give 7/3+1 = 3 pages, and 6 items give 2 pages.
						if(paramsSize % COL_COUNT != 0)
						{
						pageCount = paramsSize/COL_COUNT+1;
						}
						else
						{
						pageCount = paramsSize/COL_COUNT;
						}
						pageIndex = 1;
						if (paramsSize < COL_COUNT)
						{
							subListByCount(0, paramsSize);
						}
						else
						{
							subListByCount(0, COL_COUNT);
						}
	
						adapter = new RecommendAdapter(parent, listAdapter);
						gv.setAdapter(adapter);
						controllerPage();
					}
					
					else 
					{
						parent.closeProgressDialog();
						AlertUtils.alert(parent, "无搜索结果！");
						return;
					}
					
				}else{
					parent.showMessage(result.getMessage());
				}
				parent.closeProgressDialog();
				}
			}
		});
		
	}
	
	private void subListByCount(int start,int end)
	{
		// end is clamped to the item count, so the last page can be short. For example, page 3 of
		// 7 items covers index 6 only.
		if(end >= paramsSize)
		{
			end = paramsSize;
		}
		
		// The same list object is cleared and refilled, so the adapter that holds it shows the new
		// page after notifyDataSetChanged.
		if(listAdapter == null)
		{
			listAdapter =  new ArrayList<Map<String,Object>>();
		}
		else 
		{
			listAdapter.clear();
		}
		
		for(int i = start;i < end;i++)
		{
			listAdapter.add(list.get(i));
		}
	}
	

	@Override
	public void onClick(View v) {
		
		// Prev and Next stop at the ends without redrawing; any other view sent here redraws the
		// current page.
		if(v == btnPre)
		{
			if(pageIndex <=1) return;
			
			pageIndex --;
		}
		else if(v == btnNext)
		{
			if(pageIndex >= pageCount) return;
			
			pageIndex ++;
		}
			
		// For example, page 2 covers indices 3 to 5.
		int start = (pageIndex - 1) * COL_COUNT;
		int end = start + COL_COUNT;
		
		subListByCount(start, end);
		
		if(adapter == null)
		{
			adapter = new RecommendAdapter(parent, listAdapter);
		}
		else 
		{
			adapter.setList(listAdapter);
			adapter.notifyDataSetChanged();
		}
		
		controllerPage();
			
	}
	
	private void controllerPage()
	{
		StringBuffer sbPage = new StringBuffer();
		sbPage.append(pageIndex);
		sbPage.append("/");
		sbPage.append(pageCount);
		sbPage.append("(");
		sbPage.append("总数：");
		sbPage.append(paramsSize);
		sbPage.append(")");
		// The label reads like "2/3(总数：7)".
		tvPage.setText(sbPage.toString());
	}
	
	

	/**
	 * Keeps the banner data that the Back button passes to BannerPage.
	 */
	public void saveHomeDate(ArrayList<Map<String, Object>> dataList, ArrayList<Bitmap> mBitmaps) {
		this.dataList =dataList;
		this.mBitmaps = mBitmaps;
	}

}
