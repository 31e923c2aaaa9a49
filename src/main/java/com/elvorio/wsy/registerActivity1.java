/*
 * Runs the first registration screen: it checks a phone number and requests an SMS code, sometimes
 * after an image captcha. Tapping next sends either the SMS request (type 23) or the captcha image
 * request (type 87), depending on the shared flag MyGlobal.HAVE_SMSVERIFICATE. Every reply comes
 * back to one handler, which reads the type from the message data and moves the flow on. A shown
 * captcha is checked with request 88, and a passing check sends request 23. A successful 23 opens
 * registerActivity2 for a result. Server results -203 and -2 flip the shared flag between the
 * captcha and direct-SMS paths.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.dlg.VerificateCodeDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.DebugLog;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

/**
 * Registered as the text listener of the phone field, and as the click target of every clickable
 * view on the screen and of the captcha dialog's confirm button.
 */
public class registerActivity1 extends UIBaseActivity implements TextWatcher {


    private ImageView clearPhone;
    private ImageView ifAcceptImageView;
    private TextView userAgrement;
    /**
     * Starts true, so the next button begins clickable; only the agreement toggle changes it.
     */
    private boolean ifAccept = true;
    private Button getCodeButton;
    EditText etPhone;

    private VerificateCodeDialog verificateCodeDialog;
    private EditText verificateEditText;
    private ImageView verificateImageView;

    /**
     * Cleared before each new request and filled from a successful type 23 reply, so
     * registerActivity2 receives only the id from the latest send.
     */
    String smsId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register1);
        clearPhone = (ImageView) findViewById(R.id.phone_ivItemDelete);
        clearPhone.setOnClickListener(this);
        ifAcceptImageView = (ImageView) findViewById(R.id.ifaccept_iv);
        ifAcceptImageView.setOnClickListener(this);
        userAgrement = (TextView) findViewById(R.id.to_user_aggrement);
        userAgrement.setOnClickListener(this);
        getCodeButton = (Button) findViewById(R.id.btnNext);
        getCodeButton.setOnClickListener(this);
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.btnBack);
        rlBack.setOnClickListener(this);

        // The progress overlay is raised above its siblings so it covers the form while requests
        // run, then hidden until the first request.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        hideWaitingView();

        etPhone = (EditText) findViewById(R.id.etPhone);
        etPhone.addTextChangedListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.label_zhucexinyonghu));

        //recive broadcast
        IntentFilter myIntentFilter;
        myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.elvorio.wsy.action.LoginSuccess");
        myReceiver = new MyBroadcastReceiver();
        // Listens only on the app's local broadcast channel; the matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);

        //dialog
        verificateCodeDialog = new VerificateCodeDialog(this, this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.phone_ivItemDelete:
                etPhone.setText("");
                clearPhone.setVisibility(View.GONE);
                break;
            case R.id.btnBack:
                finish();
                break;
            // Unticking the agreement stops the next button from taking taps and greys it; ticking
            // it again restores both.
            case R.id.ifaccept_iv:
                if (ifAccept) {
                    ifAccept = false;
                    ifAcceptImageView.setImageResource(R.drawable.unaccept);
                    getCodeButton.setClickable(false);
                    getCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_grayc7_back_5));
                } else {
                    ifAccept = true;
                    ifAcceptImageView.setImageResource(R.drawable.accept);
                    getCodeButton.setClickable(true);
                    getCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_back_5));
                }
                break;
            case R.id.to_user_aggrement:
                Intent it = new Intent(mContext, webviewActivity.class);
                // The agreement page URL is built on the configured API base and carries the same
                // platform id "41" that every request here sends.
                String linkPath = org.selrivo.net.NetConfiguration.server_api_url + "viewHtml5?&platformId=41";
                DebugLog.i(linkPath);
                it.putExtra("web_load_url", linkPath);
                it.putExtra("web_if_hide_topright_all",true);
                startActivity(it);
                break;
            case R.id.btnNext:
                // Checks run in order: an empty number, then a badly formed one. Each shows a
                // toast and breaks out of the switch before any request is made.
                if (MyUtil.isEmpty(etPhone.getText().toString().trim())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!MyUtil.isMobile(etPhone.getText().toString().trim())) {
                    Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
                    break;
                }

                //隐藏输入法
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard through the focused view's window token before the
                // progress overlay or dialog appears.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                smsId = "";

                // With the shared flag set, the captcha has to be passed first. Otherwise the SMS
                // code is requested at once.
                if (MyGlobal.HAVE_SMSVERIFICATE) {
                    showWaitingView();
                    getImageValidateCode();
                } else {
                    Map<String, String> getSMSMap = new HashMap<>();
                    getSMSMap.put("type", "1");
                    getSMSMap.put("sendType", "200");
                    CallUtils.sendSMS sendSMSApi = RetrofitUtils.createApi(this, CallUtils.sendSMS.class);
                    // Type 23 tags this request; the handler receives it back as the "type" value
                    // and goes to the SMS-reply branch.
                    RetrofitUtils.Request(mContext, 23, sendSMSApi
                            .getCall(etPhone.getText().toString().trim(),"41", getSMSMap), handler);
                    showWaitingView();
                }
                break;
            case R.id.dialog_confirm_verificatecode_tv:
                // The dialog's input field is fetched on the first confirm and cached for later
                // ones.
                if (verificateEditText == null) {
                    verificateEditText = verificateCodeDialog.getInputEditText();
                }
                // Only an input of exactly four characters is sent. For example, "123" has length
                // 3, so the dialog shows an error and makes no request.
                if (verificateEditText.getText().toString().length() != 4) {
                    verificateCodeDialog.showError(getString(R.string.msg_input_four_bit_code));
                    break;
                }

                CallUtils.imageCodeValidate imageCodeValidateApi = RetrofitUtils.createApi(this, CallUtils.imageCodeValidate.class);
                // Type 88 checks the typed captcha against the phone number. The dialog shows its
                // spinner until the reply arrives.
                RetrofitUtils.Request(mContext, 88, imageCodeValidateApi.getCall(etPhone.getText().toString().trim(),
                        verificateEditText.getText().toString(), "41", "200"), handler);
                verificateCodeDialog.showLoading();
                break;
        }
    }

    /**
     * Requests a fresh captcha image as type 87. It is called from next, from a -203 SMS reply,
     * from a tap on the image, and after a rejected check with result 2 or 3.
     */
    private void getImageValidateCode() {
        CallUtils.getImageValidateCode getImageValidateCodeApi = RetrofitUtils.createApi(this, CallUtils.getImageValidateCode.class);
        RetrofitUtils.Request(mContext, 87, getImageValidateCodeApi.getCall(etPhone.getText().toString().trim(), "41", "200"), handler);
        verificateCodeDialog.showLoading();
    }

    @Override
    protected void onDestroy() {
        // Removes the local receiver registered in onCreate, so a later LoginSuccess broadcast
        // does not reach a destroyed activity.
        if (myReceiver != null) {
            if (myReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
            }
        }
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * An empty field hides the clear icon and greys the button. Any text shows the icon and turns
     * the button blue. This sets only the background, not clickability.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (etPhone.length() == 0) {
            clearPhone.setVisibility(View.GONE);
            getCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_c7c7c7_back_5));//获取验证码样式
        } else {
            clearPhone.setVisibility(View.VISIBLE);
            getCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_back_5));//获取验证码样式
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Built without a looper argument, so it uses the looper of the thread creating the activity.
     * Every request tagged 23, 87 or 88 reports back here.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Each reply first hides both the overlay and the dialog spinner, whatever its
            // outcome.
            if (mContext != null) {
                hideWaitingView();
                if (verificateCodeDialog != null) {
                    verificateCodeDialog.hideLoading();
                }
                JSONObject objContent = null;
                int type = msg.getData().getInt("type");
                int state = msg.getData().getInt("state");
                String response = msg.getData().getString("content");
                String result = "";
                String message = "";
                // State 1 is kept as a network failure. Any other state becomes 0 only if the
                // content parses as a JSON object. For example, a response of "<html>" throws, so
                // state stays 2.
                if (state == 1) {
                } else {
                    state = 2;
                    try {
                        objContent = new JSONObject(response);
                        if (objContent != null) {
                            state = 0;
                        } else {
                            state = 2;
                        }
                    } catch (Exception e) {
                    }
                }
                // A network or content failure shows a toast and also closes the captcha dialog,
                // so the user starts again from next.
                if (state == 1) {
                    Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    if (verificateCodeDialog != null) {
                        verificateCodeDialog.dismiss();
                    }
                } else if (state == 2) {
                    Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    if (verificateCodeDialog != null) {
                        verificateCodeDialog.dismiss();
                    }
                } else {
                    switch (type) {
                        // Result "1" means the SMS was sent. Anything else except -203 shows the
                        // server's msg text.
                        case 23://获取验证码
                            try {
                                result = objContent
                                        .getString("result");//返回结果
                                if (result != null && result.equals("1")) {
                                    smsId = objContent.getString("smsId");
                                    Toast.makeText(mContext,getString(R.string.msg_yangzhengma_yifasong),Toast.LENGTH_SHORT).show();
                                    // The countdown comes from secondsSmsNum. A value of 0 or -5
                                    // becomes 60. If the key is missing, the exception skips that
                                    // check, so 0 is passed on.
                                    int initRemainTime = 0;
                                    try {
                                        initRemainTime = objContent
                                                .getInt("secondsSmsNum");
                                        if (initRemainTime <= 0) {
                                            initRemainTime = 60;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    Intent it = new Intent(mContext, registerActivity2.class);
                                    it.putExtra("phone", etPhone.getText().toString().trim());
                                    it.putExtra("secondsSmsNum", initRemainTime);
                                    it.putExtra("smsId", smsId);
                                    // Request code 1 is matched in onActivityResult.
                                    startActivityForResult(it, 1);

                                }else if ("-203".equals(result)) {
                                    MyGlobal.HAVE_SMSVERIFICATE = true;
                                    getImageValidateCode();
                                }
                                else {
                                    message = objContent.getString("msg");
                                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;
                        // On result "1", the dialog is shown and the base64 content is decoded
                        // into a bitmap for the code image.
                        case 87://请求页面验证码图片
                            try {
                                result = objContent.getString("result");
                                if (result != null && result.equals("1")) {
                                    verificateCodeDialog.show();
                                    String content = objContent.getString("content");
                                    byte[] byteArray = Base64.decode(content, Base64.DEFAULT);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                                    // The tap-to-refresh listener is attached only once, when the
                                    // image view is first fetched. Later replies just swap the
                                    // bitmap.
                                    if (verificateImageView == null) {
                                        verificateImageView = verificateCodeDialog.getCodeImageView();
                                        //给验证码图片设置点击事件，可以再次获取验证码
                                        verificateImageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                getImageValidateCode();
                                                verificateCodeDialog.hideError();
                                            }
                                        });
                                    }
                                    //展示验证码图片
                                    verificateImageView.setImageBitmap(bitmap);
                                } else {
                                    // Any failure closes the dialog. Result -2 clears captcha mode
                                    // and falls back to a direct SMS request, which leads to case
                                    // 23 again.
                                    verificateCodeDialog.dismiss();
                                    if ("-2".equals(result)) {
                                        MyGlobal.HAVE_SMSVERIFICATE = false;
                                        Map<String, String> getSMSMap = new HashMap<>();
                                        getSMSMap.put("type", "1");
                                        getSMSMap.put("sendType", "200");
                                        CallUtils.sendSMS sendSMSApi = RetrofitUtils.createApi(registerActivity1.this, CallUtils.sendSMS.class);
                                        RetrofitUtils.Request(mContext, 23, sendSMSApi.getCall(etPhone.getText().toString().trim(),"41", getSMSMap), handler);
                                        showWaitingView();
                                    }else {
                                        message = objContent.getString("msg");
                                        shortToast(registerActivity1.this, message);
                                    }
                                }
                            } catch (JSONException e) {
                                // A reply missing its fields closes the dialog, so no half-filled
                                // captcha stays on screen.
                                verificateCodeDialog.dismiss();
                                Toast.makeText(mContext, R.string.error_msg_content,
                                        Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;
                        // A passed captcha closes the dialog and sends the SMS request with the
                        // same parameters as the direct path. A rejection shows msg inside the
                        // dialog.
                        case 88:
                            try {
                                result = objContent.getString("result");//返回结果
                                if (result != null && result.equals("1")) {
                                    verificateCodeDialog.dismiss();
                                    Map<String, String> getSMSMap = new HashMap<>();
                                    getSMSMap.put("type", "1");
                                    getSMSMap.put("sendType", "200");
                                    CallUtils.sendSMS sendSMSApi = RetrofitUtils.createApi(registerActivity1.this, CallUtils.sendSMS.class);
                                    RetrofitUtils.Request(mContext, 23, sendSMSApi.getCall(etPhone.getText().toString().trim(),"41", getSMSMap), handler);
                                    showWaitingView();
                                } else {
                                    message = objContent.getString("msg");
                                    verificateCodeDialog.showError(message);
                                    // For results "3" and "2" a new image is fetched, so the user
                                    // does not retry against the same image.
                                    if ("3".equals(result) || "2".equals(result)) {
                                        //再次获取验证码图片
                                        getImageValidateCode();
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * When registerActivity2 finishes with result code 1, that code is passed to this screen's
     * caller and this screen closes too. Other codes leave it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case 1:
                        setResult(1);
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * Set in onCreate and checked in onDestroy before unregistering.
     */
    MyBroadcastReceiver myReceiver;

    /**
     * Closes the registration screen once a LoginSuccess action arrives through the local
     * broadcast manager. A null intent or action is ignored.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null
                        && intent.getAction().equals(
                        "com.elvorio.wsy.action.LoginSuccess")) {
                    finish();
                }
            }
        }
    }
}
