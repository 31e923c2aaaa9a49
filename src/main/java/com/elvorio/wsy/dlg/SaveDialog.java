/*
 * Shows a brief "save succeeded" or "save failed" message with a matching icon, anchored at the
 * top of the screen. The message closes itself 2000 ms after show() or when it is tapped.
 * setSaveType picks the variant and must be called before show(), because show() reads saveType
 * when it fills the icon and text.
 */
package com.elvorio.wsy.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvorio.wsy.R;

/**
 * 自定义Toast对话框
 */
public class SaveDialog extends Dialog implements View.OnClickListener {

	private Context context;

	/**
	 * The auto-close delay in milliseconds, passed to postDelayed.
	 */
	private final int dismTime = 2000;
	private ImageView iconImageView;
	private TextView textTextView;
	private Handler dismHandler;
	private Runnable dismRunnable;
	// 0表示保存成功，其他值表示保存失败
	private int saveType;

	private LinearLayout allLinearLayout;

	public SaveDialog(Context context) {
		super(context, R.style.MyDialog);
		// The success variant is the default until setSaveType is called.
		saveType = 0;
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_save);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		init();
	}

	/**
	 * @Title: init
	 * @Description:初始化
	 * @return: void
	 */
	private void init() {
		dismHandler = new Handler();
		dismRunnable = new Runnable() {

			@Override
			public void run() {
				// The isShowing check keeps the timer from dismissing again after a tap has
				// already closed the dialog.
				if (isShowing()) {
					dismiss();
				}
			}

		};

		allLinearLayout = (LinearLayout) findViewById(R.id.dialog_save_all_ll);
		allLinearLayout.setOnClickListener(this);
		iconImageView = (ImageView) findViewById(R.id.dialog_save_icon_iv);
		textTextView = (TextView) findViewById(R.id.dialog_save_text_tv);
	}

	/**
	 * @Title: setSaveType
	 * @Description:设置保存结果类型
	 * @param type: void
	 */
	public void setSaveType(int type) {
		saveType = type;
	}

	/**
	 * @Title: show
	 * @Description: 显示保存结果，并在一段时间后自动关闭
	 * @return: void
	 */
	@Override
	public void show() {
		// super.show() comes first because the first show runs onCreate, which creates the views
		// and handler used below.
		super.show();
		if (saveType == 0) {
			iconImageView.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.dialog_save_success));
			textTextView.setText(context.getResources().getString(
					R.string.label_save_successfully));
		} else {
			iconImageView.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.dialog_save_faile));
			textTextView.setText(context.getResources().getString(
					R.string.label_save_failed));
		}
		// Clearing pending callbacks restarts the countdown, so calling show() again gives a full
		// 2000 ms rather than closing early.
		dismHandler.removeCallbacksAndMessages(null);
		dismHandler.postDelayed(dismRunnable, dismTime);
	}

	/**
	 * @see View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap anywhere on the root layout closes the dialog early. The pending timer then finds
		// it hidden and does nothing.
		case R.id.dialog_save_all_ll:
			dismiss();
			break;
		default:
			break;
		}
	}

}
