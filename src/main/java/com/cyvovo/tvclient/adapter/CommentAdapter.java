/*
 * Binds comment entries, each a map of objects, to rows of the tabpage_5_product_comment layout,
 * with row views reused through a ViewHolder tag. Each row gets a score, date, text, reply count,
 * comment and product ids, user name, level, and an avatar loaded by the MainActivity's
 * imageLoader. The constructor builds one set of display options that every avatar request reuses.
 */
package com.cyvovo.tvclient.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.CommonUtil;

import java.util.List;
import java.util.Map;

public class CommentAdapter extends BaseAdapter {
	
	private List<Map<String, Object>> list;
	/**
	 * Typed as MainActivity rather than Context because getView reads its imageLoader field.
	 */
	private MainActivity context;
	private DisplayImageOptions options;
	
	public CommentAdapter(MainActivity context,List<Map<String, Object>> list){
		this.context = context;
		this.list = list;
		//ImageLoader加载网络图片设置
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageOnLoading(R.drawable.ic_head)
		.showImageOnFail(R.drawable.ic_head)
		.showImageForEmptyUri(R.drawable.ic_head)
		.build();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The inflated row is tagged with its holder so later calls with a recycled view skip the
		// lookups.
		if (null == convertView) {
			viewHolder = new ViewHolder();
			
			convertView = LayoutInflater.from(context).inflate(R.layout.tabpage_5_product_comment, null);
			viewHolder.rbScore = (RatingBar) convertView.findViewById(R.id.score);
			//评价时间
			viewHolder.tvCreateAt = (TextView) convertView.findViewById(R.id.createAt);
			//评论内容
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.content);
			//回复数量
			viewHolder.tvReplyNum = (TextView) convertView.findViewById(R.id.replyNum);
			//隐藏的评论ID
			viewHolder.tvHiddenCommentId = (TextView) convertView.findViewById(R.id.hiddenCommentId);
			//隐藏的商品ID
			viewHolder.tvHiddenProductId = (TextView) convertView.findViewById(R.id.hiddenProductId);
			//用户头像
			viewHolder.ivUserImage = (ImageView) convertView.findViewById(R.id.userImage);
			//用户名
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.userName);
			//用户级别
			viewHolder.tvUserLevelName = (TextView) convertView.findViewById(R.id.userLevelName);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every holder view is rewritten below for each position, so a recycled row never keeps
		// the previous comment's values.
		Map<String, Object> ele = list.get(position);
		
		// score must hold integer text; a missing key becomes "null" and parseInt throws
		// NumberFormatException. The value is set in the RatingBar's progress units, not in stars.
		viewHolder.rbScore.setProgress(Integer.parseInt(String.valueOf(ele.get("score"))));
		viewHolder.tvCreateAt.setText(String.valueOf(ele.get("createAt")));
		viewHolder.tvContent.setText(String.valueOf(ele.get("content")));
		viewHolder.tvReplyNum.setText(String.valueOf(ele.get("replyNum")));
		viewHolder.tvHiddenCommentId.setText(String.valueOf(ele.get("commentId")));
		viewHolder.tvHiddenProductId.setText(String.valueOf(ele.get("pid")));
		//加载用户头像
		String userHeadImageUrl = String.valueOf(ele.get("userImage"));
		if (!TextUtils.isEmpty(userHeadImageUrl)){
			
		}
		// The request URL is the image server prefix from CommonUtil followed by the stored
		// userImage text, so that text is joined to the prefix as a relative path.
		context.imageLoader.displayImage(CommonUtil.getImageServer()+userHeadImageUrl, viewHolder.ivUserImage, options);
		//用户名
		viewHolder.tvUserName.setText(String.valueOf(ele.get("userName")));
		//用户级别
		viewHolder.tvUserLevelName.setText(String.valueOf(ele.get("userLevelName")));
		return convertView;
	}

	private static class ViewHolder {
		//评价时间
		TextView tvCreateAt;
		//评论内容
		TextView tvContent;
		//回复数量
		TextView tvReplyNum;
		//隐藏的评论ID
		TextView tvHiddenCommentId;
		//隐藏的商品ID
		TextView tvHiddenProductId;
		//用户头像
		ImageView ivUserImage;
		//用户名
		TextView tvUserName;
		//用户级别
		TextView tvUserLevelName;
		//评论分数
		RatingBar rbScore;
	}

}
