/*
 * Shows the video category menu. init loads the video_first_page layout and requests the category
 * list with the link-data cookie appended. The callback binds each result row to the first child
 * of the preset slot at the same index inside the linear container. Clicking a slot builds a new
 * parameter map holding that row's TYPE_ID and opens VideoPageList with it. Afterwards, focus
 * moves to the last item of the body_menu radio group.
 */
package com.cyvovo.tvclient.page;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.AlertUtils;
import com.cyvovo.tvclient.util.SharedFileUtil;
import com.cyvovo.tvclient.vo.ParamVo;
import com.cyvovo.tvclient.vo.RequestVo;
import com.cyvovo.tvclient.vo.ResultVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class VideoFirstPage extends CommonPage
{
	private Map<String, Object> paramMap;
	private static final String TAG = "VideoFirstPage";
	private MainActivity parent;

	public VideoFirstPage(MainActivity parent, Map<String, Object> param)
	{
		this.parent = parent;
		this.paramMap = param;
	}

	@Override
	public void init()
	{
		parent.changeContentLayout(R.layout.video_first_page, paramMap);
		String param = new ParamVo().append(SharedFileUtil.getInstance(parent).getCookie("COOKIE_LINKDATA")).toString();
		String url = parent.getString(R.string.url_search_video_type) + param;
		RequestVo reqvo = new RequestVo(url, parent, null, false, false);
		parent.showProgressDialog(null);
		parent.getDataFromServer(reqvo, new MainActivity.DataCallback<ResultVo>()
		{

			@Override
			public void processData(ResultVo resultVo, boolean isSuccess)
			{
				if (resultVo.getStatus().equals("1"))
				{

					LinearLayout container = (LinearLayout) parent.findContentViewById(R.id.video_first_page_id);
					if (container == null)
					{
						AlertUtils.alert(parent, "视频列表信息获取失败，请重试！");
						return;
					}

					LinearLayout linear = (LinearLayout) container.findViewById(R.id.linear);
					linear.setVisibility(View.VISIBLE);

					List<Map<String, Object>> list = resultVo.getList();

					// Rows are matched to slots by index. If there are more rows than slots, or a
					// slot has no child, the loop stops, and any remaining rows are never bound.
					for (int i = 0; i < list.size(); i++)
					{
						Map<String, Object> ele = list.get(i);

						ViewGroup vg = (ViewGroup) linear.getChildAt(i);
						if (vg == null)
							break;

						View view = vg.getChildAt(0);
						if (view == null)
							break;

						// The row map is stored as the view's tag so the click handler can read
						// the TYPE_ID of whichever slot was clicked.
						view.setTag(ele);

						view.setOnClickListener(new View.OnClickListener()
						{
							@SuppressWarnings("unchecked")
							@Override
							public void onClick(View v)
							{
								// Replaces the page's paramMap field with a fresh map rather than
								// writing into the caller's map.
								paramMap = new HashMap<String, Object>();
								Map<String, Object> map = (Map<String, Object>) v.getTag();
								paramMap.put("TYPE_ID", (String) map.get("TYPE_ID"));

								new VideoPageList(parent, paramMap).init();

							}
						});
					}

				}
				else
				{
					AlertUtils.alert(parent, "视频列表信息获取失败，请重试！");
				}
				parent.closeProgressDialog();

				// Runs after success and after the failure alert alike, but it is not reached when
				// the container was missing, because that branch returns early.
				RadioGroup rg = (RadioGroup) parent.findViewById(R.id.body_menu);
				rg.getChildAt(rg.getChildCount() - 1).requestFocus();
			}
		});
	}
}
