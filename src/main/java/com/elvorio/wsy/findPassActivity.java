/*
 * Runs a screen that resets or changes a password by SMS code. It checks the phone number and
 * requests an SMS code, sometimes after an image-code dialog. It then sends the new password as an
 * MD5 hash, together with the typed code and the smsId from the SMS reply. onClick starts each
 * network call through RetrofitUtils.Request with a numeric type (23 send SMS, 24 submit password,
 * 87 fetch image code, 88 check image code), and the shared handler dispatches every reply on that
 * type. Replies can chain: a 23 reply of "-203" starts an 87 fetch, and a passed 88 or an 87 reply
 * of "-2" starts a new 23 request. After a successful 23 reply, timer_handler counts remainTime
 * down once a second and keeps btnGet disabled until it reaches zero.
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
import org.selrivo.MD5Util;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class findPassActivity extends UIBaseActivity {

    /**
     * Delay in milliseconds between countdown ticks. Each tick lowers remainTime by one, so the
     * button label counts whole seconds.
     */
    public static final long TIMER_INTERVAL = 1000;
    /**
     * Message.what value that marks a countdown tick for timer_handler. It is an id, not a
     * duration, even though it equals TIMER_INTERVAL.
     */
    private static final int REFRESH_TIME = 1000;
     EditText etPhone;
     EditText etCode;
     EditText etPassword;
     EditText etPassConfirm;
     Button btnGet;
    /**
     * Seconds left before btnGet is enabled again. It is reset from initRemainTime whenever a 23
     * reply succeeds.
     */
    int remainTime = 60;
    /**
     * Countdown length in seconds. It comes from the secondsSmsNum value when that is present and
     * positive, and is 60 otherwise.
     */
    private int initRemainTime = 60;
    /**
     * Id from the last successful 23 reply, sent with the password in the 24 request. It is
     * cleared on every btnGet press, so a submit made before the next 23 reply sends an empty id.
     */
    String smsId = "";
    /**
     * Read from the "pwd" intent extra. Values 1 and 2 pick different title and button texts, and
     * 2 also rewrites the locally stored password after a successful reset.
     */
    int mode = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pass);
        // A missing or non-int secondsSmsNum in MyGlobal.SMS_SEND_TIME, or a value of zero or
        // below, falls back to 60 seconds. For example, 0 becomes 60 and 90 stays 90.
        try {
            initRemainTime = MyGlobal.SMS_SEND_TIME.getInt("secondsSmsNum");
            if(initRemainTime<=0){
                initRemainTime = 60;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            initRemainTime = 60;
        }
        this.remainTime = this.initRemainTime;
        ((Button) findViewById(R.id.btnGet)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnOK)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

        // The progress overlay is brought to the front so that showWaitingView draws it over the
        // form. It stays hidden until a request starts.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);

        etPhone = (EditText) findViewById(R.id.etPhone);
        etCode = (EditText) findViewById(R.id.etCode);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassConfirm = (EditText) findViewById(R.id.etPassConfirm);
        btnGet = (Button) findViewById(R.id.btnGet);
        btnGet.setTextColor(getResources().getColor(R.color.white));
        // The starting intent must carry an extras bundle. A missing "pwd" key reads as 0, which
        // matches neither branch and leaves the layout's own title and button text.
        this.mode = getIntent().getExtras().getInt("pwd");
        if(mode==1){
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_wangji_mima);
        }else if(mode==2){
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_xiugai_miam);
            ((Button) findViewById(R.id.btnOK)).setText(R.string.label_queren_xiugai);
        }
        // The dialog takes this activity as its click listener, so its confirm button reaches
        // onClick as dialog_confirm_verificatecode_tv.
        this.verificateCodeDialog = new VerificateCodeDialog(this, this);

    }

    @Override public void onClick(View v) {
        // Each branch validates its input first and shows a toast on the first failure. Requests
        // go out only from the final else branches.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnGet:
                if (MyUtil.isEmpty(etPhone.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
                } else if (!MyUtil.isMobile(etPhone.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    smsId = "";

                    // While MyGlobal.HAVE_SMSVERIFICATE is set, an image code must be passed first
                    // through request 87. Otherwise the SMS is requested directly as type 23.
                    if (MyGlobal.HAVE_SMSVERIFICATE) {
                            /*实时监测是否需要进行短信验证码验证*/
                        showWaitingView();
                        getImageValidateCode();
                    }else if (MyGlobal.HAVE_SMSVERIFICATE) {
                        showWaitingView();
                        getImageValidateCode();
                    }else{

                        CallUtils.sendSMS sendSMS = RetrofitUtils.createApi(this, CallUtils.sendSMS.class);
                        Map<String, String> map = new HashMap<>();
                        map.put("type","2");//短信用途
                        map.put("sendType","300");//发送渠道
                        // Type 23 tags this request so that handler routes its reply to the SMS
                        // branch, which starts the countdown on success.
                        RetrofitUtils.Request(mContext, 23, sendSMS.getCall(etPhone.getText().toString().trim(),"41",map), handler);
                        showWaitingView();
                    }

                }
                break;
            case R.id.btnOK:
                // Checks stop at the first failure, in this order: phone empty, phone format, code
                // empty, password empty, confirmation mismatch, length under 6. For example,
                // "abc12" typed twice passes the match check but is rejected by the length check.
                if (MyUtil.isEmpty(etPhone.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
                } else if (!MyUtil.isMobile(etPhone.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
                } else if (MyUtil.isEmpty(etCode.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
                } else  if (MyUtil.isEmpty(etPassword.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT).show();
                } else  if (!etPassword.getText().toString().equals(etPassConfirm.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_ninshurudemima_buyidao), Toast.LENGTH_SHORT).show();
                }else  if (etPassword.getText().toString().length()<6) {
                    Toast.makeText(mContext, getString(R.string.msg_min_password), Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    CallUtils.findUserPass post = RetrofitUtils.createApi(this, CallUtils.findUserPass.class);

                    // Only the MD5 hash from MD5Util.MD5LC is sent, not the typed password. Type
                    // 24 routes the reply to the reset branch of handler.
                    RetrofitUtils.Request(mContext, 24, post.getCall(etPhone.getText().toString(), MD5Util.MD5LC(etPassword.getText().toString()), etCode.getText().toString(),smsId,"41"), handler);
                    showWaitingView();
                }

                break;
            case R.id.dialog_confirm_verificatecode_tv:
                /*弹框页面的确认按钮点击事件*/
                if (this.verificateEditText == null){
                    verificateEditText = verificateCodeDialog.getInputEditText();//验证码输入框
                }

                String Code = verificateEditText.getText().toString();
                // Exactly four characters are required. Any other length shows an error inside the
                // dialog and sends nothing.
                if (Code.length() != 4) {
                    verificateCodeDialog.showError(getString(R.string.msg_input_four_bit_code));
                    return;
                } else {
                    CallUtils.imageCodeValidate post = RetrofitUtils.createApi(this, CallUtils.imageCodeValidate.class);
                    // Sent as type 88. Its reply either closes the dialog and requests the SMS, or
                    // shows the server's message in the dialog.
                    RetrofitUtils.Request(mContext, 88, post.getCall(etPhone.getText().toString().trim(), verificateEditText.getText().toString(),"41","300"), handler);
                    verificateCodeDialog.showLoading();
                }
                break;
        }
    }

    /**
     * Receives every network reply. The bundle carries "type" (the request id), "state" (1 marks a
     * network failure) and "content" (the response body). The overlay and the dialog's loading
     * state are cleared first for every reply, whatever its outcome.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Replies are dropped without any UI change once mContext is null.
            if (mContext != null) {
                hideWaitingView();
                if (verificateCodeDialog != null) {
                    verificateCodeDialog.hideLoading();
                }

                int type = msg.getData().getInt("type");
                int state = msg.getData().getInt("state");
                String str = msg.getData().getString("content");
                // Any state other than 1 is decided by parsing the content. A body that parses as
                // JSON continues as state 0, and one that throws stays at 2 and gets the
                // content-error toast.
                if (state != 1) {
                    state = 2;
                    JSONObject result = null;
                    try {
                        result = new JSONObject(str);
                        if (result == null) {
                            state = 2;
                        } else {
                            state = 0;
                        }

                    } catch (Exception e) {
                    }
                }
                // Both failure cases close the image-code dialog, so the next attempt starts again
                // from btnGet.
                if (state == 1) {
                    Toast.makeText(findPassActivity.this.mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    if (verificateCodeDialog != null) {
                        verificateCodeDialog.dismiss();
                    }
                } else if (state == 2) {
                    Toast.makeText(findPassActivity.this.mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    if (verificateCodeDialog != null) {
                        verificateCodeDialog.dismiss();
                    }
                } else {
                    String result = "";
                    String msg1 = "";
                    try {
                        JSONObject jsContentObj = null;
                        switch (type) {
                            case 23:
                                // On result "1", the smsId and message are taken from the reply,
                                // focus moves to the code field and btnGet stays disabled until
                                // the countdown ends.
                                jsContentObj = new JSONObject(str);
                                result = jsContentObj.getString("result");
                                if (result!=null&&result.equals("1")) {
                                    smsId = jsContentObj.getString("smsId");
                                    msg1 = jsContentObj.getString("msg");
                                    Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
                                    etCode.requestFocus();
                                    btnGet.setEnabled(false);
                                    try {
                                        // Same fallback as in onCreate: the reply's secondsSmsNum
                                        // replaces initRemainTime, and missing or non-positive
                                        // values become 60.
                                        initRemainTime = jsContentObj.getInt("secondsSmsNum");
                                        if(initRemainTime<=0){
                                            initRemainTime = 60;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        initRemainTime = 60;
                                    }
                                    remainTime = initRemainTime;
                                    showRemainTime();
                                    // The first tick is posted one TIMER_INTERVAL later, so the
                                    // full count stays on the label for one second before it
                                    // drops.
                                    Message message = Message.obtain();
                                    message.what = REFRESH_TIME;
                                    timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);

                                }else if("-203".equals(result)){
                                    MyGlobal.HAVE_SMSVERIFICATE = true;
                                    getImageValidateCode();
                                }else {
                                    msg1 = jsContentObj.getString("msg");
                                    Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 24:
                                jsContentObj = new JSONObject(str);
                                result = jsContentObj.getString("result");
                                if (result!=null&&result.equals("1")) {
                                    msg1 = jsContentObj.getString("msg");
                                    Toast.makeText(mContext, msg1 + "，请重新登录", Toast.LENGTH_SHORT).show();
                                    // In mode 2, the same hash sent in the 24 request is written
                                    // to the in-memory user and the local database before the
                                    // session is logged out.
                                    if(mode==2){
                                        myglobal.user.setUserPassword(MD5Util.MD5LC(etPassword.getText().toString()));
                                        DBUtil.updateUserPass(mContext, myglobal.user.getUserIdx(), myglobal.user.getUserPassword());
                                        MyUtil.saveUserPasswordInfo(mContext);
                                        MyUtil.clearUserPassword(mContext);
                                        MyUtil.processLogout(mContext);
                                    }
                                    // RESULT_OK lets the calling screen know the reset succeeded
                                    // before this screen closes.
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    msg1 = jsContentObj.getString("msg");
                                    Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 87://获取图片验证码
                                jsContentObj = new JSONObject(str);
                                result = jsContentObj.getString("result");
                                if (result != null && result.equals("1")) {
                                    //显示图片验证码弹框
                                    verificateCodeDialog.show();
                                    String content = jsContentObj.getString("content");
                                    // The content field holds a Base64 image, which is decoded
                                    // into a Bitmap for the dialog.
                                    byte[] decode = Base64.decode(content, Base64.DEFAULT);
                                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                                    // The image view is cached, so its click listener is attached
                                    // only once. Tapping the image requests a new one and clears
                                    // any shown error.
                                    if (verificateImageView == null){
                                        /*点击换取验证码*/
                                        verificateImageView = verificateCodeDialog.getCodeImageView();
                                        verificateImageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                getImageValidateCode();
                                                verificateCodeDialog.hideError();
                                            }
                                        });
                                    }
                                    verificateImageView.setImageBitmap(imageBitmap);
                                } else {
                                    verificateCodeDialog.dismiss();
                                    // A "-2" reply turns the image-code step off and requests the
                                    // SMS directly, with the same parameters as the path in
                                    // onClick.
                                    if("-2".equals(result)){
                                        MyGlobal.HAVE_SMSVERIFICATE = false;
                                            /*尝试直接发送短信验证码*/
                                        Map<String, String> map = new HashMap<>();
                                        map.put("type","2");//短信用途
                                        map.put("sendType","300");//发送渠道
                                        CallUtils.sendSMS sendSMS = RetrofitUtils.createApi(findPassActivity.this, CallUtils.sendSMS.class);
                                        RetrofitUtils.Request(mContext, 23, sendSMS.getCall(etPhone.getText().toString().trim(),"41",map), handler);
                                        showWaitingView();
                                    }else{
                                        msg1 = jsContentObj.getString("msg");
                                        shortToast(findPassActivity.this,msg1);
                                    }

                                }
                                break;
                            case 88://图片验证码验证
                                jsContentObj = new JSONObject(str);
                                result = jsContentObj.getString("result");
                                // A passed image code closes the dialog and requests the SMS with
                                // the same parameters as the direct path.
                                if (result != null && result.equals("1")) {
                                    verificateCodeDialog.dismiss();
                                    /*尝试直接发送短信验证码*/
                                    Map<String, String> map = new HashMap<>();
                                    map.put("type","2");//短信用途
                                    map.put("sendType","300");//发送渠道
                                    CallUtils.sendSMS sendSMS = RetrofitUtils.createApi(findPassActivity.this, CallUtils.sendSMS.class);
                                    RetrofitUtils.Request(mContext, 23, sendSMS.getCall(etPhone.getText().toString().trim(),"41",map), handler);
                                    showWaitingView();
                                } else {
                                    msg1 = jsContentObj.getString("msg");
                                    verificateCodeDialog.showError(msg1);
                                    // For results "2" and "3", a fresh image is also fetched, so
                                    // the next entry is checked against a new image.
                                    if ("3".equals(result)||"2".equals(result)) {
                                        /*刷新验证码*/
                                        getImageValidateCode();
                                    }
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        // An 87 reply that fails parsing also dismisses the dialog. Other types
                        // keep the dialog as it is and only show the toast.
                        if(type==87){
                            verificateCodeDialog.dismiss();
                        }
                        Toast.makeText(findPassActivity.this.mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Requests a new image code as type 87 and puts the dialog into its loading state. handler
     * clears that state when any reply arrives.
     */
    private void getImageValidateCode() {
        CallUtils.getImageValidateCode post = RetrofitUtils.createApi(this, CallUtils.getImageValidateCode.class);
        RetrofitUtils.Request(mContext, 87, post.getCall(etPhone.getText().toString().trim(),"41","300"), handler);
        verificateCodeDialog.showLoading();
    }


    /**
     * Created in onCreate. onClick, handler and getImageValidateCode all use it, so they depend on
     * onCreate having run.
     */
    private VerificateCodeDialog verificateCodeDialog;
    private ImageView verificateImageView;//验证码图
    private EditText verificateEditText;//验证码输入框
    /**
     * Each REFRESH_TIME message lowers remainTime, updates the label, and posts the next tick only
     * while remainTime is above zero. Starting at 60, the 60th tick reaches 0: showRemainTime
     * restores the label and enables btnGet, and no further tick is posted.
     */
    private Handler timer_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_TIME:
                    // The countdown stops here without posting another tick once mContext is null.
                    if (mContext == null) {
                        return;
                    }
                    remainTime -= 1;
                    showRemainTime();
                    if (remainTime > 0) {
                        Message message = Message.obtain();
                        message.what = REFRESH_TIME;
                        timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed so that none run after the activity is destroyed.
        if (timer_handler != null) {
            timer_handler.removeCallbacksAndMessages(null);
        }
    }



    /**
     * Above zero, the button shows the remaining seconds followed by label_miao, so 42 gives "42"
     * plus that text. At zero, the button gets label_duanxin_yanzheng back and is enabled again.
     */
    private void showRemainTime() {
        if (remainTime > 0) {
            btnGet.setText(remainTime + getString(R.string.label_miao));
        } else {
            btnGet.setText(getString(R.string.label_duanxin_yanzheng));
            btnGet.setEnabled(true);
        }
    }



}
