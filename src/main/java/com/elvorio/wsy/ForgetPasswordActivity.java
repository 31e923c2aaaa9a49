/*
 * Drives a password-reset screen for the stored user's phone. The user first requests an SMS code,
 * which may have to pass an image captcha, and then submits a new password together with that
 * code. Every network call goes through RetrofitUtils.Request with a numeric type (23 SMS, 24
 * reset, 87 captcha image, 88 captcha check), and all replies arrive at the shared handler, which
 * parses the JSON and decides the next request. MyGlobal.HAVE_SMSVERIFICATE decides whether the
 * SMS step needs a captcha, and the handler switches it on or off based on server results. The
 * smsId from a successful SMS reply must be stored before the reset call, and a second handler
 * counts the resend button down once per second.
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
import org.selrivo.MD5Util;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class ForgetPasswordActivity extends UIBaseActivity
{
    /**
     * Form widgets, bound in onCreate and read when the user taps OK.
     */
    EditText etCode;
    EditText etPassword;
    EditText etPassConfirm;
    Button btnGet;
    private String userPhone;
    /**
     * Set only by a successful type 23 reply and sent with the reset request, so it stays null
     * until an SMS has been sent.
     */
    private String smsId;
    /**
     * Built in onCreate with this activity passed in, and its confirm view id is handled in
     * onClick.
     */
    private VerificateCodeDialog verificateCodeDialog;
    /**
     * Fetched from the dialog the first time it is needed and reused after that.
     */
    private EditText verificateEditText;
    /**
     * Fetched from the dialog on the first captcha image, which is also when its click listener is
     * attached.
     */
    private ImageView verificateImageView;

    /**
     * Delay in milliseconds between countdown ticks.
     */
    public final long TIMER_INTERVAL = 1000;
    /**
     * The message code for a countdown tick. Its value equals TIMER_INTERVAL only by coincidence,
     * and the two are not linked.
     */
    private final int REFRESH_TIME = 1000;
    /**
     * Seconds left before another SMS may be requested. The tick handler and showRemainTime read
     * it.
     */
    int remainTime = 60;
    private int initRemainTime = 60;
    /**
     * Each REFRESH_TIME message takes one second off remainTime, redraws the button and posts the
     * next tick while time remains. Starting at 2, the first tick shows 1 and reposts, and the
     * second tick reaches 0, restores the button and posts nothing more.
     */
    private Handler timer_handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case REFRESH_TIME:
                {
                    // When mContext is null, no tick is handled and none is reposted, so the chain
                    // stops.
                    if (mContext != null)
                    {
                        remainTime--;
                        showRemainTime();
                        if (remainTime > 0)
                        {
                            Message message = Message.obtain();
                            message.what = REFRESH_TIME;
                            timer_handler.sendMessageDelayed(message,
                                    TIMER_INTERVAL);
                        }
                    }
                }
                break;
            }
        }
    };

    InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        // 获取短信验证码发送剩余时间的间隔
        try
        {
            // Default resend interval from the global settings JSON. A missing key or a value of
            // zero or less falls back to 60.
            initRemainTime = MyGlobal.SMS_SEND_TIME.getInt("secondsSmsNum");
            if (initRemainTime <= 0)
            {
                initRemainTime = 60;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            initRemainTime = 60;
        }
        // The countdown starts from the interval chosen above, and a successful SMS reply may
        // replace it.
        remainTime = initRemainTime;

        // Phone number of the current global user. It is shown on screen and sent with all four
        // requests.
        userPhone = myglobal.user.getUserPhone();

        ((Button) findViewById(R.id.btnGet)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnOK)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
        ((TextView) findViewById(R.id.activity_userphone_tv)).setText(userPhone);

        // The progress overlay is brought to the front so it covers the form, and it stays hidden
        // until a request starts.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);

        etCode = (EditText) findViewById(R.id.etCode);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassConfirm = (EditText) findViewById(R.id.etPassConfirm);
        btnGet = (Button) findViewById(R.id.btnGet);
        btnGet.setTextColor(getResources().getColor(R.color.white));
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_wangji_mima);
        ((Button) findViewById(R.id.btnOK)).setText(R.string.label_queren_xiugai);

        // Used to hide the soft keyboard before leaving or submitting.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        verificateCodeDialog = new VerificateCodeDialog(this, this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (timer_handler != null)
        {
            // Drops any pending countdown ticks so none run after the activity is destroyed.
            timer_handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnBack:
            {
                // hide keyboard
                if (getCurrentFocus() != null)
                {
                    imm.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), 0);
                }
                this.finish();
            }
            break;

            case R.id.btnGet:
            {
                // When the captcha is required, no SMS is sent here. The captcha image is loaded
                // instead, and the SMS goes out only after a type 88 check succeeds.
                if (MyGlobal.HAVE_SMSVERIFICATE)
                {
                    showWaitingView();
                    getImageValidateCode();
                }
                else
                {
                    if (MyGlobal.HAVE_SMSVERIFICATE)
                    {
                        showWaitingView();
                        getImageValidateCode();
                    }
                    else
                    {
                        // The same type and sendType values are used at all three places that
                        // request an SMS.
                        Map<String, String> map = new HashMap<>();
                        map.put("type", "2");
                        map.put("sendType", "300");

                        CallUtils.sendSMS jsonPlaceHolderApi = RetrofitUtils.createApi(this, CallUtils.sendSMS.class);
                        // The request type 23 tells the handler which branch parses the reply.
                        RetrofitUtils.Request(mContext, 23,
                                jsonPlaceHolderApi.getCall(userPhone, "41", map), handler);
                        showWaitingView();
                    }
                }
            }
            break;

            case R.id.btnOK:
            {
                // Checks run in this order, and the first one that fails shows a toast and stops.
                // Entering "abc" in both fields passes the match check but fails the length check.
                if (MyUtil.isEmpty(etCode.getText().toString()))
                {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if (MyUtil.isEmpty(etPassword.getText().toString()))
                {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if (!etPassword.getText().toString()
                        .equals(etPassConfirm.getText().toString()))
                {
                    Toast.makeText(mContext, getString(R.string.msg_ninshurudemima_buyidao),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Length is checked after equality, so two different short passwords report a
                // mismatch rather than the minimum length.
                if (etPassword.getText().toString().length() < 6)
                {
                    Toast.makeText(mContext, getString(R.string.msg_min_password), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // hide keyboard
                if (getCurrentFocus() != null)
                {
                    imm.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), 0);
                }

                // Sends the MD5Util.MD5LC hash of the password, the typed code and the stored
                // smsId. The smsId is null if no SMS request has succeeded.
                CallUtils.findUserPass jsonPlaceHolderApi = RetrofitUtils.createApi(this, CallUtils.findUserPass.class);
                RetrofitUtils.Request(mContext, 24,
                        jsonPlaceHolderApi.getCall(userPhone,
                                MD5Util.MD5LC(etPassword.getText().toString()),
                                etCode.getText().toString(), smsId, "41"),
                        handler);
                showWaitingView();
            }
            break;
            // Confirm action in the captcha dialog.
            case R.id.dialog_confirm_verificatecode_tv:
            {
                if (verificateEditText == null)
                {
                    verificateEditText = verificateCodeDialog.getInputEditText();
                }
                // The captcha needs exactly four characters before any request is made. For
                // example, "12345" only shows the dialog error.
                if (verificateEditText.getText().toString().length() != 4)
                {
                    verificateCodeDialog.showError(getString(R.string.msg_input_four_bit_code));
                    return;
                }
                CallUtils.imageCodeValidate jsonPlaceHolderApi = RetrofitUtils.createApi(this, CallUtils.imageCodeValidate.class);
                RetrofitUtils.Request(mContext, 88,
                        jsonPlaceHolderApi.getCall(userPhone, verificateEditText.getText()
                                .toString(), "41", "300"), handler);
                // The dialog spinner stays on until the handler hides it at the start of handling
                // the reply.
                verificateCodeDialog.showLoading();
            }
            break;

            default:
                break;
        }
    }

    // Handles server responses, dispatched by request type
    public Handler handler = new Handler()
    {

        // Reads type, state and content from the message bundle, turns the state into 0 (usable
        // JSON), 1 (network failure) or 2 (bad content), then runs the branch for that request
        // type.
        @Override
        public void handleMessage(Message msg)
        {
            if (mContext != null)
            {
                // Every reply first clears the overlay and the dialog spinner, whatever its
                // outcome.
                hideWaitingView();
                if (verificateCodeDialog != null)
                {
                    verificateCodeDialog.hideLoading();
                }
                int type = msg.getData().getInt("type");
                int state = msg.getData().getInt("state");
                String response = msg.getData().getString("content");
                JSONObject jsContentObj = null;
                // State 1 is kept as a network failure. Any other state is decided again by
                // parsing: content that parses as JSON gives 0, and anything else gives 2. For
                // example, state 0 with HTML content throws, so it becomes 2.
                if (state != 1)
                {
                    state = 2;
                    try
                    {
                        jsContentObj = new JSONObject(response);
                        if (jsContentObj != null)
                        {
                            state = 0;
                        }
                        else
                        {
                            state = 2;
                        }
                    }
                    catch (Exception e)
                    {
                        state = 2;
                    }
                }

                // On network failure or bad content, a toast is shown, the dialog is closed and no
                // per-type branch runs.
                if (state == 1)
                {
                    Toast.makeText(mContext, R.string.error_msg_network,
                            Toast.LENGTH_SHORT).show();
                    if (verificateCodeDialog != null)
                    {
                        verificateCodeDialog.dismiss();
                    }
                    return;
                }

                if (state == 2)
                {
                    Toast.makeText(mContext, R.string.error_msg_content,
                            Toast.LENGTH_SHORT).show();
                    if (verificateCodeDialog != null)
                    {
                        verificateCodeDialog.dismiss();
                    }
                    return;
                }

                String result = null;
                switch (type)
                {
                    // Reply to the SMS request.
                    case 23:
                        try
                        {
                            result = jsContentObj.getString("result");
                            if (result != null && result.equals("1"))
                            {
                                // Saved so the reset request can send it back.
                                smsId = jsContentObj.getString("smsId");
                                String msgSz = jsContentObj.getString("msg");
                                Toast.makeText(mContext, msgSz,
                                        Toast.LENGTH_SHORT).show();

                                // The button stays disabled until showRemainTime sees the
                                // countdown reach zero.
                                btnGet.setEnabled(false);

                                // 获取短信验证码发送剩余时间的间隔
                                try
                                {
                                    // The reply may set its own resend interval, with the same
                                    // fallback to 60 as in onCreate.
                                    initRemainTime = jsContentObj.getInt("secondsSmsNum");
                                    if (initRemainTime <= 0)
                                    {
                                        initRemainTime = 60;
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                    initRemainTime = 60;
                                }
                                remainTime = initRemainTime;

                                // Shows the full count at once, then the first tick runs one
                                // second later.
                                showRemainTime();
                                Message message = Message.obtain();
                                message.what = REFRESH_TIME;
                                timer_handler.sendMessageDelayed(message,
                                        TIMER_INTERVAL);
                            }
                            else if ("-203".equals(result))
                            {
                                // Turns the captcha requirement on and starts the captcha flow, so
                                // later taps on btnGet also go through it.
                                MyGlobal.HAVE_SMSVERIFICATE = true;
                                getImageValidateCode();
                            }
                            else
                            {
                                String msgSz = jsContentObj.getString("msg");
                                Toast.makeText(mContext, msgSz,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            Toast.makeText(mContext, R.string.error_msg_content,
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;

                    // Reply to the password reset request.
                    case 24:
                        try
                        {
                            result = jsContentObj.getString("result");
                            if (result != null && result.equals("1"))
                            {
                                String msgSz = jsContentObj.getString("msg");
                                Toast.makeText(mContext,
                                        msgSz + "，请重新登录",
                                        Toast.LENGTH_SHORT).show();

                                // 记录新的登录密码
                                myglobal.user.setUserPassword(MD5Util.MD5LC(etPassword.getText().toString()));
                                // The new hash is written to the local user record and saved
                                // before the session is torn down.
                                DBUtil.updateUserPass(mContext,
                                        myglobal.user.getUserIdx(), myglobal.user.getUserPassword());
                                MyUtil.saveUserPasswordInfo(mContext);

                                // Cookies are removed, then the stored password and the user's
                                // details are cleared, so the user has to log in again, as the
                                // toast says.
                                CookieSyncManager.createInstance(ForgetPasswordActivity.this
                                        .mContext);
                                CookieManager cookieManager = CookieManager.getInstance();
                                cookieManager.removeAllCookie();

                                MyUtil.clearUserPassword(ForgetPasswordActivity.this.mContext);
                                // 清除个人信息
                                MyUtil.processLogout(mContext);

                                // Result code 1 tells the calling screen that the reset succeeded.
                                setResult(1);
                                ForgetPasswordActivity.this.finish();
                            }
                            else
                            {
                                String msgSz = jsContentObj.getString("msg");
                                Toast.makeText(mContext, msgSz,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            Toast.makeText(mContext, R.string.error_msg_content,
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;

                    // Reply to the captcha check.
                    case 88:
                        try
                        {
                            result = jsContentObj.getString("result");
                            if (result != null && result.equals("1"))
                            {
                                // On success the dialog closes and the SMS is requested with the
                                // same parameters as btnGet uses.
                                verificateCodeDialog.dismiss();
                                Map<String, String> map = new HashMap<>();
                                map.put("type", "2");
                                map.put("sendType", "300");

                                CallUtils.sendSMS jsonPlaceHolderApi = RetrofitUtils.createApi(ForgetPasswordActivity.this, CallUtils.sendSMS.class);
                                RetrofitUtils.Request(mContext, 23,
                                        jsonPlaceHolderApi.getCall(userPhone, "41", map), handler);
                                showWaitingView();
                            }
                            else
                            {
                                String msgSz = jsContentObj.getString("msg");
                                verificateCodeDialog.showError(msgSz);
                                // For results 3 or 2, a new image is also loaded while the dialog
                                // stays open showing the error.
                                if ("3".equals(result) || "2".equals(result))
                                {
                                    getImageValidateCode();
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            Toast.makeText(mContext, R.string.error_msg_content,
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    // Reply to the captcha image request.
                    case 87:
                        try
                        {
                            result = jsContentObj.getString("result");
                            if (result != null && result.equals("1"))
                            {
                                // The dialog is shown only here, when a captcha image actually
                                // arrives.
                                verificateCodeDialog.show();
                                String content = jsContentObj.getString("content");
                                byte[] bitmapArray;
                                // The content field is Base64 image data, decoded to bytes and
                                // then to a bitmap.
                                bitmapArray = Base64.decode(content, Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                                        bitmapArray.length);
                                // The listener is attached only once. Tapping the image loads a
                                // new one and clears the error.
                                if (verificateImageView == null)
                                {
                                    verificateImageView = verificateCodeDialog.getCodeImageView();
                                    verificateImageView.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            getImageValidateCode();
                                            verificateCodeDialog.hideError();
                                        }
                                    });
                                }
                                verificateImageView.setImageBitmap(bitmap);
                            }
                            else
                            {
                                verificateCodeDialog.dismiss();
                                // Result -2 turns the captcha requirement off and sends the SMS
                                // directly instead.
                                if ("-2".equals(result))
                                {
                                    MyGlobal.HAVE_SMSVERIFICATE = false;
                                    Map<String, String> map = new HashMap<>();
                                    map.put("type", "2");
                                    map.put("sendType", "300");

                                    CallUtils.sendSMS jsonPlaceHolderApi = RetrofitUtils.createApi(ForgetPasswordActivity.this, CallUtils.sendSMS.class);
                                    RetrofitUtils.Request(mContext, 23,
                                            jsonPlaceHolderApi.getCall(userPhone, "41", map), handler);
                                    showWaitingView();
                                }
                                else
                                {
                                    String msgSz = jsContentObj.getString("msg");
                                    shortToast(ForgetPasswordActivity.this, msgSz);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            // A reply without the expected fields closes the dialog so it is not
                            // left with no image.
                            verificateCodeDialog.dismiss();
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

    /**
     * Requests a captcha image as type 87 and shows the dialog spinner. The dialog itself opens
     * only when the reply carries an image.
     */
    private void getImageValidateCode()
    {
        CallUtils.getImageValidateCode jsonPlaceHolderApi = RetrofitUtils.createApi(this, CallUtils.getImageValidateCode.class);
        RetrofitUtils.Request(mContext, 87,
                jsonPlaceHolderApi.getCall(userPhone, "41", "300"), handler);
        verificateCodeDialog.showLoading();
    }

    /**
     * Shows the seconds left on btnGet, for example 45 followed by label_miao. At zero it restores
     * the original label and enables the button again.
     */
    private void showRemainTime()
    {
        if (remainTime > 0)
        {
            btnGet.setText(remainTime + getString(R.string.label_miao));
        }
        else
        {
            btnGet.setText(getString(R.string.label_duanxin_yanzheng));
            btnGet.setEnabled(true);
        }
    }
}
