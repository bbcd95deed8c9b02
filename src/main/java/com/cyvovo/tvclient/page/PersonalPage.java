/*
 * Shows and edits the user's basic profile. init swaps in the profile layout, wires the tab bar
 * and the submit button, and requests the user's data to fill the form. It then starts a cascade
 * of area lookups: province, then city, then district. Each lookup fills a Spinner, and its
 * selection listener starts the next lookup. The fields provinceId, cityId and areaId are shared
 * by all of these steps. They start as "-1", take the server's values after loading, are
 * overwritten by user selections, and are sent with the update request on submit.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.adapter.SpinnerObjectAdapter;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.listener.PersonalListener;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 个人中心--基本信息 Class
 */
@SuppressLint("SimpleDateFormat")
public class PersonalPage extends CommonPage  implements View.OnClickListener{
	private static final String TAG = "PersonalPage";
	private MainActivity parent;
	private Map<String, Object> paramMap;
	// RadioGroup
	private RadioGroup rgPersonal;
	/**
	 * Shared date parser for the submit check. SimpleDateFormat is lenient by default, so a parse
	 * alone accepts out-of-range parts; this is why the handler also checks year, month and day
	 * itself.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * spinnerProvince stays null until the first initSpinnerProvince call, and that null check
	 * makes the province list load only once per page instance.
	 */
	private Spinner spinnerProvince = null;
	private Spinner spinnerCity = null;
	private Spinner spinnerArea = null;
	/**
	 * "-1" means no region is known yet; the loaders skip preselection while an id still holds it.
	 */
	private String provinceId = "-1";
	private String cityId = "-1";
	private String areaId = "-1";
	
	private Pattern pattern = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
	
	/**
	 * Only stores references; no views are touched until init runs.
	 */
	public PersonalPage(MainActivity parent, Map<String, Object> paramMap) {
		this.parent = parent;
		this.paramMap = paramMap;
	}

	/**
	 * 初始化页面
	 */
	@Override
	public void init() {
		// Must come first, because every findContentViewById lookup below resolves against the
		// layout it installs.
		parent.changeContentLayout(R.layout.personal_set, paramMap);
		// Button
		Button setting = (Button) parent.findContentViewById(R.id.personal_set);
		Button address = (Button) parent.findContentViewById(R.id.personal_address);
		PersonalListener listener = new PersonalListener(parent);
		setting.setOnClickListener(listener);
		address.setOnClickListener(listener);
		// RadioGroup
		rgPersonal = (RadioGroup) parent.findViewById(R.id.top_menu_personal);
		RadioButton rb = (RadioButton) rgPersonal.getChildAt(0);
		// Checked before the listener is attached, so marking this tab does not fire
		// onCheckedChanged and reopen the page.
		rb.setChecked(true);
		rgPersonal.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab reopens a page by name through PageController; choosing the first tab
				// reopens this page.
				switch (checkedId) {
				case R.id.rb_personal_01:
					PageController.getInstance().open("PersonalPage", parent, null);
					break;
				case R.id.rb_personal_02:
					PageController.getInstance().open("AddressPage", parent, null);
					break;
				default:
					break;
				}
			}
		});
		// 提交
		Button submit = (Button) parent.findContentViewById(R.id.set_submit_whole);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every field is read at click time, so values filled in by the load callback or
				// edited by the user are what get validated and sent.
				String nickname = ((EditText) parent.findContentViewById(R.id.set_nickname)).getText().toString();
				RadioGroup rggender = (RadioGroup) parent.findContentViewById(R.id.set_gender);
				RadioButton rb = (RadioButton) parent.findContentViewById(rggender.getCheckedRadioButtonId());
				// The sex value is the checked button's tag; when no button is found it stays
				// empty and the check below rejects it.
				String sex = rb == null ? "" : String.valueOf(rb.getTag()); //0-女；1-男
				String e_mail = ((EditText) parent.findContentViewById(R.id.set_email)).getText().toString();
				String mobile = ((EditText) parent.findContentViewById(R.id.set_mobile)).getText().toString();
				String realname = ((EditText) parent.findContentViewById(R.id.set_realname)).getText().toString();
				String adress_detail = ((EditText) parent.findContentViewById(R.id.set_address)).getText().toString();
				String birthday = ((EditText) parent.findContentViewById(R.id.set_birth)).getText().toString();
				
				// Checks run in order: nickname, sex, email, mobile, then the optional birthday.
				// The first failure shows a message and returns, so no request is sent.
				if (TextUtils.isEmpty(nickname)) {
					parent.showMessage("\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a!");
					return;
				}
				
				if (TextUtils.isEmpty(sex)) {
					parent.showMessage("\u8bf7\u9009\u62e9\u6027\u522b!");
					return;
				}
				
				if (TextUtils.isEmpty(e_mail) || !pattern.matcher(e_mail).matches() ) {
					parent.showMessage("\u8bf7\u6b63\u786e\u586b\u5199\u90ae\u7bb1!");
					return;
				}
				
				// Exactly 11 characters are required before DataUtils.isPhone is consulted.
				if (TextUtils.isEmpty(mobile) || mobile.length() != 11) {
					parent.showMessage("\u8bf7\u586b\u5199\u624b\u673a\u53f7!");
					return;
				}
				//验证电话号码
				if(!DataUtils.isPhone(mobile)){
					parent.showMessage("\u8bf7\u586b\u5199\u6b63\u786e\u7684\u624b\u673a\u53f7!");
					return;
				}
				
				//验证生日
				if(!TextUtils.isEmpty(birthday)){
					try {
						sdf.parse(birthday);
					} catch (ParseException e) {
						parent.showMessage("\u8bf7\u6309\u6b63\u786e\u683c\u5f0f\u586b\u5199\u65e5\u671f!");
						return;
					}
					// A birthday such as "1990-5-7" splits into three parts, giving year 1990,
					// month 5 and day 7.
					String[] timeArr = birthday.split("-");
					if(timeArr.length != 3){
						parent.showMessage("\u8bf7\u6309\u6b63\u786e\u683c\u5f0f\u586b\u5199\u65e5\u671f!");
						return;
					}
					int year, month, day;
					try {
						year = Integer.parseInt(timeArr[0]);
						month = Integer.parseInt(timeArr[1]);
						day = Integer.parseInt(timeArr[2]);
					} catch (NumberFormatException e) {
						parent.showMessage("\u8bf7\u6309\u6b63\u786e\u683c\u5f0f\u586b\u5199\u65e5\u671f!");
						return;
					}
					SimpleDateFormat sdff=new SimpleDateFormat("yyyy-MM-dd");
					Date dateBirthDay=null;
					try {
						dateBirthDay = sdff.parse(birthday);
					} catch (java.text.ParseException e) {
						e.printStackTrace();
					}
					Calendar cal = Calendar.getInstance();
					// calNow supplies the current year used as the upper bound below.
					Calendar calNow = Calendar.getInstance();
					Date dateNow = new Date(System.currentTimeMillis());
					cal.setTime(dateBirthDay);
					calNow.setTime(dateNow);
					//当前年份
					if(year<1900||year>calNow.get(Calendar.YEAR)){
						parent.showMessage("\u751f\u65e5\u5e74\u96501900--"+calNow.get(Calendar.YEAR)+"!");
						return;
					}
					//当前月份
					if(month<=0||month>12){
						parent.showMessage("\u8bf7\u586b\u5199\u6b63\u786e\u7684\u751f\u65e5\u6708\u4efd\uff01");
						return;
					}
					//当月份的天数
					cal.set(year, month - 1, 1);
					int dayCount=cal.getActualMaximum(Calendar.DAY_OF_MONTH);//获取指定月的最大日期
					if(day<=0||day>dayCount){
						parent.showMessage("\u8bf7\u586b\u5199\u6b63\u786e\u7684\u65e5\u671f\uff01");
						return;
					}
				
				}
				
				// market_id is fixed at "1". The region ids come from the shared fields, and the
				// stored COOKIE_LINKDATA string is appended after the named parameters.
				String setparam = new ParamVo()
						.put("market_id", "1")
						.put("nickname", nickname)
						.put("sex", sex)
						.put("e_mail", e_mail)
						.put("mobile", mobile)
						.put("realname", realname)
						.put("adress_detail", adress_detail)
						.put("birthday", birthday)
						.put("province_id", provinceId) 
						.put("city_id", cityId) 
						.put("district_id", areaId)
						.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
						.toString();
				String seturl = parent.getString(R.string.url_user_update) + setparam;
				RequestVo reqvo = new RequestVo(seturl, parent, null, false, false);
				// The dialog opened here is closed in both branches of the callback.
				parent.showProgressDialog(null);
				parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
					@Override
					public void processData(ResultVo result, boolean isSuccess) {
						if ("1".equals(result.getStatus())) {
							parent.showMessage("\u4fee\u6539\u6210\u529f!");
							
						} else {
							parent.showMessage(result.getMessage());
						}
						parent.closeProgressDialog();
					}
				});
			}
		});

		// Asks the user-center endpoint for mainInfo, levelInfo and point, passing the same stored
		// cookie string.
		String param = new ParamVo().put("selectInfo", "mainInfo,levelInfo,point")
				.append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA"))
				.toString();
		String url = parent.getString(R.string.url_user_center) + param;
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		// On success this dialog is not closed in this callback; the area loader's callback, which
		// always closes it, ends the cascade. The failure branch closes it directly.
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo result, boolean isSuccess) {
				if ("1".equals(result.getStatus())) {
					parent.findContentViewById(R.id.personal_set).requestFocus();
					// Profile fields are read from the mainInfo map of the first list element.
					Map<String, Object> mainInfo = (Map<String, Object>) result.getList().get(0).get("mainInfo");
					TextView tvusername = (TextView) parent.findContentViewById(R.id.set_username);
					tvusername.setText(String.valueOf(mainInfo.get("USER_NAME")));
					EditText etnickname = (EditText) parent.findContentViewById(R.id.set_nickname);
					etnickname.setText(String.valueOf(mainInfo.get("NICKNAME")));
					EditText etrealname = (EditText) parent.findContentViewById(R.id.set_realname);
					etrealname.setText(String.valueOf(mainInfo.get("REALNAME")));
					RadioButton rbman = (RadioButton) parent.findContentViewById(R.id.set_gender_man);
					RadioButton rbwoman = (RadioButton) parent.findContentViewById(R.id.set_gender_woman);
					// "0" checks the woman button and "1" the man button, using performClick. Any
					// other value leaves both unchecked, so submit will ask for a gender.
					String gender = String.valueOf(mainInfo.get("SEX"));
					if ("0".equals(gender)) {
						rbwoman.performClick();
					} else if ("1".equals(gender)) {
						rbman.performClick();
					}
					EditText etemail = (EditText) parent.findContentViewById(R.id.set_email);
					// A stored email is shown read-only; an empty or absent one leaves the field editable.
					if (mainInfo.get("E_MAIL") != null && !"".equals(String.valueOf(mainInfo.get("E_MAIL")))) {
						etemail.setText(String.valueOf(mainInfo.get("E_MAIL")));
						etemail.setEnabled(false);
					}
					// Handled like the email field: a stored number is shown and locked, and an
					// absent or empty one stays editable.
					EditText etmobile = (EditText) parent.findContentViewById(R.id.set_mobile);
					if (mainInfo.get("MOBILE") != null && !"".equals(String.valueOf(mainInfo.get("MOBILE")))) {
						etmobile.setText(String.valueOf(mainInfo.get("MOBILE")));
						etmobile.setEnabled(false);
					}
					
					// String.valueOf turns an absent key into the string "null" rather than the
					// "-1" sentinel.
					provinceId = String.valueOf(mainInfo.get("PROVINCE_ID"));
					cityId = String.valueOf(mainInfo.get("CITY_ID"));
					areaId = String.valueOf(mainInfo.get("DISTRICT_ID"));
					
					EditText etdetail = (EditText)parent.findContentViewById(R.id.set_address);
					etdetail.setText(String.valueOf(mainInfo.get("ADRESS_DETAIL")));
					
					EditText etbirth = (EditText)parent.findContentViewById(R.id.set_birth);
					
					String birth = "";
					// Keeps only the first 10 characters, so "1990-05-07 00:00:00" becomes
					// "1990-05-07". Missing, empty or shorter values leave the field blank.
					if(mainInfo.get("BIRTHDAY")!=null&&!mainInfo.get("BIRTHDAY").equals("")&&String.valueOf(mainInfo.get("BIRTHDAY")).length()>=10){
						birth=String.valueOf(mainInfo.get("BIRTHDAY")).substring(0, 10);
					}
					
					etbirth.setText(birth);
					// 加载省份
					initSpinnerProvince();
					
					((RadioButton) rgPersonal.getChildAt(0)).requestFocus();
				} else {
					Toast.makeText(parent, parent.getString(R.string.load_data_fail), Toast.LENGTH_SHORT).show();
					parent.closeProgressDialog();
				}
			}
		});
	}

	/**
	 * 加载省份信息
	 */
	public void initSpinnerProvince(){
		// A later call after the first does nothing, because the spinner is then already set.
		if(null == spinnerProvince){
			// 初始化省 Spinner
			spinnerProvince = (Spinner)parent.findContentViewById(R.id.address_province);
			spinnerProvince.setPrompt("\u7701");
			
			// parent_id "0" requests the top-level areas, i.e. the provinces.
			String param = new ParamVo()
					.put("parent_id", "0")
					.toString();
			RequestVo reqvo = new RequestVo(
					parent.getString(R.string.url_child_area)+param, 
					parent, null, false, false);
			parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
				@Override
				public void processData(ResultVo result, boolean flag) {
					if ("1".equals(result.getStatus())) {
						List<Map<String, Object>> list = result.getList();
						SpinnerObjectAdapter provinceAdapter  =  
								new SpinnerObjectAdapter(parent,  
										list, "AREA_NAME");
						spinnerProvince.setAdapter(provinceAdapter);  
						// The listener is attached after the adapter. A Spinner reports its
						// initial or preselected item to the listener, which records provinceId
						// and starts the city load.
						spinnerProvince.setOnItemSelectedListener(new ProvinceSelectedListener());
						if(!"-1".equals(provinceId)){
							setSpinnerSelected(spinnerProvince, provinceId, list);
						}
					}
					else {
						AlertUtils.alert(parent, "\u7701\u4efd\u4fe1\u606f\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01");
						parent.closeProgressDialog();
					}
				}
			});
		}
	}
	
	/**
	 * Runs on every province selection. It replaces the city adapter and listener, so choosing a
	 * province reloads the cities and, through them, the districts.
	 */
	public void initSpinnerCity(final String parentId){
		spinnerCity = (Spinner)parent.findContentViewById(R.id.address_city);
		spinnerCity.setPrompt("\u57ce\u5e02");
		String param = new ParamVo()
			.put("parent_id", parentId)
			.toString();
		RequestVo reqvo = new RequestVo(
			parent.getString(R.string.url_child_area)+param, 
			parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo result, boolean flag) {
				if ("1".equals(result.getStatus())) {
					List<Map<String, Object>> list = result.getList();
					SpinnerObjectAdapter cityAdapter  =  
							new SpinnerObjectAdapter(parent,  
									list, "AREA_NAME");
					spinnerCity.setAdapter(cityAdapter); 
					spinnerCity.setOnItemSelectedListener(new CitySelectedListener());
					// cityId may still hold the server's value after the user picks another
					// province; setSpinnerSelected then finds no match in the new list and leaves
					// the default item.
					if(!"-1".equals(cityId)){
						setSpinnerSelected(spinnerCity, cityId, list);
					}
				}
				else {
					AlertUtils.alert(parent, "\u57ce\u5e02\u4fe1\u606f\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01");
					parent.closeProgressDialog();
				}
			}
		});
	}
	
	/**
	 * Scans the list in order, comparing selectId with each item's AREA_ID as a string, and
	 * selects the first match with animation. For example, ids 11, 12, 13 with selectId "12" give
	 * index 1. A null list or no match leaves the current selection unchanged.
	 */
	private void setSpinnerSelected(Spinner spinner, String selectId, List<Map<String, Object>> list){
		if(null != list){
			for(int i=0; i< list.size(); i++){
				String addrId = String.valueOf(list.get(i).get("AREA_ID"));
				if(selectId.equals(addrId)){
					spinner.setSelection(i, true);
					break;
				}
			}
		}
	}
	
	/**
	 * Last step of the cascade. Its callback closes the progress dialog whatever the status, which
	 * ends the dialog opened by init or initSpinnerCity.
	 */
	public void initSpinnerArea(final String parentId){
		spinnerArea = (Spinner)parent.findContentViewById(R.id.address_area);
		spinnerArea.setPrompt("\u5730\u533a");
		String param = new ParamVo()
			.put("parent_id", parentId)
			.toString();
		RequestVo reqvo = new RequestVo(parent.getString(R.string.url_child_area)+param, 
			parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
			@Override
			public void processData(ResultVo result, boolean flag) {
				if ("1".equals(result.getStatus())) {
					List<Map<String, Object>> list = result.getList();
					SpinnerObjectAdapter areaAdapter  =  
							new SpinnerObjectAdapter(parent,  
									list, "AREA_NAME");
					spinnerArea.setAdapter(areaAdapter);  
					spinnerArea.setOnItemSelectedListener(new AreaSelectedListener());
					if(!"-1".equals(areaId)){
						setSpinnerSelected(spinnerArea, areaId, list);
					}
				}
				else {
					AlertUtils.alert(parent, "\u5730\u533a\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01");
				}
				parent.closeProgressDialog();
			}
		});
	}

	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Province selection records the chosen AREA_ID and loads that province's cities.
	 */
	class ProvinceSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> v, View view, int pos,long id) {
			Map<String, Object> item = (Map<String, Object>)v.getItemAtPosition(pos);
			provinceId = String.valueOf(item.get("AREA_ID"));
			initSpinnerCity(provinceId);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}
	
	/**
	 * City selection records the chosen AREA_ID and loads that city's districts.
	 */
	class CitySelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> v, View view, int pos, long id) {
			Map<String, Object> item = (Map<String, Object>)v.getItemAtPosition(pos);
			cityId = String.valueOf(item.get("AREA_ID"));
			initSpinnerArea(cityId);
		}
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}
	
	/**
	 * District selection only records its id, because no level lies below it.
	 */
	class AreaSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> v, View view, int pos, long id) {
			Map<String, Object> item = (Map<String, Object>)v.getItemAtPosition(pos);
			areaId = String.valueOf(item.get("AREA_ID"));
		}
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}
}
