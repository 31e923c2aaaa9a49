/*
 * Runs a bottom input bar made of a text field, a send button, and an emoji button that swaps the
 * soft keyboard for an emoticon panel. Emoticon codes, typed or picked from the palette, are shown
 * as scaled bitmap spans built by getSendText. The palette's delete item removes a trailing code
 * or character through setBackText. The bar type decides what sending does and caps the text
 * length, and open, close, send, layout and bottom-panel events go out through OnChatBarListener.
 * Views are only looked up in onFinishInflate, so methods that touch them need inflation first.
 */
package org.selrivo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvorio.wsy.R;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.emo.MyEmoticonPallete;
import org.selrivo.util.SmileUtils;

public class ChatbarB extends FrameLayout {

    public interface OnChatBarListener {

        void onChatBarOpen(boolean opened);

        void onChatBarClose();

        void onSendText(String content);

        void onSizeChanged(boolean changed, int l, int t, int r, int b);

        void onChangeChatBarBottom(int bottomHeight);
    }

    public void setOnChatBarSendListener(OnChatBarListener l) {
        mOnChatBarListener = l;
    }
    Context mCtx;
    MyGlobal myglobal;

    public ChatbarB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mCtx = context;
        myglobal = (MyGlobal) mCtx.getApplicationContext();
    }

    public ChatbarB(Context context) {
        this(context, null);
    }

    public ChatbarB(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    View chatView;
    TextView tvSend;
    ImageView ivEmoji;
    ChatEditText etContent;
    View secBottomPanel;
    LinearLayout secEmojiPan;
    /**
     * TYPE_DEF hides the bar after a send or back press. TYPE_SP and TYPE_CHAT cap input at 200
     * characters and clear the field after sending. TYPE_DYNAMIC clears the field and resets the
     * whole bar.
     */
    public static byte TYPE_DEF = 0;
    public static byte TYPE_SP = 1;
    public static byte TYPE_DYNAMIC = 2;
    public static byte TYPE_CHAT = 3;
    private byte type = TYPE_DEF;
    OnChatBarListener mOnChatBarListener;
    String hint = "评价";

    public void setType(byte type) {
        this.type = type;
        // etContent is null before inflation, and onFinishInflate applies the same filter then, so
        // the cap holds whichever runs first.
        if (etContent != null && (type == TYPE_SP || type == TYPE_CHAT)) {
            etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        }
    }

    public int getType() {
        return this.type;
    }

    public void setHint(String hint) {
        // A null hint becomes an empty string, and the value is stored so onFinishInflate can
        // apply it if the field does not exist yet.
        if (hint != null) {
            this.hint = hint;
        } else {
            this.hint = "";
        }
        if (etContent != null) {
            etContent.setHint(this.hint);
        }
    }

    public String getHint() {
        return this.hint;
    }

    /**
     * 在最后加上sendStr的东西
     *
     * @param sendStr
     */
    public void addString(String sendStr) {
        // Rewrites the field as its current text plus the trimmed argument; a null argument adds
        // nothing.
        if (sendStr != null) {
            etContent.setText(etContent.getText().toString() + sendStr.trim());
        }
    }

    /**
     * One listener serves the send and emoji buttons and every palette item. Palette items are
     * told apart by their tag, which is either an emoticon code or "emdt" for delete.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivEmoji:
                    ivEmoji.setSelected(true);
                    // When the panel is closed, the keyboard is hidden first and the panel is
                    // shown 30 ms later, then the listener gets a bottom offset of 0.
                    if (!secBottomPanel.isShown()) {
                        MyUtil.hideKeyboard(mCtx, etContent);
                        secBottomPanel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                secBottomPanel.setVisibility(View.VISIBLE);
                                if (mOnChatBarListener != null) {
                                    mOnChatBarListener.onChangeChatBarBottom(0);
                                }
                            }
                        }, 30);
                    }
                    break;
                case R.id.tvSend:
                    // tvSend is selected only while the trimmed text is non-empty (see the text
                    // watcher), so blank text is never sent.
                    if (!tvSend.isSelected()) {
                        return;
                    }
                    if (mOnChatBarListener != null) {
                        mOnChatBarListener.onSendText(etContent.getText().toString());
                    }
                    if (type == TYPE_DEF) {
                        ChatbarB.this.setVisibility(View.GONE);
                    } else if (type == TYPE_SP || type == TYPE_CHAT) {
                        etContent.setText("");
                    } else if (type == TYPE_DYNAMIC) {
                        etContent.setText("");
                        initMyView();
                    }
                    break;
            }
            if (v.getTag() != null) {
                String sss = v.getTag().toString();
                String sourceText = etContent.getText().toString();
                // Delete drops the last emoticon code or character, rebuilds the spans over the
                // whole remaining text, and puts the cursor at the end; an empty field is left
                // alone.
                if (sss.equals("emdt")) {
                    if (sourceText.length() > 0) {
                        sss = setBackText(sourceText);
                        SpannableStringBuilder sb = getSendText(sss);
                        etContent.setText(sb);
                        etContent.setSelection(sb.length());
                    }
                } else {

                    // Any other tag is taken as an emoticon code and appended as an image span,
                    // and the cursor moves to the old length plus the code's length.
                    SpannableStringBuilder sb = getSendText(sss);
                    etContent.append(sb);
                    etContent.setSelection(sourceText.length() + sb.length());
                }
            }
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        chatView = findViewById(R.id.secChatBar);
        tvSend = (TextView) findViewById(R.id.tvSend);
        tvSend.setOnClickListener(onClickListener);

        ivEmoji = (ImageView) findViewById(R.id.ivEmoji);
        ivEmoji.setOnClickListener(onClickListener);

        etContent = (ChatEditText) findViewById(R.id.etContent);
        // Turns on back-key routing in ChatEditText; without it back presses pass straight
        // through.
        etContent.setProcessingBack(true);
        etContent.setHint(hint);
        if (type == TYPE_SP || type == TYPE_CHAT) {
            InputFilter[] filters = {new InputFilter.LengthFilter(200)};
            etContent.setFilters(filters);
        }

        etContent.setOnBackPressListener(new ChatEditText.OnBackPressListener() {
            @Override
            public boolean onBackPressed() {
                // For example, with SCR_HEIGHT 1920 the threshold is 1620. A bar whose top is
                // above y=1620 drops back and keeps its text, while a bar lower down returns false
                // and leaves the event unconsumed.
                if (type == TYPE_DEF) {
                    setVisibility(View.GONE);
                } else if (getTop()
                        < ((MyGlobal) mCtx.getApplicationContext()).SCR_HEIGHT - 300) {
                    dropMyView();
                } else {
                    return false;

                }
                return true;
            }
        });
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the send button's selected state in step with whether the trimmed text is
                // empty.
                if (!etContent.getText().toString().trim().equals("")) {
                    tvSend.setSelected(true);
                } else {
                    tvSend.setSelected(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        etContent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On each touch-down in the field, an open emoji panel closes 200 ms later and the
                // emoji button is deselected. Returning false leaves focus and caret handling to
                // the field.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (secBottomPanel.isShown()) {
                        secBottomPanel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                secBottomPanel.setVisibility(View.GONE);
                            }
                        }, 200);
                    }
                    ivEmoji.setSelected(false);
                    if (type == TYPE_CHAT) {
                        if (mOnChatBarListener != null) {
                            mOnChatBarListener.onChangeChatBarBottom(0);
                        }
                    }
                }
                return false;
            }
        });

        secBottomPanel = findViewById(R.id.secBottomPanel);
        secEmojiPan = (LinearLayout) findViewById(R.id.secEmojiPan);
        // Palette items share onClickListener, and the pane is screen-width wide and half as tall.
        MyEmoticonPallete pal = new MyEmoticonPallete(mCtx, secEmojiPan, myglobal.emoticons);
        pal.setPaneSize(myglobal.SCR_WIDTH, myglobal.SCR_WIDTH / 2);
        pal.initEmoticon(onClickListener);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Forwards the bounds on every layout pass, not only when changed is true.
        if (mOnChatBarListener != null) {
            mOnChatBarListener.onSizeChanged(changed, l, t, r, b);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding resets the field, keyboard and panel, then reports closed at once. Showing closes
        // the panel, focuses the field, opens the keyboard, and reports opened one second later.
        if (visibility == View.GONE) {
            initMyView();
            if (mOnChatBarListener != null) {
                mOnChatBarListener.onChatBarOpen(false);
            }
        } else {
            if (secBottomPanel.isShown()) {
                ivEmoji.setSelected(false);
                secBottomPanel.setVisibility(View.GONE);
            }
            etContent.requestFocus();
            MyUtil.showKeyboard(mCtx, etContent);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mOnChatBarListener.onChatBarOpen(true);
                }
            }, 1000);
        }
    }

    public void startEdit() {
        etContent.requestFocus();
        MyUtil.showKeyboard(mCtx, etContent);
    }

    public void initMyView() {
        ivEmoji.setSelected(false);
        etContent.setText("");
        MyUtil.hideKeyboard(mCtx, etContent);
        tvSend.setSelected(false);
        secBottomPanel.setVisibility(View.GONE);
    }

    /**
     * Keeps the typed text across the reset and rebuilds its emoticon spans, since initMyView
     * clears the field.
     */
    public void dropMyView() {
        String preContent = etContent.getText().toString();
        initMyView();
        etContent.setText(getSendText(preContent));

    }

    public Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        public void handleMessage(android.os.Message msg) {
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String error = msg.getData().getString("content");

            // Type 500 matches the value ChatEditText.onTextPaste passes to MyUtil.gotoHandler.
            // Non-empty text is rescanned by SmileUtils into smiley spans, and the caret returns
            // to its earlier position.
            switch (type) {
                case 500:
                    String sourceText = etContent.getText().toString();
                    int pos = etContent.getSelectionStart();
                    if (sourceText.length() > 0) {
                        Spannable sb = SmileUtils.getSmiledText(mCtx, sourceText, etContent.getTextSize());
                        etContent.setText(sb, TextView.BufferType.SPANNABLE);
                        etContent.setSelection(pos);
                    }
            }
        }
    };

    public String setBackText(String sss) {

        boolean flg = false;
        // Needs a non-empty string, which the only caller here checks. Only a trailing
        // four-character match counts: if the last four characters equal an entry in emoticons,
        // all four are cut; otherwise only the last character goes, so "ab" becomes "a".
        if (sss.length() >= 4) {
            String temp = sss.substring(sss.length() - 4);
            for (int i = 0; i < myglobal.emoticons.length; i++) {
                if (myglobal.emoticons[i].equals(temp)) {
                    sss = sss.substring(0, sss.length() - 4);
                    flg = true;
                    break;
                }
            }

        }
        if (!flg) {
            sss = sss.substring(0, sss.length() - 1);
        }
        return sss;
    }

    public SpannableStringBuilder getSendText(String text) {

        String packName = mCtx.getPackageName();
        SpannableStringBuilder retStr = new SpannableStringBuilder(text);
        Resources res = getResources();
        // For each code, indexOf restarts at the end of the previous match, so every
        // non-overlapping occurrence gets its own span. The drawable is looked up by the code's
        // own text as its resource name.
        for (int num = 0; num < myglobal.emoticons.length; num++) {
            int currentIndex = 0;
            int strLength = 0;
            String temp = null;
            while (true) {
                temp = myglobal.emoticons[num];
                currentIndex = text.indexOf(temp, currentIndex + strLength);
                if (currentIndex > -1) {
                    int id = res.getIdentifier(temp, "drawable", packName);
                    strLength = temp.length();
                    Bitmap bmSrc = BitmapFactory.decodeResource(res, id);
                    // Icons are square, with side SCR_WIDTH × SCR_DENSITY / 15 truncated to an
                    // int; for example, 1080 × 2.0 / 15 = 144 px.
                    Bitmap bmDst = Bitmap.createScaledBitmap(bmSrc,
                            (int) (myglobal.SCR_WIDTH * myglobal.SCR_DENSITY / 15.0F),
                            (int) (myglobal.SCR_WIDTH * myglobal.SCR_DENSITY / 15.0F), true);
                    retStr.setSpan(new ImageSpan(bmDst), currentIndex, currentIndex + strLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                } else {
                    break;
                }
            }
        }
        return retStr;
    }
}
