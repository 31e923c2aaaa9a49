/*
 * Shows full-screen images from a list of URLs, or a single portrait URL, in a swipeable
 * ScalableGallery, with a dot navigator that follows the selected page. onCreate reads the Intent
 * extras to pick the mode and the title bar, then updateBanner binds the adapter and keeps
 * `current` in step with the selection. The save and delete actions both read `current`. Save runs
 * TaskBaocun, which copies the disk-cached file into a per-month folder and reports the outcome
 * through SaveDialog. Delete sends the remaining file names as request 14, and the handler's case
 * 14 stores the server's list and finishes with RESULT_OK.
 */
package com.elvorio.wsy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.dlg.AblumDialog;
import com.elvorio.wsy.dlg.SaveDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.GalleryNavigator;
import org.selrivo.MyUtil;
import org.selrivo.gallery.ScalableGallery;
import org.selrivo.gallery.ScalableGalleryItemAdapter;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class ImageViewActivity extends MyBaseActivity implements View.OnClickListener {
	ScalableGallery gallery = null;
	GalleryNavigator navi;
	/**
	 * Index of the shown image; onItemSelected updates it, and the save and delete actions read
	 * it.
	 */
	int current;
	int totalCount = 0;
	ArrayList<String> arrayImage = new ArrayList<String>();
	String image_url = "";
	public int call_type;
	private boolean isFromYonghuZhiliao = false;
	private SaveDialog saveDialog;
	/*
	 * 调用类型是图集
	 */
	public static final int IMAGE_NORMAL = 1;
	// 肖像大图
	public static final int IMAGE_PORTRAIT_LARGE = 2;

	public static final String TAG = "ImageViewActivity";

	TextView textIndex;
	LinearLayout topLayout;
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// State 1 means the request itself failed; any other state is replaced by 0 when the
			// body parses as JSON, or 2 when it does not.
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if (mContext == null) {
				return;
			}
			// This stays null when state is 1, so only the state 0 branch dereferences it.
			JSONObject jsContentObj = null;
			// 网络或内部错误，直接显示给用户
			if (state == 1) {

			} else {
				try {
					jsContentObj = new JSONObject(response);
					if (jsContentObj != null)
						state = 0;
					else
						state = 2;
				} catch (Exception e) {
					state = 2;
				}
			}
			switch (type) {

			// 删除相册图片
			case 14:
				// Case 14 matches the request code that the delete action passes to
				// RetrofitUtils.Request.
				hideWaitingView();
				if (state == 1) {// 网络错误
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else if (state == 2) {// 内容异常
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else if (state == 0) {

					try {
						String result = jsContentObj.getString("result");
						// A result of "1" means the server accepted the new list, and its
						// info.userImages replaces the locally stored value before the caller gets
						// RESULT_OK.
						if (result != null && result.equals("1")) {
							JSONObject info = jsContentObj.getJSONObject("info");
							myglobal.user.setUserImages(info.getString("userImages"));
							Toast.makeText(mContext, R.string.msg_shanchu_chenggong, Toast.LENGTH_SHORT).show();
							Intent it = new Intent();
							ImageViewActivity.this.setResult(Activity.RESULT_OK, it);
							ImageViewActivity.this.finish();
						} else {
							// On any other result, the server's msg text is shown as is.
							String message = jsContentObj.getString("msg");
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;

			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 取消标题栏的显示
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request above only works before content is added, so it must precede
		// setContentView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view);

		// The progress overlay starts hidden and is raised above the gallery so it covers it when
		// showWaitingView is called.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		Intent it = getIntent();
		isFromYonghuZhiliao = it.getBooleanExtra("isFromYonghuZhiliao", false);
		// Any value other than IMAGE_NORMAL takes the single image_url path; a missing extra
		// defaults to the list mode.
		call_type = it.getIntExtra("call_type", IMAGE_NORMAL);

		if (call_type == IMAGE_NORMAL) {
			ArrayList<String> array = it.getStringArrayListExtra("image_list");
			arrayImage.addAll(array);
			current = it.getIntExtra("current", 0);
		} else {
			image_url = it.getStringExtra("image_url");
		}
		textIndex = (TextView) findViewById(R.id.textIndex);
		topLayout = (LinearLayout) findViewById(R.id.topLayout);
		topLayout.setVisibility(View.GONE);
		gallery = (ScalableGallery) findViewById(R.id.gallery);
		gallery.parentActivity = this;
		navi = (GalleryNavigator) findViewById(R.id.navi);

		// Portrait mode has one image, so there are no dots, and a tap anywhere on the body closes
		// the viewer.
		if (call_type == IMAGE_PORTRAIT_LARGE) {
			navi.setVisibility(View.GONE);
			findViewById(R.id.secBody).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImageViewActivity.this.finish();
				}
			});
		} else {
			// 点击相册选项，imageList内只有一张图片
			if (arrayImage.size() == 1) {
				navi.setVisibility(View.GONE);
			} else {
				navi.setVisibility(View.VISIBLE);
				navi.setSize(arrayImage.size());
				navi.setSPACING(MyUtil.convertDipToPixels(this.mContext, 7f));
				navi.setRADIUS(MyUtil.convertDipToPixels(this.mContext, 3f));
			}
		}
		// Portrait mode appends its URL, so the adapter, save and delete see a one-element list
		// with current 0.
		if (call_type == IMAGE_NORMAL) {
			if (arrayImage.size() == 0) {
				finish();
				return;
			}
			totalCount = arrayImage.size();
		} else {
			arrayImage.add(image_url);
			totalCount = 1;
		}

		if (totalCount == 0) {
			finish();
		} else {
			updateBanner();
			// This runs after the adapter is set, so the gallery opens at the requested index and
			// onItemSelected moves the dots to match.
			gallery.setSelection(current);

			// if_point_show defaults to true and if_title_show to false, so without extras the
			// dots show and the title bar stays hidden.
			if (!this.getIntent().getBooleanExtra("if_point_show", true))
				navi.setVisibility(View.GONE);

			if (this.getIntent().getBooleanExtra("if_title_show", false)) {
				findViewById(R.id.title_head).setVisibility(View.VISIBLE);
				findViewById(R.id.btnBack).setOnClickListener(this);
				findViewById(R.id.btnClose).setVisibility(View.GONE);
				// Viewing another user's album shows a Save label; the user's own album keeps the
				// right icon, which opens a save/delete dialog.
				if (isFromYonghuZhiliao) {
					((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_haoyou_xiangce);
					findViewById(R.id.ivIconRight).setVisibility(View.GONE);
					findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.tvRight)).setText(R.string.label_save);
				} else {
					((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_my_picture);
				}
				findViewById(R.id.loOption).setOnClickListener(this);
			}
			// TaskBaocun's onPostExecute shows this dialog, so it is only built once there are
			// images to save.
			saveDialog = new SaveDialog(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			// A profile album saves at once. For the user's own album, this activity is passed as
			// the dialog's listener, and the save and delete item ids are handled further down
			// this switch.
			if (isFromYonghuZhiliao) {// 查看用户资料相册，显示保存按钮
				TaskBaocun tBaocun = new TaskBaocun(true, current);
				tBaocun.execute();
			} else {// 上传相册， 显示保存和删除按钮
				final AblumDialog dlg = new AblumDialog(this, R.style.DialogSlideAnim, this);
				Window window = dlg.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();
				wlp.gravity = Gravity.BOTTOM;
				// Clearing FLAG_DIM_BEHIND keeps the image visible behind the bottom dialog.
				wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				window.setAttributes(wlp);
				dlg.show();
			}
			break;
		case R.id.save_ablum_dialog_tv:// 保存
			TaskBaocun tBaocun = new TaskBaocun(true, current);
			tBaocun.execute();
			break;
		case R.id.delete_ablum_dialog_tv:// 删除
			/**
			 * 把要删除的图片删除， 剩下的图片后加逗号组成新的图片字符串
			 */
			String upLoadFiles = "";
			// For example, with [a/x.jpg, a/y.jpg, a/z.jpg] and current 1, this builds
			// "a/x.jpg,a/z.jpg,".
			int length = arrayImage.size();
			for (int pos = 0; pos < length; pos++) {
				if (pos != current) {
					upLoadFiles += arrayImage.get(pos) + ",";
				}
			}
			/**
			 * 对图片的url解析 生成images的图片名称变量
			 */
			String[] strings = upLoadFiles.split(",");
			// split drops the trailing empty piece, giving two entries. Each is cut to its last
			// path segment and joined without a trailing comma, giving "x.jpg,z.jpg".
			int stringsLength = strings.length;
			String stringsFiles = "";
			for (int i = 0; i < stringsLength; i++) {
				String[] neiStrings = strings[i].split("/");
				int neiLength = neiStrings.length;
				if (i == stringsLength - 1) {
					stringsFiles += neiStrings[neiLength - 1];
				} else {
					stringsFiles += neiStrings[neiLength - 1] + ",";
				}
			}
			Map<String, String> images = new HashMap<String, String>();
			images.put("images", stringsFiles);

			/**
			 * 调用接口，更新用户相册图片
			 */
			CallUtils.setUserInfo setUserInfo = RetrofitUtils.createApi(this, CallUtils.setUserInfo.class);
			// Request code 14 routes the response to the handler's case 14, which hides the
			// waiting view shown next.
			RetrofitUtils.Request(mContext, 14, setUserInfo.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), images), handler);
			showWaitingView();
			break;
		default:
			break;
		}
	}

	/**
	 * 保存任务
	 */
	private class TaskBaocun extends AsyncTask<Void, Void, Void> {
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		/**
		 * The position is fixed when the task is created, so a later swipe does not change which
		 * image gets saved.
		 */
		int m_nPos = 0;

		public TaskBaocun(boolean bShow, int nPos) {
			m_bShow = bShow;
			m_nPos = nPos;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow) {
				showWaitingView();
			}
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				String m_strImgUrl = arrayImage.get(m_nPos);
				File file = imageLoader.getDiscCache().get(m_strImgUrl);
				// An image that is not in the disk cache cannot be copied, so it counts as a
				// failure.
				if (file.exists() == false) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					m_bIsFailed = true;
				} else {
					String[] m_strImgUrls = m_strImgUrl.split("/");
					// The copy keeps the URL's last segment with a "sucaiku_" prefix; for example,
					// ".../abc.jpg" becomes sucaiku_abc.jpg in the folder from getMonthPath.
					String picname = "sucaiku_" + m_strImgUrls[m_strImgUrls.length - 1];
					String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 1, 0L);
					String path = dir + picname;
					MyUtil.copy(file.getAbsolutePath(), path);

					// The media-scan broadcast lets other apps' media listings find the new file.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
				}
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (m_bShow) {
				hideWaitingView();
			}

			// Save type 1 shows the failure variant and 0 the success variant; either way the
			// dialog appears after the waiting view is hidden.
			if (m_bIsFailed) {
				saveDialog.setSaveType(1);
				saveDialog.show();
			} else {
				saveDialog.setSaveType(0);
				saveDialog.show();
			}
		}
	}

	private ScalableGalleryItemAdapter mAdapter;

	private void updateBanner() {
		// The adapter class holds the activity in a static field, which is set before any adapter
		// is built.
		ScalableGalleryItemAdapter.parentActivity = this;
		if (call_type == IMAGE_NORMAL) {
			// The "normal" and "portrait" mode strings follow call_type; both adapters share
			// arrayImage.
			mAdapter = new ScalableGalleryItemAdapter(this, "normal", this.arrayImage);
		} else {
			mAdapter = new ScalableGalleryItemAdapter(this, "portrait", this.arrayImage);
		}
		gallery.setAdapter(mAdapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				// The dots are redrawn at once, so they follow each swipe.
				current = pos;
				navi.setPosition(current);
				navi.invalidate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Tapping an image closes the viewer in both modes.
				ImageViewActivity.this.finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a rotation, the adapter re-reads the window size and redraws its items at the new
		// dimensions.
		if (mAdapter != null) {
			mAdapter.getWindowSize(this);
			mAdapter.notifyDataSetChanged();
		}
	}

}
