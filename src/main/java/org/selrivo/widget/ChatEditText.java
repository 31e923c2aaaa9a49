/*
 * Adds two hooks to the platform text field. After a cut, copy or paste from the context menu, it
 * calls a matching method, and paste then posts to an optional Handler. Once back handling is on
 * and a listener is set, the back key's release goes to that listener before the input method sees
 * it, and the listener's return value decides whether the key is consumed.
 */
package org.selrivo.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import org.selrivo.MyUtil;

public class ChatEditText extends EditText {

    public ChatEditText(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ChatEditText(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Stays null until setHandler is called, and while null a paste posts nothing.
     */
    private Handler mHandler = null;

    OnBackPressListener mOnBackPressListener;
    private final Context context;

    public void setOnBackPressListener(OnBackPressListener listener) {
        this.mOnBackPressListener = listener;
    }
    /**
     * Gates onKeyPreIme; it is false by default, so back keys get normal handling until
     * setProcessingBack(true).
     */
    boolean isProcessingBack = false;

    public boolean isProcessingBack() {
        return isProcessingBack;
    }

    public void setProcessingBack(boolean isProcessingBack) {
        this.isProcessingBack = isProcessingBack;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The platform performs the action first, so the text already reflects the cut or paste
        // when the hook runs.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.cut:
                onTextCut();
                break;
            case android.R.id.copy:
                onTextCopy();
                break;
            case android.R.id.paste:
                onTextPaste();
                break;
        }
        return consumed;
    }

    /**
     * Cut and copy hooks are empty; a subclass can override them.
     */
    public void onTextCut() {
    }

    public void onTextCopy() {
    }

    public void onTextPaste() {
        if (mHandler != null) {
            MyUtil.gotoHandler(500, 0, "", mHandler);
        }
    }

    public void setHandler(Handler h) {
        mHandler = h;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP is routed, so the press itself takes the default path and the listener
        // fires once per back press.
        if (isProcessingBack && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP && mOnBackPressListener != null) {
            // onBackPressed() is only called for the back key
            return mOnBackPressListener.onBackPressed();
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    static public interface OnBackPressListener {

        /**
         * On Back Pressed
         *
         * @return true If you have consumed the event, false if you haven't.
         */
        public boolean onBackPressed();
    }
}
