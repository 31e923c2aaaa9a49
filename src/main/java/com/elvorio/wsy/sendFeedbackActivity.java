/*
 * A screen for sending feedback text with up to three photos. The user types text (a live
 * character count is shown) and picks images through MultiImageSelectorActivity; the picks are
 * kept in arrImg and shown as a grid of thumbnails. On submit, TaskImgUpload first uploads each
 * image as its own multipart request and stores the returned server path in that entry's fileUrl.
 * postSaveFeedBack then sends the text and the comma-joined fileUrls, and handler reads the reply.
 * A reply of "1" sends two local refresh broadcasts and closes the screen.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elvorio.wsy.items.ImgInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

/**
 * Also the click listener for the back, OK and add-image views, and the text watcher that updates
 * the character counter.
 */
public class sendFeedbackActivity extends MyBaseActivity implements TextWatcher {
    EditText etContent;
    
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private final int REQUEST_CODE_GALLERY = 0;
	/**
	 * Holds the picked images in pick order, plus at most one trailing entry with an empty
	 * filePath that stands for the "add" tile. Each fileUrl is filled in only after a successful
	 * upload.
	 */
	private ArrayList<ImgInfo> arrImg = new ArrayList<ImgInfo>();
	private ImageView addImage;
	private TextView inputNumberTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_feedback);
		
		initView();
		setImgInfoView();
		
	}
	

	/**
	 * The progress overlay is brought in front of its siblings and hidden until a request starts.
	 */
	void initView() {
		addImage = (ImageView) findViewById(R.id.addImage);
		addImage.setOnClickListener(this);
		inputNumberTextView = (TextView) findViewById(R.id.input_number);
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
    	((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_yijianfankui));
    	((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
    	findViewById(R.id.btnOK).setOnClickListener(this);
    	
		etContent = (EditText)findViewById(R.id.etContent);
        etContent.addTextChangedListener(this);
        
        etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			// Returns true only for a hardware Enter key event, which consumes it so Enter inserts
			// no line break. Other actions return false and keep their default handling.
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// soft keyboard actions arrive without a key event
				return (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnOK:
            	// Blank or whitespace-only text stops the submit with a toast, before any upload
            	// or request is made.
            	if(MyUtil.isEmpty(etContent.getText().toString().trim())) {
            		Toast.makeText(mContext, getString(R.string.msg_qingshuru_ninbaoguideyijian), Toast.LENGTH_SHORT ).show();
            		return;
            	}
            	// setImgInfoView pads any list holding one or two real images with a trailing
            	// placeholder, and a list of three needs none. So a size above 1 means at least
            	// one real image is present, while a lone placeholder or an empty list skips the
            	// upload.
            	if(arrImg.size() > 1) {
            		new TaskImgUpload().execute();
            	} else {
            		postSaveFeedBack();
            	}
                break;
            case R.id.addImage:
            	openCustomAlbum();
            	break;
        }
	}
	
	/**
	 * Sends the save request with request type 2, which is the only type handler acts on; its
	 * reply arrives through handler.
	 */
	private void postSaveFeedBack() {
		CallUtils.saveFeedBack saveFeedBack = RetrofitUtils.createApi(this, CallUtils.saveFeedBack.class);
		RetrofitUtils.Request(mContext, 2, saveFeedBack.getCall(etContent.getText().toString().trim(),getUploadFileStrList(),""+myglobal.user.getUserIdx(),"41"), handler);
		showProgDlg(false);
	}
	
	//上传文件列表
	private String getUploadFileStrList() {
		// Skips entries with an empty fileUrl, so the placeholder and any image not yet uploaded
		// are left out; URLs "a" and "b" give "a,b".
		String strList = "";
		for(int i = 0; i < arrImg.size(); i++) {
			if(!arrImg.get(i).fileUrl.equals("")) {
				if(strList.equals("")) {
					strList = arrImg.get(i).fileUrl;
				} else {
					strList += "," + arrImg.get(i).fileUrl;
				}
			}
		}
		return strList;
	}

	/**
	 * Only RESULT_OK is handled; a cancelled picker leaves arrImg and the grid as they were.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case REQUEST_CODE_GALLERY:
						try {
							// The picker returns the full current selection, not only new picks,
							// so arrImg is cleared and rebuilt from it. Paths chosen earlier were
							// passed in as default_list, so they come back again if still
							// selected.
							ArrayList<String> arrSelImg = data.getStringArrayListExtra("select_result");
			                if (arrSelImg == null) {
			                	arrSelImg = new ArrayList<String>();
			                }
			                arrImg.clear();
			                for(int i = 0; i < arrSelImg.size(); i++) {
			                	ImgInfo info = new ImgInfo();
			                	info.filePath = arrSelImg.get(i);
			                	arrImg.add(info);
			                }
			                setImgInfoView();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				}
				// Reached only on RESULT_OK, so the base class never sees cancelled results.
				super.onActivityResult(requestCode, resultCode, data);
           		break;
		}
	}
	
	/**
	 * Rebuilds the whole thumbnail grid from arrImg after first fixing the placeholder. An empty
	 * list returns early and leaves the grid untouched, which is also what happens at onCreate.
	 */
	private void setImgInfoView() {
		if(arrImg.size() == 0) {
			return;
		}
		// Trims a placeholder once the list exceeds three entries, and appends one after a real
		// image while fewer than three entries exist. Two picks become three entries; three picks
		// stay at three with no add tile.
		if(arrImg.get(arrImg.size()-1).filePath.equals("")) {
			if(arrImg.size() > 3) {
				arrImg.remove(arrImg.size()-1);
			}
		} else {
			if(arrImg.size() < 3) {
				arrImg.add(new ImgInfo());
			}
		}
		
		LinearLayout liImage = (LinearLayout)findViewById(R.id.liImgList);
		liImage.removeAllViews();
		// Four tiles per row with three gaps, each gap 1/50 of the content width. For example, a
		// content width of 1000 px gives nSpace 20 and tiles of (1000 − 60) / 4 = 235 px square.
		int m_nContentW = UtilsMe.getScreenW(this)-Utils.convertDipToPixels(this, 30.0f);
		int nSpace = (int)((float)m_nContentW/50f);
		int nImgW = (int)((float)(m_nContentW-nSpace*3)/4f);
		LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
    	LinearLayout liAddFrame = null;
    	for(int i = 0; i < arrImg.size(); i++) {
    		// Starts a new horizontal row every four tiles; rows after the first get a top margin
    		// of nSpace.
    		if(i%4 == 0) {
	    		liAddFrame = new LinearLayout(this);
	    		liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
	    		liAddFrame.setLayoutParams(params);
	    		if(i != 0) {
	    			params.setMargins(0, nSpace, 0, 0);
	    		}
	    		liImage.addView(liAddFrame);
    		}
    		View itemView = mInflater.inflate(R.layout.item_img_2, null);
    		liAddFrame.addView(itemView);
    		
    		RelativeLayout reFrame = (RelativeLayout)itemView.findViewById(R.id.reFrame);
    		ImageView ivImg = (ImageView)itemView.findViewById(R.id.ivImage);
    		ImageView ivClose = (ImageView)itemView.findViewById(R.id.ivClose);
    		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)reFrame.getLayoutParams();
    		params.width = nImgW;
    		params.height = nImgW;
    		// Only tiles after the first in a row get a left gap, so the row width adds up to the
    		// four tiles plus three gaps.
    		if(i%4 != 0) {
    			params.setMargins(nSpace, 0, 0, 0);
    		}
    		reFrame.setLayoutParams(params);
    		
    		// The placeholder shows the plus icon and no close button; real images load from their
    		// local path through ImageLoader, and the bitmap is cleared first.
    		if(arrImg.get(i).filePath.equals("")) {
    			ivImg.setScaleType(ImageView.ScaleType.FIT_XY);
    			ivImg.setImageResource(R.drawable.icon_plus_rect);
    			ivClose.setVisibility(View.GONE);
    		} else {
    			ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
    			ivImg.setImageBitmap(null);
    			imageLoader.displayImage("file://"+arrImg.get(i).filePath, ivImg, options, null);
    			ivClose.setVisibility(View.VISIBLE);
    		}
    		// The position is stored as a string tag and parsed back in the click handlers below.
    		ivImg.setTag(""+i);
    		ivImg.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
		    		try{
			    		int nPos = Integer.parseInt((String)v.getTag());
			    		// Only the last tile opens the picker. That tile is usually the
			    		// placeholder, but when three images are picked it is the third image.
			    		if(nPos ==  arrImg.size()-1) {
			    			openCustomAlbum();
		    			}
		    		}catch(Exception e) {
		    			e.printStackTrace();
		    		}
    			}
    		});
    		ivClose.setTag(""+i);
    		ivClose.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				try{
			    		int nPos = Integer.parseInt((String)v.getTag());
			    		// Removes the tapped entry and redraws, which adds a placeholder again if
			    		// the list dropped below three with a real image last.
			    		arrImg.remove(nPos);
			    		setImgInfoView();
		    		} catch(Exception e) {
		    			e.printStackTrace();
		    		}
    			}
    		});
    	}
	}
	
	/**
	 * The picker allows at most three images and offers the camera; current real paths are passed
	 * as the preselection, with placeholders filtered out.
	 */
	private void openCustomAlbum(){
		Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        intent.putExtra("max_select_count", 3);
        intent.putExtra("select_count_mode", 1);
        if(arrImg != null && arrImg.size() > 0){
        	ArrayList<String> arrSelImg = new ArrayList<String>();
			for(int i = 0; i < arrImg.size(); i++) {
				if(!arrImg.get(i).filePath.equals("")) {
					arrSelImg.add(arrImg.get(i).filePath);
				}
			}
        	intent.putExtra("default_list", arrSelImg);
        }
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
		
	}
	
	////////////////////////////////////////////
	
	public Handler handler = new Handler(){
    	// Receives replies from RetrofitUtils.Request; type, state and content are read from the
    	// message's Bundle.
    	@Override
    	public void handleMessage(Message msg) {
            // The progress dialog is hidden before the mContext check, so it closes even when the
            // reply is then ignored.
            hideProgDlg();
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");
            
            if(mContext == null) return;
            
            // state: 0 = success, 1 = network failure, 2 = malformed response
            if(state != 1){
                // Any non-network state starts as malformed and becomes 0 only if the body parses
                // as JSON; a parse exception leaves it at 2.
                state = 2;
                try {
                    JSONObject jsContentObj = new JSONObject(response);
                    if(jsContentObj!=null){
                        state = 0;
                    }else{
                        state = 2;
                    }
                }catch (Exception e) {
                	
                }
            }
            
            // Only type 2, the feedback save, is handled; replies of any other type are dropped
            // after the dialog is hidden.
            switch(type){
                case 2:
                	 if (state == 1) {
                         Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT ).show();
                     } else if(state == 2) {
                         Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT ).show();
                     } else {
                         try {
                         	
                             com.alibaba.fastjson.JSONObject jsonParam = JSON.parseObject(response);
                             // "1" is success: it sends two local refresh broadcasts, shows a
                             // toast and finishes with RESULT_OK. "-2" and "-1" show their
                             // messages and keep the screen open.
                             if (jsonParam.getString("result").equals("1")) {
                            	 LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh"));
                            	 LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh"));
                                 shortToast(mContext, getResources().getString(R.string.msg_tijiao_chenggong));
                            	 setResult(RESULT_OK);
                            	 finish();
                             } else if(jsonParam.getString("result").equals("-2")) {
                            	 shortToast(mContext, getResources().getString(R.string.msg_fabu_shibai));
           					 } else if(jsonParam.getString("result").equals("-1")) {
           						shortToast(mContext, getResources().getString(R.string.result_error_param));
           					 } else {
           						// Any other result code, including a missing one, is passed to
           						// Utils.logout; a missing "result" key throws instead and is
           						// caught below.
           						Utils.logout(mContext,jsonParam.getString("result"));
           					 }
                         } catch (Exception e) {
           					shortToast(mContext, getResources().getString(R.string.result_error_server));
               				e.printStackTrace();
               			}
                     }
                    break;
            }
        }
    };
    
    
    
    
	/////////////////////////////////////////////
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shows the current length of the text field, read from the field rather than from s.
		inputNumberTextView.setText(""+etContent.getText().length());
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * Sends the same feedback fields as postSaveFeedBack, but as a form post through
	 * Utils.postHttpSSL. The parameters are built on the UI thread in onPreExecute, so
	 * doInBackground never touches the views.
	 */
	private class TaskSetInfo extends AsyncTask<Void, Void, Void> {    
	    List<NameValuePair> m_paramList;
	    boolean m_bIsFailed = false;
	    String m_strRep = "";

	    @Override
	    protected void onPreExecute() {
			showWaitingView();
	    	m_paramList = new ArrayList<NameValuePair>();
	    	m_paramList.add(new BasicNameValuePair("content", etContent.getText().toString().trim()));
	    	m_paramList.add(new BasicNameValuePair("imageList", getUploadFileStrList()));
	    	m_paramList.add(new BasicNameValuePair("userId", ""+myglobal.user.getUserIdx()));
	    	m_paramList.add(new BasicNameValuePair("platformId", "41"));
	        m_bIsFailed = false;
	    }
	    
	    //上传文件列表
	    private String getUploadFileStrList() {
			String strList = "";
			for(int i = 0; i < arrImg.size(); i++) {
				if(!arrImg.get(i).fileUrl.equals("")) {
					if(strList.equals("")) {
						strList = arrImg.get(i).fileUrl;
					} else {
						strList += "," + arrImg.get(i).fileUrl;
					}
				}
			}
			return strList;
		}
	 
	    @Override
	    protected Void doInBackground(Void... params) {
			try
			{
				// Any exception marks the task as failed; onPostExecute then shows the network
				// error instead of parsing m_strRep.
				m_strRep = Utils.postHttpSSL(mContext, org.selrivo.net.NetConfiguration.server_api_url + "saveFeedBack", m_paramList);
				
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
	    }
	 
	    @Override
	    protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			hideWaitingView();
			
			// The result codes are handled the same way as in handler.
			if(m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					com.alibaba.fastjson.JSONObject jsonParam = JSON.parseObject(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh"));
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh"));
						shortToast(mContext, getResources().getString(R.string.msg_tijiao_chenggong));
						setResult(RESULT_OK);
						finish();
					} else if(jsonParam.getString("result").equals("-2")) {
						shortToast(mContext, getResources().getString(R.string.msg_fabu_shibai));
					} else if(jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else {
						Utils.logout(mContext,jsonParam.getString("result"));
				    }
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
	    }
	}
	
	
	/**
	 * Uploads every real image one request at a time, then calls postSaveFeedBack on the UI thread
	 * if all of them succeeded.
	 */
	private class TaskImgUpload extends AsyncTask<Void, Void, Void> {    
	    List<NameValuePair> m_paramList = null;
	    List<NameValuePair> m_paramImgList = null;
	    String m_strRep = "";
	    boolean m_bIsFailProc = false;
	    
	    @Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showWaitingView();
			m_paramList = new ArrayList<NameValuePair>();
			m_paramImgList = new ArrayList<NameValuePair>();
		    // The token and install id read here are reused for each per-image request.
		    m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
		    m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext,"wsy_getui_cid")));
			m_bIsFailProc = false;
		}

		@Override
	    protected Void doInBackground(Void... params) {
			try
			{
				// Placeholders are skipped; files are sent in list order.
				for(int i = 0; i<arrImg.size(); i++) {
					if(arrImg.get(i).filePath.equals("")) {
						continue;
					}
					// Slot 0 is overwritten rather than appended to, so each request carries
					// exactly one file part.
					if(m_paramImgList.size() > 0) {
						m_paramImgList.set(0, new BasicNameValuePair("file", arrImg.get(i).filePath));
					} else {
						m_paramImgList.add(new BasicNameValuePair("file", arrImg.get(i).filePath));
					}
					
					m_strRep = postHttpImg(org.selrivo.net.NetConfiguration.server_api_url + "uploadSingleImage", m_paramList, m_paramImgList, 0);
					
					// postHttpImg returns an empty string on any failure, which does not produce a
					// result of "1". A failed request therefore ends the loop as a failure, either
					// through this check or the catch below.
					com.alibaba.fastjson.JSONObject jsonParam = (com.alibaba.fastjson.JSONObject)com.alibaba.fastjson.JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						arrImg.get(i).fileUrl = jsonParam.getString("filePath");
					} else {
						// Stops at the first rejected image; images uploaded before it keep their
						// fileUrl, and the others stay empty.
						m_bIsFailProc = true;
						return null;
					}
				}
			} catch (Exception e) {
				m_bIsFailProc = true;
			}
		    return null;
	    }
	 
	    @Override
	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
			hideWaitingView();
			// postSaveFeedBack reads the fileUrls set above, so it must run only after this loop
			// has completed.
			if(m_bIsFailProc) {
				shortToast(mContext, getResources().getString(R.string.error_msg_upload));
			} else {
				postSaveFeedBack();
			}
	    }
	    
	    /**
	     * updateTransferred calls publishProgress with no values, so neither the byte count nor
	     * the file index is passed on.
	     */
	    public class ProgressBarListener {
	        public ProgressBarListener(int selFileIndex) {
	            
	        }
	 
	        public void updateTransferred(long transferedBytes) {
	        	publishProgress();
	        }
	 
	    }
	 
	    /**
	     * Builds a multipart POST with a UTF-8 text part for each entry of paramList and a file
	     * part for each path in paramImgList. It returns the body as a UTF-8 string, or "" if the
	     * response is null or anything throws.
	     */
	    public String postHttpImg(String targetURL, List<NameValuePair> paramList, List<NameValuePair> paramImgList, int selFileIndex) throws Exception {
	        String result = "";
	        
	        try {
				final HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,"weisanyun");
				
				HttpPost httpPost = new HttpPost(targetURL);
				
				ProgressBarListener progressListener = new ProgressBarListener(selFileIndex);
				 
		        MultipartEntityWithProgressBar multipartEntityWithProgress = new MultipartEntityWithProgressBar(HttpMultipartMode.BROWSER_COMPATIBLE, progressListener, httpPost);
		 
				for (int i = 0; i < paramList.size(); i++) {
					NameValuePair nameValuePair = paramList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName("utf-8")));
				}
				
				for (int i = 0; i < paramImgList.size(); i++) {
					NameValuePair nameValuePair = paramImgList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new FileBody(new File(nameValuePair.getValue())));
				}
				
				httpPost.setEntity(multipartEntityWithProgress);
				HttpResponse response = httpClient.execute(httpPost, localContext);
				if(response == null) {
					return result;
				}
				
				result = Utils.convertStreamToString(response.getEntity().getContent(), "utf-8");
			} catch (Exception e) {

			}
	        return result;
	    }
	 
	    /**
	     * Works like MultipartEntity but routes the written body through CountingOutputStream, so
	     * the listener is called as bytes are sent.
	     */
	    public class MultipartEntityWithProgressBar extends MultipartEntity {
	 
	        private final ProgressBarListener listener;
	 
	        public MultipartEntityWithProgressBar(final HttpMultipartMode mode, final ProgressBarListener listener, HttpPost httpPost) {
	            super(mode);
	            this.listener = listener;
	        }
	        
			/**
			 * The body is counted as the HTTP client writes it out, not when the entity is built.
			 */
			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				super.writeTo(new CountingOutputStream(outstream, this.listener));
	        }
	 
	        /**
	         * Keeps a running total of bytes written and reports it after each write.
	         */
	        public class CountingOutputStream extends FilterOutputStream {
	        	private final ProgressBarListener listener;
	            private long transferred;
	            
	            public CountingOutputStream(final OutputStream out, final ProgressBarListener listener) {
	                super(out);
	                this.listener = listener;
	                this.transferred = 0;
	            }

				/**
				 * Overridden so a whole chunk goes to the wrapped stream in one call and is
				 * counted once by len. FilterOutputStream's default would split it into
				 * single-byte writes.
				 */
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
	                this.transferred += len;
	                this.listener.updateTransferred(this.transferred);
	                if(isCancelled()) {
	                	return;
	                }
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
	                this.transferred++;
	                this.listener.updateTransferred(this.transferred);
	                if(isCancelled()) {
	                	return;
	                }
				}
	        }
	    }
	}
}
