/*
 * Feeds a list of string maps, one per cart line, into rows of the cart_item layout, reusing row
 * views through a ViewHolder stored as each view's tag. Each row shows name, points, quantity,
 * prices, order parameter and promotion type, read by fixed upper-case keys. Names get a bracketed
 * prefix for promotion types 12 and 2, and text values are shortened line by line by dealWithStr.
 * Price fields go through DataUtils.editPriceStr behind a yuan sign.
 */
package com.cyvovo.tvclient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyvovo.tvclient.R;
import com.cyvovo.tvclient.util.DataUtils;

import java.util.List;
import java.util.Map;

/**
 * 购物车Adapter
 * 
 */
public class CartAdapter extends BaseAdapter{
	/**
	 * Held as given, so the caller's list and the adapter share the same entries.
	 */
	private List<Map<String, String>> productList;//商品列表
	private Context context;

	public CartAdapter(Context context, List<Map<String, String>> list) {
		this.context = context;
		this.productList = list;
	}

	@Override
	public int getCount() {
		return productList.size();
	}

	@Override
	public Object getItem(int position) {
		return productList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 填充购物车商品条目
	 */
	@Override
	@SuppressLint("InflateParams") public View getView(int position, View convertView,final ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its views in the tag, so findViewById runs only once per
		// row view.
		if (convertView == null) {
			holder = new ViewHolder() ;
			convertView = LayoutInflater.from(context).inflate(R.layout.cart_item, null) ;
			holder.tvpname = (TextView) convertView.findViewById(R.id.cart_productname);
			holder.tvsaleprice = (TextView) convertView.findViewById(R.id.cart_saleprice);
			holder.hdfinalprice = (TextView) convertView.findViewById(R.id.cart_hdsaleprice);
			holder.tvpoint = (TextView) convertView.findViewById(R.id.cart_itempoint);
			holder.tvquantity = (TextView) convertView.findViewById(R.id.cart_quantity);
			holder.tvreduce = (TextView) convertView.findViewById(R.id.cart_itemreduce);
			holder.tvsum = (TextView) convertView.findViewById(R.id.cart_sum);
			holder.tvorderparam = (TextView) convertView.findViewById(R.id.cart_orderparam);
			holder.tvpromotiontype = (TextView) convertView.findViewById(R.id.cart_promotiontype);
			convertView.setTag(holder) ;
			
		} else {
			holder = (ViewHolder) convertView.getTag() ;
		}

		Map<String, String> pros = productList.get(position);
		if (pros != null) {

			// String.valueOf turns a missing key into the text "null", so these values are never
			// empty and a missing name shows as "null".
			String subType = String.valueOf(pros.get("PROMOTION_TYPE"));
			String pName = String.valueOf(pros.get("PRODUCT_NAME"));
			// The prefix is added before dealWithStr, so it counts toward the 27-character line
			// limit.
			if("12".equals(subType)){
				//满赠
				pName = "[满赠]"+pName;
			}else if("2".equals(subType)){
				//捆绑
				pName = "[捆绑]"+pName;
			}

			StringBuffer sbpoint = dealWithStr(String.valueOf(pros.get("POINTS")));
			holder.tvpoint.setText(sbpoint);

			StringBuffer sbquantity = dealWithStr(String.valueOf(pros.get("QUANTITY")));
			holder.tvquantity.setText(sbquantity);

			StringBuffer sbName = dealWithStr(pName);
			holder.tvpname.setText(sbName);
			StringBuffer sbsaleprice=dealWithStr(String.valueOf(pros.get("SALE_PRICE")));
			holder.tvsaleprice.setText("￥"+DataUtils.editPriceStr(sbsaleprice == null ? "" : sbsaleprice.toString()));

			// ORDER_PARAM is passed as stored, without String.valueOf, so a missing key hands
			// setText a null rather than the text "null".
			holder.tvorderparam.setText(pros.get("ORDER_PARAM"));
			holder.tvreduce.setText("￥"+DataUtils.editPriceStr(String.valueOf(pros.get("REDUCE"))));
			holder.hdfinalprice.setText("￥"+DataUtils.editPriceStr(String.valueOf(pros.get("FINAL_PRICE"))));
			holder.tvsum.setText("￥"+DataUtils.editPriceStr(String.valueOf(pros.get("SUM"))));

			// The raw promotion code is shown as well as being used for the name prefix.
			holder.tvpromotiontype.setText(subType);
		}
		return convertView;
	}
	
	/**
	 * 多行文本时，每行超过27个字符截取前25个并显示...
	 */
	private StringBuffer dealWithStr(String str){
		// Returns null for null or empty input, and keeps a single line whole however long. With
		// several lines, each line over 27 characters becomes its first 25 plus "...", so a
		// 30-character line turns into 28 characters, while lines of 26 or 27 stay unchanged.
		// Lines are then rejoined with newlines. Because split drops trailing empty strings, "a\n"
		// counts as one line and comes back as "a".
		StringBuffer sb = null;
		if (TextUtils.isEmpty(str)) {
			return sb;
		}
		sb = new StringBuffer();
		String[] strArr=str.split("\n");
		if (strArr != null) {
			if (strArr.length == 1) {
				sb.append(strArr[0]);
			} else {
				for (int i = 0; i < strArr.length; i++) {
					if (strArr[i].length() > 27) {
						sb.append(strArr[i].subSequence(0, 25));
						sb.append("...");
					} else {
						sb.append(strArr[i]);
					}
					if (i != strArr.length - 1) {
						sb.append('\n');
					}
				}
			}
		}
		return sb;
	}

	static class ViewHolder{
		TextView tvpname;
		TextView tvsaleprice;
		TextView hdfinalprice;
		TextView tvpoint;
		TextView tvquantity;
		TextView tvreduce;
		TextView tvsum;
		TextView tvorderparam;
		TextView tvpromotiontype;
		CheckBox checkbox;
	}
}
