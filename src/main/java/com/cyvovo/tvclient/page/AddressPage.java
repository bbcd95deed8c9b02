/*
 * Shows the user's shipping addresses and lets them be added, edited, deleted or marked as
 * default, each action being a server request whose query carries the COOKIE_LINKDATA cookie. init
 * loads the list and passes it to initItem, which inflates one row per address and wires its
 * buttons; each successful change calls init again, so the list is rebuilt from the server.
 * showDialog inflates the add/edit form with province, city and district spinners that load as a
 * chain, each selection fetching the next level's children. The chosen ids live in shared fields
 * that are read when the form is confirmed.
 */
package com.cyvovo.tvclient.page;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.MainActivity.DataCallback;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.SpinnerObjectAdapter;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.listener.PersonalListener;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.LogCat;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.MyDialog;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AddressPage extends CommonPage implements OnClickListener{

	private static final String TAG = "AddressPage";
	/**
	 * The host activity; every view lookup, request, progress dialog and message on this page goes
	 * through it.
	 */
	private MainActivity parent;
	/**
	 * Passed unchanged to changeContentLayout each time init swaps in the address layout.
	 */
	private Map<String, Object> paramMap;
	/**
	 * Looked up again on every init, because changeContentLayout replaces the content. initItem
	 * disables it at five addresses and links its focus to the first row.
	 */
	Button addressAdd;
	
	public AddressPage(MainActivity parent,Map<String, Object> paramMap) {
		this.parent = parent;
		this.paramMap = paramMap;
	}
	/**
	 * Top menu group, found through the activity rather than the content area, so it sits outside
	 * the replaced layout.
	 */
	private RadioGroup rgAdd;
	@Override
	public void init() {
		
		// This must come first: every findContentViewById below resolves against the new address
		// layout, and a repeated init starts from a fresh, empty list area.
		parent.changeContentLayout(R.layout.address,paramMap);
		Button setting = (Button) parent.findContentViewById(R.id.personal_set);
		Button address = (Button)parent.findContentViewById(R.id.personal_address);
		PersonalListener listener = new PersonalListener(parent);
		setting.setOnClickListener(listener);
		address.setOnClickListener(listener);
		
		addressAdd = (Button) parent.findContentViewById(R.id.address_add);
		addressAdd.setOnClickListener(this);
		
		
		// The second button is checked before the listener is attached, so marking it does not run
		// the listener, which opens a page on every checked change.
		rgAdd = (RadioGroup) parent.findViewById(R.id.top_menu_add);
		((RadioButton) rgAdd.getChildAt(1)).setChecked(true);
		rgAdd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The first button opens PersonalPage; the second reopens this page through
				// PageController.
				switch (checkedId) {
				case R.id.rb_add_01:
					PageController.getInstance().open("PersonalPage", parent, null);
					break;
				case R.id.rb_add_02:
					PageController.getInstance().open("AddressPage", parent,
							null);
					break;
				default:
					break;
				}
			}
		});
		// type=0 plus the stored link cookie form the list query; the same cookie is appended to
		// every address request on this page.
		String param = new ParamVo().put("type", "0").append(SharedFileUtil.getInstance(parent).getCookie(
				"COOKIE_LINKDATA")).toString();
		String url = parent.getString(R.string.url_user_address) + param;
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.showProgressDialog(null);
		// Focus moves to the address tab before the rows are built, and the progress dialog closes
		// whether or not initItem had anything to draw.
		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo resultVo, boolean isSuccess) {
				parent.findContentViewById(R.id.personal_address).requestFocus();
				initItem(resultVo);
				parent.closeProgressDialog();
			}
		});
		
	}

	/**
	 * Draws rows only for a non-null reply with status "1"; any other reply draws nothing. With
	 * three addresses the tip is filled with 3 and 2, the second number being how many more fit
	 * under the limit of five.
	 */
	private void initItem(ResultVo resultVo) {
		Logger.d(TAG, "处理收货地址中的地址");
		if (resultVo != null && "1".equals(resultVo.getStatus())) {
			LinearLayout layout = (LinearLayout) parent.findContentViewById(R.id.address_list);
			// Clears old rows so a repeated call does not stack duplicates.
			layout.removeAllViews();
			final List<Map<String, Object>> addressList = resultVo.getList();
			TextView tvTip = (TextView) parent.findContentViewById(R.id.address_tip);
			tvTip.setText(MessageFormat.format(parent.getString(R.string.address_tip), addressList.size(),5-addressList.size()));
			// 地址个数达到5个时，不能添加地址
			if (addressList.size()>=5) {
				addressAdd.setEnabled(false);
			}
			// Counts rows so that only the first row's default button is linked into focus
			// navigation.
			int i = 0;
			RelativeLayout relative ;
			for (final Map<String, Object> address : addressList) {
				
				relative = (RelativeLayout) parent.getLayoutInflater().inflate(R.layout.item_address, null);
				TextView tv = (TextView) relative.findViewById(R.id.tv_username);
				StringBuilder tvStr = new StringBuilder();
				// String.valueOf turns a missing key into the text "null", which is then shown in
				// the row.
				final String isDefault = String.valueOf(address.get("IS_DEFAULT"));
				final String addressId = String.valueOf(address.get("ADDRESS_ID"));
				final String provinceName = String.valueOf(address.get("PROVINCE_NAME"));
				final String cityName = String.valueOf(address.get("CITY_NAME"));
				final String distrName = String.valueOf(address.get("DISTRICT_NAME"));
				final String reciver = String.valueOf(address.get("RECEIVER"));
				final String mobile = String.valueOf(address.get("MOBILE"));
				final String addressDetail = String.valueOf(address.get("ADDRESS_DETAIL"));
				final String phone = String.valueOf(address.get("PHONE"));
				final String postCode = String.valueOf(address.get("POSTCODE"));
				
				// The receiver fills both the title and the receiver line; the detail line joins
				// province, city, district and street with no separator.
				tvStr.append(MessageFormat.format(parent.getString(R.string.address_title), reciver))
				.append("\n").append(MessageFormat.format(parent.getString(R.string.address_recevier), reciver))
				.append("\n").append(MessageFormat.format(parent.getString(R.string.address_detail), provinceName+cityName+distrName+addressDetail))
				.append("\n").append(MessageFormat.format(parent.getString(R.string.address_mobile), mobile))
				.append("\n").append(MessageFormat.format(parent.getString(R.string.address_phone), phone))
				.append("\n").append(MessageFormat.format(parent.getString(R.string.address_post), postCode))
				.append("\n");
				tv.setText(tvStr);
				Button defaultBtn = (Button) relative.findViewById(R.id.btn_default);
				// For the first row, moving down or right from the add button reaches its default
				// button, and moving left from that button returns to the add button.
				if (i==0) {
					addressAdd.setNextFocusDownId(R.id.btn_default);
					addressAdd.setNextFocusRightId(R.id.btn_default);
					defaultBtn.setNextFocusLeftId(addressAdd.getId());
				}
				// The address id is kept in the button tag and read back from the clicked view.
				defaultBtn.setTag(addressId);
				defaultBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// isDefault is captured when the row is built, so the button toggles: a
						// non-default address is made default and a default one is unset, each
						// through its own URL.
						if (!"1".equals(isDefault)) {
							final String addressId = String.valueOf(v.getTag());
							String addrparam = new ParamVo().put("address_id", addressId).append(SharedFileUtil.getInstance(parent).getCookie(
									"COOKIE_LINKDATA")).toString();
							RequestVo vo = new RequestVo(parent.getString(R.string.url_address_default)+addrparam, parent, null, false, false);
							parent.showProgressDialog(null);
							parent.getDataFromServer(vo, new DataCallback<ResultVo>() {
								@Override
								public void processData(ResultVo resultVo, boolean isSuccess) {
									parent.closeProgressDialog();
									if ("1".equals(resultVo.getStatus())) {
										LogCat.e("设置默认");
										parent.showMessage("设置成功.");
										// If the activity had no default address yet, this success
										// records that it now has one and shows the preview
										// instead of reloading; otherwise the list reloads to show
										// the new default.
										if (!parent.isHasDefaultAddress) {
											parent.isHasDefaultAddress = true;
											parent.showPreView();
										}else{
											init();
										}
									}else{
										parent.showMessage(resultVo.getMessage());
									}
								}
							});
						}else{
							final String addressId = String.valueOf(v.getTag());
							String addrparam = new ParamVo().put("address_id", addressId).append(SharedFileUtil.getInstance(parent).getCookie(
									"COOKIE_LINKDATA")).toString();
							RequestVo vo = new RequestVo(parent.getString(R.string.url_address_not_default)+addrparam, parent, null, false, false);
							parent.showProgressDialog(null);
							parent.getDataFromServer(vo, new DataCallback<ResultVo>() {
								@Override
								public void processData(ResultVo resultVo, boolean isSuccess) {
									parent.closeProgressDialog();
									if ("1".equals(resultVo.getStatus())) {
										LogCat.e("取消默认");
										parent.showMessage("设置成功.");
										init();
									}else{
										parent.showMessage(resultVo.getMessage());
									}
								}
							});
						}
					}
				});
				// Default rows get a different button background, the only visual mark of the
				// default address.
				if ("1".equals(isDefault)) {
					defaultBtn.setBackgroundResource(R.drawable.selector_btn_address_default);
				}
				Button editBtn = (Button) relative.findViewById(R.id.btn_edit);
				editBtn.setTag(addressId);
				editBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final String addressId = String.valueOf(v.getTag());
						String addrparam = new ParamVo().put("address_id", addressId).append(SharedFileUtil.getInstance(parent).getCookie(
								"COOKIE_LINKDATA")).toString();
						// Fetches the full address by id. On success its province, city and
						// district ids go into the shared fields before showDialog, so the spinner
						// chain can preselect them as each level loads. The progress dialog is
						// left open for that chain to close.
						RequestVo vo = new RequestVo(parent.getString(R.string.url_address_byid)+addrparam, parent, null, false, false);
						parent.showProgressDialog(null);
						parent.getDataFromServer(vo, new DataCallback<ResultVo>() {
							@Override
							public void processData(ResultVo resultVo, boolean isSuccess) {
								
								if ("1".equals(resultVo.getStatus())) {
									Map<String, Object> addr = resultVo.getList().get(0);
									provinceId = String.valueOf(addr.get("PROVINCE_ID"));
									cityId = String.valueOf(addr.get("CITY_ID"));
									areaId = String.valueOf(addr.get("DISTRICT_ID"));
									showDialog(parent,"edit",addr);
								}else{
									AlertUtils.alertLoadDataFail(parent);
									parent.closeProgressDialog();
								}
							}
						});
					}
				});
				Button delBtn = (Button) relative.findViewById(R.id.btn_delete);
				delBtn.setTag(addressId);
				delBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final String addressId = String.valueOf(v.getTag());
						String addrparam = new ParamVo().put("address_id", addressId).append(SharedFileUtil.getInstance(parent).getCookie(
								"COOKIE_LINKDATA")).toString();
						RequestVo vo = new RequestVo(parent.getString(R.string.url_address_delete)+addrparam, parent, null, false, false);
						parent.showProgressDialog(null);
						parent.getDataFromServer(vo, new DataCallback<ResultVo>() {
							@Override
							public void processData(ResultVo resultVo, boolean isSuccess) {
								// Success reloads the whole page through init; on failure the rows
								// stay as they are.
								if ("1".equals(resultVo.getStatus())) {
									AddressPage.this.init();
								}else{
									AlertUtils.alert(parent, "删除失败，请重试！");
								}
								parent.closeProgressDialog();
							}
						});
					}
				});
				layout.addView(relative);
				i++;
				
				// Posting delays the focus request until the newly added row has been laid out.
				// One request is posted per row, and the add button ends up focused.
				addressAdd.post(new Runnable() {
					
					@Override
					public void run() {
						addressAdd.requestFocus();
						
					}
				});
			}
			
		}
	}
	

	/**
	 * Only the add button registers this page as its listener; it opens the form empty, with no
	 * address map.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.address_add:
			showDialog(parent,"add",null);
			break;

		}
	}

	private Spinner spinnerProvince = null;// 省
	private Spinner spinnerCity = null;// 市
	private Spinner spinnerArea = null;// 区,县
	/**
	 * Ids of the chosen province, city and district. They are set by the edit reply and by the
	 * spinner listeners, and as fields they keep their values from one dialog to the next.
	 */
	private String provinceId = null;
	private String cityId = null;
	private String areaId = null;
	/**
	 * Rebuilt on every showDialog call; the confirm and cancel handlers cancel the current
	 * instance.
	 */
	private MyDialog addressDialog;
	private View addressView;
	/**
	 * Accepts six digits with a non-zero first digit: 100000 passes, while 012345 and 10000 fail.
	 */
	private Pattern pattern =Pattern.compile("^[1-9]{1}[0-9]{5}$");// 使用正则表达式判断邮编是否合法
	/**
	 * operate "add" opens an empty form; any other value means edit, and only then is addr read,
	 * so a null addr is expected for add.
	 */
	private void showDialog(Context context,String operate,Map<String, Object> addr) {
		// addressView must be inflated before initSpinnerProvince, which looks up its spinner
		// inside this view.
		addressView = parent.getLayoutInflater().inflate(R.layout.address_add, null);
		initSpinnerProvince();
		// Empty for add; the update URL uses it only when editing.
		final String addressId = addr==null?"":String.valueOf(addr.get("ADDRESS_ID"));
		if (!"add".equals(operate)) {
			EditText etReceiver = (EditText) addressView.findViewById(R.id.address_add_recevier);
			etReceiver.setText(String.valueOf(addr.get("RECEIVER")));
			
			EditText etDetail = (EditText) addressView.findViewById(R.id.address_add_detail);
			etDetail.setText(String.valueOf(addr.get("ADDRESS_DETAIL")));
			
			EditText etPost = (EditText) addressView.findViewById(R.id.address_add_post);
			etPost.setText(String.valueOf(addr.get("POSTCODE")));
			
			EditText etMobile = (EditText) addressView.findViewById(R.id.address_add_mobile);
			etMobile.setText(String.valueOf(addr.get("MOBILE")));
			EditText etPhone = (EditText) addressView.findViewById(R.id.address_add_phone);
			etPhone.setText(String.valueOf(addr.get("PHONE")));
		}
		addressDialog = new MyDialog(context,R.style.myLoadingDialogTheme_pay);
		// The width comes from the s_800 dimension, and the height wraps the form.
		addressDialog.setContentView(addressView,  new LayoutParams(parent.getResources().getDimensionPixelSize(R.dimen.s_800), LayoutParams.WRAP_CONTENT));
		addressDialog.setCancelable(true);
		
		Button btnConfirm = (Button) addressView.findViewById(R.id.btn_confirm);
		Button btnCancle = (Button) addressView.findViewById(R.id.btn_cancle);
		btnConfirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				EditText tvReceiver = (EditText) addressView.findViewById(R.id.address_add_recevier);
				String receiver = tvReceiver.getText().toString();
				EditText tvPostCode = (EditText) addressView.findViewById(R.id.address_add_post);
				String postcode = tvPostCode.getText().toString();
				EditText tvMobile = (EditText) addressView.findViewById(R.id.address_add_mobile);
				String mobile = tvMobile.getText().toString();
				EditText tvPhone = (EditText) addressView.findViewById(R.id.address_add_phone);
				String phone = tvPhone.getText().toString();
				EditText tvDetail = (EditText) addressView.findViewById(R.id.address_add_detail);
				String address_detail = tvDetail.getText().toString();

				// The checks run in order and stop at the first failure, showing one message and
				// leaving the dialog open for correction.
				if (TextUtils.isEmpty(receiver)) {
					parent.showMessage("请填写收货人!");
				} else if (TextUtils.isEmpty(provinceId)
						|| TextUtils.isEmpty(cityId) || TextUtils.isEmpty(areaId)) {
					parent.showMessage("请选择省市区!");
				} else if (TextUtils.isEmpty(address_detail)) {
					parent.showMessage("请填写详细地址!");
				} else if (TextUtils.isEmpty(postcode)||!pattern.matcher(postcode).matches()) {
					parent.showMessage("请正确填写邮编!");
				} else if (TextUtils.isEmpty(mobile)) {

					parent.showMessage("请填写手机号!");
				} else if (!DataUtils
						.isPhone(mobile)) {
					parent.showMessage("请正确填写手机号!");
				} else {
					String addrparam = new ParamVo().append(SharedFileUtil.getInstance(parent).getCookie(
							"COOKIE_LINKDATA")).toString();
					String url = parent.getString(R.string.url_address_add);
					Map<String, String> postParamMap = new HashMap<>();
					// The field values travel in this map, while the cookie stays in the query
					// string. is_default is always "1", for both add and update.
					postParamMap.put("type", "0");
					postParamMap.put("receiver", receiver);
					postParamMap.put("postcode", postcode);
					postParamMap.put("mobile", mobile);
					postParamMap.put("phone", phone);
					postParamMap.put("province_id", provinceId);
					postParamMap.put("city_id", cityId);
					postParamMap.put("district_id", areaId);
					postParamMap.put("address_detail", address_detail);
					postParamMap.put("is_default", "1");
					// Editing switches to the update URL and appends address_id so the request
					// names the record being changed.
					if (!"add".equals(operate)) {
						url = parent.getString(R.string.url_address_update);
						addrparam = addrparam+"&address_id="+addressId;
					}
					// The only request on this page that sends a body map.
					RequestVo vo = new RequestVo(url+addrparam, parent, postParamMap, true, false);
					parent.showProgressDialog(null);
					parent.getDataFromServer(vo, new DataCallback<ResultVo>() {
						@Override
						public void processData(ResultVo resultVo,
								boolean isSuccess) {
							if ("1".equals(resultVo.getStatus())) {
								if (!"add".equals(operate)) {
									parent.showMessage("编辑成功");
								}else{
									parent.showMessage("添加成功");
								}
								// Success reloads the page so the new or changed address appears
								// in the list.
								init();
							} else{
								parent.showMessage("添加失败,请稍后再试!");
							}
							parent.closeProgressDialog();
						
						}
					});
					// Cancelled right after the request is sent, without waiting for the reply.
					addressDialog.cancel();
				}
			}
		});
		
		btnCancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addressDialog.cancel();
			}
		});
		
		addressDialog.show();
	}
	/**
	 * Uses reflection to set the mShowing field declared by the dialog's direct superclass to
	 * true. If that class declares no such field, the exception is only printed.
	 */
	private void hideAlertDialog(DialogInterface dialog) {
		Field field;
		try {
			field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * First link in the chain: parent_id 0 asks url_child_area for the top level. On success the
	 * progress dialog stays open; attaching the listener leads to the city and district loads, and
	 * the district load closes it. On failure it is closed here.
	 */
	public void initSpinnerProvince() {
		spinnerProvince = (Spinner) addressView.findViewById(R.id.address_province);
		spinnerProvince.setPrompt("省");
		String param = new ParamVo().put("parent_id", "0").toString();
		RequestVo reqvo = new RequestVo(parent.getString(R.string.url_child_area) + param, parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo resultVo, boolean isSuccess) {
				if ("1".equals(resultVo.getStatus())) {
					List<Map<String, Object>> list = resultVo.getList();
					SpinnerObjectAdapter provinceAdapter = new SpinnerObjectAdapter(parent, list, "AREA_NAME");
					spinnerProvince.setAdapter(provinceAdapter);
					spinnerProvince.setOnItemSelectedListener(new ProvinceSelectedListener());
					// When editing, provinceId already holds the saved province, so it is
					// selected. setSelection then fires the listener, which loads that province's
					// cities.
					if (provinceId!=null) {
						
						setSpinnerSelected(spinnerProvince, provinceId, list);
					}
				} else{
					AlertUtils.alert( parent, "省份信息加载失败，请重试！");
					parent.closeProgressDialog();
				}
			}
		});
	}

	class ProvinceSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			// Each adapter item is a map; its AREA_ID becomes provinceId and is the parent id for
			// the city request.
			provinceId = String.valueOf(((Map<?, ?>) (adapterView.getItemAtPosition(position))).get("AREA_ID"));
			initSpinnerCity(provinceId);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}
	
	/**
	 * Same pattern as the province load, one level down. Success leaves the progress dialog open
	 * for the district load; failure closes it.
	 */
	public void initSpinnerCity(final String parentId) {
		spinnerCity = (Spinner) addressView.findViewById(R.id.address_city);
		spinnerCity.setPrompt("城市");
		String param = new ParamVo().put("parent_id", parentId).toString();
		RequestVo reqvo = new RequestVo(parent.getString(R.string.url_child_area) + param, parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo resultVo, boolean isSuccess) {
				if ("1".equals(resultVo.getStatus())) {
					List<Map<String, Object>> list = resultVo.getList();
					SpinnerObjectAdapter cityAdapter = new SpinnerObjectAdapter(parent, list, "AREA_NAME");
					spinnerCity.setAdapter(cityAdapter);
					spinnerCity.setOnItemSelectedListener(new CitySelectedListener());
					// A saved city id, set by the edit reply, is preselected here, which fires
					// CitySelectedListener and loads its districts.
					if (cityId!=null) {
						setSpinnerSelected(spinnerCity, cityId, list);
					}
				}else{
					AlertUtils.alert( parent, "城市信息加载失败，请重试！");
					parent.closeProgressDialog();
				}
			}

		});
	}
	/**
	 * Linear search that compares ids as strings: for AREA_IDs 11, 12 and 13 with selectId "12",
	 * index 1 is selected. With no match or a null list, the spinner keeps its current item.
	 * selectId must be non-null, which each caller checks first.
	 */
	private void setSpinnerSelected(Spinner spinner,String selectId,List<Map<String, Object>> list) {
		if (list!=null) {
			for (int i = 0; i < list.size(); i++) {
				String addrId = String.valueOf(list.get(i).get("AREA_ID"));
				if (selectId.equals(addrId)) {
					spinner.setSelection(i,true);
					break;
				}
			}	
		}
	}
	class CitySelectedListener implements OnItemSelectedListener {
		
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position,long id) {
			// The city's AREA_ID becomes cityId and is the parent id for the district request.
			cityId = String.valueOf(((Map<?, ?>) (adapterView.getItemAtPosition(position))).get("AREA_ID"));
			initSpinnerArea(cityId);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			
		}

	}
	
	/**
	 * Last link in the chain. It closes the progress dialog on both outcomes, ending the loading
	 * begun by the province request.
	 */
	public void initSpinnerArea(String parentId) {
		spinnerArea = (Spinner) addressView.findViewById(R.id.address_area);
		spinnerArea.setPrompt("地区");
		String param = new ParamVo().put("parent_id", parentId).toString();
		RequestVo reqvo = new RequestVo(parent.getString(R.string.url_child_area) + param, parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo resultVo, boolean isSuccess) {
				if ("1".equals(resultVo.getStatus())) {
					List<Map<String, Object>> list = resultVo.getList();
					SpinnerObjectAdapter areaAdapter = new SpinnerObjectAdapter(parent, list, "AREA_NAME");
					spinnerArea.setAdapter(areaAdapter);
					spinnerArea.setOnItemSelectedListener(new AreaSelectedListener());
					// The saved district from an edit is preselected when it appears in the list.
					if (areaId!=null) {
						setSpinnerSelected(spinnerArea, areaId, list);
					}
				}else{
					AlertUtils.alert( parent, "地区信息获取失败，请重试！");
				}
				parent.closeProgressDialog();
			}
		});

	}
	class AreaSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			// Only the district is recorded here; no further level is loaded.
			areaId = String.valueOf(((Map<?, ?>) (adapterView.getItemAtPosition(position))).get("AREA_ID"));
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}
	
}
