/*
 * Runs the order list screen. The constructor fills the option lists for the date-range, status
 * and search-type spinners. init() installs the user_trade layout, wires the spinners and buttons,
 * and fires the first query. Every query goes through searchOrder(), which turns the shared filter
 * fields and curPage into URL parameters, asks the server, then fills the count labels, the list,
 * one row of View/Cancel buttons per order, and the paging labels. Spinner changes, the search
 * button, Prev/Next and a successful cancel all update those fields and call searchOrder() again.
 * init() must run before any query, because every view is looked up in the layout it installs.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.OrderAdapter;
import com.cyvovo.tvclient.adapter.SpinnerAdapter;
import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类  描  述: 用户订单列表页面
 */
@SuppressLint("SimpleDateFormat")
public class OrderListPage extends CommonPage implements OnClickListener {
	private static final String TAG = "OrderPage";
	//是否初始化
	private boolean hasInit = false;

	/**
	 * Start of the range, sent as start_date. It is set in the constructor to match the first date
	 * option, and afterwards by the date spinner.
	 */
	private String searchStartDate;

	/**
	 * End of the range, sent as end_date. It is today, or, for date option "3", the value
	 * CommonUtil returns for "2".
	 */
	private String searchEndDate;

	/**
	 * STATUS_ID of the chosen status. "0" is the placeholder entry, and while it is chosen no
	 * order_status_id parameter is sent.
	 */
	private String searchStatus = "0";

	/**
	 * TYPE_ID of the chosen search type. While it is null, neither type nor the text box's
	 * order_info is sent.
	 */
	private String searchType;

	/**
	 * Options for the date spinner: DATE_NAME is displayed and DATE_ID selects the range.
	 */
	private List<Map<String,String>> dateList;

	private List<Map<String,String>> statusList;

	private List<Map<String,String>> typeList;

	//父容器
	private MainActivity parent;

	//页面参数
	private Map<String, Object> paramMap;

	
	
	/**
	 * One-based page, sent as page. It is reset to 1 by a filter change or the search button;
	 * Prev/Next set it from the page label plus or minus one.
	 */
	private int curPage = 1;

	/**
	 * Sent as maxNum, and also the divisor when the page count is derived from ALLCOUNT.
	 */
	private int pageSize = Constants.PAGE_SIZE_ORDERLIST;
	
	
	/**
	 * Shared by all three spinner listeners so that the selections the spinners report on their
	 * own at startup do not each start a query. The three callbacks move it 0→1, 1→2, then 2→-1,
	 * and only once it is -1 does a selection search. Changing the number of spinners changes how
	 * many callbacks must be absorbed.
	 */
	private int startupSelectionCount = 0;
	/**
	 * View focused after each answer. It follows the last status spinner, type spinner or button
	 * that started a query; the date spinner leaves it as it was.
	 */
	private int currentFocusedViewId = R.id.search_order_date;

	/**
	 * Description: 构造器，初始化数据
	 * @param parent MainActivity
	 * @param paramMap Map<String,Object>
	 */
	public OrderListPage(MainActivity parent, Map<String, Object> paramMap) {
		super();
		this.parent = parent;
		this.paramMap = paramMap;
		// Defaults match the first date option: start from CommonUtil for "1", end today.
		searchStartDate = CommonUtil.getSearchOrderStartDateStr("1");
		searchEndDate = CommonUtil.yyyymmddFormat.format(new Date());
		//订单时间下拉列表初始化
		dateList = new ArrayList<Map<String, String>>();
		// Each option is a map so that SpinnerAdapter can display the value under the key it is
		// given.
		Map<String, String> week = new HashMap<String, String>();
		week.put("DATE_NAME", "一个星期内订单");
		week.put("DATE_ID", "1");
		Map<String, String> month = new HashMap<String, String>();
		month.put("DATE_NAME", "一个月内订单");
		month.put("DATE_ID", "2");
		Map<String, String> all = new HashMap<String, String>();
		// DATE_ID "3" is handled on its own in the listener: the range runs from a fixed earliest
		// start up to where the one-month option would begin.
		all.put("DATE_NAME", "一个月前订单");
		all.put("DATE_ID", "3");
		dateList.add(week);
		dateList.add(month);
		dateList.add(all);
		
		//订单状态下拉列表初始化
		statusList=new ArrayList<Map<String,String>>();
		// Entry 0, with STATUS_ID "0", is also the spinner's startup selection, which matches
		// searchStatus's default.
		Map<String, String> xuanze = new HashMap<String, String>();
		xuanze.put("STATUS_NAME", "订单状态");
		xuanze.put("STATUS_ID", "0");
		Map<String, String> tijiao = new HashMap<String, String>();
		tijiao.put("STATUS_NAME", "提交订单");
		tijiao.put("STATUS_ID", "1");
		Map<String, String> topay = new HashMap<String, String>();
		topay.put("STATUS_NAME", "等待付款");
		topay.put("STATUS_ID", "2");
		Map<String, String> shenhe = new HashMap<String, String>();
		shenhe.put("STATUS_NAME", "待审核");
		shenhe.put("STATUS_ID", "3");
		Map<String, String> chuku = new HashMap<String, String>();
		chuku.put("STATUS_NAME", "正在出库");
		chuku.put("STATUS_ID", "4");
		Map<String, String> shouhuo = new HashMap<String, String>();
		shouhuo.put("STATUS_NAME", "等待收货");
		shouhuo.put("STATUS_ID", "5");
		Map<String, String> finish = new HashMap<String, String>();
		finish.put("STATUS_NAME", "已完成订单");
		finish.put("STATUS_ID", "6");
		Map<String, String> cancel = new HashMap<String, String>();
		cancel.put("STATUS_NAME", "已取消订单");
		cancel.put("STATUS_ID", "7");
		statusList.add(xuanze);
		statusList.add(tijiao);
		statusList.add(topay);
		statusList.add(shenhe);
		statusList.add(chuku);
		statusList.add(shouhuo);
		statusList.add(finish);
		statusList.add(cancel);
		//搜索类型初始化
		typeList=new ArrayList<Map<String,String>>();
		Map<String, String> type1=new HashMap<String, String>();
		type1.put("TYPE_NAME", "产品名称");
		// The ID is sent as type together with the search text. The first entry, "product name",
		// is at position 0 and so is the spinner's startup selection.
		type1.put("TYPE_ID", "3");
		Map<String, String> type2=new HashMap<String, String>();
		type2.put("TYPE_NAME", "订单ID");
		type2.put("TYPE_ID", "2");
		typeList.add(type1);
		typeList.add(type2);
	}

	@Override
	public void init() {
		// Must come first: every findContentViewById below searches the layout installed here.
		parent.changeContentLayout(R.layout.user_trade, paramMap);
		
		Button searchButton = (Button)parent.findContentViewById(R.id.order_search);
		Button btnPrev = (Button)parent.findContentViewById(R.id.btnPrev);
		Button btnNext = (Button)parent.findContentViewById(R.id.btnNext);
		searchButton.setOnClickListener(this);
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		
		//绑定订单时间：
		
		Spinner dateSpinner = (Spinner)parent.findContentViewById(R.id.search_order_date);
		dateSpinner.setPrompt("下单时间");
		// The third argument is the map key whose value each row displays.
		SpinnerAdapter dateAdapter = new SpinnerAdapter(parent, dateList, "DATE_NAME");
		dateSpinner.setAdapter(dateAdapter);
		dateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// The item is one of dateList's maps. String.valueOf turns the value into text for
				// the comparisons below.
				Map<String, Object> option = (Map<String, Object>) adapter.getItemAtPosition(position);
				if("3".equals(String.valueOf(option.get("DATE_ID")))){
					//一个月以前，截至时间为一个月前。
					searchEndDate = CommonUtil.getSearchOrderStartDateStr("2");
					searchStartDate = "2010-01-01";
				}else{
					searchStartDate = CommonUtil.getSearchOrderStartDateStr(String.valueOf(option.get("DATE_ID")));
					searchEndDate = CommonUtil.yyyymmddFormat.format(new Date());
				}
				
				// The date fields above are updated even during the startup callbacks; only the
				// query is held back.
				if(startupSelectionCount<2&&startupSelectionCount!=-1){
					startupSelectionCount++;
				}else if(startupSelectionCount>=2){
					// The third startup callback arrives with the count at 2 and flips it to -1
					// without searching.
					startupSelectionCount=-1;
				}else if(startupSelectionCount==-1){
					// A new filter starts again at page 1.
					curPage = 1;
					searchOrder();
				}
				
				}
			

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
				
		});
		
		
		
		//绑定订单状态:
		Spinner statusSpinner = (Spinner)parent.findContentViewById(R.id.search_order_status);
		statusSpinner.setPrompt("订单状态");
		SpinnerAdapter statusAdapter = new SpinnerAdapter(parent, statusList, "STATUS_NAME");
		statusSpinner.setAdapter(statusAdapter);
		statusSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				Map<String, Object> option = (Map<String, Object>) adapter.getItemAtPosition(position);
				// Stored before the counter check, so startup callbacks also set it.
				searchStatus = String.valueOf(option.get("STATUS_ID"));

				if(startupSelectionCount<2&&startupSelectionCount!=-1){
					startupSelectionCount++;
				}else if(startupSelectionCount>=2){
					startupSelectionCount=-1;
				}else if(startupSelectionCount==-1){
					curPage = 1;
					currentFocusedViewId=R.id.search_order_status;
					searchOrder();

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
			
		});
		
		
		//订单类型搜索 
		Spinner typeSpinner = (Spinner)parent.findContentViewById(R.id.search_order_type);
		typeSpinner.setPrompt("搜索类型");
		SpinnerAdapter typeAdapter = new SpinnerAdapter(parent, typeList, "TYPE_NAME");
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				Map<String, Object> option = (Map<String, Object>) adapter.getItemAtPosition(position);
				// From this spinner's first callback on, searchType is non-null, so every later
				// query sends type and order_info, even when the text is empty.
				searchType=String.valueOf(option.get("TYPE_ID"));

				if(startupSelectionCount<2&&startupSelectionCount!=-1){
					startupSelectionCount++;
				}else if(startupSelectionCount>=2){
					startupSelectionCount=-1;
				}else if(startupSelectionCount==-1){
					curPage = 1;
					currentFocusedViewId=R.id.search_order_type;
					searchOrder();

				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
			
		});
		
		
		
		// Runs with the fields as they stand; nothing here waits for the spinners' startup
		// callbacks.
		searchOrder();
	}

	/**
	 * Description: <br/>
	 * 按当前条件查询订单并展示列表和分页信息
	 */
	private void searchOrder() {
			
		// Button rows from the previous result are removed before the request, so rows do not pile
		// up across queries.
		LinearLayout orderListOperateRow = (LinearLayout)parent.findContentViewById(R.id.order_item_operate_content_row_container);
        orderListOperateRow.removeAllViews();
		
		ParamVo paramvo = new ParamVo();
		// IS_PHONE, maxNum, page and the date range are always sent; the linkdata cookie is
		// appended to the same parameters.
		paramvo.put("IS_PHONE", "1")
		.put("maxNum", String.valueOf(pageSize))
		.put("page", String.valueOf(curPage))
		.put("start_date", searchStartDate)
		.put("end_date", searchEndDate)
		.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		
		if(searchType!=null){
			// The search text is read when the query is built, not when it is typed.
			String orderinfo=((EditText)parent.findContentViewById(R.id.search_order_text)).getText().toString();
			paramvo.put("type", searchType);
			paramvo.put("order_info", orderinfo);
		}
		if(!"0".equals(searchStatus)){
			paramvo.put("order_status_id", searchStatus);
		}
		
		// The query is a URL made of the base resource followed by paramvo's string form. Unlike
		// the cancel request, no parameter map is given.
		String url = parent.getString(R.string.url_orderperiphery_query) + paramvo.toString();
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.showProgressDialog(null);//显示进度条
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
			@Override
			public void processData(final ResultVo resultVo, boolean isSuccess) {
				Logger.d(TAG,"展示订单列表");
				// Everything below depends on the date spinner being found among the content
				// views. If it is missing, the list, counts and paging keep their old values.
				final View view = parent.findContentViewById(R.id.search_order_date);
				parent.closeProgressDialog();
				if(view!=null){
					// Focus is first posted to the date spinner. The second post further down is
					// queued after it, so that one decides where focus ends.
					view.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	view.requestFocus();
	                    }
					});
					// On any other outcome only the focus step below runs, and the last shown list
					// and counts remain.
					if(resultVo!=null&&"1".equals(resultVo.getStatus())){//请求成功
						// The answer carries one record that holds both MYORDERS and
						// MYORDERSTATISTICS.
						Map<String, Object> orderInfo = resultVo.getList().get(0);
						List<Map<String, Object>> orderList = (List<Map<String, Object>>)orderInfo.get("MYORDERS");
						Map<String, Object> orderstatistic = (Map<String, Object>)orderInfo.get("MYORDERSTATISTICS");
						//待付款:
						TextView tvOrdertopay = (TextView)parent.findContentViewById(R.id.order_topay);
						// Each count is placed into its string resource template by MessageFormat.
						String topay = MessageFormat.format(parent.getString(R.string.order_topay), orderstatistic.get("WAITCNT"));
						tvOrdertopay.setText(topay);
						//未完成:
						TextView tvOrdernocomplete = (TextView)parent.findContentViewById(R.id.order_nocomplete);
						String nocomplete = MessageFormat.format(parent.getString(R.string.order_nocomplete), orderstatistic.get("NOFINISHCNT"));
						tvOrdernocomplete.setText(nocomplete);
						//已完成:
						TextView tvOrdercomplete = (TextView)parent.findContentViewById(R.id.order_complete);
						String complete = MessageFormat.format(parent.getString(R.string.order_complete), orderstatistic.get("FINISHCNT"));
						tvOrdercomplete.setText(complete);
						//已取消:
						TextView tvOrdercancel = (TextView)parent.findContentViewById(R.id.order_cancel);
						String cancel = MessageFormat.format(parent.getString(R.string.order_cancel), orderstatistic.get("CANCELCNT"));;
						tvOrdercancel.setText(cancel);
						//所有订单：
						String allcount = String.valueOf(orderstatistic.get("TOTALCNT"));
						TextView tvOrderallcount = (TextView)parent.findContentViewById(R.id.order_count);
						tvOrderallcount.setText(MessageFormat.format(parent.getString(R.string.order_count), allcount));
						
						ListView listview = (ListView)parent.findContentViewById(R.id.order_list);	
						// The list shows the orders through OrderAdapter. The action buttons go
						// into the separate container, one row per order, in the same order.
						OrderAdapter adapter = new OrderAdapter(parent, orderList, R.layout.order_item);
						initOrderList(listview, adapter);
						for (int i=0;i<orderList.size();i ++) {
							final Map<String, Object> order = orderList.get(i);
							final String orderid = String.valueOf(order.get("ORDER_ID"));
							// The status must be a numeric string; otherwise parseInt throws and
							// the loop stops partway through.
							final int status = Integer.parseInt(String.valueOf(order.get("ORDER_STATUS_ID")));
							Log.e("wj", "order_status:"+status);						
					        
					        LinearLayout orderItemRowOperateBtnsLinearLayout=(LinearLayout)parent.getLayoutInflater().inflate(R.layout.order_item_operate_content_row, null);
					        Button btnView=(Button)orderItemRowOperateBtnsLinearLayout.findViewById(R.id.order_view);
					        final Button btnCancel=(Button)orderItemRowOperateBtnsLinearLayout.findViewById(R.id.order_cancel);
					        //当订单状态为提交订单时（1）或者等待付款的订单（2），取消按钮消失掉。
					         if(2==status||1==status){
					        	 btnCancel.setVisibility(View.GONE);
					        }
							
					        //查看 和取消订单分别负责的动作：
							btnView.setOnClickListener(new OnClickListener() {
					            @Override
					  
					            public void onClick(View v) {
					            	
					            	//跳转到订单详情页面
					            	Map<String, Object> ordermap = new HashMap<String, Object>();
					        		// The detail page receives only the order ID.
					        		ordermap.put("ORDER_ID",orderid);
					        		PageController.getInstance().open("OrderDetailPage", parent, ordermap); 
					            }
					        });
							
					        //取消订单所需调用的参数和链接：
							btnCancel.setOnClickListener(new OnClickListener() {
					            @Override
					  
					            public void onClick(View v) {
					            	
					            	Map<String,String> param = new HashMap<String, String>();
					        		param.put("order_id", orderid);
					        		// The cancel request carries order_id plus every entry of the
					        		// linkdata cookie map.
					        		param.putAll(SharedFileUtil.getInstance(parent).getSLinkdataCookie());
					        		// Unlike the list query, this request passes a parameter map,
					        		// and both trailing flags are true.
					        		RequestVo reqvo = new RequestVo(parent.getString(R.string.url_order_requestcancel), parent, param, true, true);
									parent.showProgressDialog(null);
									parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
										@Override
										public void processData(final ResultVo resultVo, boolean isSuccess) {
											Log.d("order-debug", resultVo.toString());
											// Status "1" reruns the query with the current filters
											// and page, "4" means the login has expired and opens
											// LoginPage, and anything else shows the server's
											// message.
											if("1".equals(resultVo.getStatus())){
												parent.showMessage("订单取消请求已提交，请稍后查看！");
												searchOrder();
											}else if("4".equals(resultVo.getStatus())){
												parent.showMessage("登录超时,请重新登录!");
												PageController.getInstance().open("LoginPage", parent, null);
											}else{
												parent.showMessage(resultVo.getMessage());
											}
											parent.closeProgressDialog();
										}
									});
						
					            }
					        });
					        
					        orderListOperateRow.addView(orderItemRowOperateBtnsLinearLayout);	
					        Log.d("order-debug","call: orderListOperateRow.addView(orderItemRowOperateBtnsLinearLayout);");
					        
					        
					        
						}
						
						
						//初始化分页组件
						Integer totalCount = Integer.parseInt(String.valueOf(orderInfo.get("ALLCOUNT")));
						// Ceiling division. With pageSize 10, ALLCOUNT 25 gives 24/10+1 = 3 and
						// ALLCOUNT 20 gives 2. ALLCOUNT 0 gives -1/10+1 = 1, because Java integer
						// division truncates toward zero.
						Integer pageCount = (totalCount - 1) / pageSize + 1;
						TextView tvTotalCount = (TextView)parent.findContentViewById(R.id.totalCount);
						tvTotalCount.setText(totalCount.toString());
						TextView tvPerPageCount = (TextView)parent.findContentViewById(R.id.perPageCount);
						tvPerPageCount.setText(String.valueOf(pageSize));
						
						TextView tvPageCount = (TextView)parent.findContentViewById(R.id.pageCount);
						tvPageCount.setText(pageCount.toString());
						TextView tvCurPageNum = (TextView)parent.findContentViewById(R.id.curPageNum);
						tvCurPageNum.setText(String.valueOf(curPage));
						Button btnPrev = (Button)parent.findContentViewById(R.id.btnPrev);
						// Prev is disabled on page 1, so a click cannot move curPage below 1.
						if(curPage==1) btnPrev.setEnabled(false);
						else btnPrev.setEnabled(true);
						
						Button btnNext = (Button)parent.findContentViewById(R.id.btnNext);
						// Next is disabled on the last page. With ALLCOUNT 0 that is page 1, so
						// both buttons end up disabled.
						if(curPage==pageCount)btnNext.setEnabled(false);
						else btnNext.setEnabled(true);
						
					}
					// Sends focus back to the control that started the query, after the
					// date-spinner request posted above.
					final View v = parent.findContentViewById(currentFocusedViewId);
					if(v!=null){
						v.post(new Runnable() {
		                    @Override
		                    public void run() {
		                    	v.requestFocus();
		                    	v.requestFocusFromTouch();
		                    }
						});
					}
				}
			}
		});
	}
	
	
	/**
	 * Each query installs a new adapter rather than refreshing the old one.
	 */
	private void initOrderList(ListView listview, OrderAdapter adapter) {
		listview.setAdapter(adapter);
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPrev:
			TextView tvCurPageNum = (TextView)parent.findContentViewById(R.id.curPageNum);
			// The page number is read back from the label rather than the field. Only a
			// successful answer sets the label, so it is the page shown: a second press before
			// the answer, or after a failed one, asks for the same page again.
			curPage = Integer.parseInt(tvCurPageNum.getText().toString());
			curPage--;
			currentFocusedViewId=R.id.btnPrev;
			searchOrder();
			break;
		case R.id.btnNext:
			TextView tvCurPageNum1 = (TextView)parent.findContentViewById(R.id.curPageNum);
			// Works like Prev, starting from the shown page. Next is disabled on the last shown
			// page, so a click does not go past pageCount.
			curPage = Integer.parseInt(tvCurPageNum1.getText().toString());
			curPage++;
			currentFocusedViewId=R.id.btnNext;
			searchOrder();
			break;
		case R.id.order_search:
			// A new search starts from page 1 with the current spinner values and text, and focus
			// returns to the button.
			curPage = 1;
			currentFocusedViewId=R.id.order_search;
			searchOrder();
			break;
		default:
			break;
		}
	}

	
}
