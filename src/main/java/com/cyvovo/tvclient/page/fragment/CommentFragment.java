/*
 * Shows one product's comments of one type in a ListView, loaded ten at a time, with a footer for
 * loading the next page. The host sets the product id, comment type and load flag before the
 * fragment is attached. onActivityCreated then calls init when the flag is set. init either asks
 * the server, through MainActivity, for the current page and appends the result to the list it
 * keeps, or just redraws a list it already holds. The page number, total count and list are saved
 * to the Bundle and read back in onCreate. A footer click, or a tap on the last visible row, moves
 * to the next page and calls init again.
 */
package com.cyvovo.tvclient.page.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.CommentAdapter;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.LogCat;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CommentFragment extends Fragment implements View.OnClickListener {
	
	//当前页
	private int currentPage = 1;
	//每页数量
	private final String PAGESIZE = "10";
	//所属Activity
	private MainActivity parent;
	//商品ID
	private String pid;
	//评论分类
	private String typeComment;
	//是否加载数据
	private boolean isLoadData;
	//评论信息
	private List<Map<String, Object>> commentInfoMapList;
	//总数
	private int allCount;
	//加载更多父容器
	private View footerView;
	//加载更多按钮
	private Button btnMore;
	//列表展示组件
	private ListView listView;
	//适配器
    private CommentAdapter adapter;
    //是否已经加载过数据
    private boolean isHasLoaded;
    //是否是翻页
    private boolean isAddPage;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comment, container, false);
		listView = (ListView) view.findViewById(R.id.list_comment);
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_commment, null);
		btnMore = (Button) footerView.findViewById(R.id.btn_show_more);
		btnMore.setOnClickListener(this);
		footerView.setOnClickListener(this);
		listView.addFooterView(footerView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Paging from a row tap happens only while the footer is shown and the tapped row
				// is the last visible position, which is where the footer row sits. It then
				// repeats the steps of onClick.
				if(footerView.getVisibility() == View.VISIBLE) {
					if(listView.getLastVisiblePosition() == position) {
						currentPage++;
						// Setting isHasLoaded to false makes init go to the server. Setting
						// isAddPage lets the failure paths undo the page increment and lets
						// displayComment scroll to the new page.
						isHasLoaded = false;
						isAddPage = true;
						init();
					}
				}
			}
		});
		LogCat.e("onCreateView");
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored list, count and page are marked as loaded, so init redraws them from memory
		// and does not request page 1 again. Without a restored list, init requests it.
		if(null != savedInstanceState) {
			commentInfoMapList = (List<Map<String, Object>>) savedInstanceState.getSerializable("result");
			allCount = savedInstanceState.getInt("allCount");
			currentPage = savedInstanceState.getInt("currentPage", 1);
			isHasLoaded = commentInfoMapList != null;
		}
		else // 重新放回ViewPager的Fragment保留已加载的评论，不再重复请求
			isHasLoaded = commentInfoMapList != null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a comment type, parent is never assigned and nothing loads, so init must not run
		// on this path: the "more" footer, which would call it, is removed.
		if(TextUtils.isEmpty(typeComment)) {
			AlertUtils.alert(getActivity(), "评论分类获取失败，请重试！");
			listView.removeFooterView(footerView);
		} else {
			parent = (MainActivity) getActivity();
			if(isLoadData)
				init();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null list is stored as null, so after a restore isHasLoaded is false and page 1 is
		// requested again.
		outState.putSerializable("result", (Serializable) commentInfoMapList);
		outState.putInt("allCount", allCount);
		outState.putInt("currentPage", currentPage);
		super.onSaveInstanceState(outState);
	}
	
	public void setLoadDataFlag(boolean isLoad) {
		this.isLoadData = isLoad;
	}
	
	/**
	 * Returns the flag set by setLoadDataFlag, not whether any comments have arrived.
	 */
	public boolean isHasLoadData() {
		return this.isLoadData;
	}
	
	/**
     * 初始化评论信息
     */
    public void init() {
    	if(!isHasLoaded) {
    		ParamVo paramVo = new ParamVo();
        	paramVo.put("pid", pid)
        	.put("currentPage", String.valueOf(currentPage))
        	.put("pageSize", PAGESIZE)
        	.put("type", typeComment);
        	String param = paramVo.toString();
        	// The request URL is the string resource followed by the text form of ParamVo holding
        	// pid, currentPage, pageSize "10" and type.
        	String url = parent.getString(R.string.url_get_product_comments) + param;
        	RequestVo reqvo = new RequestVo(url, parent, null, false, false);
        	// The dialog opened here is closed at the start of the callback, whatever the status.
        	parent.showProgressDialog(null);
        	parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {

    			@Override
    			public void processData(ResultVo result, boolean isDone) {
    				parent.closeProgressDialog();
    				// On status "1", the first list element carries allCount and commentInfo. If
    				// the list is empty or that element is null while paging, the page number is
    				// stepped back, so the next "more" asks for the same page again.
    				if (result != null && "1".equals(result.getStatus())) {
    					List<Map<String, Object>> resultList = result.getList();
    					if(resultList == null || resultList.size() == 0) {
    						if(isAddPage)
    							currentPage--;
    					} else {
    						Map<String, Object> info = resultList.get(0);
	    					if(info == null) {
	    						LogCat.e("CommentFragment info is null");
	    						if(isAddPage)
	    							currentPage--;
	    					} else {
	    						allCount = Integer.parseInt(String.valueOf(info.get("allCount")));
		    					// The first reply's list becomes the stored list and later pages
		    					// are appended to it. After page 3 the list holds up to 30 rows.
		    					if(commentInfoMapList == null)
		    						commentInfoMapList = (List<Map<String, Object>>) info.get("commentInfo");
		    					else
		    						commentInfoMapList.addAll((List<Map<String, Object>>) info.get("commentInfo"));
		    					displayComment();
	    					}
    					}
    				} else if(result != null && "2".equals(result.getStatus())) {
    					List<Map<String, Object>> resultList = result.getList();
    					if(resultList == null) {
    						if(isAddPage)
    							currentPage--;
    					}else if(resultList.size() == 0) {
    						
    					}
    				} else {
    					// A null result or any other status also undoes the page increment when
    					// paging.
    					if(isAddPage)
							currentPage--;
    				}
    				
    			}
    		});	
    	} else {
    		displayComment();
    	}
    	
    }
    
    /**
     * 显示评论信息
     */
    private void displayComment() {
    	if(commentInfoMapList != null) {
    		//当前页已满一页时才显示加载更多
			if(allCount > Integer.parseInt(PAGESIZE) && 
					(commentInfoMapList.size() - (currentPage-1) * Integer.parseInt(PAGESIZE)) >= Integer.parseInt(PAGESIZE)) {
				footerView.setVisibility(View.VISIBLE);
			} else {
				listView.removeFooterView(footerView);
			}
			if(commentInfoMapList == null || commentInfoMapList.size() == 0) {
				
			} else {
				// A new adapter over the whole list resets the scroll position. When paging,
				// setSelection then jumps to the first row of the new page, so page 3 goes to
				// position 20.
				adapter = new CommentAdapter(parent, commentInfoMapList);
	    		listView.setAdapter(adapter);
	    		if(isAddPage)
	    			listView.setSelection((currentPage-1)*Integer.parseInt(PAGESIZE));
			}
    	}
    }
    
    /**
     * 设置评论分类
     */
    public void setCommentType(String typeComment) {
    	this.typeComment = typeComment;
    }
    
    /**
     * 设置商品ID
     */
    public void setProductId(String pid) {
    	this.pid = pid;
    }

	@Override
	public void onClick(View v) {
		// This runs for a click on the button or on its footer container.
		currentPage++;
		isHasLoaded = false;
		isAddPage = true;
		init();
	}
}
