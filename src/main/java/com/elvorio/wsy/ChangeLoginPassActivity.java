/*
 * Lets a signed-in user change their login password. A click on the confirm button checks the
 * three fields locally, hashes the old and new passwords with MD5Util.MD5LC, and sends them
 * through RetrofitUtils as request type 20, together with the user token and the stored
 * "wsy_getui_cid" value. The reply arrives as a Message on the handler field, which reads type,
 * state and content from its Bundle and parses content as JSON. On result "1" it stores the new
 * hash, clears cookies and saved credentials, and logs the user out. The forget-password link
 * starts ForgetPasswordActivity with request code 1, and a result code of 1 from it closes this
 * screen too.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.sdk.CookieSyncManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MD5Util;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class ChangeLoginPassActivity extends UIBaseActivity {

    private Button confirmButton;
    private TextView forgetPasswordTextView;
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changelogin_pass);

        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_xiugai_denglu_miam);

        oldPasswordEditText = (EditText) findViewById(R.id.activity_old_password_et);
        newPasswordEditText = (EditText) findViewById(R.id.activity_new_password_et);
        confirmPasswordEditText = (EditText) findViewById(R.id.activity_new_password_confirm_et);

        confirmButton = (Button) findViewById(R.id.activity__confirm_bt);
        confirmButton.setOnClickListener(this);

        forgetPasswordTextView = (TextView) findViewById(R.id.activity_forget_password_tv);
        forgetPasswordTextView.setOnClickListener(this);

        // The waiting overlay is raised above its sibling views and stays hidden until a request
        // is sent.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.activity__confirm_bt:

                // The checks run in order and stop at the first failure, so each click shows at
                // most one toast: empty old, empty new, empty confirmation, mismatch, then a
                // length under 6. For example, a new password "abc" with confirmation "abc" passes
                // the match check but fails the length check.
                if (oldPasswordEditText.getText().toString().length() == 0) {
                    shortToast(mContext, getString(R.string.label_input_oldpassword));
                    return;
                }

                if (newPasswordEditText.getText().toString().length() == 0) {
                    shortToast(mContext, getString(R.string.label_input_newpassword));
                    return;
                }

                if (confirmPasswordEditText.getText().toString().length() == 0) {
                    shortToast(mContext, getString(R.string.label_input_confirmpassword));
                    return;
                }

                if (!newPasswordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
                    shortToast(mContext, getString(R.string.label_errorinput_passowrd));
                    return;
                }

                if (newPasswordEditText.getText().toString().length() < 6) {
                    shortToast(mContext, getString(R.string.msg_min_password));
                    return;
                }
                // The keyboard is hidden using the focused view's window token before the request
                // goes out.
                InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm1.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                // The 20 passed here must match case 20 in the handler, because that number is how
                // the reply is routed back to the success logic. Both passwords are sent as MD5LC
                // hashes, not as typed.
                CallUtils.changeUserPass changeUserPass = RetrofitUtils.createApi(this, CallUtils.changeUserPass.class);
                RetrofitUtils.Request(mContext, 20, changeUserPass.getCall(myglobal.user.getUserToken(), MD5Util.MD5LC(oldPasswordEditText.getText().toString()), MD5Util.MD5LC(newPasswordEditText.getText().toString()), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")), handler);
                showWaitingView();

                break;
            case R.id.activity_forget_password_tv:

                Intent it = new Intent(this, ForgetPasswordActivity.class);
                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(it, 1);
                break;
            case R.id.btnBack:

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                finish();

                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This activity finishes only when request code 1 comes back with result code 1. Any other
        // combination leaves it open.
        switch (requestCode) {

            case 1:
                switch (resultCode) {
                    case 1:
                        finish();
                }
                break;

            default:
                break;
        }
    }

    public Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Replies are ignored when mContext is null, before any view is touched.
            if (mContext == null)
                return;
            hideWaitingView();

            // State 1 means a network error. Any other value is reset to 0 and content is parsed
            // as JSON, and a parse failure becomes state 2. So state 0 with content "{}" reaches
            // the switch, while non-JSON content shows the content error toast.
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String content = msg.getData().getString("content");

            JSONObject jsContentObj = null;
            if (state != 1) {
                state = 0;
                try{
                    jsContentObj = new JSONObject(content);
                    if (jsContentObj != null) {

                    } else {
                        state = 2;
                    }
                }catch (Exception e){
                    state = 2;
                }
            }

            if (state == 1) // 网络错误
            {
                Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                return;
            }

            if (state == 2) // 数值错误
            {
                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                return;
            }
            switch (type) {
                case 20: {

                    try {
                        // A missing "result" or "msg" key throws JSONException, which is reported
                        // as a content error. Only the exact string "1" counts as success, and the
                        // server's msg is shown in either case.
                        String result = jsContentObj.getString("result");
                        if (result != null && result.equals("1")) {
                            String msg1 = jsContentObj.getString("msg");

                            Toast.makeText(mContext, msg1 + "，请重新登录", Toast.LENGTH_SHORT).show();

                            // The new hash is recomputed from the field, which still holds the
                            // text that was sent. It is written to memory and the database before
                            // the saved password is cleared and logout runs.
                            myglobal.user.setUserPassword(MD5Util.MD5LC(newPasswordEditText.getText().toString()));
                            DBUtil.updateUserPass(mContext, myglobal.user.getUserIdx(), myglobal.user.getUserPassword());

                            MyUtil.saveUserPasswordInfo(mContext);

                            // The cookie sync manager is created before CookieManager is used to
                            // remove all cookies, so stored web cookies are dropped along with the
                            // local credentials.
                            CookieSyncManager.createInstance(mContext);
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookie();

                            MyUtil.clearUserPassword(mContext);

                            MyUtil.processLogout(mContext);

                            finish();

                        } else {
                            String msg2 = jsContentObj.getString("msg");
                            Toast.makeText(mContext, msg2, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
}
