/*
 * Handles the three function buttons shared by the pages: user center, cart and logout. Each click
 * first clears the radio group's selection. The user center button opens a page through
 * PageController, and the cart button builds a CartPage. The logout button shows a confirm dialog
 * that starts two chained server calls: a session check, then the logout request, which runs only
 * if the check passes.
 */
package com.cyvovo.tvclient.listener;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;

import com.androidquery.callback.BitmapAjaxCallback;
import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.constants.Constants;
import com.cyvovo.tvclient.engine.PageController;
import com.cyvovo.tvclient.page.CartPage;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.DataUtils;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <p>每一个页面上都有必须有三个button的监听类:购物车，个人中心，退出</p>
 */
public class FunctionListener implements View.OnClickListener {
	private static final String TAG = "FunctionListener";
	private MainActivity parent;
	/**
	 * Menu group whose checked item is cleared on every click; may be null or empty, in which case
	 * clearing is skipped.
	 */
	private RadioGroup rg;

	public FunctionListener(MainActivity parent, RadioGroup rg) {
		this.parent = parent;
		this.rg = rg;
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		if (rg != null && rg.getChildCount() != 0) {
			Logger.e("onClick", "onClick");
			rg.clearCheck();
		}

		switch (v.getId()) {
		case R.id.fun_button01:
			Logger.d(TAG, "你点击了个人中心按钮.");
			// A page opens only when parent.isClickNewPage(v) returns true for this button.
			if (parent.isClickNewPage(v)) {
				PageController.getInstance().open("UserCenterPage", parent,
						new HashMap<String, Object>());
			}
			break;
		case R.id.fun_button02:
			Logger.d(TAG, "你点击了购物车按钮.");
			if (parent.isClickNewPage(v)) {
				// The cart page gets a null parameter map and builds its own content in init().
				new CartPage(parent, null).init();
			}
			break;
		case R.id.fun_button03:
			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			builder.setMessage("确定要退出登录吗?");
			builder.setTitle("提示");
			// The 取消 label sits on the positive button, so this handler only closes the dialog.
			builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// The 确认 label sits on the negative button, so this handler is the one that starts
			// logout.
			builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 先校验登录状态，登录有效才调用退出接口
					String params = new ParamVo().put("IS_PHONE", "1").put("CHECK_LEVEL", "3")
							.append(SharedFileUtil.getInstance(parent).getCookie(Constants.COOKIE_LINKDATA))
							.toString();
					parent.showProgressDialog(null);
					String url = "http://authentication.shop.example/api/web/query/sessionAuth.json"
							+ params;
					RequestVo reqvo = new RequestVo(url, parent, null, false, false);
					parent.showProgressDialog(null);
					parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
						@SuppressWarnings("unchecked")
						@Override
						public void processData(ResultVo resultVo, boolean isSuccess) {
							// Logout proceeds only if status is "1", the list is non-null and the
							// first row's RESULT_CODE parses to 1. For example, RESULT_CODE "0"
							// shows the not-logged-in alert instead.
							if (resultVo != null) {
								String status = resultVo.getResultMap().get("status").toString();
								if ("1".equals(status) && resultVo.getList() != null) {
									Map<String, Object> mapInfo = resultVo.getList().get(0);
									if (mapInfo != null) {
										if (Integer.parseInt(String.valueOf(mapInfo
												.get("RESULT_CODE"))) == 1) {
											// The second request uses the logout URL from the
											// string resources.
											RequestVo reqvo = new RequestVo(parent
													.getString(R.string.url_logout), parent, null,
													false, false);
											// Empties the activity's image loader memory cache, if
											// one exists, and the AQuery bitmap cache before
											// logging out.
											if (parent.imageLoader != null) {
												parent.imageLoader.clearMemoryCache();
											}
											BitmapAjaxCallback.clearCache();
											parent.getDataFromServer(reqvo,
													new MainActivity.DataCallback<ResultVo>() {
														@SuppressWarnings("unchecked")
														@Override
														public void processData(ResultVo resultVo,
																boolean isSuccess) {
															Logger.d(
																	TAG,
																	"处理退出接口返回后的数据:"
																			+ resultVo.toString());
															// The first entry of the logout response is stored
															// as cookies and also passed to the gallery layout.
															// Without one there is no new session to go on with.
															if (resultVo.getList() == null || resultVo.getList().isEmpty()) {
																AlertUtils.alert(parent, "退出登录失败，请重试！");
																parent.closeProgressDialog();
																return;
															}
															Map<String, Object> cookieMap = resultVo
																	.getList().get(0);
															SharedFileUtil.getInstance(parent)
																	.addCookies(cookieMap);
															// Shows the gallery layout with the new cookie map,
															// triggers the first child of body_menu as if it
															// were clicked, and sets the cart count to 0.
															parent.changeContentLayout(
																	R.layout.view_gallery1,
																	cookieMap);
															((RadioGroup) parent
																	.findViewById(R.id.body_menu))
																	.getChildAt(0).callOnClick();
															DataUtils.setShoppingCardCount(parent, 0);
															parent.closeProgressDialog();
														}
													});
										} else {
											// Every failure branch shows an alert and closes the
											// progress dialog, so the spinner is never left open.
											AlertUtils.alert(parent, "您尚未登录或账号已过期！");
											parent.closeProgressDialog();
										}
									}
								} else {
									AlertUtils.alert(parent, "您还尚未登录或账号已过期！");
									parent.closeProgressDialog();
								}
							} else {
								AlertUtils.alert(parent, "您还尚未登录或账号已过期！");
								parent.closeProgressDialog();
							}
						}
					});
				}
			});
			builder.create().show();
			break;
		default:
			break;
		}
	}

}
