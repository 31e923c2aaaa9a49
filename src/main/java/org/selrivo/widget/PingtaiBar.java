/*
 * A chat input bar: once its child layout is inflated, it wires an edit box, a send button and a
 * bottom panel that switches among an emoji pane, a function-button pane and a voice pane. Clicks
 * and touches go to two listeners. OnChattingFuncListener receives send, media, menu and
 * voice-recording requests, while OnChatBarListener receives layout changes and bottom-height
 * notices. Panel switches hide the soft keyboard first and post the visibility change after a
 * short delay. The voice button drives a popup hint window, built on first use by
 * showVoiceRecordWindow, which the host then updates through showVoiceRecording, displayAmplitude,
 * tooShortPopuWindow and dismissPopuWindow.
 */
package org.selrivo.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvorio.wsy.R;

import java.io.File;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.emo.CustomEmoticonPallete;
import org.selrivo.emo.MyEmoticonPallete;
import org.selrivo.util.SmileUtils;

/**
 * 自定义的聊天输入框
 */
public class PingtaiBar extends FrameLayout {

	/*
	 * 聊天输入框类型
	 */
	public static byte TYPE_CHATTING = 4 ;
	
	
	/**
	 * Values of emojiMode; the two mode buttons set them and swap which emoji sub-pane is visible.
	 */
	public static int EMOJI_TYPE_NORMAL = 1 ;
	public static int EMOJI_TYPE_CUSTOM = 2 ;
	
	//语音录取相关
	private static final int[] ampValue = new int[] { 0, 15, 30, 45, 60, 75, 90, 100 } ;
	/**
	 * Parallel to ampValue: icon i is used for amplitudes from ampValue[i] up to, but not
	 * including, ampValue[i + 1], so ampValue needs exactly one more entry than this array.
	 */
	private static final int[] ampIcon = new int[] { R.drawable.amp1, R.drawable.amp2, R.drawable.amp3, R.drawable.amp4,
			R.drawable.amp5, R.drawable.amp6, R.drawable.amp7 } ;

	Context mCtx ;
	MyGlobal myglobal ; 
	View chatView ;
	View secEdit ; //输入框容器view
	View secBottomPanel ;
	LinearLayout secEmojiPan;
	LinearLayout secEmojiSubPan1 ;
	LinearLayout secEmojiSubPan2 ;
	LinearLayout secFunctionPan ;
	LinearLayout secVoicePan ; //语音按钮容器
	
	ChatEditText etContent ; //输入框
	ImageView ivShowMenu ;
	TextView tvSend ;
	ImageView chatting_emoji_btn ;
	ImageView ivemoji_normal_mode_btn ;
	ImageView ivemoji_custom_mode_btn ;
	ImageView chatting_more_btn ;
	Button btnVoice ; //语音按钮

	
	private boolean mVoiceButtonTouched; //是否处于语音按钮touch状态
	private PopupWindow popupWindow;
	private TextView mVoiceNormalWording;
	private View mVoiceRcdHitCancelView;
	private TextView mVoiceHintCancelText;
	private ImageView mVoiceHintCancelIcon; 
	private View mVoiceHintAnimArea; // 上滑部分
	private View mVoiceHintLoading;
	private View mVoiceHintRcding;
	private View mVoiceHintTooshort; //声音过短
	private ImageView mVoiceHintAnim;
	private static final int CANCLE_DANSTANCE = 60;
	
	
	/*
	 * 聊天框状态回调
	 */
	OnChatBarListener mOnChatBarListener ;
	OnChattingFuncListener mOnChattingFuncListener ;
	/**
	 * Used as the InputFilter length cap in onFinishInflate and as the bound for moving the caret
	 * after an emoji is appended.
	 */
	int LIMIT_LENGTH = 240; // 发送消息最大长度
	
	//输入框属性
	private byte type =TYPE_CHATTING ;
	String hint = "输入..." ;
	/**
	 * Written by the emoji mode buttons; the shown code reads it nowhere else.
	 */
	int emojiMode = EMOJI_TYPE_NORMAL ; //当前模式
	
	
	/**
	 * 聊天框
	 */
	public PingtaiBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCtx = context ;
		// Requires the application object to be a MyGlobal, or this cast throws
		// ClassCastException; the emoticon tables and screen metrics used later all come from it.
		myglobal = (MyGlobal)mCtx.getApplicationContext() ;
	}

	/**
	 * 设置聊天框监听动作回调
	 * 
	 * @param l
	 */
	public void setOnChatBarSendListener(OnChatBarListener l) {
		mOnChatBarListener = l ;
	}
	
	/**
	 * Overload with the same name that stores the OnChattingFuncListener instead; the argument
	 * type chooses which field is set.
	 */
	public void setOnChatBarSendListener(OnChattingFuncListener l) {
		mOnChattingFuncListener = l ;
	}
	
	/**
	 * 聊天菜单
	 */
	public void showPTMenu(){
		// Does the same as a click on ivShowMenu: it collapses keyboard and panels, then asks the
		// host to show its menu.
		dropChatView() ;
		if(mOnChattingFuncListener != null){
			mOnChattingFuncListener.OnShowMenu() ;
		}
	}

	public PingtaiBar(Context context) {
		this(context, null);
	}

	public PingtaiBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	

	/**
	 * The type decides which send callback is used; the length filter, however, is chosen once in
	 * onFinishInflate, so a later call does not add or remove it.
	 */
	public void setType(byte type) {
		this.type = type;
	}

	public int getType() {
		return type ;
	}
	
	public void setHint(String hint) {
		// A null hint is stored as an empty string, so getHint never returns null.
		if(hint != null ) this.hint = hint ;
		else this.hint = "" ;
		
		// Before inflation etContent is still null; the stored hint is applied later in
		// onFinishInflate.
		if(etContent != null) etContent.setHint(this.hint);
	}

	public String getHint() {
		return hint;
	}
	public void addString(String addingStr){
		if(addingStr != null){
			// Rebuilds the field from its plain string plus the trimmed addition; etContent must
			// already be inflated.
			etContent.setText(etContent.getText().toString() + addingStr.trim());
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Every view lookup and listener hookup happens here, so the public methods that touch
		// these fields need inflation to have finished first.
		chatView = findViewById(R.id.secChatBar) ;
		
		tvSend = (TextView) findViewById(R.id.tvSend);
		tvSend.setOnClickListener(onClickListener);
		
		ivShowMenu = (ImageView) findViewById(R.id.ivShowMenu);
		ivShowMenu.setOnClickListener(onClickListener);
		
		etContent = (ChatEditText) findViewById(R.id.etContent);
		etContent.setProcessingBack(true) ; //由输入框处理返回键
		
		etContent.setHint(hint);

		etContent.setHandler(handler) ;
		
		//表情按钮
		chatting_emoji_btn = (ImageView) findViewById(R.id.chatting_emoji_btn) ;
		chatting_emoji_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The emoji pane keeps the cursor visible and the edit box enabled, unlike the
				// function and voice panes, which disable both.
				etContent.setCursorVisible(true) ;
				if(!secEmojiPan.isShown()){
					secEdit.setEnabled(true) ;
					// The keyboard is hidden first; the panel is only made visible 30 ms later, so
					// both are never on screen together.
					MyUtil.hideKeyboard(mCtx, etContent);

					secBottomPanel.postDelayed(new Runnable() {
						@Override
						public void run() {
							secBottomPanel.setVisibility(View.VISIBLE);
							secFunctionPan.setVisibility(View.GONE);
							secVoicePan.setVisibility(View.GONE);
							secEmojiPan.setVisibility(View.VISIBLE);
							//通知语音发送按钮下移
							if(mOnChatBarListener != null) mOnChatBarListener.onChangeChatBarBottom(0) ;
						}
					}, 30); // 软键盘隐藏耗时
				}
			}
		});
		
		//功能按钮
		chatting_more_btn = (ImageView) findViewById(R.id.chatting_more_btn) ;
		chatting_more_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//通知更改语音按钮高度
				if(mOnChatBarListener != null) mOnChatBarListener.onChangeChatBarBottom(0) ;
				
				// A second click while the function pane is already shown does nothing apart from
				// the bottom notice above.
				if(!secFunctionPan.isShown()){
					secEdit.setEnabled(false) ;
					etContent.setCursorVisible(false);
					MyUtil.hideKeyboard(mCtx, etContent);

					secBottomPanel.postDelayed(new Runnable() {
						@Override
						public void run() {
							secBottomPanel.setVisibility(View.VISIBLE);
							secFunctionPan.setVisibility(View.VISIBLE);
							secVoicePan.setVisibility(View.GONE);
							secEmojiPan.setVisibility(View.GONE);
							//通知语音发送按钮下移
							if(mOnChatBarListener != null) mOnChatBarListener.onChangeChatBarBottom(0) ;
						}
					}, 200); // 软键盘隐藏耗时
				}
			}
		});
		
		//选择普通表情PANEL视图
		ivemoji_normal_mode_btn = (ImageView) findViewById(R.id.ivEmoNormal) ;
		ivemoji_normal_mode_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				emojiMode = EMOJI_TYPE_NORMAL ;
				secEmojiSubPan1.setVisibility(View.VISIBLE) ;
				secEmojiSubPan2.setVisibility(View.GONE) ;
				ivemoji_normal_mode_btn.setBackgroundColor(Color.WHITE);
				ivemoji_custom_mode_btn.setBackgroundColor(Color.TRANSPARENT);
				
			}
			
		});
		//选择自定义表情PANEL
		ivemoji_custom_mode_btn = (ImageView) findViewById(R.id.ivEmoCustom) ;
		ivemoji_custom_mode_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				emojiMode = EMOJI_TYPE_CUSTOM ;
				secEmojiSubPan1.setVisibility(View.GONE) ;
				secEmojiSubPan2.setVisibility(View.VISIBLE) ;
				ivemoji_normal_mode_btn.setBackgroundColor(Color.TRANSPARENT);
				ivemoji_custom_mode_btn.setBackgroundColor(Color.WHITE);
			}
		});
		
		secEdit = findViewById(R.id.secEdit) ;
		
		//语音按钮
		btnVoice = (Button)findViewById(R.id.voice_record_bt);
		btnVoice.setOnTouchListener(mOnVoiceRecTouchListener) ;
		if(type == TYPE_CHATTING){ //发消息模式
			InputFilter[] filters={new InputFilter.LengthFilter(LIMIT_LENGTH)};
			// Caps input at LIMIT_LENGTH characters, which is 240 unless changed before inflation.
			etContent.setFilters(filters);//限制字数
		}
		
		//点击手机返回按钮回调
		etContent.setOnBackPressListener(new ChatEditText.OnBackPressListener(){
			@Override
			public boolean  onBackPressed() {
				boolean flg = false ;
				// Back is consumed, by returning true, only when the window's soft input state is
				// visible or the bottom panel is shown; in that case dropMyView hides both and
				// keeps the typed text.
				if(((Activity)mCtx).getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE || secBottomPanel.isShown()){//键盘显示或面板打开
					flg = true ;
					dropMyView() ;
				}
				return flg ;
			}
			
		});
		
		//输入框内容监听
		etContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int lengthBefore, int end) {
				// Whitespace-only text counts as empty. The send button is shown and selected only
				// when there is real text, otherwise the more button takes its place; the send
				// handler relies on this selected flag.
				if(!etContent.getText().toString().trim().equals("")) {
					tvSend.setSelected(true) ;
					tvSend.setVisibility(View.VISIBLE) ;
					chatting_more_btn.setVisibility(View.GONE) ;
				}else {
					tvSend.setSelected(false) ;
					tvSend.setVisibility(View.GONE) ;
					chatting_more_btn.setVisibility(View.VISIBLE) ;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		etContent.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the edit box brings up the keyboard, so an open bottom panel is hidden
				// 200 ms later to make room.
				if(event.getAction() == MotionEvent.ACTION_DOWN){ //键盘弹起 底部区域隐藏
					secEdit.setEnabled(true) ;
					etContent.setCursorVisible(true);
					if(secBottomPanel.isShown()){ //面板收起
						secBottomPanel.postDelayed(new Runnable() {
							@Override
							public void run() {
								secBottomPanel.setVisibility(View.GONE);
							}
						}, 200); // 软键盘隐藏耗时
					}
					if(type == TYPE_CHATTING){
						if(mOnChatBarListener != null) mOnChatBarListener.onChangeChatBarBottom(0) ;
					}
				}
				// Returning false lets the edit box still take focus and place the cursor on this
				// touch.
				return false ;
			}
		}) ;
		
		// The panels are looked up after the listeners above are attached; that is fine because
		// the listeners only read them when they fire.
		secBottomPanel = findViewById(R.id.secBottomPanel) ;
		//表情面板
		secEmojiPan = (LinearLayout)findViewById(R.id.secEmojiPan) ;
		secEmojiSubPan1 = (LinearLayout)findViewById(R.id.secEmojiSubPan1) ;
		secEmojiSubPan2 = (LinearLayout)findViewById(R.id.secEmojiSubPan2) ;
		secFunctionPan = (LinearLayout)findViewById(R.id.secFunctionPan) ;
		secVoicePan = (LinearLayout)findViewById(R.id.secVoicePan) ;
		
		//初始化普通表情容器
		MyEmoticonPallete pal = new MyEmoticonPallete(mCtx, secEmojiSubPan1, myglobal.emoticons) ; //初化表情容器
		// Both emoji panes are as wide as the screen and half as tall, e.g. a 720 px width gives a
		// 720 by 360 pane.
		pal.setPaneSize(myglobal.SCR_WIDTH, myglobal.SCR_WIDTH / 2) ;
		pal.initEmoticon(onClickListener);
		
		//初始化自定义表情容器
		CustomEmoticonPallete pal2 = new CustomEmoticonPallete(mCtx, secEmojiSubPan2, myglobal.emoticons_large) ;
		pal2.setPaneSize(myglobal.SCR_WIDTH, myglobal.SCR_WIDTH / 2) ; //设置容器大小
		// Large emoticons use the separate onClickListener2, which sends the tag straight to the
		// host instead of inserting it into the text.
		pal2.initEmoticon(onClickListener2);
		
		//绑定按钮事件
		findViewById(R.id.chatting_album_btn).setOnClickListener(onClickListener); //相册
		findViewById(R.id.chatting_camera_btn).setOnClickListener(onClickListener); //拍照
		findViewById(R.id.chatting_voice_btn).setOnClickListener(onClickListener); //声音
		findViewById(R.id.chatting_video_btn).setOnClickListener(onClickListener); //小视频
		findViewById(R.id.chatting_position_btn).setOnClickListener(onClickListener); //位置
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		//通知窗口高度变化
		if(mOnChatBarListener != null) mOnChatBarListener.onSizeChanged(changed, l, t, r, b) ;
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Hiding the bar clears the typed text through initMyView; showing it again collapses any
		// open bottom panel. Both branches need onFinishInflate to have run.
		if(visibility == View.GONE){
			initMyView() ;
		}else if(secBottomPanel.isShown()){
			secBottomPanel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 底部按钮点击事件
	 */
	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			//底部按钮图标点击
			switch (v.getId()) {
			
			case R.id.ivShowMenu: //普通模式带+号按钮
				dropChatView() ;
				if(mOnChattingFuncListener != null){
					mOnChattingFuncListener.OnShowMenu() ;
				}
				break;
			case R.id.tvSend: //发文字
				// The selected flag is set by the text watcher only when the text is not blank, so
				// blank text is never sent.
				if (!tvSend.isSelected()) return ;
				// TYPE_CHATTING sends through OnChattingFuncListener and then clears the box; any
				// other type sends through OnChatBarListener and leaves the text in place.
				if(type ==TYPE_CHATTING){ //发状态到通用版
					if(mOnChattingFuncListener != null){
						mOnChattingFuncListener.onTextSendRequest(etContent.getText().toString()) ;
					}
				}else{ //发状态到平台版
					if(mOnChatBarListener != null) mOnChatBarListener.onSendText(etContent.getText().toString()) ;
				}
				if(type ==TYPE_CHATTING){
					etContent.setText("");
				}
				break;
				
			
			case R.id.chatting_album_btn: //相册
				if(mOnChattingFuncListener != null) mOnChattingFuncListener.OnAlbumSendRequest();
				// The panel stays up for two seconds after the host is told, then closes.
				delayDropChatView() ;
				break ;
				
			case R.id.chatting_camera_btn: //拍照
				if(mOnChattingFuncListener != null) mOnChattingFuncListener.OnCameraSendRequest();
				delayDropChatView() ;
				break ;
				
			case R.id.chatting_voice_btn: //点击语音按钮
				if(mOnChatBarListener != null) mOnChatBarListener.onChangeChatBarBottom(0) ;
				
				// Already showing the voice pane means nothing more to do.
				if(secVoicePan.isShown()) return ;
				secEdit.setEnabled(false) ;
				etContent.setCursorVisible(false);
				MyUtil.hideKeyboard(mCtx, etContent);

				secBottomPanel.postDelayed(new Runnable() {
					@Override
					public void run() {
						secBottomPanel.setVisibility(View.VISIBLE);
						secFunctionPan.setVisibility(View.GONE);
						secVoicePan.setVisibility(View.VISIBLE);
						secEmojiPan.setVisibility(View.GONE);
						//通知语音发送按钮下移
						if(mOnChatBarListener != null) mOnChatBarListener.onChangeChatBarBottom(0) ;
					}
				}, 200); // 软键盘隐藏耗时
				break ;
				
			case R.id.chatting_video_btn: //小视频
				if(mOnChattingFuncListener != null) mOnChattingFuncListener.OnVideoSendRequest();
				delayDropChatView() ;
				break ;
				
			case R.id.chatting_position_btn: //点击地图
				if(mOnChattingFuncListener != null) mOnChattingFuncListener.OnLocationSendRequest();
				delayDropChatView() ;
				break ;
			}
			
			// Buttons without a tag stop here; only emoticon views carry a tag.
			if(v.getTag() == null) return ;
		
			String sss = v.getTag().toString() ;
			String sourceText = etContent.getText().toString() ;
			Spannable sb ;
			// The "emdt" tag marks the delete key. It removes the last emoticon code or character
			// and re-renders the remaining text with image spans, putting the caret at the end.
			if(sss.equals("emdt")) { //如果点击了表情中的删除按钮 
				
				if(sourceText.length() > 0){
					sss = setBackText(sourceText) ;
	    			sb = SmileUtils.getSmiledText(mCtx, sss, etContent.getTextSize()) ;
	    			etContent.setText(sb, TextView.BufferType.SPANNABLE);
	    			etContent.setSelection(sb.length());
	    		}
			}else{
				sb = SmileUtils.getSmiledText(mCtx, sss, etContent.getTextSize()) ;
				etContent.append(sb);
				// The caret is moved only while the combined length stays under LIMIT_LENGTH. With
				// 238 characters already typed and a 4-character code appended, 242 is not under
				// 240, so the selection is left alone.
				if(sourceText.length() + sb.length() < LIMIT_LENGTH)etContent.setSelection(sourceText.length()+sb.length()); 
			}
		}
	};
	
	/*
	 * 表情点击事件 UI线程
	 */
	
	OnClickListener onClickListener2 = new OnClickListener() {
		@Override
		public void onClick(View v) {
			//发送大图表情
			String sss = v.getTag().toString() ;
			if(mOnChattingFuncListener != null) mOnChattingFuncListener.onLargeEmojiRequest(sss);
		}
	};
	
	/*
	 * 延时隐藏
	 */
	public void delayDropChatView() {
		// The delay lets the host's album, camera, video or location action start before the
		// panels close.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MyUtil.hideKeyboard(mCtx, etContent);
				secBottomPanel.setVisibility(View.GONE);
				secFunctionPan.setVisibility(View.GONE);
				secVoicePan.setVisibility(View.GONE);
				secEmojiPan.setVisibility(View.GONE);
			}
		}, 2000) ;
	}
	
	
	/**
	 * 隐藏底部区域,包括键盘
	 */
	public void dropChatView() {
		MyUtil.hideKeyboard(mCtx, etContent);
		secBottomPanel.setVisibility(View.GONE);
		secFunctionPan.setVisibility(View.GONE);
		secVoicePan.setVisibility(View.GONE);
		secEmojiPan.setVisibility(View.GONE);
		
	}
	
	/**
	 * 隐藏底部区域和键盘，保留输入内容
	 */
	public void dropMyView() {
		// initMyView empties the box, so the text is saved first and put back with its emoticon
		// codes rendered as images.
		String preContent = etContent.getText().toString() ;
		initMyView() ;
		etContent.setText(SmileUtils.getSmiledText(mCtx, preContent, etContent.getTextSize()), TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * 清空文本域
	 */
	public void initMyView() {
		// Any exception is swallowed, so calling this before inflation, when the views are null,
		// has no effect.
		try{
			etContent.setText("");
			MyUtil.hideKeyboard(mCtx, etContent);
			tvSend.setSelected(false);
			secBottomPanel.setVisibility(View.GONE);
		}catch(Exception e){
		}
	}
	
	

	
	public void startEdit(){
		// Focus is requested before the keyboard is shown so the keyboard targets the edit box.
		etContent.requestFocus() ;
		MyUtil.showKeyboard(mCtx, etContent);
	}
	
	private int getMetricsDensity(Context context, float height) {
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(localDisplayMetrics);
		// Converts dp to px with densityDpi / 160, e.g. 50 dp at 480 dpi gives round(480 * 50 /
		// 160) = 150 px.
		return Math.round(localDisplayMetrics.densityDpi * height / 160.0F);
	}
	
	private void onPause(){ //空实现
	}

	/**
	 * Must run before showVoiceRecording, displayAmplitude or tooShortPopuWindow touch the hint
	 * views, because those views are only looked up when the popup is first built here.
	 */
	public void showVoiceRecordWindow(int offsert) {
		int maxHeightDensity = MyUtil.convertDipToPixels(mCtx, 180.0F); // 控制录音View的最大高度
		int density = getMetricsDensity(getContext(), 50.0F); // 控制录音View的最小高
		int yLocation;
		// If the offset plus the minimum height is still under the maximum, yLocation stays -1 and
		// no popup is shown. For example, with maximum 360 and minimum 100: offset 200 gives 300,
		// so nothing is shown; offset 400 gives y = 100 + (400 - 360) / 2 = 120.
		if (offsert + density < maxHeightDensity) {
			yLocation = -1;
		} else {
			yLocation = density + (offsert - maxHeightDensity) / 2;
		}
		if (popupWindow == null) {
			popupWindow = new PopupWindow(View.inflate(getContext(), R.layout.voice_rcd_hint_window2, null), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
			mVoiceHintAnim = (ImageView) popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_anim);
			mVoiceHintAnimArea = popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_anim_area);
			mVoiceRcdHitCancelView = popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_cancel_area);
			mVoiceHintCancelText = (TextView) popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_cancel_text);
			mVoiceHintCancelIcon = (ImageView)popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_cancel_icon);
			mVoiceHintLoading = popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_loading);
			mVoiceHintRcding = popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_rcding);
			mVoiceHintTooshort = popupWindow.getContentView().findViewById(R.id.voice_rcd_hint_tooshort);
			mVoiceNormalWording = (TextView) popupWindow.getContentView().findViewById(R.id.voice_rcd_normal_wording);
		}
		
		// Each showing starts in the loading state, with the too-short and recording hints hidden.
		if (yLocation != -1) {
			mVoiceHintTooshort.setVisibility(View.GONE) ; //初始化录音提示状态
			mVoiceHintRcding.setVisibility(View.GONE) ;
			mVoiceHintLoading.setVisibility(View.VISIBLE) ;
			// Gravity 49 is Gravity.TOP | Gravity.CENTER_HORIZONTAL, so yLocation is the offset
			// down from the top of the window.
			popupWindow.showAtLocation(this, 49, 0, yLocation);
		}
	}
	
	
	/**
	 * 通知客户上滑取消操作
	 */
	public void showVoiceRecording() {
		// The host is told recording has started even when the popup was never shown. The
		// loading-to-recording swap happens only if the loading hint is visible on screen.
		if(mOnChattingFuncListener != null) mOnChattingFuncListener.OnVoiceRcdStartRequest() ;
		if (mVoiceHintLoading.isShown()) {
			mVoiceHintLoading.setVisibility(View.GONE);
			mVoiceHintRcding.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * 动画显示音量
	 * 
	 * @param amplitude
	 *            音量值
	 */
	public void displayAmplitude(double amplitude) {
		for (int i = 0; i < ampIcon.length; ++i) {
			// Picks the bucket that holds the amplitude, e.g. 50 falls in 45 to 60, so i is 3 and
			// amp4 is shown. Values below 0 or at 100 and above match no bucket and leave the icon
			// unchanged.
			if (amplitude >= ampValue[i] && amplitude < ampValue[i + 1]) {
				mVoiceHintAnim.setBackgroundResource(ampIcon[i]);
				//初始值为－1时关闭录音提示框
				if(amplitude == -1 && popupWindow != null){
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
	 * Time of the last accepted touch used by the 300 ms check in the voice button listener; it
	 * starts at 0.
	 */
	long currentTimeMillis = 0;
	private final View.OnTouchListener mOnVoiceRecTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Free external storage under 10 MiB rejects the touch with a toast before any
			// recording request reaches the host.
			if (getAvailaleSize() < 10) {
				MyUtil.showToast("储存卡存储空间不足", mCtx);
				return false;
			}

			// A touch within 300 ms of the stored time is rejected, and the stored time is moved
			// up to now.
			if (System.currentTimeMillis() - currentTimeMillis <= 300) {
				currentTimeMillis = System.currentTimeMillis() ;
				return false;
			}

			if (!isExistExternalStore()) {
				MyUtil.showToast("储存卡已拔出，语音功能将暂时不可用", mCtx);
				return false;
			}
			// Every branch returns false, so the Button still gets its normal press handling.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:// 按键在屏幕上，开始录音
				mVoiceButtonTouched = true;
				onPause();
				
				// The host starts recording; it is expected to call showVoiceRecordWindow and the
				// other hint methods back.
				if(mOnChattingFuncListener != null) mOnChattingFuncListener.OnVoiceRcdInitReuqest() ;
				return false;
			case MotionEvent.ACTION_UP: // 松开按键
				// Release either cancels or stops, depending on whether the cancel hint is showing
				// at that moment.
				resetVoiceRecordingButton();
				return false;
			case MotionEvent.ACTION_CANCEL:
				mVoiceButtonTouched = false;
				if(mOnChattingFuncListener != null) mOnChattingFuncListener.OnVoiceRcdCancelRequest() ;
				return false;
			case MotionEvent.ACTION_MOVE: // 滑动
				if (popupWindow == null)
					return false;
				// The finger is in the cancel zone when it leaves the button's left or right edge,
				// or rises more than 60 px above its top. A y of -80 triggers the cancel hint,
				// while -40 keeps the normal one.
				if (event.getX() <= 0 || event.getY() <= -CANCLE_DANSTANCE || event.getX() >= btnVoice.getWidth()) {
					mVoiceHintCancelText.setText("松开手指，取消发送");
					mVoiceRcdHitCancelView.setVisibility(View.VISIBLE);
					mVoiceHintAnimArea.setVisibility(View.GONE);
				} else {
					mVoiceHintCancelText.setText("手指上滑，取消发送");
					mVoiceRcdHitCancelView.setVisibility(View.GONE);
					mVoiceHintAnimArea.setVisibility(View.VISIBLE);
				}
				return false;
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * 重置voice button的状态
	 */
	private void resetVoiceRecordingButton() {
		mVoiceButtonTouched = false;
		// The visible cancel area is the only record that the finger was released in the cancel
		// zone.
		if (mVoiceRcdHitCancelView != null && mVoiceRcdHitCancelView.getVisibility() == View.VISIBLE) { // 是否表示打断本次录音
			if(mOnChattingFuncListener != null) mOnChattingFuncListener.OnVoiceRcdCancelRequest() ;
		} else {
			if(mOnChattingFuncListener != null) mOnChattingFuncListener.OnVoiceRcdStopRequest() ;
		}
	}

	/**
	 * Leaves the hints in their recording state, with cancel hidden, for the next showing.
	 */
	public final void dismissPopuWindow() {
		if (popupWindow != null){
			popupWindow.dismiss();
			mVoiceHintRcding.setVisibility(View.VISIBLE) ;
			mVoiceHintLoading.setVisibility(View.GONE) ;
			mVoiceHintTooshort.setVisibility(View.GONE) ;
			mVoiceRcdHitCancelView.setVisibility(View.GONE);
			mVoiceHintAnimArea.setVisibility(View.VISIBLE);
		}
		mVoiceButtonTouched = false;
	}
	
	/**
	 * 录音时间太短时popuWindow视图层提示
	 */
	public synchronized void tooShortPopuWindow() {
		// The voice button stays disabled for 500 ms so a new recording cannot start while the
		// too-short hint is up.
		btnVoice.setEnabled(false) ;
		if (popupWindow != null) {
			mVoiceHintTooshort.setVisibility(View.VISIBLE) ;
			mVoiceHintRcding.setVisibility(View.GONE) ;
			mVoiceHintLoading.setVisibility(View.GONE) ;
		}
		
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				try{
					// The button is re-enabled before dismiss, so even if the popup was never
					// built and dismiss throws, the exception is caught after the button is
					// already back on.
					btnVoice.setEnabled(true) ;
					popupWindow.dismiss();
				}catch(Exception e){}
			}
		}, 500) ;
	}
	
	/**
	 * 获取储存设备的可用内存大小 单位M
	 * 
	 * @return
	 */
	public long getAvailaleSize() {
		File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free blocks times block size, converted to MiB. For example, 2560 blocks of 4096 bytes
		// gives 10 MiB, which just passes the 10 MiB check.
		return (availableBlocks * blockSize / 1024) / 1024; // MIB单位
	}

	/**
	 * 检测Sdcard是否存在
	 * 
	 * @return
	 */
	public static boolean isExistExternalStore() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**仅用于操作语音
	 * 摧毁销毁容器 
	 */
	public void onDestory(){
		// Drops view, listener and popup references. Afterwards most public methods would hit null
		// fields, so it must be the last call on this bar; any exception along the way is
		// swallowed.
		try{
			 mCtx = null ;
			 myglobal = null ;
			 chatView = null ; //输入框容器view
			 secBottomPanel = null ;
			 secEmojiPan=null;
			 secFunctionPan = null ; //底部功能按钮容器
			 secVoicePan = null ; //语音按钮容器
			 
			  //输入框
			 etContent.setOnTouchListener(null);
			 etContent.setOnClickListener(null) ;
			 etContent.removeTextChangedListener(null);
			 
			 tvSend.setOnClickListener(null);
			 tvSend=null; ; //发送文字按钮
			 chatting_emoji_btn.setOnClickListener(null) ;
			 chatting_emoji_btn=null; ; //表情按钮
			 chatting_more_btn.setOnClickListener(null) ;
			 chatting_more_btn=null; ;
			 secEdit=null; ; //输入框容器view
			 
			 //语音按钮
			 btnVoice.setOnClickListener(null);
			 btnVoice.setOnTouchListener(null);
			 
			 
			 //语音录取话框
			 popupWindow = null;
			 mVoiceHintAnim = null;
			 mVoiceHintCancelIcon = null; 
			 mVoiceHintCancelText = null ;
			 mVoiceNormalWording = null ;
			 mVoiceRcdHitCancelView = null ;
			 mVoiceHintRcding = null ; 
			 mVoiceHintTooshort = null; 
			 mVoiceHintAnimArea = null ;
			 mVoiceHintLoading = null ;
			 
			 mOnChatBarListener = null ;
			 mOnChattingFuncListener = null ;
		}catch(Exception e){}
	}
	
	
	/**
	 * 删除表情
	 */
	public String setBackText(String text) {
	        // Needs a non-empty string, since the fallback removes one character. If the last four
	        // characters equal any normal emoticon code, all four are removed; otherwise a single
	        // character is.
	        boolean flg = false ;
	        if (text.length() >= 4) {
	            String temp = text.substring(text.length() - 4);
	            for (int i = 0; i < myglobal.emoticons.length; i++) {
	                if (myglobal.emoticons[i].equals(temp)) {
	                    text = text.substring(0, text.length() - 4);
	                    flg = true ;
	                    break;
	                }
	            }
	        }
	        if(!flg) text = text.substring(0, text.length() - 1) ;
	        return text;
	    }
	

	/**
	 * 获取表情文字列表
	 * @param text
	 * @return
	 */
	public SpannableStringBuilder getSendText(String text) {
		// For each normal emoticon code, every occurrence in the text is covered by an ImageSpan
		// of the drawable named by that code.
		String packName = mCtx.getPackageName();
		SpannableStringBuilder retStr = new SpannableStringBuilder(text);
		// 图片替换
		Bitmap bmSrc, bmDst;
		Resources res = getResources();
		for (int num = 0; num < myglobal.emoticons.length; num++) {
			int currentIndex = 0;
			int strLength = 0;
			while (true) {
				String temp = myglobal.emoticons[num];
				// The search restarts just past the previous match, so the first search starts at
				// 0 and matches never overlap.
				currentIndex = text.indexOf(temp, currentIndex
						+ strLength);
				if (currentIndex > -1) {
					int id = res.getIdentifier(temp, "drawable", packName);
					strLength = temp.length();
					bmSrc = BitmapFactory.decodeResource(res, id);
					// Images are scaled to a square of SCR_WIDTH * SCR_DENSITY / 15 px, e.g. a
					// width of 720 and a density of 2 gives 96 px.
					bmDst = Bitmap.createScaledBitmap(bmSrc,
							(int) (myglobal.SCR_WIDTH * myglobal.SCR_DENSITY / 15.0F),
							(int) (myglobal.SCR_WIDTH * myglobal.SCR_DENSITY / 15.0F), true);
					retStr.setSpan(new ImageSpan(bmDst), currentIndex,
							currentIndex + strLength,
							Spannable.SPAN_POINT_MARK);
				} else {
					break;
				}
			}
		}
		return retStr;
	}
	
	/**
	 * 聊天输入框向外暴露的接口
	 */
	public interface OnChattingFuncListener {
		/**
		 * Implemented by the host: the bar calls these on user actions and expects the host to
		 * drive recording and call the popup methods back.
		 */
		void onTextSendRequest(String text);  //发文本
		
		void onLargeEmojiRequest(String emName);  //发大图表情
		
		void OnAlbumSendRequest() ; //发相册	
		
		void OnCameraSendRequest() ; //发拍照	
		
		void OnVideoSendRequest() ; //发小视频
		
		void OnFileSendRequest() ; //发文件
		
		void OnLocationSendRequest() ; //发位置
		
		
		void OnVoiceRcdInitReuqest() ; //开始
		
		void OnVoiceRcdCancelRequest() ; //取消
		
		void OnVoiceRcdStopRequest() ; //停止发送
		
		void OnVoiceRcdStartRequest() ; //上滑取消发送
		
		void OnShowMenu() ; //显示菜单
	}
	
	/**
	 * 聊天框状态回调接口
	 */
	public interface OnChatBarListener{
		/**
		 * 聊天框大小变化
		 * @param changed
		 * @param left 左
		 * @param top 顶部
		 * @param right 右 
		 * @param bottom 底部
		 */
	void onSizeChanged(boolean changed, int left, int top, int right, int bottom) ;
	
	/**
	 * 移动底部按钮高度
	 * @param type
	 */
	void onChangeChatBarBottom(int type) ;
	
	/**
	 * 关闭聊天框
	 */
	void onChatBarClose() ;
	
	/**
	 * Called on send only when the bar's type is not TYPE_CHATTING.
	 */
	public void onSendText(String text) ;
	}
	
	/**
	 *更新文本框显示
	 */
	public Handler handler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type") ;
			@SuppressWarnings("unused")
			int state = msg.getData().getInt("state") ;
			@SuppressWarnings("unused")
			String content = msg.getData().getString("content") ;
			switch(type){
			case 500: //输入文本改变时
				String sourceText =  etContent.getText().toString();
				// The caret position is taken before setText, which moves it, and then restored.
				// The position is in the same units because image spans replace codes without
				// changing the text length.
				int pos = etContent.getSelectionStart() ;
				if(sourceText.length() > 0){
		            Spannable sb = SmileUtils.getSmiledText(mCtx, sourceText, etContent.getTextSize()) ;
		            etContent.setText(sb, TextView.BufferType.SPANNABLE);
		            etContent.setSelection(pos);
				}
				break ;
			default :;
			}
		}
	};
}
