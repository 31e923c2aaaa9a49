/*
 * Screen that confirms the user's current phone number with an SMS code before moving on to the
 * new-phone step. Pressing the get button either sends an SMS request (type 23) or, when the
 * global flag MyGlobal.HAVE_SMSVERIFICATE is set, first fetches an image code (87) that the user
 * types into a dialog and submits (88); a passing image code then triggers the SMS request. Each
 * request passes its type and `handler`, which reads type, state and content from the message data
 * and dispatches on the type. A successful send starts a one-second countdown on timer_handler
 * that keeps the get button disabled. The next button checks the typed code together with smsId
 * (25) and, on success, opens ChangeNewPhoneConfirmedActivity.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.dlg.VerificateCodeDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class ChangephoneConfirmActivity extends MyBaseActivity {
	
	TextView tvPhoneLarge;

	private Button nextButton;
	
	private EditText VRCode;
	
	private Button getCode;
	
	InputMethodManager imm;
	
	/**
	 * Seconds left in the resend countdown; timer_handler decrements it and showRemainTime draws
	 * it on the get button.
	 */
	int remainTime = 60;
	
	public static final long TIMER_INTERVAL = 1000;
	
	/**
	 * Used as the message `what` code for countdown ticks, not as a delay; the delay between ticks
	 * is TIMER_INTERVAL.
	 */
	private static final int REFRESH_TIME = 1000;
	/**
	 * Countdown start value, taken from secondsSmsNum and falling back to 60 when that key is
	 * missing or not positive.
	 */
	private int initRemainTime = 60;
	/**
	 * Id returned by a successful SMS send (type 23) and passed with the typed code to the check
	 * (type 25); it is reset to empty on each get press.
	 */
	private String smsId="";
	
	/**
	 * Each REFRESH_TIME message takes one second off remainTime, redraws the button and posts the
	 * next tick while time remains, so the chain stops by itself. Example: starting at 3, the
	 * ticks give 2, 1, 0, and at 0 no further message is posted.
	 */
	private Handler timer_handler = new Handler() {
		
		 @Override
		 public void handleMessage(Message msg) {
		  switch (msg.what) {
		  case REFRESH_TIME: {
			  if(mContext!=null ) {
				  remainTime--;
				  showRemainTime();
				  
				  if(remainTime >0) {
					  Message message = Message.obtain();   
					  message.what = REFRESH_TIME;
					  timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);				    	
				  }
			  }
		   break;
		  }
		  }
		 }
	};
	
	private VerificateCodeDialog verificateCodeDialog;
	/**
	 * Receives the replies to every request made on this screen; the message data carries the
	 * request type, a state and the raw response text.
	 */
	public Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// The reply is dropped without hiding the waiting view when mContext is null.
    		if(mContext==null) {
    			return ;
    		}
    		// The page spinner and the dialog spinner are cleared first, so every reply, including
    		// errors, ends the loading state.
    		hideWaitingView();
    		if(ChangephoneConfirmActivity.this.verificateCodeDialog!=null){
    			ChangephoneConfirmActivity.this.verificateCodeDialog.hideLoading();	
    		}	
    		
    		int type = msg.getData().getInt("type");  		
    		
    		int state = msg.getData().getInt("state");  	

   			String response = msg.getData().getString("content");
    		
    		JSONObject jsContentObj = null;
    		// State 1 is kept as a network failure. Any other state is recomputed from the body:
    		// it becomes 0 when the text parses as JSON and 2 otherwise, so jsContentObj is
    		// non-null only in the state-0 branch.
    		if (state != 1) {		
    			state = 2;
    			try {
					jsContentObj = new JSONObject(response);
					if (jsContentObj != null) {
						state = 0;
					} else {
						state = 2;
					}
				} catch (Exception e) {
				}
    		} 
    		
    		if(state == 1) {
    			Toast.makeText(mContext , R.string.error_msg_network, Toast.LENGTH_SHORT).show();
    			
        		if(verificateCodeDialog!=null) {
        			verificateCodeDialog.dismiss();
        		}	
        		
    		} else if(state == 2) {
    			Toast.makeText(ChangephoneConfirmActivity.this.mContext , R.string.error_msg_content, Toast.LENGTH_SHORT).show();
        		if(verificateCodeDialog!=null) {
        			verificateCodeDialog.dismiss();
        		}	

    		} else {
	    		// 23 is the SMS send, 25 the SMS code check, 87 the image code fetch and 88 the
	    		// image code check; any other type is ignored.
	    		switch(type) {
	        	case 23: {
	        		try {
	
						String result = jsContentObj.getString("result");
						if(result!=null && result.equals("1")){
			    			smsId = jsContentObj.getString("smsId");
							String msg1 = jsContentObj.getString("msg");
							Toast.makeText(ChangephoneConfirmActivity.this.mContext , msg1, Toast.LENGTH_SHORT).show();
							// Stays disabled until showRemainTime sees the countdown reach zero.
							getCode.setEnabled(false);
							
							try {
								// Example: secondsSmsNum 0 or a missing key both give a 60-second
								// countdown.
								initRemainTime = jsContentObj.getInt("secondsSmsNum");
								
								if(initRemainTime <=0) {
									initRemainTime = 60;
								} 
							} catch (JSONException e) {
								e.printStackTrace();
								initRemainTime = 60;
							}
							remainTime = initRemainTime;
							showRemainTime();
							Message message = Message.obtain();   
							message.what = REFRESH_TIME;
							// The first tick fires one second after the send succeeds.
							timer_handler.sendMessageDelayed(message, TIMER_INTERVAL);						
						}else if("-203".equals(result)) {
							MyGlobal.HAVE_SMSVERIFICATE = true;
							getImageValidateCode();
						} else {
							String message = jsContentObj.getString("msg");
							Toast.makeText(ChangephoneConfirmActivity.this.mContext , message, Toast.LENGTH_SHORT).show();
						}
	        		} catch (JSONException e) {
						Toast.makeText(ChangephoneConfirmActivity.this.mContext , R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
	        		}
	        		break;
 
	        	}	
	        	
	        	case 25: {
	        		try {
						String result = jsContentObj.getString("result");
						if(result!=null && result.equals("1")){
						    String message = jsContentObj.getString("msg");
                            Toast.makeText(ChangephoneConfirmActivity.this.mContext , message, Toast.LENGTH_SHORT).show();
                            
                            // This activity is not finished, so it stays in the back stack behind
                            // the new screen.
                            Intent it= new Intent( ChangephoneConfirmActivity.this ,
                            		ChangeNewPhoneConfirmedActivity.class);
                            ChangephoneConfirmActivity.this.startActivity(it);
						} else {
							String message = jsContentObj.getString("msg");
							Toast.makeText(ChangephoneConfirmActivity.this.mContext , message, Toast.LENGTH_SHORT).show();
						}
	        		} catch (JSONException e) {
						Toast.makeText(ChangephoneConfirmActivity.this.mContext , R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
	        		}
	        		break;
 
	        	}
	        	
	        	case 87: {
	        		try {
						String result = jsContentObj.getString("result");
						if(result!=null && result.equals("1")){
							// The dialog is shown before the image is decoded, so it is visible
							// even while the image is still being set.
							ChangephoneConfirmActivity.this.verificateCodeDialog.show();
							
							
							String content = jsContentObj.getString("content");
				    		
				    		byte[] bitmapArray;  
				    		// The content field holds Base64 image bytes that are decoded into the
				    		// dialog's bitmap.
				    		bitmapArray= Base64.decode(content, Base64.DEFAULT);
				    		Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);

				    		// The click listener is attached only once, the first time the image
				    		// view is taken from the dialog; tapping the image fetches a new code
				    		// and clears the shown error.
				    		if(verificateImageView==null) {
					    		verificateImageView = verificateCodeDialog.getCodeImageView();	
					    		verificateImageView.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										getImageValidateCode();
										
										verificateCodeDialog.hideError();
									}
								});
				    		}
				    		verificateImageView.setImageBitmap(bitmap);
						} else {
							// The dialog is closed for every result other than "1".
							ChangephoneConfirmActivity.this.verificateCodeDialog.dismiss();
							// "-2" clears the image-code flag and sends the SMS directly with the
							// same parameters as the get button.
							if("-2".equals(result)) {
								MyGlobal.HAVE_SMSVERIFICATE= false;
								Map<String,String> map = new HashMap<>();
								map.put("type", "2");
								map.put("sendType", "402");
								CallUtils.sendSMS sendSMS = RetrofitUtils.createApi(ChangephoneConfirmActivity.this , CallUtils.sendSMS.class);
								RetrofitUtils.Request(mContext, 23,
										 sendSMS.getCall(myglobal.user.getUserPhone(),"41",map), 
										handler);
								showWaitingView();
								imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
								
							} else {
								String message = jsContentObj.getString("msg");
								shortToast(ChangephoneConfirmActivity.this, message);
							}
						} 
	        		} catch (JSONException e) {
	        			verificateCodeDialog.dismiss();
						Toast.makeText(ChangephoneConfirmActivity.this.mContext , R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
	        		}
	        		break;
 
	        	}
	        	
	        	case 88: {
	        		try {
						String result = jsContentObj.getString("result");
						// On a passing image code the SMS is requested as type 23, whose reply
						// starts the countdown.
						if(result!=null && result.equals("1")){
							verificateCodeDialog.dismiss();
							Map<String,String> map = new HashMap<>();
							map.put("type", "2");
							map.put("sendType", "402");
							
							CallUtils.sendSMS sendSMS = RetrofitUtils.createApi(ChangephoneConfirmActivity.this , CallUtils.sendSMS.class);
							RetrofitUtils.Request(mContext, 23,
									 sendSMS.getCall(myglobal.user.getUserPhone(),"41",map), 
									handler);
							 
							showWaitingView();
						} else {
							String message = jsContentObj.getString("msg");
							// The error is shown inside the dialog so the user can try again
							// without reopening it.
							verificateCodeDialog.showError(message);	
							
							// 校验不通过，需要重新获取图形验证码
							if("3".equals(result) || "2".equals(result)) {

								getImageValidateCode();
								
							}
						}
	        		} catch (JSONException e) {
						Toast.makeText(ChangephoneConfirmActivity.this.mContext , R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
	        		}
	        		break;
 
	        	}
	    		
	    		}
    		
	    	}
    	}
    };
    
    private ImageView verificateImageView;
    private EditText verificateEditText;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_confirm);
        
        initView();
        
        initData();
    }

    void initView() {	        
    	try {
    		// Sets the countdown length shown after a send; the countdown itself starts only when
    		// a send succeeds.
    		initRemainTime = MyGlobal.SMS_SEND_TIME.getInt("secondsSmsNum");
			
			if(initRemainTime <=0) {
				initRemainTime = 60;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
			initRemainTime = 60;
		}
    	remainTime = initRemainTime;
    	
    	((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_shoujihaoma);
        ( (RelativeLayout) this.findViewById(R.id.btnBack)).setOnClickListener(this);
        
        tvPhoneLarge = (TextView) findViewById(R.id.tvPhoneLarge);
        
        this.nextButton = ( (Button) this.findViewById(R.id.next));
        this.nextButton.setOnClickListener(this);
        
        this.VRCode = ( (EditText) this.findViewById(R.id.etCode));
        this.getCode = ( (Button) this.findViewById(R.id.btnGet));
        getCode.setTextColor(getResources().getColor(R.color.white));     
        getCode.setOnClickListener(this); 
        
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
        
        // The waiting overlay is brought to the front and starts hidden, so when it is shown it
        // covers the form.
        waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
   		waitingBox.bringToFront();
   		waitingBox.setVisibility(View.GONE);
   		
		// Created once and reused for every image-code round; this activity is passed as its
		// second argument, and onClick handles the dialog's confirm id.
		verificateCodeDialog = new VerificateCodeDialog(this, this);
   		
    }
    
    void initData() {
    	// Security value 1 shows the number through MyUtil.getEncriptPhone; any other value shows
    	// it as stored.
    	if (myglobal.user.getSecurity() == 1) {
			tvPhoneLarge.setText(MyUtil.getEncriptPhone(myglobal.user.getUserPhone()));
		} else {
			tvPhoneLarge.setText(myglobal.user.getUserPhone());
		}
    }
    
    @Override
	public void onClick (View v) {
        switch (v.getId()) {
	        // The dialog's input field is fetched lazily, and only a code of exactly four
	        // characters is sent as type 88.
	        case R.id.dialog_confirm_verificatecode_tv: {
	        		if(verificateEditText==null) {
		        		verificateEditText = verificateCodeDialog.getInputEditText();
	        		}
	        		
	            	if(verificateEditText.getText().toString().length()!=4) {
		    			verificateCodeDialog.showError(getString(R.string.msg_input_four_bit_code));

	            	} else {
	            		CallUtils.imageCodeValidate imageCodeValidate = RetrofitUtils.createApi(ChangephoneConfirmActivity.this , CallUtils.imageCodeValidate.class);
	            		RetrofitUtils.Request(mContext, 88,
	            				imageCodeValidate.getCall(myglobal.user.getUserPhone(),
	            				verificateEditText.getText().toString(),
	            				"41","402"), 
	            				handler);
						
	            		verificateCodeDialog.showLoading();
	            	}
	        	
	            break;
	        }  
        	case R.id.btnBack: {
        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        		finish();
        		break;
        	} 
        	// smsId is cleared before choosing between the image-code path and a direct SMS send.
        	case R.id.btnGet:{
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				smsId="";
				if(MyGlobal.HAVE_SMSVERIFICATE ) {
					showWaitingView();

					getImageValidateCode();
					
				} else if(MyGlobal.HAVE_SMSVERIFICATE) {
					showWaitingView();
					getImageValidateCode();
					
				} else {
					// These type and sendType values match the ones used in the handler's fallback
					// sends.
					Map<String,String> map = new HashMap<>();
					map.put("type", "2");
					map.put("sendType", "402");
					
					CallUtils.sendSMS sendSMS = RetrofitUtils.createApi(this, CallUtils.sendSMS.class);
					RetrofitUtils.Request(mContext, 23,
							 sendSMS.getCall(myglobal.user.getUserPhone(),
							"41",
							map), 
							handler);
					
					showWaitingView();
				}
				
				break;
        	}
        	case R.id.next: {
        		// Only an empty code is rejected here; the trimmed code is sent with the smsId
        		// from the last successful send.
        		if(VRCode.getText().toString().length() == 0) {
        			Toast.makeText(mContext, getString(R.string.msg_qingshuru_yanzhengma), Toast.LENGTH_SHORT).show();
        		} else {
        			CallUtils.checkSmsCode checkSmsCode = RetrofitUtils.createApi(ChangephoneConfirmActivity.this , CallUtils.checkSmsCode.class);
            		RetrofitUtils.Request(mContext, 25, checkSmsCode.getCall(myglobal.user.getUserPhone(),
            				"41", 
            				VRCode.getText().toString().trim(),smsId), 
							handler);
            		
            		showWaitingView();
        		}
 
				break;
        	} 
        	default:
        		break;
        }

    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pending ticks are removed so that no countdown message runs after the activity is
		// destroyed.
		if(timer_handler!=null) {

			  timer_handler.removeCallbacksAndMessages(null);
		}
	}
    
    /**
     * Example: with remainTime 5 the button shows 5 followed by the label_miao text; at 0 it shows
     * label_duanxin_yanzheng again and is re-enabled.
     */
    private void showRemainTime() {
    	if(remainTime > 0) {
    		getCode.setText(remainTime + getString(R.string.label_miao));
    	} else {
    		getCode.setText(getString(R.string.label_duanxin_yanzheng));
    		getCode.setEnabled(true);
    	}
    	
    }
    
    /**
     * Requests a new image code as type 87 and shows the dialog's spinner, which the handler hides
     * when the reply arrives.
     */
    private void getImageValidateCode(){
    	CallUtils.getImageValidateCode getImageValidateCode = RetrofitUtils.createApi(ChangephoneConfirmActivity.this , CallUtils.getImageValidateCode.class);
		RetrofitUtils.Request(mContext, 87,
				 getImageValidateCode.getCall(myglobal.user.getUserPhone(),
				"41","402"), 
				handler);
		
		verificateCodeDialog.showLoading();
 	
    }
}
