/*
 * Prompts for a captcha-style code: it shows a code image, an input field with the keyboard forced
 * open, an error line and a loading overlay with an animated GIF. Confirm clicks go straight to
 * the caller's listener, which reads the text through getInputEditText, fills the image through
 * getCodeImageView, and drives showLoading/hideLoading and showError. Only the cancel text is
 * handled internally, by dismissing. Each show() empties the input and each dismiss() hides the
 * error, so a reopened dialog starts without stale text or messages.
 */
package com.elvorio.wsy.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvorio.wsy.R;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 验证码对话框
 */
public class VerificateCodeDialog extends Dialog implements android.view.View.OnClickListener {

	private Context context;

	private TextView cancleTextView;
	private TextView confirmTextView;
	private ImageView codeImageView;
	private EditText inputEditText;
	private TextView errorTextView;

	private LinearLayout allLinearLayout;
	private LinearLayout loadingLinearLayout;
	private LinearLayout mainLinearLayout;
	/**
	 * Used only for the confirm button; the dialog itself never dismisses on confirm.
	 */
	private View.OnClickListener listener;

	public VerificateCodeDialog(Context context, View.OnClickListener listener) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_verificatecode);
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
		allLinearLayout = findViewById(R.id.dialog_save_all_ll);
		// Giving the containers a click listener makes them clickable, so they consume taps.
		// onClick's default branch then ignores them.
		allLinearLayout.setOnClickListener(this);
		loadingLinearLayout = findViewById(R.id.dialog_loading_all_ll);
		loadingLinearLayout.setOnClickListener(this);
		mainLinearLayout = findViewById(R.id.dialog_main_all_ll);
		mainLinearLayout.setOnClickListener(this);
		cancleTextView = findViewById(R.id.dialog_cancle_verificatecode_tv);
		cancleTextView.setOnClickListener(this);
		confirmTextView = findViewById(R.id.dialog_confirm_verificatecode_tv);
		// Confirm does not dismiss. The caller decides whether to close the dialog or to show an
		// error and keep it open.
		confirmTextView.setOnClickListener(listener);
		inputEditText = findViewById(R.id.dialog_input_verificatecode_et);
		inputEditText.setFocusable(true);
		inputEditText.setFocusableInTouchMode(true);
		inputEditText.requestFocus();
		// Keeps the soft keyboard up as soon as the window appears, so the focused input can be
		// typed into immediately.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		codeImageView = findViewById(R.id.dialog_codeimage_verificatecode_iv);
		errorTextView = findViewById(R.id.dialog_error_text_tv);

		GifDrawable gifDrawable;
		try {
			// Creating the GifDrawable from a resource can throw IOException. In that case the
			// loading view stays without an animation and the dialog still works.
			gifDrawable = new GifDrawable(context.getResources(), R.drawable.process_dajuhua);
			GifImageView gifImageView = findViewById(R.id.dialog_loading_processgif_ll);
			gifImageView.setImageDrawable(gifDrawable);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both getters return null until onCreate has run, which happens on the first show().
	 */
	public EditText getInputEditText() {
		return inputEditText;
	}

	public ImageView getCodeImageView() {
		return codeImageView;
	}

	/**
	 * @see View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_cancle_verificatecode_tv:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * @Title: showLoading
	 * @Description: 显示载入页
	 * @return: void
	 */
	public void showLoading() {
		if (loadingLinearLayout != null) {
			loadingLinearLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @Title: hideLoading
	 * @Description:隐藏等待页
	 * @return: void
	 */
	public void hideLoading() {
		if (loadingLinearLayout != null) {
			loadingLinearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * @Title: showError
	 * @Description:显示错误
	 * @param msg: void
	 */
	public void showError(String msg) {
		if (errorTextView != null) {
			errorTextView.setVisibility(View.VISIBLE);
			// Concatenating with "" turns a null msg into the text "null" instead of passing null
			// to setText.
			errorTextView.setText("" + msg);
		}
	}

	/**
	 * @Title: hideError
	 * @Description:隐藏错误
	 * @return: void
	 */
	public void hideError() {
		if (errorTextView != null) {
			errorTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * @see Dialog#show()
	 */
	@Override
	public void show() {
		super.show();
		if (inputEditText != null) {
			// Clearing the input here happens after super.show(), so on the first show the view
			// already exists. Earlier input never carries over to a reopened dialog.
			inputEditText.setText("");
		}
	}

	/**
	 * @see Dialog#dismiss()
	 */
	@Override
	public void dismiss() {
		// Only the error is reset on dismiss; the loading overlay keeps whatever visibility it
		// had.
		super.dismiss();
		if (errorTextView != null) {
			errorTextView.setVisibility(View.GONE);
		}
	}

}
