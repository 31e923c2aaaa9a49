/*
 * Shows a share sheet over a translucent window, offering WeChat, WeChat Moments, Sina, QQ,
 * browser, copy link and refresh. The bottom panel animates in once, on the first window focus
 * change. Each tap stores a code in selected and plays the closing ExpandAnimation; when that
 * ends, a handler message finishes the activity. A tap outside the panel or Back gives
 * RESULT_CANCELED; a target gives RESULT_OK with the launching intent and its "selected" extra.
 */
package com.elvorio.wsy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvorio.wsy.items.ActionItem;

import java.util.ArrayList;

import org.selrivo.expand.ExpandAnimation;

public class ActionSheetShareActivity extends UIBaseActivity implements View.OnClickListener {
    /**
     * Source types from the "IT_KEY_FROME_TYPE" extra; the webview type is the default and the QR
     * type hides the refresh entry.
     */
    public static int FROM_TYPE_WEBVIEW = 0;
    public static int FROM_TYPE_QRCORD = 1;

    /**
     * Codes put in the result's "selected" extra; onClick here sets every one except QZONE.
     */
    public static int WECHAT = 1000;
    public static int WECHAT_MOMENT = 1001;
    public static int SINA = 1002;
    public static int QQ = 1003;
    public static int QZONE = 1004;
    public static int BROWSER = 1005;
    public static int COPYLINK = 1006;
    public static int REFRESH = 1007;

    ArrayList<ActionItem> actionList;

    LinearLayout pushLayout = null;
    /**
     * Guards the panel's entrance so that it runs on the first focus change only.
     */
    boolean bFlag = false;
    /**
     * Set before hidePane(201) and read by the handler once the closing animation ends.
     */
    int selected = 0;

    private int m_nFromType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.actionsheet_share_layout);

        m_nFromType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", FROM_TYPE_WEBVIEW);

        findViewById(R.id.secMain).setOnClickListener(this);
        findViewById(R.id.llWechatMoment).setOnClickListener(this);
        findViewById(R.id.llSina).setOnClickListener(this);
        findViewById(R.id.llQQ).setOnClickListener(this);
        findViewById(R.id.llWechat).setOnClickListener(this);
        findViewById(R.id.llBrowser).setOnClickListener(this);
        findViewById(R.id.llCopyLink).setOnClickListener(this);
        findViewById(R.id.llRefresh).setOnClickListener(this);

        // Only hidden, not removed: INVISIBLE keeps the entry's space in the layout.
        if (m_nFromType == FROM_TYPE_QRCORD) {
            findViewById(R.id.llRefresh).setVisibility(View.INVISIBLE);
        }

        pushLayout = (LinearLayout) findViewById(R.id.pushLayout);
        pushLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Done here because the panel has its real height only after layout; in onCreate getHeight
     * would be 0.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!bFlag) {
            bFlag = true;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pushLayout
                    .getLayoutParams();
            // A panel 300 px high gets a bottom margin of -300, placing it just below the screen
            // before ExpandAnimation runs.
            layoutParams.bottomMargin = pushLayout.getHeight() * -1;
            pushLayout.setVisibility(View.GONE);

            ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
            pushLayout.startAnimation(expandAni);
        }
    }

    /**
     * Forces a translucent, title-less style so the calling screen shows behind the sheet.
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid,
                                        boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
    }

    /**
     * Back closes through the animation with the cancel code instead of finishing at once.
     */
    @Override
    public void onBackPressed() {
        hidePane(200);
    }

    @Override
    public void onClick(View v) {

        // The background view cancels (200); each target stores its code and uses 201, and the
        // handler maps these to RESULT_CANCELED and RESULT_OK.
        switch (v.getId()) {
            case R.id.secMain:
                hidePane(200);
                break;
            case R.id.llWechat:
                selected = WECHAT;
                hidePane(201);
                break;
            case R.id.llWechatMoment:
                selected = WECHAT_MOMENT;
                hidePane(201);
                break;
            case R.id.llQQ:
                selected = QQ;
                hidePane(201);
                break;
            case R.id.llSina:
                selected = SINA;
                hidePane(201);
                break;
            case R.id.llBrowser:
                selected = BROWSER;
                hidePane(201);
                break;
            case R.id.llCopyLink:
                selected = COPYLINK;
                hidePane(201);
                break;
            case R.id.llRefresh:
                selected = REFRESH;
                hidePane(201);
                break;
            default:
                break;
        }
    }

    /**
     * Reports type and finishes at once, skipping the animation and the handler.
     */
    void returnResult(int type) {
        Intent it = getIntent();
        it.putExtra("selected", type);
        setResult(Activity.RESULT_OK, it);
        finish();
    }

    /**
     * Wraps the type in a Bundle under "type", the key the handler reads.
     */
    private void gotoHandler(int type) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("type", type);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Starts the closing animation and sends the result only when it ends, so finish never cuts
     * the animation short.
     */
    protected void hidePane(final int type) {

        ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
        expandAni.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                gotoHandler(type);
            }
        });
        pushLayout.startAnimation(expandAni);

    }


    /**
     * Handles the message on the main looper after the animation callback has returned, then sets
     * the result and finishes.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String error = msg.getData().getString("content");
            switch (type) {
                // Cancelling returns no data intent.
                case 200:
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                // Returns the launching intent itself, so the caller receives its own extras plus
                // "selected".
                case 201:

                    Intent it = getIntent();
                    it.putExtra("selected", selected);
                    setResult(Activity.RESULT_OK, it);
                    finish();

                    break;
                default:
                    break;
            }
        }
    };

}
