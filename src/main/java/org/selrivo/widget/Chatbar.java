/*
 * Implements a chat input bar: a text field with a send button, and a bottom panel that switches
 * among an emoticon pane (small and large sets), a function pane (album, camera, video, location)
 * and a voice pane with a hold-to-talk button. User actions are not carried out here. Each one
 * becomes a call on one of two listener interfaces set by the host. Pane switches are posted with
 * a delay after the keyboard-hide call. A recording popup is built lazily and driven through
 * public methods, alongside the voice button's touch handling. Emoticon codes in the text become
 * image spans through SmileUtils or getSendText.
 */
package org.selrivo.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.R;

import java.io.File;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.emo.CustomEmoticonPallete;
import org.selrivo.emo.MyEmoticonPallete;
import org.selrivo.util.SmileUtils;

/**
 * The layout inflated into this frame must supply every view id looked up in onFinishInflate,
 * because each lookup result is used without a null check.
 */
public class Chatbar extends FrameLayout
{

    
    /**
     * Application object cast to MyGlobal. It supplies the emoticon code arrays and the screen
     * width and density used to size the panes and images.
     */
    MyGlobal myglobal;
    /**
     * Tracks whether the voice button is held: set on ACTION_DOWN, cleared on release, on cancel
     * and in dismissPopuWindow.
     */
    private boolean mVoiceButtonTouched;

    /**
     * Every constructor ends here. The application context must be a MyGlobal, or the cast throws
     * ClassCastException.
     */
    public Chatbar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mCtx = context;
        myglobal = (MyGlobal) mCtx.getApplicationContext();
       
    }


  
    /**
     * Receives layout, panel-height and plain send events. It is used for sending only when type
     * is not TYPE_CHATTING.
     */
    OnChatBarListener mOnChatBarListener;

    /**
     * Receives media, voice, text-send and large-emoticon requests.
     */
    OnChattingFuncListener mOnChattingFuncListener;

    /**
     * onSizeChanged is fed from every onLayout pass. onChangeChatBarBottom is passed 0 at every
     * call site in this class.
     */
    public static interface OnChatBarListener
    {
        public void onSizeChanged(boolean changed, int left, int top, int right, int bottom);
        public void onChangeChatBarBottom(int height);
        public void onSendText(String sendText);
        public void onChatBarClose();
    }

    /**
     * Voice callbacks follow the touch sequence: init on ACTION_DOWN, stop or cancel on release or
     * ACTION_CANCEL, and start from showVoiceRecording.
     */
    public static interface OnChattingFuncListener
    {

       
        void OnAlbumSendRequest();

        void OnFileSendRequest();

        void OnCameraSendRequest();

        void OnVideoSendRequest();

        void OnVoiceRcdInitReuqest();

        void OnVoiceRcdStartRequest();

        void OnVoiceRcdStopRequest();

        void OnVoiceRcdCancelRequest();

        void OnLocationSendRequest();
        
        void onTextSendRequest(String text);

        void onLargeEmojiRequest(String emoji);

    }

    public void setOnChatBarSendListener(OnChatBarListener l)
    {
        this.mOnChatBarListener = l;
    }

    /**
     * Shares its name with the setter above, and Java picks the overload by the argument's
     * interface type. An object implementing both interfaces therefore needs a cast to say which
     * one it is registering as.
     */
    public void setOnChatBarSendListener(OnChattingFuncListener l)
    {
        this.mOnChattingFuncListener = l;
    }


    Context mCtx;

    public Chatbar(Context context)
    {
        this(context, null);
    }

    public Chatbar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Read in onFinishInflate for the length filter and in send handling. TYPE_CHATTING is the
     * only type constant defined here.
     */
    private byte type = TYPE_CHATTING;
    String hint = "输入...";

    public void setType(byte type)
    {
        this.type = type;
    }

    public int getType()
    {
        return this.type;
    }

    /**
     * A null hint becomes the empty string. Before inflation the value is only stored, and
     * onFinishInflate applies it.
     */
    public void setHint(String _hint)
    {
        if (_hint != null)
            this.hint = _hint;
        else
            this.hint = "";
        if (etContent != null)
            this.etContent.setHint(hint);
    }

    public String getHint()
    {
        return this.hint;
    }

    /**
     * Appends the trimmed string by rebuilding the field from its plain toString text, so image
     * spans already shown are replaced by their raw codes. A null argument does nothing.
     */
    public void addString(String addingStr)
    {
        if (addingStr != null)
            etContent.setText(etContent.getText().toString() + addingStr.trim());
    }


    View chatView;

    TextView tvSend;
    ChatEditText etContent;
    View secEdit;
    View secBottomPanel;
    LinearLayout secEmojiPan;
    LinearLayout secEmojiSubPan1;
    LinearLayout secEmojiSubPan2;
    LinearLayout secFunctionPan;    
    LinearLayout secVoicePan;
    Button btnVoice; 
    ImageView chatting_emoji_btn;
    ImageView chatting_more_btn;
    ImageView ivemoji_normal_mode_btn;
    ImageView ivemoji_custom_mode_btn;
    
    /**
     * Maximum characters in etContent when the bar is TYPE_CHATTING. It also bounds the cursor
     * move after an emoticon insert.
     */
    int LIMIT_LENGTH = 240;
    public static byte TYPE_CHATTING = 4;
    public static int EMOJI_TYPE_NORMAL = 1;
    public static int EMOJI_TYPE_CUSTOM = 2;
    int emojiMode = EMOJI_TYPE_NORMAL;

	/**
	 * Timestamp for the voice button's 300 ms touch debounce; it starts at 0.
	 */
	long currentTimeMillis=0;
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        chatView = findViewById(R.id.secChatBar); 
        tvSend = (TextView) findViewById(R.id.tvSend);
        tvSend.setOnClickListener(onClickListener);

        // The Handler below is handed to the field. Its only handled message type, 500, re-renders
        // emoticon spans.
        etContent = (ChatEditText) findViewById(R.id.etContent);
        etContent.setProcessingBack(true);
        etContent.setHint(hint);
        etContent.setHandler(handler);
        etContent.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            }

            @Override
            public void afterTextChanged(Editable arg0)
            {
            }
        });
       
        chatting_emoji_btn = (ImageView) findViewById(R.id.chatting_emoji_btn);
        chatting_emoji_btn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {               
                // The emoji pane keeps the cursor and the edit section enabled. The function and
                // voice panes disable both.
                etContent.setCursorVisible(true);
                if(!secEmojiPan.isShown()){               
                    secEdit.setEnabled(true);
                    MyUtil.hideKeyboard(mCtx, etContent);
                    // The pane switch runs 30 ms after the keyboard-hide call, while the function
                    // and voice panes use 200 ms. Nothing happens if the emoji pane is already on
                    // screen.
                    secBottomPanel.postDelayed(new Runnable(){
                        @Override
                        public void run()
                        {
                            secBottomPanel.setVisibility(View.VISIBLE);
                            secFunctionPan.setVisibility(View.GONE);
                            secVoicePan.setVisibility(View.GONE);
                            secEmojiPan.setVisibility(View.VISIBLE);
                            if (mOnChatBarListener != null)
                                mOnChatBarListener.onChangeChatBarBottom(0);                    
                        }
                    },30);
                }
            }            
        });
        
        chatting_more_btn = (ImageView) findViewById(R.id.chatting_more_btn);
        chatting_more_btn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Notifies the listener at once, and again after the panes switch. The second call
                // happens only when the function pane was not already shown.
                if (mOnChatBarListener != null)
                    mOnChatBarListener.onChangeChatBarBottom(0);        
                if(!secFunctionPan.isShown()){                
                    secEdit.setEnabled(false);
                    etContent.setCursorVisible(false);
                    MyUtil.hideKeyboard(mCtx, etContent);               
                    secBottomPanel.postDelayed(new Runnable(){
                        @Override
                        public void run()
                        {
                            secBottomPanel.setVisibility(View.VISIBLE);
                            secFunctionPan.setVisibility(View.VISIBLE);
                            secVoicePan.setVisibility(View.GONE);
                            secEmojiPan.setVisibility(View.GONE);
                            if (mOnChatBarListener != null)
                                mOnChatBarListener.onChangeChatBarBottom(0);                    
                        }
                    },200);      
                            
                }
            }            
        }); 
        
        // The two tabs switch between the small and large emoticon sub-panes and mark the chosen
        // tab with a white background.
        ivemoji_normal_mode_btn=(ImageView) findViewById(R.id.ivEmoNormal);
        ivemoji_normal_mode_btn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {               
                emojiMode=EMOJI_TYPE_NORMAL;
                secEmojiSubPan1.setVisibility(View.VISIBLE);          
                secEmojiSubPan2.setVisibility(View.GONE);
                ivemoji_normal_mode_btn.setBackgroundColor(Color.WHITE); 
                ivemoji_custom_mode_btn.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        
        ivemoji_custom_mode_btn=(ImageView) findViewById(R.id.ivEmoCustom);
        ivemoji_custom_mode_btn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {               
                emojiMode=EMOJI_TYPE_CUSTOM;
                secEmojiSubPan1.setVisibility(View.GONE);
                secEmojiSubPan2.setVisibility(View.VISIBLE);
                ivemoji_normal_mode_btn.setBackgroundColor(Color.TRANSPARENT); 
                ivemoji_custom_mode_btn.setBackgroundColor(Color.WHITE);
            }
        });   
        
        
        // Listeners registered above reference secEdit and the panes found further down. They read
        // them only when an event fires, which is after this method has finished.
        secEdit = findViewById(R.id.secEdit);
        
        btnVoice=(Button) findViewById(R.id.voice_record_bt);
        btnVoice.setOnTouchListener(mOnVoiceRecTouchListener);

        // type is read only here, so a later setType does not add or remove the 240-character
        // filter.
        if (type == TYPE_CHATTING)
        {
            InputFilter[] filters = new InputFilter[]
            { new InputFilter.LengthFilter(LIMIT_LENGTH) };
            etContent.setFilters(filters);
        }        

        // Back is consumed if the window's soft input mode equals SOFT_INPUT_STATE_VISIBLE or the
        // bottom panel is on screen. dropMyView then collapses the panels while keeping the draft.
        // Otherwise it returns false and back passes on. The cast requires mCtx to be an Activity.
        etContent.setOnBackPressListener(new ChatEditText.OnBackPressListener()
        {
            @Override
            public boolean onBackPressed()
            {
                if (((Activity) mCtx).getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE || secBottomPanel.isShown())
                {
                    dropMyView();
                    return true;
                }
                return false;
            }
        });

        // Shows the send button in place of the more button whenever the text has a non-blank
        // character. The send click handler relies on this selected state.
        etContent.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(!etContent.getText().toString().trim().equals(""))
                {
                    tvSend.setSelected(true);
                    tvSend.setVisibility(View.VISIBLE);            
                    chatting_more_btn.setVisibility(View.GONE);
                }else{
                    tvSend.setSelected(false);
                    tvSend.setVisibility(View.GONE);
                    chatting_more_btn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }

        });

        // On a finger-down, the edit section and cursor come back and any open bottom panel is
        // hidden 200 ms later. Returning false leaves focus and cursor placement to the EditText's
        // own handling.
        etContent.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    secEdit.setEnabled(true);
                    etContent.setCursorVisible(true);
                    if(secBottomPanel.isShown()){
                        secBottomPanel.postDelayed(new Runnable(){                        
                            @Override
                            public void run()
                            {
                        secBottomPanel.setVisibility(View.GONE);
                            }
                        },200);
                    }
                    if (type == TYPE_CHATTING && mOnChatBarListener != null)
                    {
                        mOnChatBarListener.onChangeChatBarBottom(0);                        
                    }
                }
                return false;
            }
        });
        
        
        
        secBottomPanel=findViewById(R.id.secBottomPanel);
        secEmojiPan=(LinearLayout) findViewById(R.id.secEmojiPan);
        secEmojiSubPan1=(LinearLayout) findViewById(R.id.secEmojiSubPan1);
        secEmojiSubPan2=(LinearLayout) findViewById(R.id.secEmojiSubPan2);
        secFunctionPan=(LinearLayout) findViewById(R.id.secFunctionPan);
        secVoicePan=(LinearLayout) findViewById(R.id.secVoicePan);
        
        // Both palettes are sized at the full screen width and half that height; for example, 1080
        // gives 1080 by 540. Small cells share onClickListener, whose tag handling inserts codes.
        // Large cells use onClickListener2, which sends them at once.
        MyEmoticonPallete  pal=new  MyEmoticonPallete(mCtx,secEmojiSubPan1,myglobal.emoticons);
        pal.setPaneSize(myglobal.SCR_WIDTH, myglobal.SCR_WIDTH/2);
        pal.initEmoticon(onClickListener);
        
        CustomEmoticonPallete  custompal=new  CustomEmoticonPallete(mCtx,secEmojiSubPan2,myglobal.emoticons_large);
        custompal.setPaneSize(myglobal.SCR_WIDTH, myglobal.SCR_WIDTH/2);
        custompal.initEmoticon(onClickListener2);
        
        // These five buttons are dispatched by id in onClickListener's switch.
        findViewById(R.id.chatting_album_btn).setOnClickListener(onClickListener);
        findViewById(R.id.chatting_camera_btn).setOnClickListener(onClickListener);
        findViewById(R.id.chatting_voice_btn).setOnClickListener(onClickListener);
        findViewById(R.id.chatting_video_btn).setOnClickListener(onClickListener);
        findViewById(R.id.chatting_position_btn).setOnClickListener(onClickListener);
        
    }

    
    
     	    
    private PopupWindow popupWindow;
    private ImageView mVoiceHintAnim;
    private ImageView mVoiceHintCancelIcon;
    private TextView mVoiceHintCancelText;
    private TextView mVoiceNormalWording;
    private View mVoiceRcdHitCancelView;
    private View mVoiceHintRcding;
    private View mVoiceHintTooshort;
    private View mVoiceHintAnimArea;
    private View mVoiceHintLoading;
    
    /**
     * Amplitude bucket edges. Bucket i covers ampValue[i] up to but not including ampValue[i+1],
     * so the eight edges give the seven icons in ampIcon.
     */
    private static final int[] ampValue = { 0,15, 30, 45, 60, 75,90,100 };
    
    private static final int[] ampIcon = { R.drawable.amp1,
        R.drawable.amp2,
        R.drawable.amp3,
        R.drawable.amp4,
        R.drawable.amp5,
        R.drawable.amp6,
        R.drawable.amp7
    };
    
    /**
     * Each event passes three guards before the action switch: at least 10 MB free on external
     * storage, the 300 ms debounce, and mounted external storage. A failing guard drops the event,
     * with a toast for the storage cases.
     */
    private final View.OnTouchListener mOnVoiceRecTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {  
            
            // getAvailaleSize returns whole megabytes, so 9 MB free or less blocks every event,
            // MOVE and UP included.
            if(getAvailaleSize()<10){
                MyUtil.showToast("储存卡存储空间不足", mCtx);       
                return false;         
            }
            // A touch arriving within 300 ms of currentTimeMillis is dropped and moves the stamp
            // forward to now.
            if(System.currentTimeMillis()-currentTimeMillis<=300){
                currentTimeMillis=System.currentTimeMillis();         
                return false;
            }
            if(!isExistExternalStore()){
                MyUtil.showToast("储存卡已拔出，语音功能将暂时不可用", mCtx);       
                return false;         
            }
             // Returning false below lets the Button's own handling run. As a clickable view it
             // still claims the gesture, so MOVE and UP keep arriving here.
             switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    mVoiceButtonTouched = true;
                    onPause();
                    if (mOnChattingFuncListener != null)
                    {
                        mOnChattingFuncListener.OnVoiceRcdInitReuqest();
                    }
                    break;
                }
                // Release decides between send and cancel in resetVoiceRecordingButton, based on
                // whether the cancel view is visible.
                case MotionEvent.ACTION_UP:
                {
                    resetVoiceRecordingButton();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                {
                    mVoiceButtonTouched = false;
                    if (mOnChattingFuncListener != null)
                        mOnChattingFuncListener.OnVoiceRcdCancelRequest();
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {                                        
                    
                    // Before the popup exists, moves change nothing.
                    if (popupWindow != null)
                    {
                        // Coordinates are relative to the button. Leaving it to the left or right,
                        // or rising 60 px or more above its top, shows the cancel view, and a
                        // release then cancels. Example on a 300 px wide button: x=150, y=-80
                        // cancels, while x=150, y=-40 keeps recording.
                        if (event.getX() <=0|| event.getY() <= -CANCLE_DANSTANCE || event.getX() >= btnVoice.getWidth())                  
                        {
                            mVoiceHintCancelText.setText("松开手指，取消发送");
                            mVoiceRcdHitCancelView.setVisibility(View.VISIBLE);
                            mVoiceHintAnimArea.setVisibility(View.GONE);                          
                        }
                        else 
                        {
                            mVoiceHintCancelText.setText("手指上滑，取消发送");
                            mVoiceRcdHitCancelView.setVisibility(View.GONE);
                            mVoiceHintAnimArea.setVisibility(View.VISIBLE);
                        }

                    }
                    
                    
                  break;
                }
            }
            return false;
        }
    };
    
    /**
     * In pixels, like the MotionEvent coordinates it is compared with.
     */
    private static final int CANCLE_DANSTANCE=60;
    
    private void onPause(){      
    }
    
    /**
     * Converts a dp value to pixels from the display's densityDpi, rounded. Example: at 480 dpi,
     * 50 dp gives round(480*50/160) = 150.
     */
    private int getMetricsDensity(Context context, float paramFloat)
    {
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(localDisplayMetrics);
        return Math.round(localDisplayMetrics.densityDpi * paramFloat / 160.0F);
    }
    
    /**
     * offsert plus 50 dp is compared with a 180 dp limit. Below the limit, yLocation stays -1 and
     * the popup is built but not shown. Otherwise its top sits at 50 dp plus half the excess.
     * Example with the limit at 540 px and 50 dp at 150 px: offsert 300 gives 450, so no popup;
     * offsert 1000 gives 150 + 460/2 = 380.
     */
    public void showVoiceRecordWindow(int offsert)
    {
        int maxHeightDensity=MyUtil.convertDipToPixels(mCtx, 180);
        int density=getMetricsDensity(getContext(), 50); 
        
        int yLocation;
        if(offsert+density<maxHeightDensity){
            yLocation=-1;
        }else{        
            yLocation=density+(offsert-maxHeightDensity)/2;
        }
        
        if(popupWindow == null) {     
             // Built once and reused. Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT,
             // and the window is not focusable. The hint views are bound only here, so methods
             // that touch them before the first call find them null.
             popupWindow = new PopupWindow(View.inflate(getContext(), R.layout.voice_rcd_hint_window2, null),-1,-2, false);
             mVoiceHintAnim = (ImageView) popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_anim);
             mVoiceHintAnimArea = popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_anim_area);
             mVoiceRcdHitCancelView = popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_cancel_area);
             mVoiceHintCancelText = (TextView) popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_cancel_text);
             mVoiceHintCancelIcon = (ImageView) popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_cancel_icon);
             mVoiceHintLoading = popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_loading);
             mVoiceHintRcding = popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_rcding);
             mVoiceHintTooshort=popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_tooshort);       
             mVoiceNormalWording=(TextView) popupWindow.getContentView().findViewById(R.id.voice_rcd_normal_wording);      
        }
       
        if(yLocation!=-1){
            mVoiceHintTooshort.setVisibility(View.GONE);
            mVoiceHintRcding.setVisibility(View.GONE);
            // Each showing starts in the loading state, and showVoiceRecording moves it to
            // recording.
            mVoiceHintLoading.setVisibility(View.VISIBLE);           
            popupWindow.showAtLocation(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yLocation);   
        }
    }
    
    /**
     * Sends the start request, then swaps loading for recording only when the loading view is on
     * screen. showVoiceRecordWindow must have run first, because mVoiceHintLoading is dereferenced
     * without a check.
     */
    public void showVoiceRecording()
    {
      if (mOnChattingFuncListener != null)
      {
          mOnChattingFuncListener.OnVoiceRcdStartRequest();
      }
      if(mVoiceHintLoading.isShown()){
        mVoiceHintLoading.setVisibility(View.GONE);
        mVoiceHintRcding.setVisibility(View.VISIBLE);
      }
    }
    
    /**
     * Picks the icon whose bucket holds the amplitude. Example: 50 lies in [45, 60), so i is 3 and
     * amp4 is shown. Values below 0, or at 100 and above, match no bucket and leave the icon
     * unchanged.
     */
    public void displayAmplitude(double amplitude){  
        for (int i = 0; i < ampIcon.length; i++) {  
            if (amplitude >= ampValue[i] && amplitude < ampValue[i + 1]) {
                mVoiceHintAnim.setBackgroundResource(ampIcon[i]);
                if(amplitude==-1&&popupWindow != null){                
                    popupWindow.dismiss();
                    mVoiceHintLoading.setVisibility(View.VISIBLE);
                    mVoiceHintRcding.setVisibility(View.GONE);
                    mVoiceHintTooshort.setVisibility(View.GONE);
                }
                break;  
            }  
        }              
    } 
    
    /**
     * A visible cancel view, left by a move outside the button, turns the release into a cancel
     * request; otherwise it is a stop request. Before the popup is first built the view is null,
     * so the release always stops.
     */
    public void resetVoiceRecordingButton()
    {
        mVoiceButtonTouched = false;
        if (mVoiceRcdHitCancelView != null && mVoiceRcdHitCancelView.getVisibility() == View.VISIBLE)
        {
            if (mOnChattingFuncListener != null)
                mOnChattingFuncListener.OnVoiceRcdCancelRequest();
        }
        else
        {                 
            if (mOnChattingFuncListener != null)
                mOnChattingFuncListener.OnVoiceRcdStopRequest();

        }
    }
   
    
    /**
     * Hides the popup and restores its hint views to the recording layout with the cancel view
     * hidden, so leftover cancel state cannot turn the next release into a cancel. The held flag
     * is cleared even when there is no popup.
     */
    public final void dismissPopuWindow()
    {
        if(popupWindow != null) {
                popupWindow.dismiss();
                mVoiceHintRcding.setVisibility(View.VISIBLE);
                mVoiceHintLoading.setVisibility(View.GONE);
                mVoiceHintTooshort.setVisibility(View.GONE);
                mVoiceRcdHitCancelView.setVisibility(View.GONE);
                mVoiceHintAnimArea.setVisibility(View.VISIBLE);
        }
        mVoiceButtonTouched = false;                    
    }
    
    /**
     * Shows the too-short hint and disables the voice button. 500 ms later it re-enables the
     * button and closes the popup. The button is re-enabled before dismiss, so with no popup the
     * NullPointerException is swallowed after the button is usable again.
     */
    public synchronized void tooShortPopuWindow()
    {
        btnVoice.setEnabled(false);
        if(popupWindow != null) {
            mVoiceHintTooshort.setVisibility(View.VISIBLE);
            mVoiceHintRcding.setVisibility(View.GONE);
            mVoiceHintLoading.setVisibility(View.GONE);          
        }
       // new Handler() binds to the calling thread's looper, so this must be called from a thread
       // that has one, normally the UI thread.
       new Handler().postDelayed(new Runnable(){
           public void run() {
               try {
                btnVoice.setEnabled(true);
                popupWindow.dismiss();
               } catch (Exception e) {
               }
            }
         }, 500);
    }
    
    /**
     * True only for MEDIA_MOUNTED. Read-only mounts and every other state count as absent.
     */
    public static boolean isExistExternalStore()
    {

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     *得到sdcadr的可用空间大小
     */
    public long getAvailaleSize()
    {
        File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free bytes are converted to whole megabytes by integer division in long arithmetic.
        // Example: 2,000,000 blocks of 4096 bytes are 8,192,000,000 bytes, giving 7812.
        return (availableBlocks * blockSize) / 1024 /1024;
      }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Reports every layout pass to the chat-bar listener, with changed telling whether the bounds
     * moved.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if (mOnChatBarListener != null)
            mOnChatBarListener.onSizeChanged(changed, l, t, r, b);
    }

    /**
     * Hiding with GONE clears the draft and panels through initMyView. Any other value, including
     * INVISIBLE, closes the bottom panel and opens the keyboard on the text field. That branch
     * needs inflation to have bound the views.
     */
    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        if (visibility == View.GONE)
        {
            initMyView();          
        }
        else
        {  
            if(secBottomPanel.isShown())
                secBottomPanel.setVisibility(View.GONE);
              
            etContent.requestFocus();
            MyUtil.showKeyboard(mCtx,etContent);       
        }
    }
    

    public void startEdit()
    {
        etContent.requestFocus();
        MyUtil.showKeyboard(mCtx,etContent);
    }

    /**
     * Clears the text, hides the keyboard, deselects send and closes the bottom panel. If a view
     * is still null or was cleared by onDestory, the exception is swallowed and the remaining
     * steps are skipped.
     */
    public void initMyView()
    {
        try
        {
            etContent.setText("");
            MyUtil.hideKeyboard(mCtx, etContent);
            tvSend.setSelected(false);
            secBottomPanel.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
        }
    }   
    
    
    /**
     * Collapses every pane at once. delayDropChatView does the same 2 s later from a posted
     * runnable, and the function buttons use it after handing off their request.
     */
    public void dropChatView(){
        MyUtil.hideKeyboard(mCtx, etContent);
        secBottomPanel.setVisibility(View.GONE);
        secFunctionPan.setVisibility(View.GONE);
        secVoicePan.setVisibility(View.GONE);
        secEmojiPan.setVisibility(View.GONE);
    }
    
    public void delayDropChatView(){
        (new Handler()).postDelayed(new Runnable(){
            public void run() {
                MyUtil.hideKeyboard(mCtx, etContent);
                secBottomPanel.setVisibility(View.GONE);
                secFunctionPan.setVisibility(View.GONE);
                secVoicePan.setVisibility(View.GONE);
                secEmojiPan.setVisibility(View.GONE);
            }
         }, 2000); 
    }

    /**
     * Large emoticon cells send their tag text straight to the listener without touching the
     * field, so each cell needs a tag.
     */
    OnClickListener onClickListener2 = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {           
            String emojiText = v.getTag().toString();        
            if (mOnChattingFuncListener != null)
                mOnChattingFuncListener.onLargeEmojiRequest(emojiText);                     
        }
    };
    
    /**
     * Shared by the send button, the five function buttons and every small emoticon cell. The id
     * switch runs first. Afterwards, any clicked view carrying a tag is treated as an emoticon
     * key.
     */
    OnClickListener onClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            String emojiText = null;
            switch (v.getId())
            {
                case R.id.tvSend:
                {
                 
                    // tvSend is selected only while the text is non-blank, so a blank draft
                    // returns here. TYPE_CHATTING sends through the chatting listener and clears
                    // the field. Other types use onSendText and keep the text.
                    if (tvSend.isSelected())
                        if (type == TYPE_CHATTING)
                        {
                            if (mOnChattingFuncListener != null)
                                mOnChattingFuncListener.onTextSendRequest(etContent.getText().toString());
                        }
                        else
                        {
                            if (mOnChatBarListener != null)
                                mOnChatBarListener.onSendText(etContent.getText().toString());
                        }
                    else
                        return;
                    if (type == TYPE_CHATTING)
                    {                    
                        etContent.setText("");
                    }
                    break;
                }             
                case R.id.chatting_album_btn:
                {
                    if (mOnChattingFuncListener != null)
                        mOnChattingFuncListener.OnAlbumSendRequest();
                    delayDropChatView();
                    break;
                }
                case R.id.chatting_camera_btn:
                {              
                    if (mOnChattingFuncListener != null)
                        mOnChattingFuncListener.OnCameraSendRequest();                  
                    delayDropChatView();
                    break;
                }
                case R.id.chatting_voice_btn:
                {          
                        if (mOnChatBarListener != null)
                            mOnChatBarListener.onChangeChatBarBottom(0);      
                        
                        // The microphone probe runs on every press. A failed probe or an already
                        // visible voice pane stops here, after the listener has already been
                        // notified.
                        if(!isVoicePermission()||secVoicePan.isShown()){
                            return;
                        }
                        secEdit.setEnabled(false);
                        etContent.setCursorVisible(false);
                        MyUtil.hideKeyboard(mCtx,etContent);
                        secBottomPanel.postDelayed(new Runnable(){
                            @Override
                            public void run()
                            {      
                                secBottomPanel.setVisibility(View.VISIBLE);
                                secFunctionPan.setVisibility(View.GONE);
                                secVoicePan.setVisibility(View.VISIBLE);
                                secEmojiPan.setVisibility(View.GONE);
                                if (mOnChatBarListener != null)
                                    mOnChatBarListener.onChangeChatBarBottom(0);                    
                            }
                        },200);                        
                       break;
                }
                case R.id.chatting_video_btn:
                {
                    if (mOnChattingFuncListener != null){
                        mOnChattingFuncListener.OnVideoSendRequest();                
                    }
                    delayDropChatView();
                    break;
                }
                case R.id.chatting_position_btn:
                {   
                    if (mOnChattingFuncListener != null){
                        mOnChattingFuncListener.OnLocationSendRequest();
                    }
                    delayDropChatView();
                    break;
                }           
                    
            }
            if(v.getTag()!=null){
                emojiText = v.getTag().toString();      
                String content=etContent.getText().toString();
                Spannable smiledText;
                
                // The tag emdt acts as a delete key. setBackText drops the last emoticon code or
                // character, and the rest is re-rendered with the cursor at the end. An empty
                // field is left alone because setBackText needs at least one character.
                if(emojiText.equals("emdt"))
                {        
                    if(content.length()>0)
                    {                     
                        emojiText=setBackText(content);                
                        smiledText = SmileUtils.getSmiledText(mCtx, emojiText,etContent.getTextSize());
                        etContent.setText(smiledText, TextView.BufferType.SPANNABLE);
                        etContent.setSelection(smiledText.length());
                    }
                }
                else
                {             
                    smiledText = SmileUtils.getSmiledText(mCtx, emojiText,etContent.getTextSize());
                    etContent.append(smiledText);
                    // The length filter may truncate the appended text at 240 characters. The
                    // cursor is therefore moved only when the combined length stays below the
                    // limit, which keeps the index inside the text. Example: 230 characters plus a
                    // 4-character code gives 234, and the cursor goes to 234.
                    if((content.length()+smiledText.length())<LIMIT_LENGTH)
                        etContent.setSelection(content.length()+smiledText.length());
                }      
            }
        }
    };
    
    /**
     * Keeps the draft across the collapse. initMyView clears the text, and the saved string is
     * then put back rendered with emoticon spans.
     */
    public void dropMyView()
    {
        String preContent = etContent.getText().toString();
        initMyView();
        etContent.setText(SmileUtils.getSmiledText(mCtx, preContent,etContent.getTextSize()), TextView.BufferType.SPANNABLE);
    }

    
    

    /**
     * Drops references to views, listeners and the context. A second call meets the already nulled
     * tvSend, and the NullPointerException is swallowed.
     */
    public void onDestory()
    {
        try
        {        
        
            mCtx = null;
            myglobal = null;
            chatView = null;
            secBottomPanel = null;       
            secEmojiPan = null;
            secFunctionPan = null;
            secVoicePan=null;
            
            etContent.setOnTouchListener(null);
            etContent.setOnClickListener(null);
            etContent.removeTextChangedListener(null);
            tvSend.setOnClickListener(null);
            tvSend = null;
            chatting_emoji_btn.setOnClickListener(null);
            chatting_emoji_btn = null;
            chatting_more_btn.setOnClickListener(null);
            chatting_more_btn = null;
            secEdit = null;
            
            btnVoice.setOnClickListener(null);
            btnVoice.setOnTouchListener(null);
            
            popupWindow=null;
            mVoiceHintAnim=null;
            mVoiceHintCancelIcon=null;
            mVoiceHintCancelText=null;
            mVoiceNormalWording=null;
            mVoiceRcdHitCancelView=null;
            mVoiceHintRcding=null;
            mVoiceHintTooshort=null;
            mVoiceHintAnimArea=null;
            mVoiceHintLoading=null;
            mOnChatBarListener = null;
            mOnChattingFuncListener = null;
            
        }
        catch (Exception ee)
        {
        }

    }

    /**
     * If the last four characters equal a code in myglobal.emoticons, they are removed as one
     * unit; otherwise one character is removed. Example: "hello" has tail "ello", which matches no
     * code, so the result is "hell". Only 4-character codes are recognized, and an empty string
     * throws StringIndexOutOfBoundsException.
     */
    public String setBackText(String content)
    {
        String temp;
        boolean isEmo=false;
        if(content.length()>=4){
         temp=content.substring(content.length() - 4);
        
            for (int i = 0; i < myglobal.emoticons.length; i++){      
                if(myglobal.emoticons[i].equals(temp)){                  
                    content=content.substring(0, content.length() - 4);                           
                    isEmo=true;
                    break;
                }            
            }   
        }
        if(!isEmo){
            return content.substring(0, content.length() - 1);
        }                        
        return content; 
    }
    
    // 处理表情符串
    public SpannableStringBuilder getSendText(String source)
    {        
        String packName = mCtx.getPackageName();
        SpannableStringBuilder retStr = new SpannableStringBuilder(source);
        Resources res = getResources(); 
        // Each emoticon code is searched for separately, and every occurrence gets an ImageSpan
        // loaded from the drawable whose name equals the code.
        for (int num = 0; num < myglobal.emoticons.length; num++)
        {
            int currentIndex = 0;
            int strLength = 0;

            do
            {
                String temp = myglobal.emoticons[num];
                // Search resumes after the previous match. The first pass starts at 0 + 0, later
                // passes start at the match index plus the code length, and the loop ends when
                // indexOf returns -1.
                currentIndex = source.indexOf(temp, currentIndex + strLength);
                if (currentIndex > -1)
                {
                    int id = res.getIdentifier(temp, "drawable", packName);
                    strLength = temp.length();
                    Bitmap bmSrc = BitmapFactory.decodeResource(res, id);
                    // Each image is scaled to a square of SCR_WIDTH * SCR_DENSITY / 15 pixels,
                    // truncated. Example: 1080 and 3.0 give 216 px.
                    Bitmap bmDst = Bitmap.createScaledBitmap(bmSrc, (int) (myglobal.SCR_WIDTH * myglobal.SCR_DENSITY / 15),
                            (int) (myglobal.SCR_WIDTH * myglobal.SCR_DENSITY / 15), true);
                    retStr.setSpan(new ImageSpan(bmDst), currentIndex, currentIndex + strLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            while (currentIndex != -1);
        }  
        return retStr;
    }
    
    

    /**
     * Created at field initialization, so it binds to the looper of the thread that constructs the
     * Chatbar.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only the int under "type" is acted on. For 500, etContent's text is re-rendered as
            // smiley spans and the cursor returns to its old start; other types are ignored.
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String text = msg.getData().getString("content");

            switch (type)
            {
                case 500:
                {
                    String content = etContent.getText().toString();
                    int pos = etContent.getSelectionStart();
                    if (content.length() > 0)
                    {
                        Spannable smiledText = SmileUtils.getSmiledText(mCtx, content,etContent.getTextSize());
                        etContent.setText(smiledText, TextView.BufferType.SPANNABLE);
                        etContent.setSelection(pos);
                    }
                }               
                break;
               
                default:
                    break;
            }
        }
    };    
   
    /**
     * Probes the microphone by opening an AudioRecord at 22050 Hz, mono, 16-bit PCM with the
     * minimum buffer size, then starting it. A failed start or any exception shows a long toast
     * and returns false.
     */
    public boolean isVoicePermission() {
		boolean result = true;
		try {
			AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC,
					22050, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, AudioRecord
							.getMinBufferSize(22050,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT));
			record.startRecording();
			int state = record.getRecordingState();
			// A session that reports stopped right after startRecording is taken as denied
			// microphone access. A running session is released at once.
			if (state == AudioRecord.RECORDSTATE_STOPPED) {
				// 录音未能开始，视为麦克风权限被关闭
				Toast.makeText(this.mCtx, "麦克风权限已关闭，请在系统设置开启麦克风权限！", Toast.LENGTH_LONG).show();
				result = false;
			} else {
				record.release();
			}
		} catch (Exception e) {
			Toast.makeText(this.mCtx, "麦克风权限已关闭，请在系统设置开启麦克风权限！", Toast.LENGTH_LONG).show();
			result = false;
		}
		return result;
	}
}
