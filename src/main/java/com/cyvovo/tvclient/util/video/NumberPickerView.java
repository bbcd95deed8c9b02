/*
 * A horizontal row with down and up buttons around a number shown in a TextView, inflated from a
 * layout. The TextView's text holds the value: each click parses it, steps it by one within
 * minNumber..maxNumber, writes it back and reports the old and new values to an optional
 * OnValueChangeListener. setValue, setMinValue and setMaxValue change the value or the bounds only
 * when the argument passes their checks.
 */
package com.cyvovo.tvclient.util.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvovo.tvclient.R;

/**
 * 类描述：一个可以选择数字的控件
 */
public class NumberPickerView extends LinearLayout implements View.OnClickListener {

	private Button btnUp, btnDown;
	private TextView etNum;
	/**
	 * number and oldNumber are working copies refreshed on each click; getValue reads the text
	 * instead.
	 */
	private int number = 1;
	private int oldNumber = 1;
	private int minNumber = 1;
	private int maxNumber = 10000;
	private OnValueChangeListener onValueChangeListener;
	public NumberPickerView(Context context) {
		this(context, null);
	}

	public NumberPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.view_number_picker, this, true);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		initView();
		initData();
	}

	
	private void initView() {
		btnUp = (Button) findViewById(R.id.btn_up);
		btnDown = (Button) findViewById(R.id.btn_down);
		etNum = (TextView) findViewById(R.id.et_num);
	}

	private void initData() {
		btnUp.setOnClickListener(this);
		btnDown.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// Integer.parseInt throws NumberFormatException if the text is not a whole number.
		number = Integer.parseInt(etNum.getText().toString());
		oldNumber = number;
		// When the value lies outside the bounds, for example text 0 with minNumber 1, neither
		// button changes it.
		switch (v.getId()) {
		case R.id.btn_down:
			// 设置上下限,设置上下限后要判断此时的number是否在上下限的范围里面
			if (number > minNumber && number <= maxNumber)
			number--;
			break;
		case R.id.btn_up:
			// 设置上下限
			if(number < maxNumber && number >= minNumber){
				number++;
			}
			break;
		}
		etNum.setText(String.valueOf(number));
		// The listener fires on every click, even at a bound: with maxNumber 10 and text 10,
		// btn_up reports (10, 10).
		if(onValueChangeListener != null){
			onValueChangeListener.onValueChange(this, oldNumber, number);
		}
	}
	/**
	 * 获取当前允许的输入的最大值
	 * @return 最大值
	 */
	public int getMaxValue(){
		return maxNumber;
	}
	/**
	 * 获取当前允许的输入的最小值
	 * @return 最小值
	 */
	public int getMinValue(){
		return minNumber;
	}
	/**
	 * 获取当前值
	 * @return 当前值
	 */
	public int getValue(){
		return Integer.parseInt(etNum.getText().toString());
	}
	/**
	 * 设置当前值
	 * @param value 当前值
	 */
	public void setValue(int value){
		//保证设置的范围限制在最大最小值内
		if(value <= maxNumber && value >= minNumber){
			//保证按钮已经加载
			if(etNum != null){
				etNum.setText(String.valueOf(value));
			}
		}
	}
	/**
	 * 设置最小值
	 * @param minValue 最小值
	 */
	public void setMinValue(int minValue){
		// Negative values are ignored. The new bound is not checked against maxNumber, and the
		// shown value is not moved into range.
		if(minValue >= 0){
			minNumber = minValue;
		}
	}
	/**
	 * 设置最大值
	 * @param maxValue 最大值
	 */
	public void setMaxValue(int maxValue){
		//防止最大值比最小值小
		if(maxValue >= minNumber){
			maxNumber = maxValue;
		}
	}
	
	/**
	 * 设置值改变监听器
	 * @param onValueChangeListener
	 */
	public void setOnValueChangeListener(
			OnValueChangeListener onValueChangeListener) {
		this.onValueChangeListener = onValueChangeListener;
	}


	/**
	 * 类描述：数字选择框值改变监听器
	 */
	public interface OnValueChangeListener{
		public void onValueChange(NumberPickerView picker,int oldValue,int newValue);
	}
	
}
