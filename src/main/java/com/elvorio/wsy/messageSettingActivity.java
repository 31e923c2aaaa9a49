/*
 * Shows six on/off switches in two groups, chat and PT, each with sound, vibrate and logout, and
 * stores each switch as a boolean preference under its own key. onCreate must call initView before
 * initData, because initData sets images on the ImageView fields that initView assigns. initData
 * reads every preference and sets the matching switch icon. onClick flips the matching field,
 * writes it back at once with MyUtil.putBooleanPreferences and swaps the icon, which keeps the
 * stored value, the field and the icon in step.
 */
package com.elvorio.wsy;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.selrivo.MyUtil;

public class messageSettingActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_setting);
        initView();
        initData();
    }

    /**
     * The activity is the click listener for the back button and all six switch images, and
     * onClick tells them apart by view id.
     */
    void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText("消息设置");
        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
        findViewById(R.id.ivChatSetSound).setOnClickListener(this);
        findViewById(R.id.ivChatSetVibrate).setOnClickListener(this);
        findViewById(R.id.ivChatSetLogout).setOnClickListener(this);
        findViewById(R.id.ivPTSetSound).setOnClickListener(this);
        findViewById(R.id.ivPTSetVibrate).setOnClickListener(this);
        findViewById(R.id.ivPTSetLogout).setOnClickListener(this);
        ivChatSetSound = (ImageView) findViewById(R.id.ivChatSetSound);
        ivChatSetVibrate = (ImageView) findViewById(R.id.ivChatSetVibrate);
        ivChatSetLogout = (ImageView) findViewById(R.id.ivChatSetLogout);
        ivPTSetSound = (ImageView) findViewById(R.id.ivPTSetSound);
        ivPTSetVibrate = (ImageView) findViewById(R.id.ivPTSetVibrate);
        ivPTSetLogout = (ImageView) findViewById(R.id.ivPTSetLogout);
    }

    /**
     * Each flag is loaded under a key equal to its field name, and its icon is set from the loaded
     * value. This replaces the field defaults declared at the end of the class.
     */
    void initData() {
        chatSetSound = MyUtil.getBooleanPreferences1(mContext, "chatSetSound");
        if (chatSetSound) {
            ivChatSetSound.setImageResource(R.drawable.icon_switch_on);
        } else {
            ivChatSetSound.setImageResource(R.drawable.icon_switch_off);
        }
        chatSetVibrate = MyUtil.getBooleanPreferences1(mContext, "chatSetVibrate");
        if (chatSetVibrate) {
            ivChatSetVibrate.setImageResource(R.drawable.icon_switch_on);
        } else {
            ivChatSetVibrate.setImageResource(R.drawable.icon_switch_off);
        }
        chatSetLogout = MyUtil.getBooleanPreferences1(mContext, "chatSetLogout");
        if (chatSetLogout) {
            ivChatSetLogout.setImageResource(R.drawable.icon_switch_on);
        } else {
            ivChatSetLogout.setImageResource(R.drawable.icon_switch_off);
        }
        PTSetSound = MyUtil.getBooleanPreferences1(mContext, "PTSetSound");
        if (PTSetSound) {
            ivPTSetSound.setImageResource(R.drawable.icon_switch_on);
        } else {
            ivPTSetSound.setImageResource(R.drawable.icon_switch_off);
        }
        PTSetVibrate = MyUtil.getBooleanPreferences1(mContext, "PTSetVibrate");
        if (PTSetVibrate) {
            ivPTSetVibrate.setImageResource(R.drawable.icon_switch_on);
        } else {
            ivPTSetVibrate.setImageResource(R.drawable.icon_switch_off);
        }
        PTSetLogout = MyUtil.getBooleanPreferences1(mContext, "PTSetLogout");
        if (PTSetLogout) {
            ivPTSetLogout.setImageResource(R.drawable.icon_switch_on);
        } else {
            ivPTSetLogout.setImageResource(R.drawable.icon_switch_off);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.ivChatSetSound:
                chatSetSound = !chatSetSound;
                MyUtil.putBooleanPreferences(mContext, "chatSetSound", chatSetSound);
                if (chatSetSound) {
                    ivChatSetSound.setImageResource(R.drawable.icon_switch_on);
                } else {
                    ivChatSetSound.setImageResource(R.drawable.icon_switch_off);
                }
                break;
            case R.id.ivChatSetVibrate:
                chatSetVibrate = !chatSetVibrate;
                MyUtil.putBooleanPreferences(mContext, "chatSetVibrate", chatSetVibrate);
                if (chatSetVibrate) {
                    ivChatSetVibrate.setImageResource(R.drawable.icon_switch_on);
                } else {
                    ivChatSetVibrate.setImageResource(R.drawable.icon_switch_off);
                }
                break;
            case R.id.ivChatSetLogout:
                chatSetLogout = !chatSetLogout;
                MyUtil.putBooleanPreferences(mContext, "chatSetLogout", chatSetLogout);
                if (chatSetLogout) {
                    ivChatSetLogout.setImageResource(R.drawable.icon_switch_on);
                } else {
                    ivChatSetLogout.setImageResource(R.drawable.icon_switch_off);
                }
                break;
            case R.id.ivPTSetSound:
                PTSetSound = !PTSetSound;
                MyUtil.putBooleanPreferences(mContext, "PTSetSound", PTSetSound);
                if (PTSetSound) {
                    ivPTSetSound.setImageResource(R.drawable.icon_switch_on);
                } else {
                    ivPTSetSound.setImageResource(R.drawable.icon_switch_off);
                }
                break;
            case R.id.ivPTSetVibrate:
                PTSetVibrate = !PTSetVibrate;
                MyUtil.putBooleanPreferences(mContext, "PTSetVibrate", PTSetVibrate);
                if (PTSetVibrate) {
                    ivPTSetVibrate.setImageResource(R.drawable.icon_switch_on);
                } else {
                    ivPTSetVibrate.setImageResource(R.drawable.icon_switch_off);
                }
                break;
            case R.id.ivPTSetLogout:
                PTSetLogout = !PTSetLogout;
                MyUtil.putBooleanPreferences(mContext, "PTSetLogout", PTSetLogout);
                if (PTSetLogout) {
                    ivPTSetLogout.setImageResource(R.drawable.icon_switch_on);
                } else {
                    ivPTSetLogout.setImageResource(R.drawable.icon_switch_off);
                }
                break;
        }
    }

    /**
     * Starting values only. onCreate overwrites all six with the stored preferences through
     * initData.
     */
    boolean chatSetSound = true;
    boolean chatSetVibrate = true;
    boolean chatSetLogout = false;
    boolean PTSetSound = true;
    boolean PTSetVibrate = true;
    boolean PTSetLogout = false;
    /**
     * Switch images assigned in initView. initData and onClick set images on them, so both need
     * initView to have run first.
     */
    ImageView ivChatSetSound;
    ImageView ivChatSetVibrate;
    ImageView ivChatSetLogout;
    ImageView ivPTSetSound;
    ImageView ivPTSetVibrate;
    ImageView ivPTSetLogout;
}
