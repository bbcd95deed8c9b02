/*
 * Builds the user-center screen. init swaps in the usercenter layout, shows a progress dialog and
 * requests the user's main, level, point and virtual-account info, with the stored link-data
 * cookie appended to the query. The callback fills the avatar, greeting, level and balance views
 * from nested maps in the first result row and wires three buttons to onClick. When the status is
 * not "1" it opens LoginPage instead, and on both branches it closes the dialog. onClick sends the
 * trade, setting and shopping-notice buttons to the order list, the personal page or a static
 * layout.
 */
package com.cyvovo.tvclient.page;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.util.CommonUtil;
import com.cyvovo.tvclient.util.ImageUtil;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserCenterPage extends CommonPage implements View.OnClickListener
{
	/**
	 * Parameters handed to changeContentLayout, both in init and when the shopping-notice layout
	 * is shown from onClick.
	 */
	private Map<String, Object> paramMap;
	private static final String TAG = "UserCenterPage";
	private MainActivity parent;

	public UserCenterPage(MainActivity parent, Map<String, Object> paramMap)
	{
		this.parent = parent;
		this.paramMap = paramMap;

	}

	@Override
	public void init()
	{

		parent.showProgressDialog(null);
		parent.changeContentLayout(R.layout.usercenter, paramMap);
		// The selectInfo value names the four sections the callback later reads from the first
		// result row: mainInfo, levelInfo, point and virtualAccount.
		String param = new ParamVo().put("selectInfo", "mainInfo,levelInfo,point,virtualAccount").append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA")).toString();
		String url = parent.getString(R.string.url_user_center) + param;
		// Stores this layout id and the full request URL in the activity's shared cacheMap under
		// LAST_LAYOUT_ID and LAST_PAGE before the request is sent.
		parent.cacheMap.put("LAST_LAYOUT_ID", String.valueOf(R.layout.usercenter));
		parent.cacheMap.put("LAST_PAGE", url);
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>()
		{

			@Override
			public void processData(ResultVo resultVo, boolean isSuccess)
			{
				// Any status other than "1", including null, is taken as not logged in and opens
				// LoginPage; writing "1".equals keeps a null status from throwing here.
				if ("1".equals(resultVo.getStatus()))
				{

					Logger.d(TAG, "初始化个人中心页面");
					@SuppressWarnings("unchecked")
					Map<String, Object> infoMap = resultVo.getList().get(0);
					@SuppressWarnings("unchecked")
					Map<String, Object> mainInfo = (Map<String, Object>) infoMap.get("mainInfo");
					@SuppressWarnings("unchecked")
					Map<String, Object> levelInfo = (Map<String, Object>) infoMap.get("levelInfo");
					@SuppressWarnings("unchecked")
					Map<String, Object> virtualAccount = (Map<String, Object>) infoMap.get("virtualAccount");
					// Points sit one level deeper: the point map holds a 1_point entry, and its
					// POINT value is what the label shows.
					@SuppressWarnings("unchecked")
					Map<String, Object> pointInfo = (Map<String, Object>) ((Map<String, Object>) infoMap.get("point")).get("1_point");
					// 显示用户头像
					String photoUrl = String.valueOf(mainInfo.get("PORTRAIT_URL"));
					// String.valueOf turns a missing PORTRAIT_URL into the text "null", which this
					// check treats like an empty string, so the image view is left untouched.
					if (!"".equals(photoUrl) && !"null".equals(photoUrl))
					{
						ImageView ivPhoto = (ImageView) parent.findContentViewById(R.id.touxiang);
						// The relative portrait path is prefixed with the image server base
						// returned by CommonUtil.
						ImageUtil.loadImage(parent, ivPhoto, CommonUtil.getImageServer() + mainInfo.get("PORTRAIT_URL"));
					}

					TextView tvUserHello = (TextView) parent.findContentViewById(R.id.user_hello);
					// Each label uses its string resource as a MessageFormat pattern, and the
					// server value fills placeholder {0}.
					String userhello = MessageFormat.format(parent.getString(R.string.user_hello), mainInfo.get("USER_NAME"));
					tvUserHello.setText(userhello);

					ImageView ivUserLevelImage = (ImageView) parent.findContentViewById(R.id.user_level_image);
					ivUserLevelImage.setImageResource(userLevelIdStrToId(String.valueOf(mainInfo.get("USER_LEVEL_ID"))));

					TextView tvUserLevelText = (TextView) parent.findContentViewById(R.id.user_level);
					String userLevelName = MessageFormat.format(parent.getString(R.string.user_level), mainInfo.get("LEVEL_NAME"));
					tvUserLevelText.setText(userLevelName);

					TextView tvUplevel = (TextView) parent.findContentViewById(R.id.user_uplevel);
					// This pattern takes two arguments: {0} is the amount still needed to reach
					// the next level and {1} is that level's name.
					String uplevel = MessageFormat.format(parent.getString(R.string.user_uplevel), levelInfo.get("UPDATE_LEVEL_NEEDED_SUM"), levelInfo.get("NEXT_USER_LEVEL_NAME"));
					tvUplevel.setText(uplevel);

					TextView tvUseryue = (TextView) parent.findContentViewById(R.id.user_yue);
					String useryue = MessageFormat.format(parent.getString(R.string.user_yue), virtualAccount.get("VA_CASH"));
					tvUseryue.setText(useryue);

					TextView tvJifen = (TextView) parent.findContentViewById(R.id.user_jifen);
					String jifen = MessageFormat.format(parent.getString(R.string.user_jifen), pointInfo.get("POINT"));
					tvJifen.setText(jifen);

					TextView tvCoupon = (TextView) parent.findContentViewById(R.id.user_coupon);
					String coupon = MessageFormat.format(parent.getString(R.string.user_coupon), virtualAccount.get("COUPON"));
					tvCoupon.setText(coupon);

					TextView tvGiftcard = (TextView) parent.findContentViewById(R.id.user_giftcard);
					@SuppressWarnings("unchecked")
					Map<String, Object> gift = (Map<String, Object>) virtualAccount.get("GIFT");
					// The gift-card figure is the total entry of the GIFT map nested inside
					// virtualAccount.
					String giftcard = MessageFormat.format(parent.getString(R.string.user_giftcard), gift.get("total").toString());
					tvGiftcard.setText(giftcard);
					Button userTrade = (Button) parent.findContentViewById(R.id.user_trade);

					Button userSetting = (Button) parent.findContentViewById(R.id.user_setting);

					Button userRequired = (Button) parent.findContentViewById(R.id.user_required);

					// The page itself is the listener for all three buttons, and onClick tells
					// them apart by view id.
					userTrade.setOnClickListener(UserCenterPage.this);
					userSetting.setOnClickListener(UserCenterPage.this);
					userRequired.setOnClickListener(UserCenterPage.this);
					// 默认选择按钮
					parent.findContentViewById(R.id.user_trade).requestFocus();

				}
				else
				{
					// 登陆
					PageController.getInstance().open("LoginPage", UserCenterPage.this.parent, null);

				}
				// Runs on both branches, so the dialog opened at the start of init closes whether
				// the page was filled or login was opened.
				parent.closeProgressDialog();
			}

			private int userLevelIdStrToId(String userLevelId)
			{
				return 0;
			}

		});

	}

	@Override
	public void onClick(View v)
	{
		// Ids not matched by a case fall through the switch and do nothing.
		switch (v.getId())
		{
			case R.id.user_trade:
				Logger.d(TAG, "处理个人中心->交易管理");
				// 交易管理
				Map<String, Object> param = new HashMap<String, Object>();
				// The order search window starts at the date CommonUtil derives for option "1" and
				// ends today. The request asks for page 1 with PAGE_SIZE_ORDERLIST rows.
				String sStartDate = CommonUtil.getSearchOrderStartDateStr("1");
				String sEndDate = CommonUtil.yyyymmddFormat.format(new Date());// 当前日期

				param.put("start_date", sStartDate);
				param.put("end_date", sEndDate);
				param.put("page", "1");
				param.put("maxNum", String.valueOf(Constants.PAGE_SIZE_ORDERLIST));
				PageController.getInstance().open("OrderListPage", parent, param);
				break;
			case R.id.user_setting:
				Logger.d(TAG, "处理个人中心->个人设置");
				PageController.getInstance().open("PersonalPage", parent, null);

				break;
			case R.id.user_required:
				Logger.d(TAG, "处理个人中心->购物须知");
				// Shows the notice layout in place instead of opening another page through
				// PageController, and reuses this page's paramMap.
				parent.changeContentLayout(R.layout.userrequired, paramMap);
				break;
		}

	}

}
