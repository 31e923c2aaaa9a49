/*
 * Runs phone-number login by SMS code: the user asks for a code, sometimes passes an image captcha
 * first, then submits phone and code to log in. Each click in onClick starts a network request
 * tagged with a type (23 sends the SMS, 38 logs in, 87 fetches a captcha image, 88 checks a
 * captcha), and the reply arrives in handler, which parses the JSON and branches on that type. A
 * send-SMS reply stores smsId, which the login request later sends, and starts a per-second
 * countdown on timer_handler that keeps the get-code button disabled. MyGlobal.HAVE_SMSVERIFICATE
 * is global state and decides whether the next code request goes through the captcha dialog first.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

/**
 * Registered as TextWatcher on the phone field only, to toggle the clear icon; it is also the
 * click listener for every button and for the captcha dialog's confirm view id.
 */
public class MsgLgoinActivity extends UIBaseActivity implements TextWatcher {

    private ImageView clearUserName;
    private EditText phoneEditText;//手机号
    private EditText codeEditText;//验证码
    // 获取验证码
    private Button phoneButton;
    // 登陆 按钮
    private Button loginButton;
    /**
     * Used to hide the soft keyboard after each request is sent from onClick or handler.
     */
    InputMethodManager imm;
    // 判断是否是新用户
    private boolean ifNew = false;
    //短信验证码
    private String smsId;
    //短信多长时间后只能重发
    public final long TIMER_INTERVAL = 1000;
    /**
     * Used as the Message.what code for countdown ticks, not as a delay; the delay between ticks
     * is TIMER_INTERVAL.
     */
    private final int REFRESH_TIME = 1000;
    /**
     * Seconds left before the get-code button unlocks; decremented once per tick and reset from
     * initRemainTime whenever a countdown starts.
     */
    int remainTime = 60;
    /**
     * Countdown length in seconds, taken from secondsSmsNum in the global settings at init and
     * again from each send-SMS reply, with 60 as the fallback for a missing or non-positive value.
     */
    private int initRemainTime = 60;
    //图形验证码
    private VerificateCodeDialog verificateCodeDialog;
    /**
     * Looked up from the dialog on the first captcha image and kept, so its refresh click listener
     * is installed once.
     */
    private ImageView verificateImageView;
    /**
     * Captcha input field, looked up from the dialog on the first confirm click.
     */
    private EditText verificateEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_lgoin);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on each resume, so a send-SMS reply takes the countdown branch unless ifNew is
        // set true before the reply arrives.
        ifNew = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so the countdown does not touch views after the activity is
        // destroyed.
        if (timer_handler != null) {
            timer_handler.removeCallbacksAndMessages(null);
        }
    }

    private void init() {
        try {
            // A stored value of 0, or a missing key, both give 60; a value of 90 makes the
            // countdown 90 seconds.
            initRemainTime = MyGlobal.SMS_SEND_TIME.getInt("secondsSmsNum");
            if (initRemainTime <= 0) {
                initRemainTime = 60;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            initRemainTime = 60;
        }
        remainTime = initRemainTime;

        // With registration enabled globally, the title bar's right side becomes a text entry that
        // opens registration; otherwise it is hidden with INVISIBLE, so it still takes its layout
        // space.
        if (MyGlobal.HAVE_REGISTER) {
            findViewById(R.id.loOption).setOnClickListener(this);
            findViewById(R.id.loOption).setVisibility(View.VISIBLE);
            findViewById(R.id.ivIconRight).setVisibility(View.GONE);
            findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_zhuce));
        } else {
            findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.btnBack).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_denglu));
        clearUserName = (ImageView) findViewById(R.id.phone_ivItemDelete);
        clearUserName.setOnClickListener(this);
        phoneEditText = (EditText) findViewById(R.id.etPhone);
        phoneEditText.addTextChangedListener(this);
        codeEditText = (EditText) findViewById(R.id.etPass);
        phoneButton = (Button) findViewById(R.id.btnGet);
        phoneButton.setTextColor(getResources().getColor(R.color.white));
        phoneButton.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(this);
        // The progress overlay is raised above sibling views so it covers the form while a request
        // runs, and starts hidden.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Built once here and reused for every captcha round; onClick handles its confirm view id.
        verificateCodeDialog = new VerificateCodeDialog(this, this);
    }

    /**
     * Drives the get-code countdown: each REFRESH_TIME message subtracts one second, redraws the
     * button and schedules the next tick while time remains.
     */
    private Handler timer_handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_TIME:
                    if (mContext != null) {//判断是否已经销毁了
                        remainTime--;
                        showRemainTime();
                        // Trace with 3 seconds: the reply shows 3, the next ticks show 2 and 1,
                        // and the tick that reaches 0 restores the label, enables the button and
                        // posts nothing further.
                        if (remainTime > 0) {
                            Message message = Message.obtain();
                            message.what = REFRESH_TIME;
                            timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Shows the seconds left as button text while counting; at zero or below it restores the
     * request label and enables the button, the only place in this class that turns it back on.
     */
    private void showRemainTime() {
        if (remainTime > 0) {
            phoneButton.setText(remainTime + getString(R.string.label_miao));
        } else {
            phoneButton.setText(getString(R.string.label_duanxin_yanzheng));
            phoneButton.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // Shows the clear icon only while the phone field has text; clearing the field through the
        // icon fires this again and hides it.
        if (phoneEditText.length() == 0) {
            clearUserName.setVisibility(View.GONE);
        } else {
            clearUserName.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Result 1 is the same success code this screen waits for from registration in
     * onActivityResult.
     */
    void goMainActivity() {
        Intent it = new Intent(mContext, MainActivity.class);
        startActivity(it);
        setResult(1);
        finish();
    }

    /**
     * Receives every request reply; the bundle carries type (which request), state (1 means the
     * request failed at network level) and content (the raw body).
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mContext != null) {//判断是否已经销毁了
                hideWaitingView();
                if (verificateCodeDialog != null) {
                    verificateCodeDialog.hideLoading();
                }
                int type = msg.getData().getInt("type");
                int state = msg.getData().getInt("state");
                String ret = msg.getData().getString("content");
                JSONObject jsContentObj = null;

                // Any state other than 1 is replaced by the parse result: a body such as
                // {"result":"1"} parses and becomes 0, dispatched by type, while a body such as ok
                // throws and becomes 2, showing only a content error.
                if (state != 1) {
                    try {
                        jsContentObj = new JSONObject(ret);
                        if (jsContentObj != null) {
                            state = 0;
                        } else {
                            state = 2;
                        }
                    } catch (Exception ex) {
                        state = 2;
                    }
                }
                // Both failure states close the captcha dialog so it is not left open over a
                // request that produced nothing usable.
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
                    String result = null;

                    switch (type) {
                        // Send-SMS reply: result "1" means a code was sent, "-203" switches to the
                        // image captcha, and any other result shows the server's msg.
                        case 23:
                            loginButton.setEnabled(true);
                            try {
                                result = jsContentObj.getString("result");
                                if (result != null && result.equals("1")) {
                                    // Normal login path: keep smsId for the login request and lock
                                    // the button for the server's countdown, falling back to 60
                                    // seconds the same way init does.
                                    if (!ifNew) {
                                        String message = jsContentObj.getString("msg");
                                        shortToast(MsgLgoinActivity.this, message);
                                        smsId = jsContentObj.getString("smsId");
                                        phoneButton.setEnabled(false);
                                        try {
                                            initRemainTime = jsContentObj.getInt("secondsSmsNum");
                                            if (initRemainTime <= 0) {
                                                initRemainTime = 60;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            initRemainTime = 60;
                                        }
                                        remainTime = initRemainTime;
                                        showRemainTime();
                                        Message message0 = Message.obtain();
                                        message0.what = REFRESH_TIME;
                                        // The first tick fires one TIMER_INTERVAL later, because
                                        // showRemainTime above already displays the full count.
                                        timer_handler.sendMessageDelayed(message0, TIMER_INTERVAL);
                                    } else {
                                        // When ifNew is set, the code and phone number go to the
                                        // second registration screen instead of starting the
                                        // countdown.
                                        smsId = jsContentObj.getString("smsId");
                                        Toast.makeText(mContext, getString(R.string.msg_yangzhengma_yifasong), Toast.LENGTH_SHORT).show();
                                        Intent it = new Intent(mContext, registerActivity2.class);
                                        it.putExtra("phone", phoneEditText.getText().toString().trim());
                                        it.putExtra("smsId", smsId);
                                        startActivity(it);
                                    }

                                } else {
                                    if ("-203".equals(result)) {//弹出图形验证码框
                                        // Setting this flag makes later get-code clicks go through
                                        // the captcha as well, until a captcha reply of "-2"
                                        // clears it.
                                        MyGlobal.HAVE_SMSVERIFICATE = true;
                                        getImageValidateCode();
                                    } else {
                                        String message = jsContentObj.getString("msg");
                                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;
                        case 38:// 登录返回结果
                            loginButton.setEnabled(true);
                            try {
                                result = jsContentObj.getString("result");
                                if (result != null && result.equals("1")) {
                                    // Clears the stored password and prior session state, then
                                    // copies the new userInfo into the global user and saves it to
                                    // preferences and the database.
                                    MyUtil.clearUserPassword(mContext);
                                    MyUtil.processLogoutWithoutLogin(mContext);
                                    myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
                                    myglobal.pingtaiNewCount = UtilsMe.getPinTaiMsgCount(mContext, myglobal.user.getUserIdx());
                                    myglobal.user.setUserPassword(MyUtil.getStringFromObj(jsContentObj.getJSONObject("userInfo").get("userPass")));
                                    MyUtil.saveUserInfo(mContext);
                                    DBUtil.updateUser(mContext, myglobal.user, true);
                                    UtilsMe.setIsLogin(mContext, true);
                                    Utils.hideKeyboard(mContext, phoneEditText);
                                    Utils.hideKeyboard(mContext, codeEditText);
                                    // The do-not-disturb preference is the inverse of
                                    // isRemindMaterialMessage: true in userInfo stores false.
                                    MyUtil.putBooleanPreferences(mContext, "notDisturbMode", !jsContentObj.getJSONObject("userInfo").getBoolean("isRemindMaterialMessage"));
                                    // Opens the main screen and finishes this one after 200 ms,
                                    // once all the state above has been stored.
                                    postDelayed(new Runnable() {
                                        public void run() {
                                            goMainActivity();
                                        }
                                    }, 200);
                                } else {
                                    String message = jsContentObj.getString("msg");
                                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;
                        // Captcha image reply: result "1" carries the image as Base64 in content,
                        // decoded to a Bitmap and shown in the dialog.
                        case 87:
                            try {
                                result = jsContentObj.getString("result");
                                if (result != null && result.equals("1")) {
                                    verificateCodeDialog.show();
                                    String content = jsContentObj.getString("content");
                                    byte[] bitmapArray;
                                    bitmapArray = Base64.decode(content, Base64.DEFAULT);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                                    if (verificateImageView == null) {
                                        verificateImageView = verificateCodeDialog.getCodeImageView();
                                        // Tapping the image fetches a fresh captcha and clears any
                                        // error text in the dialog.
                                        verificateImageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                getImageValidateCode();
                                                verificateCodeDialog.hideError();
                                            }
                                        });
                                    }
                                    verificateImageView.setImageBitmap(bitmap);
                                } else {
                                    verificateCodeDialog.dismiss();
                                    // "-2" clears the captcha requirement and sends the SMS
                                    // request directly, with the same call the get-code button
                                    // makes.
                                    if ("-2".equals(result)) {
                                        MyGlobal.HAVE_SMSVERIFICATE = false;
                                        String flag = "2";
                                        String smsCat = "100";
                                        Map<String, String> maps = new HashMap<String, String>();
                                        maps.put("type", flag);
                                        maps.put("sendType", smsCat);
                                        CallUtils.sendSMS call = RetrofitUtils.createApi(MsgLgoinActivity.this, CallUtils.sendSMS.class);
                                        RetrofitUtils.Request(mContext, 23,
                                                call.getCall(phoneEditText.getText().toString().trim(), "41", maps), handler);
                                        showWaitingView();
                                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                    } else {
                                        String message = jsContentObj.getString("msg");
                                        shortToast(MsgLgoinActivity.this, message);
                                    }
                                }
                            } catch (JSONException e) {
                                verificateCodeDialog.dismiss();
                                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;
                        // Captcha check reply: on success the dialog closes and the SMS request is
                        // sent with the same fields as the get-code button.
                        case 88:
                            try {
                                result = jsContentObj.getString("result");
                                if (result != null && result.equals("1")) {
                                    verificateCodeDialog.dismiss();
                                    String flag = "2";
                                    String smsCat = "100";
                                    Map<String, String> maps = new HashMap<String, String>();
                                    maps.put("type", flag);
                                    maps.put("sendType", smsCat);
                                    CallUtils.sendSMS call = RetrofitUtils.createApi(MsgLgoinActivity.this, CallUtils.sendSMS.class);
                                    RetrofitUtils.Request(mContext, 23,
                                            call.getCall(phoneEditText.getText().toString().trim(), "41", maps), handler);
                                    showWaitingView();
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                } else {
                                    String message = jsContentObj.getString("msg");
                                    verificateCodeDialog.showError(message);
                                    // For results "3" or "2" a new image is fetched along with the
                                    // error; other failures keep the current image.
                                    if ("3".equals(result) || "2".equals(result)) {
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loOption:
                Intent intent1 = new Intent(this, registerActivity1.class);
                // Request code 2 is matched in onActivityResult, where result 1 closes this screen
                // as well.
                startActivityForResult(intent1, 2);
                break;
            case R.id.btnBack:
                finish();
                break;
            case R.id.phone_ivItemDelete:
                phoneEditText.setText("");
                break;
            case R.id.btnGet:
                // Both the code and the login paths check the trimmed phone: empty first, then its
                // format through MyUtil.isMobile.
                if (MyUtil.isEmpty(phoneEditText.getText().toString().trim())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!MyUtil.isMobile(phoneEditText.getText().toString().trim())) {
                    Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
                    return;
                }
                // With the captcha flag set, the SMS is sent only after a captcha passes, by way
                // of the 87 and then 88 replies.
                if (MyGlobal.HAVE_SMSVERIFICATE) {
                    showWaitingView();
                    getImageValidateCode();
                } else {
                    // The type, sendType and other literal fields are identical in all three
                    // places that send the SMS request.
                    String flag = "2";
                    String smsCat = "100";
                    Map<String, String> maps = new HashMap<String, String>();
                    maps.put("type", flag);
                    maps.put("sendType", smsCat);
                    CallUtils.sendSMS call = RetrofitUtils.createApi(this, CallUtils.sendSMS.class);
                    RetrofitUtils.Request(mContext, 23,
                            call.getCall(phoneEditText.getText().toString().trim(), "41", maps), handler);
                    showWaitingView();
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                break;
            case R.id.btnLogin:
                if (MyUtil.isEmpty(phoneEditText.getText().toString().trim())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!MyUtil.isMobile(phoneEditText.getText().toString().trim())) {
                    Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Login needs a non-empty code; smsId is whatever the last send-SMS reply in this
                // activity stored, or null if none arrived.
                if (MyUtil.isEmpty(codeEditText.getText().toString().trim())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
                    return;
                }
                CallUtils.smsLoginUser call1 = RetrofitUtils.createApi(this, CallUtils.smsLoginUser.class);
                RetrofitUtils.Request(mContext, 38,
                        call1.getCall(phoneEditText.getText().toString().trim(), codeEditText.getText().toString().trim(), smsId, MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "41"), handler);
                showWaitingView();
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                break;
            case R.id.dialog_confirm_verificatecode_tv:
                if (verificateEditText == null) {
                    verificateEditText = verificateCodeDialog.getInputEditText();
                }
                // Exactly four characters are required, counted without trimming, so " 123" passes
                // while "12345" is rejected.
                if (verificateEditText.getText().toString().length() != 4) {
                    verificateCodeDialog.showError(getString(R.string.msg_input_four_bit_code));
                    return;
                }
                CallUtils.imageCodeValidate call2 = RetrofitUtils.createApi(this, CallUtils.imageCodeValidate.class);
                RetrofitUtils.Request(mContext, 88,
                        call2.getCall(phoneEditText.getText().toString().trim(), verificateEditText.getText().toString(), "41", "100"), handler);
                // handler clears this loading state on any reply.
                verificateCodeDialog.showLoading();
                break;
        }
    }

    /**
     * Requests a captcha image (reply type 87) for the current trimmed phone number and shows the
     * dialog's loading state until handler receives the reply.
     */
    private void getImageValidateCode() {
        CallUtils.getImageValidateCode call = RetrofitUtils.createApi(this, CallUtils.getImageValidateCode.class);
        RetrofitUtils.Request(mContext, 87,
                call.getCall(phoneEditText.getText().toString().trim(), "41", "100"), handler);
        verificateCodeDialog.showLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only registration (request 2) returning 1 closes this screen; other results leave it
        // open.
        switch (requestCode) {
            case 2:
                switch (resultCode) {
                    case 1:
                        finish();
                        break;
                }
                break;
        }
    }

}
