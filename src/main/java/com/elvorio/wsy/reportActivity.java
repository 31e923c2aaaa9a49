/*
 * Shows a complaint form that reports either a user or, when a group type is passed in, a group,
 * using the target index from the launching intent. The user picks one of five preset reasons or
 * types free text. Pressing OK sends a request through RetrofitUtils whose reply comes back to
 * this activity's Handler tagged 34 (user) or 35 (group). The handler sorts the reply into network
 * failure, unreadable content or parsed JSON, and on a "result" of "1" shows success, sets
 * RESULT_OK and finishes. A "noreport" extra skips the network and reports success at once.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class reportActivity extends MyBaseActivity {
    /**
     * Check-mark views for the five reasons, indexed like strReport and reportType, so position i
     * in each array refers to the same reason.
     */
    int[] ivReportId=new int[]{R.id.ivReportType1,R.id.ivReportType2,R.id.ivReportType3,R.id.ivReportType4,R.id.ivReportType5};
    String[] strReport=new String[5];
    /**
     * Index 0 to 4 of the chosen preset reason; changeCheckState writes it, and initView sets it
     * to 0 so a reason is selected before OK can be pressed.
     */
    int reportType=0;
    EditText etContent;
    /**
     * Holds -1 when the extra is absent, which selects the user complaint call; any other value
     * selects the group call and is also sent as a string argument.
     */
    private int m_nGroupType;
    /**
     * Id of the reported user or group, sent as a decimal string; it is 0 when the extra is
     * missing.
     */
    private long m_lTagetIdx=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        m_nGroupType=getIntent().getIntExtra("IT_KEY_FROME_TYPE",-1);
        m_lTagetIdx=getIntent().getLongExtra("IT_KEY_IDX",0);
        strReport[0] =getString(R.string.label_tousu_yuanyin_1);
        strReport[1] =getString(R.string.label_tousu_yuanyin_2);
        strReport[2] =getString(R.string.label_tousu_yuanyin_3);
        strReport[3] =getString(R.string.label_tousu_yuanyin_4);
        strReport[4] =getString(R.string.label_tousu_yuanyin_5);
        initView();
    }
    void initView(){
        waitingBox =(RelativeLayout) findViewById(R.id.section_progress);
        // The progress overlay is raised above the other views and hidden until a request is in
        // flight.
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_tousu));
        ((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
        findViewById(R.id.loOption).setOnClickListener(this);
        findViewById(R.id.llReportType1).setOnClickListener(this);
        findViewById(R.id.llReportType2).setOnClickListener(this);
        findViewById(R.id.llReportType3).setOnClickListener(this);
        findViewById(R.id.llReportType4).setOnClickListener(this);
        findViewById(R.id.llReportType5).setOnClickListener(this);
        findViewById(R.id.btnOK).setOnClickListener(this);
        etContent=(EditText) findViewById(R.id.etContent);
        changeCheckState(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnOK:

                // With "noreport" set, success is shown and the screen closes without any request.
                if(getIntent().getBooleanExtra("noreport",false)){
                    shortToast(mContext,getString(R.string.msg_tijiao_chenggong));
                    finish();
                }
                else {

                    String strReason=etContent.getText().toString();
                    // Typed text wins; empty or whitespace-only input falls back to the selected
                    // preset label. For example, with reportType 2 and a blank box, the third
                    // label is sent.
                    if(strReason.trim().length()==0){
                        strReason=strReport[reportType];
                    }
                    if(m_nGroupType==-1) {
                        CallUtils.setUserReport setUserReport = RetrofitUtils.createApi(this, CallUtils.setUserReport.class);
                        // The 34 passed here comes back as the "type" value in the handler
                        // message, which is how handleMessage tells this reply from the group
                        // reply (35).
                        RetrofitUtils.Request(mContext, 34, setUserReport.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), strReason, "" + this.m_lTagetIdx), handler);
                    }
                    else {
                        CallUtils.setGroupReport setGroupReport = RetrofitUtils.createApi(this, CallUtils.setGroupReport.class);
                        RetrofitUtils.Request(mContext, 35, setGroupReport.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), strReason, "" + this.m_lTagetIdx,""+this.m_nGroupType), handler);
                    }
                    // The overlay stays visible until handleMessage hides it, whatever the
                    // outcome.
                    showWaitingView();
                }
                break;
            case R.id.llReportType1:
                changeCheckState(0);
                break;
            case R.id.llReportType2:
                changeCheckState(1);
                break;
            case R.id.llReportType3:
                changeCheckState(2);
                break;
            case R.id.llReportType4:
                changeCheckState(3);
                break;
            case R.id.llReportType5:
                changeCheckState(4);
                break;
            case R.id.loOption:
                Intent it=new Intent(mContext,webviewActivity.class);
                // Opens the help page in the app's web view, with the top-right controls hidden.
                it.putExtra("web_load_url",org.selrivo.net.NetConfiguration.server_api_url + "reportHelpView");
                it.putExtra("web_if_hide_topright_all",true);
                startActivity(it);
                break;
        }
    }
    /**
     * Stores the selection and shows only the matching check mark. INVISIBLE rather than GONE
     * keeps each row's space, so the layout does not shift when the choice changes.
     */
    void changeCheckState(int type){
        reportType=type;
        for(int i=0;i<ivReportId.length;i++){
            if(type==i)
               ((ImageView)findViewById(ivReportId[i])).setVisibility(View.VISIBLE);
            else
                ((ImageView)findViewById(ivReportId[i])).setVisibility(View.INVISIBLE);
        }
    }
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Returns without touching the UI when mContext is null.
            if (mContext == null) {
                return;
            }
            hideWaitingView();
            // The bundle carries the request tag ("type"), a transport state ("state") and the raw
            // response body ("content").
            int nRequestType = msg.getData().getInt("type");
            int nStatus=msg.getData().getInt("state");
            String strContent=msg.getData().getString("content");
            JSONObject jsContentObj=null;
            // State 1 means a network error. Any other state starts as a content error (2) and
            // becomes 0 only if the body parses to a non-null JSON object. Parse exceptions are
            // swallowed, so an unparseable body stays 2.
            if(nStatus!=1){
                nStatus=2;
                try {
                    jsContentObj = JSON.parseObject(strContent);
                    if(jsContentObj!=null)
                        nStatus=0;
                }
                catch (Exception ex){}
            }
            if(nStatus==1)
                Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
            else if(nStatus==2)
                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
            else{

                // Replies 34 and 35 are handled the same way; only the request they answer
                // differs.
                switch(nRequestType) {
                    case 34:
                        try {
                            String strVal=jsContentObj.getString("result");
                            // Only the string "1" counts as success; a missing "result" also takes
                            // the failure branch.
                            if(strVal!=null&&strVal.equals("1")){
                                shortToast(mContext,getString(R.string.msg_tijiao_chenggong));
                                setResult(RESULT_OK);
                                finish();
                            }
                            else {
                                // On failure the server's "msg" field is shown as the toast text.
                                String strMsg=jsContentObj.getString("msg");
                                Toast.makeText(mContext,strMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    case 35:
                        try {
                            String strVal=jsContentObj.getString("result");
                            if(strVal!=null&&strVal.equals("1")){
                                shortToast(mContext,getString(R.string.msg_tijiao_chenggong));
                                setResult(RESULT_OK);
                                finish();
                            }
                            else {
                                String strMsg=jsContentObj.getString("msg");
                                Toast.makeText(mContext,strMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;

                }
            }
        }
    };
}
