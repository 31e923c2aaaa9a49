/*
 * Shows one text field whose mode comes from the EDIT_TYPE extra. Nickname, friend declaration and
 * signature modes send the typed text to the server, while EDIT_INPUT_TEXT mode hands it straight
 * back to the caller. The save button runs result(), which captures the text in resCont, sends
 * request type 14 and shows the waiting view. The reply reaches handler, which updates the shared
 * myglobal.user record, returns resCont to the caller and finishes. While the user types,
 * onTextChanged keeps the character counter and the clear button in step.
 */
package com.elvorio.wsy.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class WodeEditTextActivity extends MyBaseActivity2 implements TextWatcher {
    private ImageView clearImageView;
    private TextView inputNumberTextView;
    private TextView tvAllCount;
    /**
     * 0 means no mode was passed, and onCreate closes the screen in that case.
     */
    int editType = 0;
    String editCont = "";
    /**
     * Set by result() before the request is sent, so on success the handler returns exactly the
     * text that was submitted.
     */
    String resCont = "";
    EditText etCont;
    /**
     * Label of the edited field. result() compares it with the nickname label, so only nickname
     * mode rejects empty input.
     */
    String strName = "";
    public static final String EDIT_CONT = "edit_cont";
    public static final String EDIT_TYPE = "edit_type";
    public static final String EDIT_RES = "edit_res";
    public static final int EDIT_NICKNAME = 301;
    public static final int EDIT_FRIEND_SEND = 302;
    public static final int EDIT_USER_SIGN = 303;
    public static final int EDIT_INPUT_TEXT = 304; // InputTextActivity
    /**
     * Receives the reply messages posted by RetrofitUtils.Request, reading the keys type, state
     * and content from the message Bundle. It does nothing once mContext is null.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (mContext != null) {
                hideWaitingView();
                int type = msg.getData().getInt("type", 0);
                int state = msg.getData().getInt("state", 0);
                String response = msg.getData().getString("content");

                JSONObject jsContentObj = null;
                // 判断数据返回是否异常
                if (state != 1) {
                    state = 2; // 服务器数据
                    try {
                        jsContentObj = new JSONObject(response);
                        if (jsContentObj != null) {
                            state = 0;
                        }
                    } catch (Exception e) {
                        state = 2; // 服务器数据
                    }
                }

                // 服务器连接异常
                if (state == 1) {
                    Toast.makeText(mContext, R.string.error_msg_network,
                            Toast.LENGTH_SHORT).show();
                }
                // 服务器数据异常
                else if (state == 2) {
                    Toast.makeText(mContext, R.string.error_msg_content,
                            Toast.LENGTH_SHORT).show();
                } else {
                    switch (type) {
                        // 14 is the type code result() passes with every setUserInfo request.
                        case 14:
                            try {
                            String result = jsContentObj.getString("result");
                            // On result "1", the value the server echoes in "info" is stored into
                            // myglobal.user, so later readers of the user record see the new
                            // value.
                            if(result != null && result.equals("1")){
                                JSONObject info = jsContentObj.getJSONObject("info");
                                if(editType == EDIT_NICKNAME){
                                    myglobal.user.setUserName(info.getString("userName"));
                                }else if(editType == EDIT_FRIEND_SEND){
                                    myglobal.user.setSendSay(info.getString("sendSay"));
                                }else if(editType == EDIT_USER_SIGN){
                                    myglobal.user.setUserSign(info.getString("userSign"));
                                }

                                Toast.makeText(mContext, R.string.msg_xiugai_chenggong,
                                        Toast.LENGTH_SHORT).show();
                                // The key "edit_res" is the same string as EDIT_RES. The caller
                                // gets back the local resCont text, not the value from the server.
                                Intent it = new Intent();
                                it.putExtra("edit_res",resCont);
                                setResult(RESULT_OK,it);
                                finish();
                            }else{
                                // On failure, the server's own "msg" text is shown and the screen
                                // stays open so the user can retry.
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content,
                                    Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                            break;
                        default: {

                            break;
                        }

                    }
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_edit_text);
        editType = getIntent().getIntExtra(EDIT_TYPE,0);
        editCont = getIntent().getStringExtra(EDIT_CONT);
        // finish() only schedules the close, so initView still runs afterwards.
        if(editType == 0) finish();
        initView();
    }
    void initView(){
        ((View) findViewById(R.id.btnBack)).setOnClickListener(this);
        ((View) findViewById(R.id.loOption)).setOnClickListener(this);
        ((View) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
        ((View) findViewById(R.id.ivIconRight)).setVisibility(View.GONE);
        ((View) findViewById(R.id.tvRight)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvRight)).setText(R.string.label_baocun);
        clearImageView = (ImageView) findViewById(R.id.passwrod_ivItemDelete);
        inputNumberTextView = (TextView) findViewById(R.id.input_number);
        tvAllCount = (TextView) findViewById(R.id.tvAllCount);
        etCont = (EditText) findViewById(R.id.etCont);
        // The listener is added before any setText below, so setting the initial text already
        // fills the counter through onTextChanged.
        etCont.addTextChangedListener(this);
        etCont.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes only a hardware Enter key event. Soft-keyboard editor actions arrive
                // with a null event and return false, so they keep their default handling.
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                    return true;
                }
                else{
                    return false;
                }
            }
        });
        if(editType == EDIT_NICKNAME){
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_xiugai_nicheng);
            etCont.setText(editCont);
            // The length cap matches the "/16" total shown next to the live counter. setFilters
            // replaces any filters set in the layout.
            etCont.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            tvAllCount.setText("/16");
            strName = getString(R.string.label_nicheng);
            // Made visible after setText, so the clear button shows even if the starting nickname
            // is empty, until the next text change hides it.
            clearImageView.setVisibility(View.VISIBLE);
            clearImageView.setOnClickListener(this);
        }else if(editType == EDIT_FRIEND_SEND){
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_xiugai_jiayou_xuanyan);
            etCont.setText(editCont);
            etCont.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
            tvAllCount.setText("/30");
            strName = getString(R.string.label_jiaoyoo_xuanyan);

            // The cast requires etCont's parent to be a LinearLayout.
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) etCont.getLayoutParams();
            // Enlarges the box to 100dp and aligns text to the top left, with 10dp vertical and
            // 15dp right padding, for a longer free-text entry.
            param.height = MyUtil.convertDipToPixels(this, 100);
            etCont.setLayoutParams(param);
            etCont.setGravity(Gravity.LEFT);
            etCont.setPadding(0,MyUtil.convertDipToPixels(this, 10),MyUtil.convertDipToPixels(this, 15),MyUtil.convertDipToPixels(this, 10));

        }
        else if(editType == EDIT_USER_SIGN){
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_set_autograph);
            etCont.setText(editCont);
            etCont.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
            tvAllCount.setText("/30");
            strName = getString(R.string.label_gexing_qianming);

            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) etCont.getLayoutParams();
            param.height = MyUtil.convertDipToPixels(this, 100);
            etCont.setLayoutParams(param);
            etCont.setGravity(Gravity.LEFT);
            etCont.setPadding(0,MyUtil.convertDipToPixels(this, 10),MyUtil.convertDipToPixels(this, 15),MyUtil.convertDipToPixels(this, 10));
        }else if(editType == EDIT_INPUT_TEXT){ // IT_KEY_1 标题, IT_KEY_2 提示
            ((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("IT_KEY_1"));
            etCont.setHint(getIntent().getStringExtra("IT_KEY_2"));
            etCont.setText(editCont);
        }
        // The waiting overlay stays hidden until showWaitingView is called. It is brought to the
        // front so it covers the form when shown.
        waitingBox = (RelativeLayout) this.findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        // 关闭虚拟键盘
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        }

        super.finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnBack:{
                finish();
                break;
            }
            case R.id.loOption:{
                result();
                break;
            }
            // This button is only shown, and only given a listener, in nickname mode.
            case R.id.passwrod_ivItemDelete:{
                etCont.setText("");
                break;
            }
        }
    }

    private void result() {
        resCont = etCont.getText().toString();
        // Because of the strName check, empty text is rejected only in nickname mode. An empty
        // declaration or signature is still sent, as an empty string.
        if ((resCont.length()<1) && (strName.equals(getString(R.string.label_nicheng))))
        {
            MyUtil.showToast(getString(R.string.label_qingshuru) + strName, this);
            return;
        }
        // Each server mode sends a one-entry map whose key differs ("name", "sendSay", "sign"),
        // together with the user token and the stored "wsy_getui_cid" preference value.
        if(editType == EDIT_NICKNAME){
            Map<String, String> name = new HashMap<>();
            name.put("name",etCont.getText().toString());
            CallUtils.setUserInfo setUserInfo = RetrofitUtils.createApi(this, CallUtils.setUserInfo.class);
            RetrofitUtils.Request(mContext, 14, setUserInfo.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), name), handler);
            // The waiting view is shown after the request is queued. handleMessage hides it when
            // any reply arrives.
            showWaitingView();
        }else if(editType == EDIT_FRIEND_SEND){
            Map<String, String> sendSay = new HashMap<>();
            sendSay.put("sendSay",etCont.getText().toString());
            CallUtils.setUserInfo setUserInfo = RetrofitUtils.createApi(this, CallUtils.setUserInfo.class);
            RetrofitUtils.Request(mContext, 14, setUserInfo.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), sendSay), handler);
            showWaitingView();
        }
        else if(editType == EDIT_USER_SIGN){
            Map<String, String> sign = new HashMap<>();
            sign.put("sign",etCont.getText().toString());
            CallUtils.setUserInfo setUserInfo = RetrofitUtils.createApi(this, CallUtils.setUserInfo.class);
            RetrofitUtils.Request(mContext, 14, setUserInfo.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), sign), handler);
            showWaitingView();
        }else if(editType == EDIT_INPUT_TEXT){ // 交给调用者保存
            // In this mode the text is returned under IT_KEY_1, not EDIT_RES, and nothing is sent
            // to the server.
            setResult(RESULT_OK, new Intent().putExtra("IT_KEY_1", resCont));
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the current length. For example, a 5-character nickname displays "5" beside "/16".
        inputNumberTextView.setText(etCont.getText().length() + "");
        // The clear button appears only in nickname mode with non-empty text. Deleting the last
        // character hides it again.
        if (editType == EDIT_NICKNAME && etCont.getText().length() > 0) {

            clearImageView.setVisibility(View.VISIBLE);
        } else {
            clearImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
