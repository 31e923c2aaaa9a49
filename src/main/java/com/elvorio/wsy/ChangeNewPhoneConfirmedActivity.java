/*
 * Runs the screen where a logged-in user enters a new phone number, gets an SMS code for it and
 * submits that code to move the account to the new number. Clicks in onClick check the input and
 * start Retrofit requests, each tagged with an integer type (23 SMS send, 26 phone change, 87
 * image-code fetch, 88 image-code check). Every reply comes back to the single handler, which
 * branches on that tag. When the server asks for a picture check, the flow goes through the
 * image-code dialog first: fetch (87), the user types four characters, check (88), then the SMS
 * send (23) runs. A successful send starts a one-second countdown on timer_handler that keeps the
 * get-code button disabled, and a successful change logs the user out; smsId, remainTime and the
 * cached dialog views carry state between these steps.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.dlg.VerificateCodeDialog;
import com.tencent.smtt.sdk.CookieSyncManager;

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
 * The activity itself is the click listener for the get-code, next and back buttons. It is also
 * passed to the image-code dialog, and onClick handles that dialog's confirm view id.
 */
public class ChangeNewPhoneConfirmedActivity extends UIBaseActivity {
    EditText etPhone, etCode;
    Button btnGet;
    InputMethodManager imm;

    /**
     * Used only as the Message.what tag that marks countdown ticks, not as a delay. The delays are
     * the literal 1000 and TIMER_INTERVAL.
     */
    private static final int REFRESH_TIME = 1000;

    /**
     * Filled from a successful type 23 reply and sent back with the code in the type 26 change
     * request. It stays null until some send succeeds.
     */
    private String smsId;
    /**
     * Seconds left on the countdown. It is reset from initRemainTime when a send succeeds and
     * lowered by one on each tick.
     */
    int remainTime = 60;

    /**
     * Countdown length, first read from global config in onCreate and then replaced by the
     * server's secondsSmsNum on every successful send. Both paths fall back to 60.
     */
    private int initRemainTime = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_new_phone_confirmed);
        // A missing key (JSONException), zero or a negative value all give 60. For example,
        // secondsSmsNum = 0 becomes 60.
        try {
            // 短信发送后，显示的剩余发送时间
            initRemainTime = MyGlobal.SMS_SEND_TIME.getInt("secondsSmsNum");
            if (initRemainTime <= 0) {
                initRemainTime = 60;
            }
        } catch (JSONException e) {

            e.printStackTrace();
            initRemainTime = 60;
        }
        // The button text does not change here; it only shows the countdown after a send succeeds.
        remainTime = initRemainTime;
        // 初始化
        ((Button) findViewById(R.id.btnGet)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.btnBack))
                .setOnClickListener(this);
        ((Button) findViewById(R.id.next)).setOnClickListener(this);

        // The progress overlay is raised above the other views so that it covers them when shown,
        // and it starts hidden.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etCode = (EditText) findViewById(R.id.activity_input_phone_et);
        btnGet = (Button) findViewById(R.id.btnGet);
        btnGet.setTextColor(getResources().getColor(R.color.white));
        btnGet.setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_new_phone);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Created once and reused for every image-code round. Its input and image views are looked
        // up lazily later.
        verificateCodeDialog = new VerificateCodeDialog(this, this);

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Each validation failure shows a toast and breaks
        // out before any request is made.
        switch (v.getId()) {
            case R.id.btnGet:
                // The trimmed phone is checked for emptiness first and for format second, so an
                // empty field gets the "enter phone" message rather than the format one.
                if (MyUtil.isEmpty(etPhone.getText().toString().trim())) {
                    Toast.makeText(mContext,
                            getString(R.string.msg_qingshuru_shoujihaoma),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!MyUtil.isMobile(etPhone.getText().toString().trim())) {
                    Toast.makeText(mContext,
                            getString(R.string.msg_shoujihaoma_buzhengque),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                // The global flag is set by an earlier -203 reply to a send. While it is set, the
                // button fetches an image code instead of sending the SMS, so the picture must be
                // solved first.
                if (MyGlobal.HAVE_SMSVERIFICATE) { // 有图形验证码时需要再次通过图形验证码验证
                    showWaitingView();
                    getImageValidateCode();
                }

                else if (MyGlobal.HAVE_SMSVERIFICATE) {   //需要短信验证
                    showWaitingView();
                    getImageValidateCode();
                } else { // 直接发送短信
                    // Direct send: the reply arrives at handler tagged 23, which stores smsId and
                    // starts the countdown.
                    Map m = new HashMap();
                    m.put("type", "1"); // = 1（验证码和动态密码登陆）
                    m.put("sendType", "401"); // = 401（验证码和动态密码登陆）
                    CallUtils.sendSMS sendSMSapi = RetrofitUtils.createApi(ChangeNewPhoneConfirmedActivity.this, CallUtils.sendSMS.class);
                    // The integer passed here is what the handler reads back as "type" to choose
                    // the reply branch.
                    RetrofitUtils.Request(mContext, 23,
                            sendSMSapi.getCall(etPhone.getText().toString().trim(), "41", m), handler);

                    showWaitingView();
                }

                break;
            // The checks run in order (code present, phone present, phone format), and only the
            // first failure is reported.
            case R.id.next:
                if (MyUtil.isEmpty(etCode.getText().toString().trim())) {
                    Toast.makeText(mContext,
                            getString(R.string.msg_qingshuru_yanzhengma),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (MyUtil.isEmpty(etPhone.getText().toString().trim())) {
                    Toast.makeText(mContext,
                            getString(R.string.msg_qingshuru_shoujihaoma),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!MyUtil.isMobile(etPhone.getText().toString().trim())) {
                    Toast.makeText(mContext,
                            getString(R.string.msg_shoujihaoma_buzhengque),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                // Sends the user token, the push client id stored under the secure preference key
                // "wsy_getui_cid", the typed code, the smsId from the latest send and the new
                // phone. The reply is tagged 26.
                CallUtils.changeUserPhone changeUserPhoneApi = RetrofitUtils.createApi(ChangeNewPhoneConfirmedActivity.this, CallUtils.changeUserPhone.class);
                RetrofitUtils.Request(mContext, 26,
                        changeUserPhoneApi.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), etCode.getText().toString().trim(),
                                smsId, etPhone.getText().toString().trim(), "41"), handler);

                showWaitingView();
                break;
            case R.id.btnBack:
                // Uses the clicked view's window token to hide the keyboard, then closes the
                // screen without any request.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                this.finish();
                break;

            // 图形验证码对话框文本点击（确定）
            case R.id.dialog_confirm_verificatecode_tv:
                // The dialog's input field is fetched once and cached in the field for later
                // clicks.
                if (verificateEditText == null) {
                    verificateEditText = verificateCodeDialog.getInputEditText();
                }
                // Exactly four characters are required, counted without trimming. For example,
                // "12a" (length 3) shows the error inside the dialog and sends nothing.
                if (verificateEditText.getText().toString().length() != 4) {
                    verificateCodeDialog.showError(getString(R.string.msg_input_four_bit_code));
                    break;
                } else {
                    CallUtils.imageCodeValidate imageCodeValidateApi = RetrofitUtils.createApi(ChangeNewPhoneConfirmedActivity.this, CallUtils.imageCodeValidate.class);
                    // The reply is tagged 88. The dialog shows its own loading state instead of
                    // the page overlay while the request runs.
                    RetrofitUtils.Request(mContext, 88,
                            imageCodeValidateApi.getCall(etPhone.getText().toString().trim(), verificateEditText.getText().toString(), "41", "401"), handler);

                    verificateCodeDialog.showLoading();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取图形验证码
     */
    private void getImageValidateCode() {
        // Called from the get-code button, from a -203 send reply, from a tap on the code image
        // and from 88 replies with result "2" or "3". The reply is tagged 87, and the dialog is
        // only shown once that reply succeeds.
        CallUtils.getImageValidateCode getImageValidateCodeApi = RetrofitUtils.createApi(ChangeNewPhoneConfirmedActivity.this, CallUtils.getImageValidateCode.class);
        RetrofitUtils.Request(mContext, 87,
                getImageValidateCodeApi.getCall(etPhone.getText().toString().trim(), "41", "401"), handler);

        verificateCodeDialog.showLoading();
    }

    /**
     * Receives the replies to every request in this screen. msg.getData() carries "type" (the
     * request tag), "state" and "content" (the raw body).
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Replies are ignored when the base context is gone.
            if (ChangeNewPhoneConfirmedActivity.this.mContext != null) {
                // Both the page overlay and the dialog's loading state are cleared for every
                // reply, before any branching, so no request leaves a spinner behind.
                hideWaitingView();
                if (verificateCodeDialog != null) {
                    verificateCodeDialog.hideLoading();
                }
                int type = msg.getData().getInt("type"); // 请求的类型
                int state = msg.getData().getInt("state"); // 返回的状态：0（表示成功）,
                // 1（表示网络请求错误）,2（数据解析错误）
                String response = msg.getData().getString("content"); // 返回的内容

                // 获取响应状态
                JSONObject jsContentObj = null;

                // Only state 1 from the bundle is kept. Any other value is replaced by 2 and then
                // by 0 only if the body parses as a JSON object. For example, state 0 with body
                // "abc" ends as 2 and shows the content error.
                if (state == 1) { // 网络请求错误
                } else {
                    state = 2;
                    try {
                        jsContentObj = new JSONObject(response);
                        state = 0;
                    } catch (Exception e) {
                    }
                }

                // On a network or parse failure the image dialog is also dismissed, so the user
                // restarts from the get-code button.
                if (state == 1) {// 网络请求错误
                    Toast.makeText(mContext, R.string.error_msg_network,
                            Toast.LENGTH_SHORT).show();
                    if (verificateCodeDialog != null) {
                        verificateCodeDialog.dismiss();
                    }
                } else if (state == 2) { // 数据解析错误
                    Toast.makeText(mContext, R.string.error_msg_content,
                            Toast.LENGTH_SHORT).show();
                    if (verificateCodeDialog != null) {
                        verificateCodeDialog.dismiss();
                    }
                } else {
                    String result;
                    switch (type) {
                        // A result of "1" is success. "-203" sets the global flag and fetches an
                        // image code, so later button presses also go through the picture check.
                        // Any other result shows the server's msg.
                        case 23: // 获取验证码
                            // 解析查询结果
                            try {
                                result = jsContentObj.getString("result");
                                if (result == null || !result.equals("1")) { // 动态码数量异常

                                    if("-203".equals(result))
                                    {//需要进一步采取图形验证码验证操作
                                        MyGlobal.HAVE_SMSVERIFICATE = true;
                                        getImageValidateCode();
                                    }
                                    else
                                    {
                                        String txt = jsContentObj.getString("msg");
                                        Toast.makeText(mContext, txt, Toast.LENGTH_SHORT).show();
                                    }
                                    // Leaves the switch without storing smsId or starting the
                                    // countdown.
                                    break;
                                }

                                // A missing smsId or msg throws JSONException, which shows the
                                // content error and leaves the button enabled with no countdown.
                                smsId = jsContentObj.getString("smsId");

                                /**
                                 * 显示系统的返回提示信息，以方便服务器端调整提示内容。
                                 */
                                String txt = jsContentObj.getString("msg");
                                Toast.makeText(mContext, txt, Toast.LENGTH_SHORT)
                                        .show();

                                // The button stays disabled until showRemainTime sees zero. For
                                // example, secondsSmsNum = 90 shows 90, then 89 a second later,
                                // and so on.
                                btnGet.setEnabled(false);
                                try {
                                    // 短信发送后，显示的剩余发送时间，如果不能获取到服务器的短信发送时间，则按原默认值显示
                                    initRemainTime = jsContentObj.getInt("secondsSmsNum");
                                    if (initRemainTime <= 0) {
                                        initRemainTime = 60;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    initRemainTime = 60;
                                }
                                // initRemainTime keeps the server's value, so the field holds the
                                // length from the latest send.
                                remainTime = initRemainTime;
                                showRemainTime();
                                // Schedules the first tick one second out; timer_handler schedules
                                // each later tick itself.
                                Message msg2 = Message.obtain();
                                msg2.what = REFRESH_TIME;
                                timer_handler.sendMessageDelayed(msg2, 1000);
                            } catch (JSONException e) {
                                Toast.makeText(mContext,
                                        R.string.error_msg_content,
                                        Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }

                            break;
                        // On "1", the new phone is set on the in-memory user, saved through
                        // MyUtil, and written to the local database row keyed by the user's index.
                        // The server's msg is shown with a prompt to log in again appended.
                        case 26: // 更改手机号
                            try {
                                result = jsContentObj.getString("result");
                                if (result != null && result.equals("1")) {

                                    myglobal.user.setUserPhone(etPhone.getText()
                                            .toString().trim());
                                    MyUtil.saveUserPhoneInfo(mContext);

                                    // 保存手机号信息到本地
                                    DBUtil.updateUserPhone(mContext,myglobal.user.getUserIdx(), myglobal.user.getUserPhone());

                                    Toast.makeText(mContext,jsContentObj.getString("msg")+"，请重新登录",
                                            Toast.LENGTH_SHORT).show();

                                    // 退出直接去登陆界面
                                    CookieSyncManager.createInstance(mContext);
                                    CookieManager.getInstance().removeAllCookie();

                                    // The stored password is cleared and logout runs before the
                                    // screen finishes, which matches the re-login prompt in the
                                    // toast.
                                    MyUtil.clearUserPassword(mContext);
                                    MyUtil.processLogout(mContext);

                                    ChangeNewPhoneConfirmedActivity.this.finish();
                                } else {
                                    String errorTxt = jsContentObj
                                            .getString("msg");
                                    Toast.makeText(mContext, errorTxt,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(mContext,
                                        R.string.error_msg_content,
                                        Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;

                        // Any result other than "1" closes the dialog. On "-2" the global flag is
                        // cleared and the SMS is sent directly, tagged 23; other results show the
                        // server's msg.
                        case 87: // 获取图形验证码
                            // 解析查询结果
                            try {
                                result = jsContentObj.getString("result");
                                String txt;
                                if (result == null || !result.equals("1")) {
                                    verificateCodeDialog.dismiss();
                                    if("-2".equals(result))
                                    {
                                        MyGlobal.HAVE_SMSVERIFICATE = false;

                                        //直接获取短信验证码
                                        Map m = new HashMap();
                                        m.put("type", "1"); // = 1（验证码和动态密码登陆）
                                        m.put("sendType", "401"); // = 401（验证码和动态密码登陆）

                                        CallUtils.sendSMS sendSMSapi = RetrofitUtils.createApi(ChangeNewPhoneConfirmedActivity.this, CallUtils.sendSMS.class);
                                        RetrofitUtils.Request(mContext, 23,
                                                sendSMSapi.getCall(etPhone.getText().toString().trim(),
                                                        "41", m), handler);

                                        showWaitingView();
                                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                    }
                                    else
                                    {
                                        txt = jsContentObj.getString("msg");
                                        shortToast(ChangeNewPhoneConfirmedActivity.this, txt);
                                    }
                                    break;
                                }

                                // The dialog is shown before the image is decoded, so it is
                                // visible even when the bytes do not form a picture.
                                verificateCodeDialog.show();

                                String strBase64 = jsContentObj
                                        .getString("content");
                                // 将Base64转码的字符串以Bitmap的形式进行图片的显示
                                byte[] b = Base64.decode(strBase64, Base64.DEFAULT);
                                // BitmapFactory returns null for bytes it cannot decode, and
                                // setImageBitmap(null) then leaves the image empty.
                                Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);

                                // The image view is looked up and given its tap listener only
                                // once. A tap fetches a new picture and clears any shown error.
                                if (verificateImageView == null) {
                                    verificateImageView = verificateCodeDialog.getCodeImageView();
                                    verificateImageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            getImageValidateCode();
                                            verificateCodeDialog.hideError();
                                        }
                                    });
                                }
                                verificateImageView.setImageBitmap(bm);
                            } catch (JSONException e) {
                                verificateCodeDialog.dismiss();
                                Toast.makeText(mContext,
                                        R.string.error_msg_content,
                                        Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;
                        // On "1" the dialog closes and the SMS send (type 23) starts. Otherwise
                        // the server's msg appears inside the open dialog, and results "3" or "2"
                        // also fetch a new picture.
                        case 88: // 验证图形验证码
                            try {
                                result = jsContentObj.getString("result");
                                if (result != null && result.equals("1")) {

                                    verificateCodeDialog.dismiss();


                                    //发送短信验证码
                                    Map m2 = new HashMap();
                                    m2.put("type", "1"); // = 1（验证码和动态密码登陆）
                                    m2.put("sendType", "401"); // = 401（验证码和动态密码登陆）

                                    CallUtils.sendSMS sendSMSapi = RetrofitUtils.createApi(ChangeNewPhoneConfirmedActivity.this, CallUtils.sendSMS.class);
                                    RetrofitUtils.Request(mContext, 23,
                                            sendSMSapi.getCall(etPhone.getText().toString().trim(),
                                                    "41", m2), handler);

                                    showWaitingView();
                                } else {
                                    /**
                                     * 显示系统的返回提示信息，以方便服务器端调整提示内容。
                                     */

                                    String txt = jsContentObj.getString("msg");
                                    verificateCodeDialog.showError(txt);
                                    // 以下情况，重新获取验证码
                                    if("3".equals(result) || "2".equals(result)){
                                        getImageValidateCode();
                                    }

                                }
                            } catch (JSONException e) {
                                Toast.makeText(mContext,
                                        R.string.error_msg_content,
                                        Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Delay between countdown ticks after the first, in milliseconds.
     */
    public static final long TIMER_INTERVAL = 1000L;

    /**
     * 显示剩余倒数时间
     */
    private void showRemainTime() {

        // While time remains, the button shows the seconds plus the unit label. At zero it gets
        // its original label back and is enabled again; for example, remainTime 1 ticks to 0 and
        // the button becomes clickable.
        if (remainTime > 0) {
            btnGet.setText(remainTime + getString(R.string.label_miao));
        } else {
            btnGet.setText(getString(R.string.label_duanxin_yanzheng));
            btnGet.setEnabled(true);
        }
    }

    /**
     * 实时刷新剩余时间
     */
    private Handler timer_handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_TIME:
                    // Each tick lowers remainTime first and then redraws. A new tick is queued
                    // only while time is above zero, so the chain stops by itself at zero.
                    if (ChangeNewPhoneConfirmedActivity.this.mContext != null) {
                        // 没有执行结束，继续发消息延时触发
                        remainTime--;
                        showRemainTime();
                        if(remainTime>0) {
                            Message msg2 = Message.obtain();
                            msg2.what = REFRESH_TIME;
                            timer_handler.sendMessageDelayed(msg2, TIMER_INTERVAL);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 界面销毁时停止倒计时
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending tick so that no delayed message touches this screen's views after
        // it is destroyed.
        if (timer_handler != null) {
            timer_handler.removeCallbacksAndMessages(null);
        }
    }

    // 图形验证码插入
    private VerificateCodeDialog verificateCodeDialog;

    /**
     * Cached from the dialog on the first confirm click and reused for the rest of the screen's
     * life.
     */
    private EditText verificateEditText;

    /**
     * Cached on the first successful image fetch, together with its tap-to-refresh listener.
     */
    private ImageView verificateImageView;

}
