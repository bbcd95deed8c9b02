/*
 * Presents the login form. init loads the login layout, focuses the username field and registers
 * this page as the login button's listener. On click both fields must be non-blank, and the
 * username, expire type "3" and stored COOKIE_LINKDATA form the query. A status "1" reply stores
 * the returned cookies, shows the preview screen and refreshes the cart count; any other reply
 * shows a failure message.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.Logger;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页面
 *
 */
@SuppressLint("NewApi")
public class LoginPage extends CommonPage implements View.OnClickListener {
	private MainActivity parent; // 主页面Activity的引用
	private Map<String, Object> paramMap; // 页面参数MAP

	private static final String TAG = "LoginPage";
	
	/**
	 * MainActivity映射初始化方法
	 * 
	 * @param parent
	 */
	public LoginPage(MainActivity parent, Map<String, Object> param) {
		this.parent = parent;
		this.paramMap = param;
	}
	
	/**
	 * 页面初始化方法
	 */
	@Override
	public void init() {
		// 步骤1
		parent.changeContentLayout(R.layout.login, this.paramMap); // 改变内容区域的布局文件
		// 步骤2
		parent.findContentViewById(R.id.username).requestFocus(); // 用户名获得焦点
		// 步骤3
		Button loginBtn = (Button) parent.findContentViewById(R.id.login); // 获得登录按钮
		loginBtn.setOnClickListener(this); // 设置按钮的监听事件
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login: // 登录按钮被点击
			// 获得用户的用户名
			String username = ((EditText) parent.findContentViewById(R.id.username)).getText().toString();
			// 获得用户的密码
			String password = ((EditText) parent.findContentViewById(R.id.password)).getText().toString();
			// getText().toString() yields a string, so the trim check is what matters. Input of
			// only spaces counts as empty, but non-blank values are sent untrimmed.
			if(username != null && !"".equals(username.trim())
					&& password != null && !"".equals(password.trim())) {
				// 构造登录数据参数
				String linkdata = SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA");
				ParamVo paramvo = new ParamVo();
				paramvo.put("EXPIRE_TYPE", "3").put("USER_NAME", username)
					   .append(linkdata);
				// The password goes in the POST body, never in the address.
				Map<String, String> postMap = new HashMap<String, String>();
				postMap.put("PASSWORD", password);
				// 构造请求地址
				String url = parent.getString(R.string.url_login) + paramvo.toString();
				// 构造请求发送的数据
				RequestVo reqvo = new RequestVo(url, parent, postMap, true, false);
				// 显示客户端等待的层 - 表示等待服务器返回数据
				parent.showProgressDialog(null);
				// 发起请求
				parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>() {
					/**
					 * 获取数据后的回调方法
					 */
					@SuppressWarnings("unchecked")
					@Override
					public void processData(ResultVo resultVo, boolean isSuccess) {
						if("1".equals(resultVo.getStatus())) { // 表示登录成功
							Logger.d(TAG, resultVo.toString());
							// The first result entry carries the cookie key-value pairs returned
							// by the server.
							Map<String, Object> cookieMap = resultVo.getList().get(0);
							SharedFileUtil.getInstance(parent).addCookies(cookieMap);// 保存登录返回的cookie
							parent.isLogin = false;
							// 登录成功以后显示预览界面
							parent.showPreView();
							// 获得购物车商品的数量
							parent.getShoppingCardNum();
						} else { // 登录失败
							parent.showMessage(parent.getString(R.string.login_fail_msg));
						}
						// The dialog opened before the request is closed on both the success and
						// failure paths.
						parent.closeProgressDialog();
					}
				});
			} else {
				parent.showMessage(parent.getString(R.string.login_empty_msg));
			}
			break;
		// Only the login button has this listener, so other ids never do anything here.
		default:
			break;
		}
	}

}
