/*
 * Implements a phone-and-password login screen that prefills the stored user, sends a login
 * request (type 18) and finishes on success by opening MainActivity. A password typed by the user
 * is hashed with MD5Util.MD5LC before sending. An untouched prefilled password field stands for
 * the stored hash in firstPassword, which is sent as is; ifInput records which case applies. The
 * request result comes back through handler, which parses the JSON, stores the user in preferences
 * and the local database, then opens MainActivity after 200 ms. A dropdown of saved accounts read
 * from DBUtil allows one-tap login, falling back to a local database check when there is no
 * connection. A local LoginSuccess broadcast closes the screen.
 */
package com.elvorio.wsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.items.UserItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MD5Util;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

/**
 * Registered as the TextWatcher of both the phone and password fields, so onTextChanged runs for
 * edits in either box.
 */
public class PasswordLoginActivity extends UIBaseActivity implements TextWatcher {
    RoundedImageView iv_photo;
    EditText etUser;
    EditText etPass;
    private ImageView ifHidePasswordImageView;
    private ImageView clearImageView;
    private ImageView clearUserNameImageView;
    private Button loginButton;
    /**
     * True while the password field is set to visible input; flipped only by the eye icon.
     */
    private boolean ifShow = false;
    private TextView msgLogin;
    TextView tvForgetPass;
    //紧紧用来保存，用户没有修改前的密码
    private String firstPassword;
    //判断用户是否修改过密码。true：用户修改过密码，false：用户没有修改密码
    private boolean ifInput = true;
    /**
     * When false, the saved password is cleared from preferences right after a successful login
     * and DBUtil.updateUser is told not to keep it.
     */
    boolean save_flag = true;
    boolean isFinish = false;

    /**
     * init must run before initData, because initData sets the adapter on lvList, which init looks
     * up; the receiver is registered here and unregistered in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_login);
        init();
        initReceiver();
        initData();
    }

    @Override
    protected void onDestroy() {
        if(myReceiver!=null&&myReceiver!=null){
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
        }
        super.onDestroy();
    }

    /**
     * Started with call_type 1 while myglobal has no main activity, leaving would otherwise show
     * no main screen, so MainActivity is started first; btnBack repeats the same rule.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getIntExtra("call_type", 0) == 1 && myglobal.mainActivity == null) {
            Intent it = new Intent(this, MainActivity.class);
            startActivity(it);
        }
        finish();
    }

    private void init() {
        msgLogin = (TextView) findViewById(R.id.tv_msg_login);// 信息登录
        msgLogin.setOnClickListener(this);
        ifHidePasswordImageView = (ImageView) findViewById(R.id.passwrod_ifhide);// 显示和隐藏密码
        ifHidePasswordImageView.setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        if (MyGlobal.HAVE_REGISTER) {
            findViewById(R.id.loOption).setOnClickListener(this);
            findViewById(R.id.loOption).setVisibility(View.VISIBLE);
            findViewById(R.id.ivIconRight).setVisibility(View.GONE);
            findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_zhuce));
        } else {
            findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
        }
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_denglu));// 登录
        clearImageView = (ImageView) findViewById(R.id.passwrod_ivItemDelete);// 清空密码
        clearImageView.setOnClickListener(this);
        clearUserNameImageView = (ImageView) findViewById(R.id.phone_ivItemDelete);// 清空用户名
        clearUserNameImageView.setOnClickListener(this);
        tvForgetPass = (TextView) findViewById(R.id.tvForgetPass);// 忘记密码
        tvForgetPass.setOnClickListener(this);
        loginButton = (Button) findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(this);
        iv_photo = (RoundedImageView) findViewById(R.id.iv_photo);// 首页头像
        // etUser gets its listener before etPass is looked up, but its setText comes only after,
        // because the callback reads etPass.length() and would fail on a null field.
        etUser = (EditText) findViewById(R.id.etPhone);
        etUser.addTextChangedListener(this);
        etPass = (EditText) findViewById(R.id.etPass);
        etUser.setText(myglobal.user.getUserPhone());
        // With a saved password the box shows fixed placeholder text instead, and ifInput=false
        // marks that this text must never be hashed or sent; it is set before etPass gets its
        // listener, so this setText does not trigger clearing.
        if (!MyUtil.isEmpty(myglobal.user.getUserPassword())) {
            // 已保存密码时显示占位文本
            etPass.setText("';1,./");
            ifInput = false;
        }
        if (etPass.getText().toString().length() > 0) {
            clearImageView.setVisibility(View.VISIBLE);
        } else {
            clearImageView.setVisibility(View.GONE);
        }
        // Keeps the stored password value to send unchanged when the user logs in without touching
        // the placeholder.
        firstPassword = myglobal.user.getUserPassword();
        etPass.addTextChangedListener(this);
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);// 请稍后
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
        ivAccountLog = (ImageView) findViewById(R.id.ivAccountLog);// 账号列表按钮
        ivAccountLog.setOnClickListener(this);
        lvList = (ListView) findViewById(R.id.lvList);// 账号列表
        findViewById(R.id.llMainArea).setOnClickListener(this);
    }

    /**
     * A result code of 1 from either child screen (message login, request 1, or registration,
     * request 2) closes this screen too; any other code leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 信息登录返回
            case 1:
                switch (resultCode) {
                    case 1:
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            // 注册返回
            case 2:
                switch (resultCode) {
                    case 1:
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 信息登录
            case R.id.tv_msg_login: {
                Intent intent = new Intent(this, MsgLgoinActivity.class);
                startActivityForResult(intent, 1);
                break;
            }
            // 显示和隐藏密码
            case R.id.passwrod_ifhide:
                if (!ifInput & etPass.getText().toString().length() > 0) {
                    etPass.setText("");
                }
                if (ifShow) {
                    ifShow = false;
                    etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ifHidePasswordImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.eye_hide_password));
                } else {
                    ifShow = true;
                    etPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ifHidePasswordImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.eye_show_password));
                }
                break;
            // 登录的按钮
            case R.id.btnLogin:
                if (MyUtil.isEmpty(etUser.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma),
                            Toast.LENGTH_SHORT).show();
                } else if (!MyUtil.isMobile(etUser.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque),
                            Toast.LENGTH_SHORT).show();
                } else if (MyUtil.isEmpty(etPass.getText().toString())) {
                    Toast.makeText(mContext, getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT).show();
                } else {
                    // 隐藏键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    // The button stays disabled until handler receives a reply, which blocks
                    // duplicate requests.
                    loginButton.setEnabled(false);
                    String password;
                    // Example: a returning user who taps login without editing the field sends
                    // firstPassword unchanged, while typing a new password sends MD5Util.MD5LC of
                    // the typed text.
                    if (ifInput) {
                        password = MD5Util.MD5LC(etPass.getText().toString());
                    } else {
                        password = firstPassword;
                    }
                    CallUtils.loginUser loginUser1 = RetrofitUtils.createApi(this, CallUtils.loginUser.class);
                    // Request type 18 is echoed back in the message data and selects the login
                    // branch in handleMessage; the extra arguments are a value read from secure
                    // preferences under a fixed key and the constant "41".
                    RetrofitUtils.Request(mContext, 18, loginUser1.getCall(etUser.getText().toString(), password, MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "41"), handler);
                    showWaitingView();
                }
                break;
            // 忘记密码
            case R.id.tvForgetPass:
                Intent it = new Intent(mContext, findPassActivity.class);
                it.putExtra("pwd", 1);
                startActivity(it);
                break;
            // 清空密码输入框
            case R.id.passwrod_ivItemDelete:
                etPass.setText("");
                clearImageView.setVisibility(View.GONE);
                break;
            case R.id.phone_ivItemDelete:
                etUser.setText("");
                clearUserNameImageView.setVisibility(View.GONE);
                break;
            // 账号列表按钮
            case R.id.ivAccountLog: {// 账号列表
                // With no saved accounts the toggle does nothing, so the list cannot open empty.
                if (arrUsers.size() == 0) {
                    break;
                }
                showAccountLog = !showAccountLog;
                if (showAccountLog) {
                    ivAccountLog.setImageResource(R.drawable.icon_arrow_up);
                    lvList.setVisibility(View.VISIBLE);
                } else {
                    ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
                    lvList.setVisibility(View.GONE);
                }
            }
            break;
            // A tap anywhere on the main area closes the account list and resets its arrow.
            case R.id.llMainArea: {// 界面按钮
                showAccountLog = false;
                ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
                lvList.setVisibility(View.GONE);
            }
            break;
            case R.id.loOption: {// 注册
                Intent intent1 = new Intent(this, registerActivity1.class);
                startActivityForResult(intent1, 2);
            }
            break;
            case R.id.btnBack: {// 返回
                if (getIntent().getIntExtra("call_type", 0) == 1 && myglobal.mainActivity == null) {
                    Intent it1 = new Intent(this, MainActivity.class);
                    startActivity(it1);
                }
                finish();
                break;
            }
        }
    }

    /**
     * Receives request results on the main thread. The data bundle carries "type" (the request
     * code), "state" (1 for a network error) and "content" (the raw response text).
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The button is re-enabled before the mContext check, so it is unlocked even when the
            // rest of the reply is ignored.
            loginButton.setEnabled(true);
            if (mContext == null) {
                return;
            }
            hideWaitingView();

            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");

            JSONObject jsContentObj = null;

            // state: 1 网络错误，2 内容错误，0 正常
            if (state != 1) {
                state = 2;
                try {
                    jsContentObj = new JSONObject(response);
                    if (jsContentObj != null) {
                        state = 0;
                    }
                } catch (Exception e) {
                    state = 2;
                }

            }
            if (state == 1) {
                Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
            } else if (state == 2) {
                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
            } else {
                switch (type) {
                    case 18:
                        try {
                            String result = jsContentObj.getString("result");
                            // Only the string "1" in "result" counts as success; any other value
                            // shows the server's "msg" text and leaves the user on this screen.
                            if (result == null || !result.equals("1")) {
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Clears the saved password and runs MyUtil.processLogoutWithoutLogin
                            // before the new user's properties are set from "userInfo".
                            MyUtil.clearUserPassword(mContext);
                            MyUtil.processLogoutWithoutLogin(mContext);
                            myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
                            // 读取平台消息数
                            myglobal.pingtaiNewCount = UtilsMe.getPinTaiMsgCount(mContext, myglobal.user.getUserIdx());
                            // The password stored for the session is the "userPass" value returned
                            // by the server, not the value that was sent, and it is saved before
                            // the save_flag check may clear it again.
                            myglobal.user.setUserPassword(MyUtil.getStringFromObj(jsContentObj.getJSONObject("userInfo").get("userPass")));
                            MyUtil.saveUserInfo(mContext);
                            if (!save_flag) {
                                MyUtil.clearUserPassword(mContext);
                            }
                            DBUtil.updateUser(mContext, myglobal.user, save_flag);

                            UtilsMe.setIsLogin(mContext, true);
                            Utils.hideKeyboard(mContext, etUser);
                            Utils.hideKeyboard(mContext, etPass);
                            // notDisturbMode is stored as the inverse of isRemindMaterialMessage:
                            // a server value of true turns the mode off.
                            MyUtil.putBooleanPreferences(mContext, "notDisturbMode", !jsContentObj.getJSONObject("userInfo").getBoolean("isRemindMaterialMessage"));
                            // MainActivity opens 200 ms later, posted on this same handler; a
                            // missing key in the reply throws a JSONException and shows the
                            // content-error toast instead.
                            postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    goMainActivity();
                                }
                            }, 200);
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;

                }
            }
        }
    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Used for both fields. While the placeholder is present (ifInput false), an edit in either
     * box wipes the password field so the stored hash is never mixed with typed text. ifInput is
     * set to true before setText("") so the nested callback from that setText does not clear
     * again.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!ifInput) {
            ifInput = true;
            etPass.setText("");
        }
        ifInput = true;
        // Each clear icon is shown only while its field has text; both are updated on every change
        // to either field.
        if (etPass.length() == 0) {
            clearImageView.setVisibility(View.GONE);
        } else {
            clearImageView.setVisibility(View.VISIBLE);
        }
        if (etUser.length() == 0) {
            clearUserNameImageView.setVisibility(View.GONE);
        } else {
            clearUserNameImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Passes the caller's login_return_url and login_return_data extras on to MainActivity, and
     * sets result 1 so a caller using startActivityForResult sees a completed login.
     */
    void goMainActivity() {
        Intent it3 = new Intent(mContext, MainActivity.class);
        it3.putExtra("login_return_url", getIntent().getStringExtra("login_return_url"));
        it3.putExtra("login_return_data", getIntent().getStringExtra("login_return_data"));
        startActivity(it3);
        setResult(1);
        finish();

    }

    ArrayList<UserItem> arrUsers;
    boolean showAccountLog = false;
    ImageView ivAccountLog;
    ListView lvList = null;
    MyListAdapter adapter = null;

    void initData() {
        // A null list from the database is replaced with an empty one, so the adapter and size
        // checks never see null.
        arrUsers = DBUtil.readUserList(mContext);
        if (arrUsers == null) {
            arrUsers = new ArrayList<UserItem>();
        }
        adapter = new MyListAdapter(mContext);
        lvList.setAdapter(adapter);

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (position < arrUsers.size()) {
                    UserItem item = arrUsers.get(position);
                    etUser.setText(item.getUserPhone());
                    // With a connection the saved account logs in directly through the server
                    // using its stored password; without one, gotoDBLogin checks the local
                    // database instead.
                    if (MyUtil.canConnect(mContext, false)) {
                        CallUtils.loginUser loginUser1 = RetrofitUtils.createApi(PasswordLoginActivity.this, CallUtils.loginUser.class);
                        RetrofitUtils.Request(mContext, 18, loginUser1.getCall(item.getUserPhone(), item.getUserPassword(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "41"), handler);
                        showWaitingView();
                    } else {
                        gotoDBLogin(item.getUserPassword());
                    }
                    showAccountLog = false;
                    ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
                    lvList.setVisibility(View.GONE);
                    loginButton.setEnabled(false);
                }
            }
        });
        // Sizes the dropdown to the full screen width and to one 55 dip row per account, capped at
        // the screen height minus 107 dip and 20 pixels. Example: if 55 dip is 165 pixels and 107
        // dip is 321 pixels on a 1920-pixel-high screen, 3 accounts give 495 pixels, while 40
        // accounts would need 6600 and are capped at 1920 - 321 - 20 = 1579.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lvList.getLayoutParams();
        if (lp != null) {
            lp.width = myglobal.SCR_WIDTH;
            int hh = arrUsers.size() * MyUtil.convertDipToPixels(mContext, 55.0F);
            int maxHeight = myglobal.SCR_HEIGHT - MyUtil.convertDipToPixels(mContext, 107.0F) - 20;
            if (hh > maxHeight) {
                hh = maxHeight;
            }
            lp.height = hh;
            lvList.setLayoutParams(lp);
        }
    }

    /**
     * Offline login: succeeds only if DBUtil finds a stored user matching the current phone text
     * and the given password. On a match the global user is replaced and saved, LoginSuccess is
     * broadcast locally (which this screen's own receiver also handles), and MainActivity opens
     * after 200 ms.
     */
    void gotoDBLogin(String pass) {
        UserItem userItem = DBUtil.getUserInfo(mContext, etUser.getText().toString(), pass);
        if (userItem != null) {
            myglobal.user = userItem;
            MyUtil.saveUserInfo(mContext);
            if (!this.save_flag) {
                MyUtil.clearUserPassword(mContext);
            }
            Intent theIntent = new Intent("com.elvorio.wsy.action.LoginSuccess");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
            UtilsMe.setIsLogin(mContext, true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goMainActivity();
                }
            }, 200);
        }
    }

    /**
     * Caches the row views of one account item so a recycled row skips findViewById.
     */
    public class ViewHolder {
        RoundedImageView ivItemIcon = null;
        TextView tvItemName = null;
        ImageView ivItemDelete = null;
    }

    /**
     * Reads arrUsers directly, so each change to that list must be followed by
     * notifyDataSetChanged; the Context argument is not used.
     */
    public class MyListAdapter extends BaseAdapter {

        public MyListAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return arrUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return arrUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows past the end of arrUsers are returned as given, without binding.
            if (position < arrUsers.size()) {
                ViewHolder viewHolder = null;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.account_login_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
                    viewHolder.tvItemName = (TextView) v.findViewById(R.id.tvItemName);
                    viewHolder.ivItemDelete = (ImageView) v.findViewById(R.id.ivItemDelete);
                    v.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) v.getTag();
                }
                // Binds the phone number, loads the avatar from the URL built by
                // UtilsMe.getUserImg, and tags the delete icon with its item so the click handler
                // acts on the row's current account even after the view is recycled.
                UserItem item = arrUsers.get(position);
                if (item != null) {
                    viewHolder.tvItemName.setText(item.getUserPhone());
                    String url = UtilsMe.getUserImg(item.getUserIdx(), false);
                    showImageByLoader(url, viewHolder.ivItemIcon, optionsPortrait, 0);
                    viewHolder.ivItemDelete.setTag(item);
                    viewHolder.ivItemDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final UserItem item = (UserItem) v.getTag();
                            // After confirmation, removes the account from the database, the list
                            // and the adapter; once the list is empty the dropdown hides and the
                            // toggle icon changes to icon_login_opt.
                            MyUtil.showQuestionView(mContext, getString(R.string.label_shanchu_zhanghao), getString(R.string.msg_ni_queding_shangchu_zhanghao) + item.getUserPhone() + "？", getString(R.string.label_shanchu), getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DBUtil.deleteUser(mContext, item);
                                            arrUsers.remove(item);
                                            adapter.notifyDataSetChanged();
                                            if (arrUsers.size() == 0) {
                                                showAccountLog = false;
                                                ivAccountLog.setImageResource(R.drawable.icon_login_opt);
                                                lvList.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                    , null);
                        }
                    });
                }

            }

            return v;
        }

    }

    MyBroadcastReceiver myReceiver;
    /**
     * Listens only for the local LoginSuccess action; the receiver is kept in myReceiver so
     * onDestroy can unregister it.
     */
    void initReceiver(){
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.elvorio.wsy.action.LoginSuccess");
        //注册广播
        myReceiver = new MyBroadcastReceiver();
        //注册本地广播
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
    }
    /**
     * Closes this screen when a LoginSuccess broadcast arrives, whether sent by gotoDBLogin here
     * or by another sender in the app.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.elvorio.wsy.action.LoginSuccess")) {
                    finish();
                }
            }

        }
    }
}
