/*
 * Fills the main tab of a product detail page from two maps given through setData: the product
 * info and the promotion info. The tab shows a photo gallery with a large preview, the title,
 * prices, the saving, the buy status, any gifts, a quantity picker and an add-to-cart button. The
 * order is fixed: onCreateView looks up the views in initView, then onActivityCreated takes
 * MainActivity as parent, runs init to fill the views and runs bindingEvent to attach listeners.
 * initProductInfoByType branches on the product type. Types 1, 2 and 99 read a single product and
 * pick a flash, single or plain price. Types 7 and 8 list the items of a bundle. The chosen
 * quantity is written into purchageQuantityMap, and that same map instance is handed to the cart
 * listener.
 */
package com.cyvovo.tvclient.page.fragment;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.listener.CartButtonOnClickListener;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.ImageUtil;
import com.cyvovo.tvclient.util.video.NumberPickerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProDetailHomeFragment extends Fragment implements View.OnClickListener {
	private MainActivity parent;
	private Map<String, Object> productInfo;
	private Map<String, Object> promotionInfo;
	private ProDetailHomeFragment proDetailHomeFragment;
	
	private ImageView ivProduct;
	private TextView tvSellPointTitle;
	private TextView tvTitle;
	private TextView tvEnglishName;
	private TextView tvMarketPrice;
	private TextView tvPromotionPriceLabel;
	private TextView tvPromotionPrice;
	private TextView txReduce;
	private TextView tvShowStatusText;
	
	private ImageButton ibAddCard;
	private LinearLayout giftGroup;
	private LinearLayout giftContainer;
	private LinearLayout singleContainer;
	
	private Gallery gallery;
	private Button btnPre;
	private Button btnNext;
	private int currentPosition;
	
	private NumberPickerView numberPickerView;
	
	private String currentProductPurType;
	//购买数量，键为QUANTITY
	Map<String, Integer> purchageQuantityMap = new HashMap<String, Integer>();
	
	ViewPager viewpager;

	private DisplayImageOptions options;

	private static final String PUR_TYPE_BINDING="2"; // 捆绑商品
	
	/**
	 * The default quantity of 1 covers bundles (types 7 and 8), whose branch never sets the picker
	 * or the map.
	 */
	public ProDetailHomeFragment(){

		purchageQuantityMap.put("QUANTITY", 1);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tabpage_1, container, false);
		initView(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		parent = (MainActivity) getActivity();
		init();
		bindingEvent();
	}
	
	/**
	 * Builds a new fragment holding the two maps only on the first call on this object. Later
	 * calls return that same fragment and ignore their arguments.
	 */
	public ProDetailHomeFragment getInstance(Map<String, Object> productInfo, Map<String, Object> promotionInfo){
		if(proDetailHomeFragment == null){
			proDetailHomeFragment = new ProDetailHomeFragment();
			proDetailHomeFragment.productInfo = productInfo;
			proDetailHomeFragment.promotionInfo = promotionInfo;
		}

		return proDetailHomeFragment;
	}
	
	/**
	 * Must be called before onActivityCreated, because init reads productInfo and
	 * initProductInfoByType reads promotionInfo without null checks. viewpager is only stored.
	 */
	public void setData(Map<String, Object> productInfo, Map<String, Object> promotionInfo,ViewPager viewpager){
		this.productInfo = productInfo;
		this.promotionInfo = promotionInfo;
		this.viewpager = viewpager;
	}
	
	/**
	 * 初始化viewpager的tabpage_1组件
	 */
	private void initView(View view) {
		ivProduct = (ImageView) view.findViewById(R.id.imageView);
		gallery = (Gallery) view.findViewById(R.id.gallery);
		
		btnPre = (Button) view.findViewById(R.id.button1);
		btnNext = (Button) view.findViewById(R.id.button2);
		
		numberPickerView = (NumberPickerView) view.findViewById(R.id.purchaseQuantity);
		tvSellPointTitle = (TextView) view.findViewById(R.id.sellPointTitle);
		tvTitle = (TextView) view.findViewById(R.id.title);
		tvEnglishName = (TextView) view.findViewById(R.id.englishName);
		tvMarketPrice = (TextView) view.findViewById(R.id.marketPrice);
		tvPromotionPriceLabel = (TextView) view.findViewById(R.id.cyvovoPrice_or_flashPrice_or_promotionPrice_label);
		tvPromotionPrice = (TextView) view.findViewById(R.id.cyvovoPrice_or_flashPrice_or_promotionPrice);
		txReduce = (TextView) view.findViewById(R.id.reduce);
		tvShowStatusText = (TextView) view.findViewById(R.id.showStatusText);
		
		ibAddCard = (ImageButton) view.findViewById(R.id.buy);
		
		giftGroup = (LinearLayout) view.findViewById(R.id.giftGroup);
		giftContainer = (LinearLayout)view.findViewById(R.id.giftContainer);
		singleContainer = (LinearLayout) view.findViewById(R.id.bindingSingleProductContainer);
	}
	
	/**
	 * 初始化数据
	 */
	private void init(){

		//这个是显示图片的基本设置
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.showImageOnLoading(R.drawable.ic_product_default)  // 设置图片下载期间显示的图片
		.showImageOnFail(R.drawable.ic_product_default)  // 设置图片加载或解码过程中发生错误显示的图片
		.showImageForEmptyUri(R.drawable.ic_product_default)  // 设置图片Uri为空或是错误的时候显示的图片
		.cacheOnDisc(true)   // 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565).build();

		Map<String, Object> mainInfo = (Map<String, Object>) productInfo.get("mainInfo");
		// This return stops init before the gallery is filled. bindingEvent still runs afterwards
		// from onActivityCreated.
		if(mainInfo == null) {
			parent.showMessage("商品信息获取失败，请重试！");
			return;
		}
		//标题
		String sellPointTitle = (String) mainInfo.get("sellPointTitle");
		if(!TextUtils.isEmpty(sellPointTitle))
			tvSellPointTitle.setText(sellPointTitle);

		initProductInfoByType(mainInfo);// 根据商品类型拼装 产品信息
		 
		List<Map<String, Object>> photoList = (List<Map<String, Object>>) productInfo.get("photos");
		if(photoList != null) {
			// The adapter and the selection listener both use the options built above and the same
			// image address: the photo's source plus "_M".
			gallery.setAdapter(new ProductGalleryAdapter(photoList));
			gallery.setSelection(0);
		}
		
	}
	
	private void bindingEvent() {
		btnPre.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Log.d("xxqq", "public void onItemSelected(AdapterView<?> parent, View view,:positon: "+position);
				// The item is the photo map returned by ProductGalleryAdapter.getItem.
				Map<String, Object> ele = (Map<String, Object>) gallery.getItemAtPosition(position);
				String imageUrl = "http://img0.store.example/"+ele.get("source")+"_M";
				// The field is qualified because the listener's parameter named parent hides the
				// MainActivity field.
				ProDetailHomeFragment.this.parent.imageLoader.displayImage(imageUrl, ivProduct, options);
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		numberPickerView.setOnValueChangeListener(new NumberPickerView.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
				// 从1回绕到最大值时复位为1
				if (oldVal == 1) {
					Log.d("picker.getMaxValue(): ",String.valueOf(picker.getMaxValue()));
					// Worked example with a range of 1 to 6: going from 1 to 6 is a wrap, so the
					// picker is reset to 1 and the map is not updated. The check newVal != oldVal
					// + 1 keeps an ordinary step when the maximum is 2, because 1 to 2 is then a
					// real increase.
					if (newVal == picker.getMaxValue() && newVal != oldVal + 1) {
						Log.d("OnValueChange: ", "newVal == picker.getMaxValue()");
						picker.setValue(1);
						return;
					}
				}
				purchageQuantityMap.put("QUANTITY", newVal);
			}
		});
		
	}

	private void initProductInfoByType(Map<String, Object> mainInfo) {
		// The type is read from the field; a missing key becomes "null", which matches neither
		// branch, so no product details are filled.
		String currentProductType = String.valueOf(productInfo.get("type"));
		
		// From here on this local variable hides the field: productInfo means the PRODUCT_INFO map
		// inside promotionInfo.
		Map<String, Object> productInfo = (Map<String, Object>) promotionInfo.get("PRODUCT_INFO");
		
		String showStatus;
		//设置名称、英文名、购买数量、市场价、促销信息 1 2 99
		if(currentProductType.equals("1") || currentProductType.equals("2") || currentProductType.equals("99")){
			//商品名称
			tvTitle.setText((String)(productInfo.get("productName")));
			tvEnglishName.setText((String)(productInfo.get("englishName")));

			//购买数量
			numberPickerView.setMinValue(Integer.parseInt(productInfo.get("minBuyNum").toString()));
			numberPickerView.setMaxValue(Integer.parseInt(productInfo.get("maxBuyNum").toString()));
			numberPickerView.setValue(Integer.parseInt(productInfo.get("minBuyNum").toString()));
			// The map is set to the minimum directly, so the cart receives it even if the picker
			// never reports a change.
			purchageQuantityMap.put("QUANTITY",Integer.parseInt(productInfo.get("minBuyNum").toString()));
			//购买价格
			//市场价
			String marketPriceStr = DataUtils.editPriceStr((String)productInfo.get("price"));
			tvMarketPrice.setText(marketPriceStr);
			// The final price comes from FLASH when that map has any key, otherwise from SINGLE,
			// otherwise from salePrice. The purchase type is "3" for flash and "1" in both other
			// cases.
			Double marketPrice = Double.parseDouble((String)productInfo.get("price"));
			Double finalPrice;
			Map<String, Object> flash = (Map<String, Object>) promotionInfo.get("FLASH");
			Map<String, Object> single = (Map<String, Object>) promotionInfo.get("SINGLE");
			if(flash != null && flash.keySet().size() > 0) {
				// 购买类型 3：闪购
				currentProductPurType = "3";
				//活动赠品
				initGift(flash);
				//闪购价
				tvPromotionPriceLabel.setText("闪购价：");
				finalPrice = Double.parseDouble((String) flash.get("FINAL_PRICE"));
				tvPromotionPrice.setText(DataUtils.editPriceStr(finalPrice.toString()));
				showStatus = (String) flash.get("SHOWSTATUS");
				
			} else if(single != null && single.keySet().size() > 0) {
				currentProductPurType = "1";
				//单品促销
				initGift(single);
				//促销价
				tvPromotionPriceLabel.setText("促销价：");
				finalPrice = Double.parseDouble((String) single.get("FINAL_PRICE"));
				tvPromotionPrice.setText(DataUtils.editPriceStr(finalPrice.toString()));
				showStatus = (String) single.get("SHOWSTATUS");
			} else {
				// 网酒价
				currentProductPurType = "1";
				tvPromotionPriceLabel.setText("网酒价：");
				finalPrice = Double.parseDouble((String)productInfo.get("salePrice"));
				tvPromotionPrice.setText(DataUtils.editPriceStr(finalPrice.toString()));
				showStatus = (String)productInfo.get("showStatus");
			}
			// The saving is the market price minus the final price. A price of "199" with a
			// FINAL_PRICE of "159" gives 40.0, which is then passed to editPriceStr.
			txReduce.setText(DataUtils.editPriceStr(String.valueOf(marketPrice - finalPrice)));
		
			Log.d("detail-log", "showStatus的开始（if(flash != null && flash.keySet().size() > 0) {)：");
			
			String showStatusText = getShowStatusText(showStatus);
			tvShowStatusText.setText(showStatusText);
			Log.d("detail-log", "showStatus的结束：showStatus: "+showStatus+", showStatusText: "+showStatusText);
			//根据当前商品的状态设置加入购物车按钮是否可用
			if(!(showStatus.equals("6"))) {
				ibAddCard.setEnabled(false);
			}
			//加入购物车
			ibAddCard.setOnClickListener(new CartButtonOnClickListener(
					parent, 
					currentProductPurType, 
					productInfo,
					this.purchageQuantityMap));
			
		}else if(currentProductType.equals("7") || currentProductType.equals("8")){//组合销售
			// 商品名称
			tvTitle.setText((String)mainInfo.get("PRODUCT_NAME"));
			tvEnglishName.setText("");
				
			//初始化各个组合商品的数量、商品名称
			List<Map<String, Object>> singleProductListInBindingList = (List<Map<String, Object>>)mainInfo.get("INFO");
			// Each bundled item inflates one row showing its name and count, which is appended to
			// singleContainer; existing rows are not cleared.
			if(singleProductListInBindingList!= null && singleProductListInBindingList.size()>0) {
				for(Map<String, Object> ele:singleProductListInBindingList) {
					//1、创建组合商品容器
					LinearLayout singleItemLayout = (LinearLayout)parent.getLayoutInflater().inflate(R.layout.tabpage_1_binding_one_single_product,null);
					//设置商品的名称
					TextView productName = (TextView)singleItemLayout.findViewById(R.id.name);
					productName.setText(String.valueOf(ele.get("PRODUCT_NAME")));
					//设置商品数量
					TextView num = (TextView)singleItemLayout.findViewById(R.id.num);
					num.setText(String.valueOf(ele.get("NUM")));
					//设置数量和商品名称到singleContainer中
					singleContainer.addView(singleItemLayout);
				}
			}
	
			//初始化捆绑商品的销售价格
			Double dMarketPrice = Double.parseDouble(String.valueOf(mainInfo.get("PRICE")));
			tvMarketPrice.setText(DataUtils.editPriceStr(dMarketPrice.toString()));
			tvPromotionPriceLabel.setText("网酒价");
			Double dSalePrice = Double.parseDouble(mainInfo.get("SALE_PRICE").toString());
			tvPromotionPrice.setText(DataUtils.editPriceStr(dSalePrice.toString()));
			// 省多少
			txReduce.setText(DataUtils.editPriceStr(String.valueOf(dMarketPrice - dSalePrice)));
			
			// showStatus的状态(6:可以购买;否则 1.下架 2.补货中…… 3.待售 4.已过销售期 5.级别不足)
			showStatus = String.valueOf(mainInfo.get("PRODUCT_STATUS"));
			String showStatusText = getShowStatusText(showStatus);
	
			tvShowStatusText.setText(showStatusText);
			if(!(showStatus.equals("6"))) {
				ibAddCard.setEnabled(false);
			}
		
			//加入购物车
			ibAddCard.setOnClickListener(new CartButtonOnClickListener(parent,PUR_TYPE_BINDING,mainInfo,purchageQuantityMap));
			
		}
	}
	
	/**
	 * 初始化赠品
	 */
	private void initGift(Map<String, Object> promotion) {
		// Each gift's view is inflated and appended to giftGroup. giftContainer is made visible
		// only when there is at least one gift; otherwise its visibility stays as the layout sets
		// it.
		List<Map<String, Object>> gifts = (List<Map<String, Object>>) promotion.get("GIFTS");
		if(gifts!= null && gifts.size() > 0) {
			giftContainer.setVisibility(View.VISIBLE);
			for(Map<String, Object> ele: gifts) {
				View gift = parent.getLayoutInflater().inflate(R.layout.tabpage_1_product_gift,null);
				fillData2GiftView(ele, gift);
				giftGroup.addView(gift);
			}
			
		} else {
			return;
		}
	}
	
	private void fillData2GiftView(Map<String, Object> ele, View giftViewGroup) {
		// 1、礼品标题
		TextView tvGiftTitle = (TextView) giftViewGroup.findViewById(R.id.giftTitle);
		tvGiftTitle.setText((String) ele.get("title"));
		// 2、礼品图片
		ImageView ivGiftImage = (ImageView) giftViewGroup.findViewById(R.id.giftImage);
		// The gift image address is the image server, then imageSrc, then the "_S" suffix.
		String imageUrl = CommonUtil.getImageServer() + ele.get("imageSrc");
		ImageUtil.loadImage(parent, ivGiftImage, imageUrl + "_S");
		// 3、礼品数量
		TextView tvGiftQuantity = (TextView) giftViewGroup.findViewById(R.id.giftQuantity);
		tvGiftQuantity.setText((String)ele.get("quantityMin"));
	}

	/**
	 * 根据商品状态显示中文描述
	 */
	private String getShowStatusText(String showStatus) {
		// Codes "1" to "5" map to labels. "6" and any other code give empty text, and a null code
		// throws.
		return (showStatus.equals("1") ? "下架": (
				showStatus.equals("2") ? "正在补货中……" : (
				showStatus.equals("3") ? "待售" : (
				showStatus.equals("4") ? "已过销售期" : (
				showStatus.equals("5") ? "级别不足" : (
				showStatus.equals("6") ? "" : ""))))));
	}

	@Override
	public void onClick(View v) {
		// The previous and next buttons move currentPosition within 0 to count - 1 and animate the
		// gallery to it. Swiping the gallery does not update currentPosition, so the buttons move
		// relative to the last button position.
		switch (v.getId()) {
		case R.id.button1:
			if (currentPosition > 0) {
				currentPosition--;
				gallery.setSelection(currentPosition,true);
			}
			break;
		case R.id.button2:
			// When there are no photos, no adapter is set and the next button does nothing.
			if (gallery.getAdapter() != null && currentPosition < gallery.getAdapter().getCount() - 1) {
				currentPosition++;
				gallery.setSelection(currentPosition,true);
			}
			break;

		default:
			break;
		}
	}
	
/**
 * Supplies one square ImageView per photo map, sized by the s_100 dimension. A recycled view keeps
 * its size and background, and only its image is loaded again.
 */
private class ProductGalleryAdapter extends BaseAdapter {
		
	private List<Map<String, Object>> photoList;
		
		public ProductGalleryAdapter(List<Map<String, Object>> photoList) {
			this.photoList = photoList;
		}
		
		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public Object getItem(int position) {
			return photoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new ImageView(getActivity());
				convertView.setLayoutParams(new Gallery.LayoutParams(
						ProDetailHomeFragment.this.parent.getResources().
							getDimensionPixelSize(R.dimen.s_100),
						ProDetailHomeFragment.this.parent.getResources().
						getDimensionPixelSize(R.dimen.s_100)));
				
				// The background comes from the Gallery styleable's galleryItemBackground
				// attribute, with 0 when that attribute is absent.
				TypedArray typedArray = getActivity().obtainStyledAttributes(
						R.styleable.Gallery);
				
				convertView.setBackgroundResource(typedArray.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0));
			}
			Map<String, Object> ele = photoList.get(position);
			String imageUrl = "http://img0.store.example/"+ele.get("source")+"_M";
			ProDetailHomeFragment.this.parent.imageLoader.displayImage(imageUrl, (ImageView)convertView, options);
			
			return convertView;
		}
	}
	
}
