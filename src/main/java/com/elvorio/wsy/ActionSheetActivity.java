/*
 * Shows a translucent bottom action sheet built from the ActionItem list passed in the launching
 * intent under actionList, and returns the chosen item's Id. Each item becomes a colored button;
 * tapping one stores its Id in selected and calls hidePane(201), while Cancel, a tap on secMain or
 * Back call hidePane(200). hidePane runs ExpandAnimation on pushLayout and, when it ends, posts
 * the type to handler, which finishes with RESULT_OK and a selected extra for 201 or with
 * RESULT_CANCELED for 200. The pane's opening animation starts from the first
 * onWindowFocusChanged, guarded by bFlag.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvorio.wsy.items.ActionItem;

import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.expand.ExpandAnimation;

public class ActionSheetActivity extends UIBaseActivity implements View.OnClickListener {
    ArrayList<ActionItem> actionList;
    LinearLayout pushLayout = null;
    /**
     * Set on the first focus change so the opening animation runs only once, even if focus is lost
     * and regained.
     */
    boolean bFlag = false;
    /**
     * Id of the tapped action; when the sheet is dismissed it stays 0, but no extra is returned
     * for type 200.
     */
    int selected = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actionsheet_layout);

        // The list is required: without an actionList extra this is null and the size() call below
        // throws.
        actionList = this.getIntent().getParcelableArrayListExtra("actionList");
        Button btn = (Button) findViewById(R.id.btnCancel);
        btn.setOnClickListener(this);
        findViewById(R.id.secMain).setOnClickListener(this);

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout v;
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        contentLayout.removeAllViews();

        for (int i = 0; i < actionList.size(); i++) {
            // color picks the button layout: 0 gray, 1 red, 2 blue, any other value black.
            if (actionList.get(i).color == 0) {
                v = (LinearLayout) vi.inflate((R.layout.actionsheet_gray_button), null);
            } else if (actionList.get(i).color == 1) {
                v = (LinearLayout) vi.inflate((R.layout.actionsheet_red_button), null);
            } else if (actionList.get(i).color == 2) {
                v = (LinearLayout) vi.inflate((R.layout.actionsheet_blue_button), null);
            } else
                v = (LinearLayout) vi.inflate((R.layout.actionsheet_black_button), null);
            Button cc = (Button) v.findViewById(R.id.btnSelect);
            cc.setText(actionList.get(i).title);
            // The Id is kept in the button's tag as a string and parsed back on click, so an Id of
            // 5 is stored as "5" and read back as 5.
            cc.setTag(Integer.toString(actionList.get(i).Id));
            cc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int Id = MyUtil.getIntFromString((String) v.getTag());
                    selected = Id;
                    hidePane(201);
                }
            });
            contentLayout.addView(v);
        }
        // Kept invisible until its height can be read in onWindowFocusChanged.
        pushLayout = (LinearLayout) findViewById(R.id.pushLayout);
        pushLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!bFlag) {
            bFlag = true;
            // The height is read only once the window has focus; the pane is moved down by its own
            // height (a 300-pixel pane gets bottomMargin -300) and set GONE before ExpandAnimation
            // starts from that position.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pushLayout.getLayoutParams();
            params.bottomMargin = pushLayout.getHeight() * -1;
            pushLayout.setVisibility(View.GONE);
            ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
            pushLayout.startAnimation(expandAni);
        }
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        // Applies a translucent, title-less style on top of the declared theme.
        theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same closing animation as Cancel instead of finishing at once.
        hidePane(200);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                hidePane(200);
                break;
            case R.id.secMain:
                hidePane(200);
                break;
        }
    }

    void returnResult(int type) {
        Intent it = this.getIntent();
        it.putExtra("selected", type);
        setResult(RESULT_OK, it);
        finish();
    }

    /**
     * Only type is read: 200 cancels, and 201 puts selected into the launching intent as
     * "selected" and returns RESULT_OK.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");
            switch (type) {
                case 200:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case 201:
                    Intent it = getIntent();
                    it.putExtra("selected", selected);
                    setResult(RESULT_OK, it);
                    finish();
                    break;
            }
        }
    };

    /**
     * The type is delivered as a message to handler, so finishing happens in a later message after
     * onAnimationEnd has returned.
     */
    private void gotoHandler(final int type) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("type", type);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Each call starts a new ExpandAnimation on pushLayout, and the activity finishes only from
     * its onAnimationEnd, so the result is set after the closing animation completes.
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
}
