/*
 * Shows a full-width bottom sheet with male, female and cancel options. The currently chosen
 * gender is highlighted in red. Every click is handed to the caller's listener, which tells the
 * options apart by view id, and then the dialog closes.
 */
package com.elvorio.wsy.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvorio.wsy.R;

import org.selrivo.MyGlobal;

/**
 * 所有需要性别选择的地方的选择dialog
 * @Title : SexDialog.java
 * @Package : com.elvorio.wsy.dlg
 *
 */
public class SexDialog extends Dialog implements View.OnClickListener {

    private TextView manTextView;
    private TextView womanTextView;
    private TextView cancleTextView;
    //初始是男性女分别是1，0
    private int choose;

    //这里的context仅用于获取resource等，不可以为这个dialog设置window
    private Context context;

    /**
     * This listener receives all three clicks, including cancel, and must be non-null because
     * onClick calls it unconditionally.
     */
    private View.OnClickListener listener;

    
    /**
     * @Description: 构造方法
     */
    public SexDialog(Context context, int theme, View.OnClickListener listener, int choose) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        this.choose = choose;
    }

    /**
     * @see Dialog#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        setContentView(R.layout.sex_dialog);
        initViews();
    }
    
    /**
     * @Title: initViews
     * @Description: 初始化视图
     * @return void
     */
    private void initViews() {

        // 拉伸对话框至屏幕宽度
        LinearLayout liFrame = (LinearLayout) findViewById(R.id.liFrame);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) liFrame.getLayoutParams();
        param.width = ((MyGlobal) context.getApplicationContext()).SCR_WIDTH;
        liFrame.setLayoutParams(param);

        manTextView = (TextView) findViewById(R.id.man_sex_dialog_tv);
        manTextView.setOnClickListener(this);
        womanTextView = (TextView) findViewById(R.id.woman_sex_dialog_tv);
        womanTextView.setOnClickListener(this);
        cancleTextView = (TextView) findViewById(R.id.cancle_sex_dialog_tv);
        cancleTextView.setOnClickListener(this);

        // choose 0 highlights the female option and 1 the male option; any other value leaves both
        // in their default color.
        if (choose == 0) {
            womanTextView.setTextColor(context.getResources().getColor(R.color.red_3_3e));
        } else if (choose == 1) {
            manTextView.setTextColor(context.getResources().getColor(R.color.red_3_3e));
        }
    }

    @Override
    public void onBackPressed() {
        //这里让系统弹窗能够按返回键销毁
        dismiss();
    }

    /**
     * 把点击转交给外部监听器，然后关闭对话框
     */
    @Override
    public void onClick(View v) {
        // The caller's listener runs before dismiss, so it can still read the clicked view's state
        // while the dialog is showing.
        listener.onClick(v);
        dismiss();
    }

}
