/*
 * Shows the images of one PengyouqunInfo passed in the intent in a swipeable ScalableGallery,
 * together with its text, a title giving position and count, a like toggle and a save action.
 * onCreate turns the item's image entries into URLs in arrImg, then wires the views, the text and
 * the adapter in that order, because setAdapter uses the gallery that initView finds. The
 * gallery's selection listener keeps m_nSelPos up to date, and the save action uses it to pick a
 * URL. Liking sends request type 49, whose reply reaches handler. A successful reply flips
 * info.isLike and sets m_bChanged, which makes returnResult broadcast list refreshes and return
 * RESULT_OK on leaving.
 */
package com.elvorio.wsy.pengyouqun;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
import com.elvorio.wsy.items.PengyouqunInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.selrivo.MyUtil;
import org.selrivo.gallery.ScalableGallery;
import org.selrivo.gallery.ScalableGalleryItemAdapter;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class PengyouquanImageActivity extends MyBaseActivity2 {

    /**
     * Set once in onCreate from the intent extra; if it is absent the activity finishes before any
     * view is wired, so the listeners below can rely on it being non-null.
     */
    private PengyouqunInfo info = null;
	private ScalableGalleryItemAdapter mAdapter;
	private ScalableGallery gallery;
	private ImageView ivZan;

	/**
	 * Built in the same order as info.arrImg, so one gallery position indexes both lists.
	 */
	private ArrayList<String> arrImg = new ArrayList<String>();
	
	/**
	 * Index of the gallery's current image; it starts at 0 and only the selection listener changes
	 * it.
	 */
	private int m_nSelPos = 0;
	/**
	 * Becomes true only after the server accepts a like toggle and is never reset, so a toggle
	 * followed by its undo still counts as a change.
	 */
	private boolean m_bChanged = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pengyouquan_gallery);

		info = (PengyouqunInfo) getIntent().getSerializableExtra(
				"IT_KEY_ITEM");

		if (info == null) {
			finish();
		} else {

			for (int i = 0; i < info.arrImg.size(); i++) {
				arrImg.add(UtilsMe.getImgUrl(info.arrImg.get(i)));
			}

			initView();
			setContent();
			setAdapter();
		}
		
	}

	private void initView() {
		findViewById(R.id.btnBack).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						returnResult();
					}
				});

		((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivIconRight)).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvRight)).setText(
				getString(R.string.label_baocun_tupian));

		((RelativeLayout) findViewById(R.id.loOption))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						baocunDaoBendi();
					}
				});

		gallery = (ScalableGallery) findViewById(R.id.gallery);
		gallery.parentActivity = this;

		ivZan = (ImageView) findViewById(R.id.ivZan);
		ivZan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		    	CallUtils.setActionLike apiLike = RetrofitUtils.createApi(mContext, CallUtils.setActionLike.class);
		    	// The last argument is the requested new state: with isLike 0 it sends "1", and
		    	// with isLike 1 it sends "0". Type 49 tags the reply so the handler's switch can
		    	// match it; the local flag changes only when that reply succeeds.
		    	RetrofitUtils.Request(mContext, 49, apiLike.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext,
		                "wsy_getui_cid"), info.actionIdx + "", (1 - info.isLike) + ""), handler);				
			}
		});
		
		// The icon first reflects the state received in the intent; the handler updates it after
		// each successful toggle.
		if (info.isLike == 1) {
			ivZan.setImageResource(R.drawable.icon_like_yes);
		} else {
			ivZan.setImageResource(R.drawable.icon_like_no_2);
		}
		
		findViewById(R.id.tvXiangqing).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, PengyouquanXiangqingActivity.class);
				it.putExtra("IT_KEY_IDX", info.actionIdx);
				startActivity(it);
				// Closes this screen after starting PengyouquanXiangqingActivity with the item's
				// actionIdx, still sending the refresh broadcasts if a like changed.
				returnResult();
			}
		});
		
		// Brought to front so it draws above the gallery when shown; it starts hidden.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
	}

	private void setTitle(int nPos, int nTotal) {

		// Total comes before position in the format arguments, so the string resource must consume
		// them in that order; viewing the 2nd of 5 images passes 5 and then 2.
		String strTitle = String.format(getString(R.string.text_xxx_zhong_xxx), nTotal, nPos);

		((TextView) findViewById(R.id.tvTitle)).setText(strTitle);
	}

	private void setContent() {
		((TextView) findViewById(R.id.tvContent)).setText(info.content);
	}
	
	private void returnResult() {
		// Without a change it finishes without calling setResult, so the caller gets the default
		// RESULT_CANCELED.
		if (m_bChanged) {
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(
					"com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh"));

			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(
					"com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh"));

			setResult(RESULT_OK);
			finish();
		} else {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		returnResult();
	}
	
    /**
     * Runs on the main thread for each response posted by RetrofitUtils.Request; the bundle
     * carries the request type, a state in which 1 means network failure, and the raw body.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // Drops replies that arrive after the context is gone.
            if (mContext == null) {
                return;
            }

            hideWaitingView();

            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String response = msg.getData().getString("content");

            JSONObject jsContentObj = null;
            // Any state other than 1 is worked out again from the body: a parsed object gives 0,
            // while a null parse result or a thrown exception leaves 2. For example, a body of
            // {"result":"1"} yields state 0 and reaches the switch.
            if(state != 1) {
                state = 2;
                try {
                    jsContentObj = JSON.parseObject(response);
                    if (jsContentObj != null) {
                        state = 0;
                    } else {
                        state = 2;
                    }
                } catch (Exception e) {}

            }

            if(state == 1)  {  // 网络错误
                Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
            } else if(state == 2) {  // 解析错误
                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();

            } else {

                switch (type) {


                    case 49:
                    {
                        try {
                            String result = jsContentObj.getString("result");

                            // A missing result or any value other than "1" counts as a refusal and
                            // shows the server's msg text.
                            if (result == null || !result.equals("1")) {
                                String message = jsContentObj.getString("msg");

                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            } else {
                                // Flipping with 1 - isLike relies on isLike being 0 or 1: 0
                                // becomes 1 and 1 becomes 0.
                                info.isLike = 1 - info.isLike;
                                m_bChanged = true;

                                if (info.isLike == 1) {
                                    ivZan.setImageResource(R.drawable.icon_like_yes);
                                } else {
                                	ivZan.setImageResource(R.drawable.icon_like_no_2);
                                }
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                    break;
                    
                }
            }

        }
    };	
	
	private void setAdapter() {

		// Assigned on the class, not on the instance, so it holds whichever activity set it last.
		ScalableGalleryItemAdapter.parentActivity = this;

		mAdapter = new ScalableGalleryItemAdapter(this, "pengyouquan", arrImg);
		gallery.setAdapter(mAdapter);
		gallery.setSelection(0);
		
        // Positions are zero-based and the title shows pos + 1, so the first image reads as 1 of
        // the total.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
            	
                m_nSelPos = pos;
                
                setTitle(pos + 1, info.arrImg.size());
            }
        });

        // Matches setSelection(0) above, so a save made before any selection event uses the first
        // image.
        m_nSelPos = 0;
        
        setTitle(1, info.arrImg.size());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		event.getAction();

		return false;
	}

	@Override
	public void onClick(View arg0) {

	}

	private void baocunDaoBendi() {
		
		try {
			// The destination path is built before loading starts; any exception here or from the
			// list lookup is only printed by the outer catch, with no toast.
			String strFilePath = Utils.getOutputMediaFile(myglobal.user.getUserIdx(),
					0);
			// Uses the current gallery index, so the saved image is the one on screen.
			String strImgUrl = arrImg.get(m_nSelPos);
			// Save bitmap to file.
			imageLoader.loadImage(strImgUrl, optionsBanner,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
							Toast.makeText(mContext,
									getString(R.string.error_msg_network),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							// The loader only makes sure the image is in its disk cache; the
							// bitmap itself is ignored and the cached file is copied instead.
							File file = imageLoader.getDiscCache().get(
									strImgUrl);

							// A missing cache file is reported with the same network message as a
							// failed load.
							if (!file.exists()) {
								Toast.makeText(mContext,
										getString(R.string.error_msg_network),
										Toast.LENGTH_SHORT).show();
							} else {
								try {
									// After copying, a media scanner broadcast for the destination
									// asks the system to add the new file to the media store.
									MyUtil.copy(file.getAbsolutePath(), strFilePath);

									Toast.makeText(
											mContext,
											getString(R.string.msg_tupian_yibaocundao)
													+ strFilePath,
											Toast.LENGTH_LONG).show();
									// 通知相册
									sendBroadcast(new Intent(
											Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.fromFile(new File(strFilePath))));
								} catch (IOException e) {
									e.printStackTrace();
									Toast.makeText(mContext,
											getString(R.string.msg_baocun_shibai),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads one image URL straight to a file path on a background thread, shows the waiting
	 * view meanwhile and reports success or failure by toast.
	 */
	private class TaskImgDownload extends
			AsyncTask<Void, Void, Void> {

		String m_strImgUrl = "";
		String m_strFilePath = "";
		
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in order, so
		 * the read sees the write.
		 */
		boolean m_bIsFailed = false;
		
		public TaskImgDownload(String strImgUrl, String strFilePath) {
			m_strImgUrl = strImgUrl;
			m_strFilePath = strFilePath;
		}
		
		@Override
		protected void onPreExecute() {
			showWaitingView();
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any exception, not only an I/O error, marks the download as failed.
				Utils.downloadImage_with_Get_Force(m_strImgUrl, m_strFilePath);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Hides the waiting view shown in onPreExecute before the toast appears.
			hideWaitingView();
			
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.msg_baocun_shibai));
			} else {
				shortToast(mContext, getResources().getString(R.string.msg_tupian_yibaocundao) + m_strFilePath);
			}
		}
	}

}
