/*
 * A LinearLayout that meets the Checkable interface by passing setChecked, isChecked and toggle to
 * a child CheckBox with id checkbox, which onFinishInflate looks up once the children have been
 * inflated.
 */
package cn.brivovia.game1.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import cn.brivovia.game1.R;

/**
 * 可选的Layout
 * 
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

	private CheckBox checkBox;

	/**
	 * 构造函数
	 */
	public CheckableLinearLayout(Context context) {
		super(context);
	}

	/**
	 * 构造函数
	 */
	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param checked
	 *            选中的状态
	 */
	@Override
	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	/**
	 * 返回CheckBox的状态
	 * @return 是否已经选中
	 */
	@Override
	public boolean isChecked() {
		return checkBox.isChecked();
	}

	/**
	 * 改变chekcable的状态
	 */
	@Override
	public void toggle() {
		checkBox.toggle();
	}

	// 重载该方法以获得checkBox相应的布局
	@Override
	protected void onFinishInflate() {
		// The layout must contain that CheckBox or inflation fails here; since checkBox is only
		// assigned in this method, the Checkable calls require the view to be inflated from XML.
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		if (checkBox == null) {
			throw new RuntimeException("can not found checkbox");
		}
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
}
