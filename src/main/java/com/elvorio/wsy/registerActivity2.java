/*
 * Second step of phone registration. It shows the phone number passed in from the previous step,
 * blocks a new SMS request until a countdown ends, checks the form and sends the registration
 * request. Every network reply comes back through one Handler, which switches on the request type
 * in the message bundle: 39 registers, 23 sends the SMS, 87 fetches an image code and 88 checks
 * it. A "-203" reply to the SMS request switches to an image-code dialog, and a passed image check
 * sends the SMS again. The countdown is a self-rescheduling message on a second Handler, and
 * remainTime and smsId are shared by both handlers and onClick.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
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
import com.loopj.android.http.RequestParams;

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
import org.selrivo.widget.EditTextByteFilter;

public class registerActivity2 extends UIBaseActivity {
    EditText etPass, etPassAgain, etLinkMan, etCode, etNickname;
    Button btnGet;
    TextView tvPhone;
    String phone;
    /**
     * Starts from the intent extra and is replaced by each successful SMS reply. showRemainTime
     * sets it to "" when the countdown reaches zero, and it is sent with the registration request.
     */
    String smsId;
    /**
     * Seconds left before the Get button is enabled again. Each timer tick lowers it by one, and
     * it is reset from initRemainTime whenever a countdown starts.
     */
    int remainTime = 60;
    /**
     * Used only as the message what code for a countdown tick; the delay itself comes from
     * TIMER_INTERVAL.
     */
    private static final int REFRESH_TIME = 1000;
    public static final long TIMER_INTERVAL = 1000;
    InputMethodManager imm;
    /**
     * Overwritten from the global SMS_SEND_TIME, a non-zero intent extra or the server's SMS
     * reply, and a parsed value of zero or less falls back to 60.
     */
    private int initRemainTime = 60;// 初始化为60秒
    /**
     * Each tick lowers remainTime once and schedules the next tick only while it is still above
     * zero. Starting at 3, the ticks show 2, 1 and 0; the tick that reaches 0 schedules nothing
     * more, and showRemainTime enables the button.
     */
    private Handler timer_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_TIME:
                    if (mContext != null) {
                        remainTime--;
                        showRemainTime();
                        if (remainTime > 0) {
                            Message m = Message.obtain();
                            m.what = REFRESH_TIME;
                            timer_handler.sendMessageDelayed(m, TIMER_INTERVAL);
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Handles every network reply. The waiting view and the dialog's loading state are cleared
     * first, whatever the outcome.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (mContext == null) return;
            hideWaitingView();
            if (verificateCodeDialog != null) {
                verificateCodeDialog.hideLoading();
            }

            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");// 1 网络故障 2 内容错误 0 正确
            String response = msg.getData().getString("content");
            JSONObject jsContentObj = null;
            // Unless the reply is marked as a network failure, the state is decided again by
            // parsing the content. A parse error gives 2 and a parsed object gives 0, so the
            // incoming value is replaced in both cases.
            if (state != 1) {
                try {
                    jsContentObj = new JSONObject(response);
                    if (jsContentObj != null) {
                        state = 0;
                    } else {
                        state = 2;
                    }
                } catch (Exception e) {
                    state = 2;
                }
            }

            // On either failure the image-code dialog is dismissed, so it does not stay open after
            // its loading state was cleared.
            if (state == 1) {
                Toast.makeText(mContext, R.string.error_msg_network,
                        Toast.LENGTH_SHORT).show();
                if (verificateCodeDialog != null) {
                    verificateCodeDialog.dismiss();
                }
            } else if (state == 2) {
                Toast.makeText(mContext, R.string.error_msg_content,
                        Toast.LENGTH_SHORT).show();
                if (verificateCodeDialog != null) {
                    verificateCodeDialog.dismiss();
                }
            } else {
                String result;
                switch (type) {
                    // register user
                    case 39:
                        try {
                            result = jsContentObj.getString("result");
                            if (result != null && result.equals("1")) {
                                // Stored credentials and the previous session are cleared before
                                // the new user's properties are loaded from userInfo and saved.
                                MyUtil.clearUserPassword(mContext);
                                MyUtil.processLogoutWithoutLogin(mContext);
                                myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
                                // Stores the same MD5LC hash of the password field that onClick
                                // sent in the registration request.
                                myglobal.user.setUserPassword(MD5Util.MD5LC(etPass.getText().toString()));

                                MyUtil.saveUserInfo(mContext);
                                DBUtil.updateUser(mContext, myglobal.user, true);

                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

                                UtilsMe.setIsLogin(mContext, true);
                                Utils.hideKeyboard(mContext, etNickname);
                                Utils.hideKeyboard(mContext, etPass);
                                Utils.hideKeyboard(mContext, etPassAgain);
                                Utils.hideKeyboard(mContext, etLinkMan);
                                // Opening the main screen is delayed 200 ms, until after the
                                // keyboard hide calls above have been issued.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        goMainActivity();
                                    }
                                }, 200);
                            } else {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content,
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    // send SMS
                    case 23:
                        try {
                            result = jsContentObj.getString("result");
                            if (result != null && result.equals("1")) {
                                // The new smsId replaces the one from the intent, so the next
                                // registration request sends the id of the latest SMS.
                                smsId = jsContentObj.getString("smsId");
                                Toast.makeText(
                                        mContext,
                                        getString(R.string.msg_yangzhengma_yifasong),
                                        Toast.LENGTH_SHORT).show();
                                // secondsSmsNum is optional in the reply. If it is missing or at
                                // most zero the countdown uses 60 seconds; a value of 90 counts
                                // down from 90.
                                try {
                                    initRemainTime = jsContentObj
                                            .getInt("secondsSmsNum");
                                    if (initRemainTime <= 0) initRemainTime = 60;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    initRemainTime = 60;
                                }
                                // Send requests start from the Get button flow. That button is
                                // enabled only once remainTime has reached zero and the tick chain
                                // has stopped, so this starts a single new chain.
                                remainTime = initRemainTime;
                                showRemainTime();
                                Message m = Message.obtain();
                                m.what = REFRESH_TIME;
                                timer_handler.sendMessageDelayed(m,
                                        TIMER_INTERVAL);
                                btnGet.setEnabled(false);
                            } else if ("-203".equals(result)) {
                                // Sets the global flag so that later Get presses in onClick go
                                // straight to the image code, then fetches the first image.
                                MyGlobal.HAVE_SMSVERIFICATE = true;
                                getImageValidateCode();
                            } else {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content,
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    // get image validate code
                    case 87:
                        try {
                            result = jsContentObj.getString("result");
                            // The image arrives Base64-encoded in content and is decoded into a
                            // Bitmap. The click listener is attached only the first time; later
                            // replies just swap the bitmap, and tapping the image requests a new
                            // one and clears the dialog's error.
                            if (result != null && result.equals("1")) {
                                verificateCodeDialog.show();
                                String img = jsContentObj.getString("content");
                                byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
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
                                verificateImageView.setImageBitmap(decodedByte);
                            } else {
                                verificateCodeDialog.dismiss();
                                // A "-2" reply clears the global flag and falls back to a direct
                                // SMS request with the same parameters the Get button uses. Its
                                // reply is handled as type 23.
                                if ("-2".equals(result)) {
                                    MyGlobal.HAVE_SMSVERIFICATE = false;
                                    Map<String, String> mainParams = new HashMap<>();
                                    mainParams.put("type", "1");
                                    mainParams.put("sendType", "200");
                                    CallUtils.sendSMS sendSMS = RetrofitUtils.createApi(registerActivity2.this, CallUtils.sendSMS.class);
                                    RetrofitUtils.Request(mContext, 23, sendSMS.getCall(phone, "41", mainParams), handler);
                                    showWaitingView();
                                } else {
                                    String message = jsContentObj.getString("msg");
                                    shortToast(registerActivity2.this, message);
                                }
                            }
                        } catch (JSONException e) {
                            verificateCodeDialog.dismiss();
                            Toast.makeText(mContext, R.string.error_msg_content,
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    // image code validate
                    case 88:
                        try {
                            result = jsContentObj.getString("result");
                            // Once the image code passes, the dialog closes and the SMS request is
                            // sent. Its reply then arrives in the type 23 branch, which starts the
                            // countdown.
                            if (result != null && result.equals("1")) {
                                verificateCodeDialog.dismiss();
                                Map<String, String> mainParams = new HashMap<String, String>();
                                mainParams.put("type", "1");
                                mainParams.put("sendType", "200");
                                CallUtils.sendSMS sendSMS = RetrofitUtils.createApi(registerActivity2.this, CallUtils.sendSMS.class);
                                RetrofitUtils.Request(mContext, 23, sendSMS.getCall(phone, "41", mainParams), handler);
                                showWaitingView();
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            } else {
                                String message = jsContentObj.getString("msg");
                                verificateCodeDialog.showError(message);
                                // Results "3" and "2" also load a fresh image after the error is
                                // shown. Other failures keep the current image.
                                if ("3".equals(result) || "2".equals(result)) {
                                    getImageValidateCode();
                                }
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content,
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register2);

        // Both values come from the previous registration step's intent. phone is reused by every
        // request this screen sends.
        phone = getIntent().getStringExtra("phone");
        smsId = getIntent().getStringExtra("smsId");
        Button btnReg = (Button) findViewById(R.id.btnRegister);
        btnReg.setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
        btnGet = (Button) findViewById(R.id.btnGet);
        btnGet.setTextColor(getResources().getColor(R.color.white));
        btnGet.setOnClickListener(this);
        tvPhone = (TextView) findViewById(R.id.tvPhone);

        etPass = (EditText) findViewById(R.id.etPassword);
        etPassAgain = (EditText) findViewById(R.id.etPasswordAgain);
        etCode = (EditText) findViewById(R.id.etCode);
        etNickname = (EditText) findViewById(R.id.etNickname);
        // The nickname input is limited by EditTextByteFilter using its MAX_NAME value.
        etNickname.setFilters(new InputFilter[]{new EditTextByteFilter(
                EditTextByteFilter.MAX_NAME)});
        etLinkMan = (EditText) findViewById(R.id.etParent);

        // The waiting overlay starts hidden and is brought to the front, so that when shown it
        // covers the form.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tvTitle))
                .setText(getString(R.string.label_zhuce));

        tvPhone.setText("+86 " + phone);
        btnGet.setEnabled(false);

        // The countdown length is taken from the global SMS_SEND_TIME first, and a non-zero
        // secondsSmsNum intent extra overrides it. With a global 60 and an extra of 45, the
        // countdown starts at 45.
        try {
            initRemainTime = MyGlobal.SMS_SEND_TIME.getInt("secondsSmsNum");
            if (initRemainTime <= 0) initRemainTime = 60;
        } catch (JSONException e) {
            e.printStackTrace();
            initRemainTime = 60;
        }
        if (getIntent().getIntExtra("secondsSmsNum", 0) != 0) {
            initRemainTime = getIntent().getIntExtra("secondsSmsNum", 0);
        }

        remainTime = initRemainTime;
        showRemainTime();
        // The first tick starts on entry, so the code sent in the previous step cannot be
        // requested again until the countdown ends.
        Message m = Message.obtain();
        m.what = REFRESH_TIME;
        timer_handler.sendMessageDelayed(m, TIMER_INTERVAL);
        btnGet.setEnabled(false);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The activity is passed in as the dialog's click listener, which is why its confirm
        // button reaches onClick as dialog_confirm_verificatecode_tv.
        verificateCodeDialog = new VerificateCodeDialog(this, this);
    }

    /**
     * Result code 1 is set before finishing, so the activity that started this screen receives it.
     */
    void goMainActivity() {
        Intent it = new Intent(registerActivity2.this, MainActivity.class);
        startActivity(it);
        setResult(1);
        finish();
    }

    /**
     * The register button checks, in order: code, password, repeated password, password length of
     * at least 6, matching passwords and nickname. Only the first failing check shows a toast. For
     * example, "abc12" typed in both password fields passes the empty checks and stops at the
     * length check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRegister:
                if (MyUtil.isEmpty(etCode.getText().toString())) {
                    Toast.makeText(mContext,
                            getString(R.string.msg_qingshuru_yanzhengma),
                            Toast.LENGTH_SHORT).show();
                } else if (MyUtil.isEmpty(etPass.getText().toString())) {
                    Toast.makeText(mContext,
                            getString(R.string.msg_qingshuru_mima),
                            Toast.LENGTH_SHORT).show();
                } else if (MyUtil.isEmpty(etPassAgain.getText().toString())) {
                    Toast.makeText(mContext,
                            getString(R.string.msg_zaici_shuru_mima),
                            Toast.LENGTH_SHORT).show();
                } else if (etPass.getText().toString().length() < 6) {
                    Toast.makeText(mContext,
                            getString(R.string.msg_min_password),
                            Toast.LENGTH_SHORT).show();
                } else if (!etPass.getText().toString().equals(etPassAgain.getText().toString())) {
                    Toast.makeText(mContext,
                            getString(R.string.msg_ninshurudemima_buyidao),
                            Toast.LENGTH_SHORT).show();
                } else if (MyUtil.isEmpty(etNickname.getText().toString())) {
                    Toast.makeText(mContext,
                            getString(R.string.msg_qingshuru_nicheng),
                            Toast.LENGTH_SHORT).show();
                } else {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    // If MyUtil.isValid accepts the etParent field, the request goes out at once.
                    // Otherwise a question dialog is shown, and its confirm button sends the same
                    // type 39 request.
                    if (MyUtil.isValid(etLinkMan.getText().toString())) {
                        CallUtils.registerUser registerUser = RetrofitUtils.createApi(this, CallUtils.registerUser.class);
                        // The password is sent as its MD5LC hash, together with smsId and the
                        // value stored under the secure preference key wsy_getui_cid.
                        RetrofitUtils.Request(mContext, 39, registerUser.getCall(phone, etNickname.getText().toString(), MD5Util.MD5LC(etPass.getText().toString()),
                                etCode.getText().toString(), smsId, etLinkMan.getText().toString(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "41"), handler);
                        showWaitingView();
                    } else {
                        MyUtil.showQuestionView(mContext, getString(R.string.label_tishi), getString(R.string.msg_butianwei_dingji), getString(R.string.label_queding), getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                RequestParams params = new RequestParams();
                                CallUtils.registerUser registerUser = RetrofitUtils.createApi(mContext, CallUtils.registerUser.class);
                                RetrofitUtils.Request(mContext, 39, registerUser.getCall(phone, etNickname.getText().toString(), MD5Util.MD5LC(etPass.getText().toString()),
                                        etCode.getText().toString(), smsId, etLinkMan.getText().toString(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "41"), handler);
                                showWaitingView();
                            }
                        }, null);
                    }
                }
                break;
            case R.id.btnBack:
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                finish();
                break;
            case R.id.btnGet:
                // HAVE_SMSVERIFICATE is set by a "-203" SMS reply and cleared by a "-2" image
                // reply. While it is set, a Get press shows the image code before any SMS is sent.
                if (MyGlobal.HAVE_SMSVERIFICATE) {
                    showWaitingView();
                    getImageValidateCode();
                } else {
                    Map<String, String> mainParams = new HashMap<>();
                    mainParams.put("type", "1");
                    mainParams.put("sendType", "200");
                    CallUtils.sendSMS sendSMS = RetrofitUtils.createApi(this, CallUtils.sendSMS.class);
                    RetrofitUtils.Request(mContext, 23, sendSMS.getCall(phone, "41", mainParams), handler);
                    showWaitingView();
                }
                break;
            case R.id.dialog_confirm_verificatecode_tv:
                // The dialog's input field is looked up once and kept in verificateEditText.
                if (verificateEditText == null) {
                    verificateEditText = verificateCodeDialog.getInputEditText();
                }
                // Exactly 4 characters are required. "123" shows the dialog error and sends no
                // request, while a 4-character code is checked as type 88.
                if (verificateEditText.getText().toString().length() != 4) {
                    verificateCodeDialog.showError(getString(R.string.msg_input_four_bit_code));
                } else {
                    CallUtils.imageCodeValidate imageCodeValidate = RetrofitUtils.createApi(this, CallUtils.imageCodeValidate.class);
                    RetrofitUtils.Request(mContext, 88, imageCodeValidate.getCall(phone, verificateEditText.getText().toString(), "41", "200"), handler);
                    verificateCodeDialog.showLoading();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests an image code as type 87, which the handler's case 87 handles, and shows the
     * dialog's loading state, which the handler clears on any reply.
     */
    private void getImageValidateCode() {
        CallUtils.getImageValidateCode getImageValidateCode = RetrofitUtils.createApi(this, CallUtils.getImageValidateCode.class);
        RetrofitUtils.Request(mContext, 87, getImageValidateCode.getCall(phone, "41", "200"), handler);
        verificateCodeDialog.showLoading();
    }

    /**
     * The dialog is created in onCreate. The image view and the input field are fetched from it on
     * first use.
     */
    private VerificateCodeDialog verificateCodeDialog;
    private ImageView verificateImageView;
    private EditText verificateEditText;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer_handler != null) {
            // Removes every pending countdown tick, so no tick runs against this activity's views
            // after it is destroyed.
            timer_handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * While time remains, the button reads the SMS label with the seconds, such as "(42s)". At
     * zero it shows the retry label, enables the button and clears smsId, so a later registration
     * sends an empty smsId until a new SMS reply sets it.
     */
    private void showRemainTime() {
        if (remainTime > 0) {
            btnGet.setText(getString(R.string.label_duanxin_yanzheng) + "("
                    + remainTime + "s)");
        } else {
            btnGet.setText(getString(R.string.label_zhongxinyanzheng));
            btnGet.setEnabled(true);
            smsId = "";
        }
    }
}
