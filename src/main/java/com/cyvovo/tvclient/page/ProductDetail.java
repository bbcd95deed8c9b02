/*
 * Shows a product detail screen inside the parent activity, where a five-button RadioGroup and a
 * ViewPager of fragments stay in step with each other. init installs the layout and looks up the
 * views, then starts a chain of two requests. Product data is fetched first, and only when it
 * passes its checks is promotion data fetched; the four product pages are built from both maps and
 * put into the pager. Choosing the comment tab fetches the comment summary once, relabels the
 * buttons with counts and swaps the pager to four comment fragments, with button 0 becoming
 * "back". isDisplayComment records which mode is active and shifts the mapping between buttons and
 * pages by one.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.page.fragment.CommentFragment;
import com.cyvovo.tvclient.page.fragment.ProDetailHomeFragment;
import com.cyvovo.tvclient.page.fragment.ProductInfoFragment;
import com.cyvovo.tvclient.page.fragment.ShipAndHandFragment;
import com.cyvovo.tvclient.page.fragment.SuiteBuyFragment;
import com.cyvovo.tvclient.util.LogCat;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;
import com.cyvovo.tvclient.widget.ViewPagerDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class ProductDetail extends CommonPage {

	/**
	 * The four product pages in tab order: purchase, suite, detail, shipping. The list is filled
	 * only inside the promotion callback, after both requests succeed.
	 */
	private ArrayList<Fragment> proFragmentList;
	private ProDetailHomeFragment proDetailHomeFragment;
	private SuiteBuyFragment suiteBuyFragment;
	private ProductInfoFragment productInfoFragment;
	private ShipAndHandFragment shipAndHandFragment;
	private MainActivity parent;
	
	private RadioGroup rgProduct;
	private ViewPagerDefine viewPager;
	
	/**
	 * Comment summary from the server. It stays null until the first successful fetch, and after
	 * that it is reused so later visits to the comment tab send no request.
	 */
	private Map<String, Object> headInfo;
	private Map<String, Object> productInfo = null;
	private Map<String, Object> promotionInfo = null;
	
	/**
	 * True while the pager shows comment fragments. It sets the button offset in onPageSelected,
	 * picks the page in each switch case, and makes the adapter's getItem cast its entries to
	 * CommentFragment.
	 */
	private boolean isDisplayComment = false;
	/**
	 * Built on the first visit to the comment tab and reused afterwards, so each comment fragment
	 * keeps its own load flag.
	 */
	private ArrayList<Fragment> commentFragmentList;
	
	Map<String, Integer> purchageQuantityMap = new HashMap<String, Integer>();
	
	/**
	 * Must hold "productId" as a String, because the request code casts it directly. The map is
	 * also handed to changeContentLayout.
	 */
	private Map<String, Object> paramMap;
	
	/**
	 * 构造方法
	 * @param parent 父Activity
	 * @param paramMap 请求参数
	 */
	public ProductDetail(MainActivity parent, Map<String, Object> paramMap) {
		super();
		// The purchase quantity starts at 1.
		this.purchageQuantityMap.put("QUANTITY", 1);
		this.parent = parent;
		this.paramMap = paramMap;
	}

	@Override
	@SuppressLint("NewApi")
	public void init() {
		// The layout must be in place before initView, because the lookups there search the
		// activity's current content. The progress dialog opened next is closed inside the request
		// callbacks.
		parent.changeContentLayout(R.layout.fragment_product_detail_main,this.paramMap);
		parent.showProgressDialog(null);
		initView();
		initData();
		// Listeners are attached right away, but the pager has no adapter until the promotion
		// callback installs one.
		bingdingEvent();
	}

	
	private void initData(){
		proFragmentList = new ArrayList<Fragment>(5);
		
		//商品主页的数据请求(分两步，第一步请求商品数据，第二步请求促销数据)
		ParamVo paramVo = new ParamVo();
		// First step: the product's main info, type, photos and recommendations, plus the stored
		// link cookie.
		paramVo.put("pid", (String) paramMap.get("productId"))
		  	   .put("selectInfo", "mainInfo,type,photos,recommendation")
		  	   .put("port","phone")
		  	   .append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
		String param = paramVo.toString();
		String url = parent.getString(R.string.url_get_product_details) + param;
		
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				// Status "1" means success, and the first list entry is the product map. Any other
				// status shows the server message, or a generic one when result is null, and stops
				// the chain.
				if (result != null && "1".equals(result.getStatus())) {
					// 初始化产品详细信息
					productInfo = result.getList().get(0);
					if (productInfo == null) {
						parent.showMessage("商品信息获取失败，请重试！");
						return;
					}
					// 校验商品类型，通过后再获取促销信息
					String currentProductType = String.valueOf(productInfo.get("type"));
					if (TextUtils.isEmpty(currentProductType)) {
						parent.showMessage("商品类型获取失败，请重试！");
						return;
					} 
						
				} else {
					if (result != null) {
						parent.showMessage(result.getMessage());
					} else {
						parent.showMessage("商品列表获取失败，请重试！");
					}
					parent.closeProgressDialog();
					return;
				}

				// Second step, reached only after productInfo is set, so both maps exist when the
				// fragments are built.
				ParamVo paramVo = new ParamVo();
				paramVo.put("pid", (String) paramMap.get("productId"))
					   .put("selectInfo", "single,flash,binding")
					   .append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"));
				String param = paramVo.toString();
				String url = parent.getString(R.string.url_get_promotion_info_new) + param;
				
				RequestVo reqvo = new RequestVo(url, parent, null, false, false);
				parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
					@Override
					public void processData(ResultVo result, boolean isSuccess) {
						// Closing the dialog first means every exit path from this callback hides
						// it.
						parent.closeProgressDialog();
						if (!"1".equals(result.getStatus())) {
							parent.showMessage(result.getMessage());
							return;
						}
						promotionInfo = result.getList().get(0);
						if (promotionInfo == null) {
							parent.showMessage("商品信息获取失败，请重试！");
							return;
						}
						parent.closeProgressDialog();
						// The order of adds must match the button order handled in
						// onCheckedChanged: 0 purchase, 1 suite, 2 detail, 3 shipping. The home
						// fragment also receives the pager itself.
						proDetailHomeFragment = new ProDetailHomeFragment();
						proDetailHomeFragment.setData(productInfo, promotionInfo, viewPager);
						proFragmentList.add(proDetailHomeFragment);
						
						suiteBuyFragment = new SuiteBuyFragment();
						suiteBuyFragment.setData(productInfo, promotionInfo);
						proFragmentList.add(suiteBuyFragment);
						
						productInfoFragment = new ProductInfoFragment();
						productInfoFragment.setData(productInfo);
						proFragmentList.add(productInfoFragment);
						
						shipAndHandFragment = new ShipAndHandFragment();
						proFragmentList.add(shipAndHandFragment);
						
						FragmentManager fm = parent.getSupportFragmentManager();
						// Checking button 0 below fires onCheckedChanged, which moves to page 0.
						ProductViewPagerAdapter productViewPager = new ProductViewPagerAdapter(fm, proFragmentList);
						viewPager.setAdapter(productViewPager);
						((RadioButton)rgProduct.getChildAt(0)).setChecked(true);//使得第一个RadioButton设置为被选中的状态
						((RadioButton)rgProduct.getChildAt(0)).requestFocus();
					}
				});
			}
		});
	}
	
	private void initView() {
		rgProduct = (RadioGroup)parent.findViewById(R.id.rg_product_detail);
		viewPager = (ViewPagerDefine)parent.findViewById(R.id.viewpager);
	}
	
	private void bingdingEvent() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				//ViewPager滑到哪一个Fragment RadioGroup中对应的RadioButton自动选中（评论模式下第0个按钮是"返回"）
				RadioButton rb = (RadioButton)rgProduct.getChildAt(isDisplayComment ? position + 1 : position);
				if (!rb.isChecked()) {
					rb.setChecked(true);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		rgProduct.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// The WebView is looked up in the whole activity and may not exist yet, hence the
				// null check.
				if(checkedId != R.id.rb_product_detail || isDisplayComment){//不在商品详情页时清除webview缓存
					WebView wv = (WebView) parent.findViewById(R.id.web);
					if(wv != null){
						wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
						wv.destroyDrawingCache();
						wv.clearCache(true);
						wv.clearHistory();
						wv.clearFormData();
						LogCat.e("清空webview的缓存");
					}
				}
				
				// In comment mode every button maps to one page lower than in product mode. For
				// example, the suite-buy button (labelled "all") goes to page 0 instead of page 1.
				switch (checkedId) {
					case R.id.rb_product_buy://商品购买
					// Here the first button acts as "back". The flag is cleared before the product
					// adapter is installed, because getItem casts entries to CommentFragment while
					// the flag is true. Re-checking button 0 runs this listener again with the
					// flag false, which lands on page 0.
					if (isDisplayComment) {
						isDisplayComment = false;
						controllerTabName(isDisplayComment, null, null, null, null);
						FragmentManager fm = parent.getSupportFragmentManager();
						ProductViewPagerAdapter productViewPager = new ProductViewPagerAdapter(fm, proFragmentList);
						viewPager.setAdapter(productViewPager);
						((RadioButton)rgProduct.getChildAt(0)).setChecked(true);//使得第一个RadioButton设置为被选中的状态
						
						break;
					}
					viewPager.setCurrentItem(0,false);
					break;
					case R.id.rb_product_suite_buy://套装购买
					if (isDisplayComment) {
						viewPager.setCurrentItem(0,false);
						break;
					}
					viewPager.setCurrentItem(1,false);
					break;
					case R.id.rb_product_detail://商品详情
					if (isDisplayComment) {
						viewPager.setCurrentItem(1,false);
						break;
					}
					viewPager.setCurrentItem(2,false);
					break;
					case R.id.rb_product_peisong://物流配送
					if (isDisplayComment) {
						viewPager.setCurrentItem(2,false);
						break;
					}
					viewPager.setCurrentItem(3,false);
					break;
					case R.id.rb_product_comment://商品评论
					if (isDisplayComment) {
						viewPager.setCurrentItem(3,false);
						break;
					}
					// The flag is set only when the fetch succeeds, so a failed request leaves the
					// screen in product mode.
					if (headInfo == null) {
						ParamVo paramVo = new ParamVo();
						paramVo.put("pid", (String) paramMap.get("productId"));
						String param = paramVo.toString();
						String url = parent.getString(R.string.url_get_product_comments_head) + param;
						
						parent.showProgressDialog(null);
						RequestVo reqvo = new RequestVo(url, parent, null, false, false);
						parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
							
							@Override
							public void processData(ResultVo result, boolean isSuccess) {
								parent.closeProgressDialog();
								if (result != null && "1".equals(result.getStatus())) {//数据获取成功
									//封装头部数据
									headInfo = result.getList().get(0);
									// The flag must be true before displayCommentHeader, which
									// passes it to controllerTabName and installs an adapter whose
									// getItem relies on it.
									isDisplayComment = true;
									displayCommentHeader();
								}
							}
						});
					}else {
						isDisplayComment = true;
						displayCommentHeader();
					}
					break;
					
				}
			}
		});
	}

	/**
	 * 内部类(Fragment适配器)
	 *
	 */
	private class ProductViewPagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * The same fragment instances are returned on every call, so switching modes reuses the
		 * pages already built.
		 */
		private ArrayList<Fragment> list;

		public ProductViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			
			// In comment mode, the first time the pager asks for a comment page its load flag is
			// set, so each comment list loads only when it is first needed.
			if (isDisplayComment) {
				CommentFragment fragment = (CommentFragment) list.get(position);
				if(!fragment.isHasLoadData()){
					fragment.setLoadDataFlag(true);
				}	
			}
			
			return list.get(position);
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
	}
	
	/**
	 * 显示评论头部
	 */
	private void displayCommentHeader() {
		
		// The four counts come from the keys commentNum, goodComment, mediumComment and
		// badComment, passed in the order the buttons show them.
		if (headInfo != null) {
			String commentNum = String.valueOf(headInfo.get("commentNum"));
			String badCommentCount = String.valueOf(headInfo.get("badComment"));
			String mediumCommentCount = String.valueOf(headInfo.get("mediumComment"));
			String goodCommentCount = String.valueOf(headInfo.get("goodComment"));
			
			controllerTabName(isDisplayComment, commentNum, goodCommentCount, mediumCommentCount, badCommentCount);
			 
		}
		
	
		
		//创建评论Fragment列表
		if (commentFragmentList == null) {
			commentFragmentList = new ArrayList<Fragment>(4);
			// The fragment order all, good, medium, bad matches buttons 1 to 4 once the offset of
			// one is applied.
			String pid = String.valueOf(paramMap.get("productId"));
			
			CommentFragment allComment = new CommentFragment();
			allComment.setProductId(pid);
			allComment.setCommentType("all");
			commentFragmentList.add(allComment);
			
			CommentFragment goodComment = new CommentFragment();
			goodComment.setProductId(pid);
			goodComment.setCommentType("good");
			commentFragmentList.add(goodComment);
			
			CommentFragment mediumComment = new CommentFragment();
			mediumComment.setProductId(pid);
			mediumComment.setCommentType("medium");
			commentFragmentList.add(mediumComment);
			
			CommentFragment badComment = new CommentFragment();
			badComment.setProductId(pid);
			badComment.setCommentType("bad");
			commentFragmentList.add(badComment);
		
		}
		
		// Swapping in a new adapter replaces the product pages in the same pager.
		FragmentManager fm = parent.getSupportFragmentManager();
		ProductViewPagerAdapter productViewPager = new ProductViewPagerAdapter(fm, commentFragmentList);
		viewPager.setAdapter(productViewPager);

		((RadioButton)rgProduct.getChildAt(1)).setChecked(true);//使得第二个RadioButton设置为被选中的状态
		((RadioButton)rgProduct.getChildAt(1)).requestFocus();
	}
	
	/**
	 * Relabels the buttons by child position and assumes every child is a RadioButton. Children
	 * past index 4 are left untouched. With isComment true and commentNum "12", button 1 reads
	 * "全部(12)". In product mode the count arguments are not read.
	 */
	private void controllerTabName(boolean isComment, String commentNum, String goodComment, String mediumComment, String badComment) {
		RadioButton rb;
		  for (int i = 0; i < rgProduct.getChildCount(); i++) {
			  rb = (RadioButton)rgProduct.getChildAt(i);
			  if (isComment) {
				 switch (i) {
				case 0:
					rb.setText("返回");
					break;
				case 1:
					rb.setText("全部(" + commentNum + ")");
					break;
				case 2:
					rb.setText("好评(" + goodComment + ")");
					break;
				case 3:
					rb.setText("中评(" + mediumComment + ")");
					break;
				case 4:
					rb.setText("差评(" + badComment + ")");
					break;

				default:
					break;
				}
			  }else {//正常状态下的tab头
				 switch (i) {
				case 0:
					rb.setText("商品购买");
					break;
				case 1:
					rb.setText("套装购买");
					break;
				case 2:
					rb.setText("商品详情");
					break;
				case 3:
					rb.setText("包装配送");
					break;
				case 4:
					rb.setText("评论");
					break;

				default:
					break;
				}
			  }
		}
	}
}
