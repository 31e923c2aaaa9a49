/*
 * Screen for sending a friend request with an editable verification message, prefilled with a
 * label followed by the current user's name. onCreate reads the target's index from the launching
 * intent and wires the click handlers. Tapping the right-hand title text hides the keyboard and
 * sends a request tagged 56 through RetrofitUtils, whose reply comes back to handler. The handler
 * parses the JSON reply and either shows an error toast or, when result is "1", shows a success
 * toast, returns RESULT_OK and closes the screen.
 */
package com.elvorio.wsy.haoyou;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.R;
import com.elvorio.wsy.UIBaseActivity;
import com.elvorio.wsy.Utils;

import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.widget.CustEditTextWithDelete;

public class HaoyouTianjiaActivity extends UIBaseActivity {
    CustEditTextWithDelete etYanzheng;
    Button btnOK;

    /**
     * Index of the person to add, taken from the "IT_KEY_IDX" extra; it stays 0 when the extra is
     * absent and is sent as decimal text.
     */
    long m_lIdx = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_haoyou_tianjiao);
        m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
        ((Button)findViewById(R.id.btnOK)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
        ((TextView)findViewById(R.id.tvRight)).setOnClickListener(this);
        etYanzheng = (CustEditTextWithDelete)findViewById(R.id.etYanzheng);
        // The verification text starts as the request label plus the user's own name, and the user
        // may edit it before sending.
        etYanzheng.setText(getString(R.string.label_qingqiu_jia_haoyou) + myglobal.user.getUserName());
        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);

        ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_yanzhengxinxi));
        findViewById(R.id.loOption).setVisibility(View.VISIBLE);
        findViewById(R.id.ivIconRight).setVisibility(View.INVISIBLE);
        findViewById(R.id.tvRight).setVisibility(View.VISIBLE);

        // The progress overlay is raised above sibling views so it covers them whenever it is
        // shown, but it starts out hidden.
        waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden before the pause continues, so it does not stay open over the
        // next screen.
        Utils.hideKeyboard(mContext, etYanzheng);
        super.onPause();
    }

    private boolean checkValue(){
        String strVal = etYanzheng.getText().toString().trim();
        return Utils.isEmpty(strVal);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.tvRight: {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),
                        0);

                // 添加好友
                CallUtils.requestAddMsgFriend api = RetrofitUtils.createApi(mContext, CallUtils.requestAddMsgFriend.class);
                // The 56 passed here comes back as "type" in the handler's message, so it must
                // match the case in handleMessage. The other values are the user token, the stored
                // push client id, m_lIdx as text (123 becomes "123") and the trimmed message.
                RetrofitUtils.Request(mContext, 56,
                        api.getCall("41",
                                myglobal.user.getUserToken(),
                                MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"),
                                m_lIdx+"",
                                etYanzheng.getText().toString().trim()), handler);
            } break;
        }
    }
    /**
     * A Handler built with no Looper argument binds to the thread that creates it, which here is
     * the thread constructing the activity, so replies are handled there.
     */
    public Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // Replies that arrive after the context is cleared are dropped without any toast.
            if (mContext == null) {
                return;
            }

            hideWaitingView();
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");
            JSONObject jsContentObj = null;
            // state: 0 success, 1 network failure, 2 content error
            if(state!=1){
                state = 2;
                try {
                    jsContentObj = JSON.parseObject(response);
                    if (jsContentObj != null) {
                        state = 0;
                    }else{
                        state = 2;
                    }
                }catch(Exception e){

                }
            }

            if(state == 1){
                Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
            }else if(state == 2){
                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
            }else{

                // Only the add-friend reply (type 56) is acted on; any other type is ignored.
                switch (type){
                    case 56:{
                        try {
                            String result = jsContentObj.getString("result");
                            // A missing result or any value other than "1", such as "0", shows the
                            // server's msg text instead.
                            if((result == null) || (!result.equals("1"))){
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }else{
                                HaoyouTianjiaActivity.this.shortToast(mContext, HaoyouTianjiaActivity.this.getResources().getString(R.string.msg_fasong_chenggong));
                                // The result is set before finish so the calling screen receives
                                // RESULT_OK.
                                setResult(RESULT_OK);
                                finish();
                            }
                        } catch (JSONException e) {
                            // A JSONException while reading the fields shows the generic content
                            // error.
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }

        }
    };
}
