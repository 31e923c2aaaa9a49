/*
 * Builds a popup menu by filling a supplied layout's secPopupBody container with one row per
 * PopUpItem, each showing its title and an optional icon. Tapping a row reports the row's tag and
 * the menu type to OnPopupLtn, then dismisses; tapping elsewhere on the layout only dismisses. The
 * two list constructors differ only in width, full or content-sized, and each stores itself in the
 * static field read by Instance.
 */
package org.selrivo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvorio.wsy.R;

import java.util.ArrayList;

public class MyPopUpWindow extends PopupWindow implements View.OnClickListener {

    public interface OnPopupLtn {

        void onSelPopItem(String tag, byte favType);
    }
    private View mainView;
    private final Context mCntx;
    /**
     * Passed back unchanged to onSelPopItem, so a listener can tell which menu a tag came from.
     */
    private byte type;
    public final static byte TYPE_PINGTAI_MENU = 0;
    private OnPopupLtn mPopupLtn;

    public MyPopUpWindow(Context context, View view, byte type, ArrayList<PopUpItem> arrItems, int selIndex, OnPopupLtn onPopLtn) {
        super(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainView = view;
        mCntx = context;
        myPopUp = this;
        mPopupLtn = onPopLtn;
        setEvent();
        setItems(type, arrItems);
    }

    public MyPopUpWindow(Context context, View view, byte type, ArrayList<PopUpItem> arrItems, OnPopupLtn onPopLtn) {
        super(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainView = view;
        mCntx = context;
        myPopUp = this;
        mPopupLtn = onPopLtn;
        setEvent();
        setItems(type, arrItems);
    }

    /**
     * Builds a bare popup with no content view or items, and does not set myPopUp.
     */
    public MyPopUpWindow(Context context, int type) {
        super(context);
        this.mCntx = context;
        this.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可点击
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
    }
    /**
     * Holds the most recent window built by a list constructor; it is null until one exists.
     */
    public static MyPopUpWindow myPopUp;

    public static MyPopUpWindow Instance() {
        return myPopUp;
    }

    /**
     * Focusable lets the popup take key events such as back, and outside touch plus a background
     * drawable lets a tap outside it dismiss it.
     */
    private void setEvent() {
        this.setTouchable(true);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
    }

    private void setItems(byte type, ArrayList<PopUpItem> arrItems) {
        this.type = type;
        if (arrItems == null || arrItems.size() == 0) {
            this.dismiss();
        }
        LayoutInflater inflater = LayoutInflater.from(mCntx);
        LinearLayout secPopupBody = (LinearLayout) mainView.findViewById(R.id.secPopupBody);
        secPopupBody.removeAllViews();
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The null check in the loop condition means a null list adds no rows.
        for (int i = 0; arrItems != null && i < arrItems.size(); i++) {
            PopUpItem item = arrItems.get(i);
            View itemView = inflater.inflate(R.layout.lyt_popup_item, null);
            itemView.findViewById(R.id.secPopUpItem).setOnClickListener(this);
            itemView.findViewById(R.id.secPopUpItem).setTag(item.tag);
            try {
                // A drawbleId of zero or less, or one the resources cannot find, hides the icon
                // and keeps the text.
                if (item.drawbleId > 0) {
                    ImageView ivIcon = (ImageView) itemView.findViewById(R.id.ivPopUpIcon);
                    ivIcon.setImageResource(item.drawbleId);
                } else {
                    itemView.findViewById(R.id.ivPopUpIcon).setVisibility(View.GONE);
                }
            } catch (Resources.NotFoundException e) {
                itemView.findViewById(R.id.ivPopUpIcon).setVisibility(View.GONE);
            }
            TextView tvText = (TextView) itemView.findViewById(R.id.tvPopUpText);
            tvText.setText(item.title);
            secPopupBody.addView(itemView);
        }
    }

    public void showAsDropDown(View anchor, int xoff, int yoff, boolean isAnim) {
        // Does nothing while already showing, and an exception from the platform call is caught,
        // leaving the window unshown.
        if (!this.isShowing()) {
            try {
                super.showAsDropDown(anchor, xoff, yoff);
                // -1 selects the platform's default animation and 0 selects none.
                setAnimationStyle(isAnim ? -1 : 0);
            } catch (Exception e) {
            }
        }
    }

    public void showAtLocation(View parent, int gravity, int x, int y, boolean isAnim) {
        super.showAtLocation(parent, gravity, x, y);
        setAnimationStyle(isAnim ? -1 : 0);
    }

    @Override
    public void update(View anchor, int xoff, int yoff, int width, int height) {
        super.update(anchor, xoff, yoff, width, height);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.secPopupBody:
                this.dismiss();
                break;
        }
        // Every click ends in dismiss; untagged views only dismiss, and tagged ones first report
        // their tag and the menu type.
        if (v.getTag() == null) {
            this.dismiss();
        } else {
            if (mPopupLtn != null) {
                mPopupLtn.onSelPopItem(v.getTag().toString(), this.type);
            }
            this.dismiss();
        }

    }
}
