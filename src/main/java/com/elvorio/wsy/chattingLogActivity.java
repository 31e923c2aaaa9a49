/*
 * Shows the locally stored history of one conversation (the NewsItem passed as "sel_item") and
 * lets the user page back through older messages by pulling down. In edit mode the user ticks
 * rows, then either deletes them (a server request, then the local rows) or forwards them one at a
 * time to a user picked in SelectMemberActivity. MyListAdapter draws every row straight from the
 * shared arrListItem; the paging, delete and forward code all change that same list and then
 * notify the adapter. Server replies and long-press actions all arrive through the handler, which
 * tells them apart by a numeric type: 66/67 for delete, 74 for one forwarded message and 501 for
 * the long-press menu. Between onResume and onPause, audio is routed either from the "voiceMode"
 * preference or from the proximity sensor.
 */
package com.elvorio.wsy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.wsy.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.wsy.haoyou.YonghuZhiliaoActivity;
import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.qun.SelectMemberActivity;
import com.elvorio.wsy.wode.MyInfoActivity;
import com.handmark.pulltorefresh.library.ChatListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshChatListView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.selrivo.MyUtil;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.db.DBUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;
import org.selrivo.net.RetrofitUtils;
import org.selrivo.util.SmileUtils;

public class chattingLogActivity extends MyBaseActivity implements OnClickListener, SensorEventListener {
	TextView tvTitle;
	PullToRefreshChatListView lvList;
	MyListAdapter adapter = null;
	ListView actualListView;
	/**
	 * Rows backing the adapter; new database pages are inserted in front of index 0, and the row
	 * at index 0 supplies the paging cursor for the next pull.
	 */
	ArrayList<MessageItem> arrListItem = new ArrayList<MessageItem>();
	/**
	 * True when the last database read returned a full batch, so a pull-to-refresh may try to read
	 * another page; false stops further reads.
	 */
	boolean isMore = false;
	/**
	 * When true, every non-hint row shows a check box, and the delete/forward bar (llAction) is
	 * visible.
	 */
	boolean editMode = false;
	/**
	 * Comma-joined msgIdx values of the checked rows, built by the delete and forward buttons; the
	 * 66/67 reply reuses it to clear the same rows from the database.
	 */
	String sel_idxs = "";
	/**
	 * Target user chosen in SelectMemberActivity (request 421); sent with each forwarded message
	 * and stored as the receiver of each local copy.
	 */
	String toUserIdx = "";
	String toUserName = "";
	NewsItem sel_item;
	/**
	 * Row the user long-pressed; the 501 branch of the handler reads it to decide which menu to
	 * show.
	 */
	MessageItem action_item;
	LinearLayout llAction;
	/**
	 * Snapshot of the checked rows taken when a forward is confirmed; cur_transfer is the index of
	 * the one whose request is in flight.
	 */
	ArrayList<MessageItem> arrTransfer = new ArrayList<MessageItem>();
	int cur_transfer = 0;

	AudioManager audioManager;
	SensorManager mSensorManager;
	Sensor mSensor;
	/**
	 * Voice-call and music stream volumes recorded each time OpenSpeaker runs.
	 */
	int currVolume = 0;
	int currVolume2 = 0;
	
	/**
	 * Order matters: initView finds the list view that initListener attaches the adapter to, and
	 * initReciever must set up the audio and sensor managers before onResume uses them.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting_log);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The conversation being viewed; its isGroup, targetIdx and chatType choose which database
		// rows are read and which server calls are made.
		sel_item = getIntent().getParcelableExtra("sel_item");
		
		initView();
		initListener();
		initReciever();
		getDBChatLastLog();
		// Skipped when nothing was loaded, because the scroll selects row count minus one.
		if(arrListItem.size() > 0) scrollMyListViewToBottom();
	}
	
	/**
	 * With "voiceMode" on, audio stays in the in-call routing for the whole visit; otherwise the
	 * proximity listener switches routing as the phone moves to and from the ear.
	 */
	@Override
	protected void onResume() {
		boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
		if(voiceMode){
			OpenSpeaker();
		}else{
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		super.onResume();
	}

	/**
	 * Undoes exactly what onResume set up, based on the preference as it stands now, and stops any
	 * voice clip so playback does not outlast the visible screen.
	 */
	@Override
	protected void onPause() {
		boolean voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
		if(voiceMode){
			CloseSpeaker(); 
		}else{
			mSensorManager.unregisterListener(this);
		}
		if(adapter != null) adapter.doFinish();
		super.onPause();
	}	

	/**
	 * values[0] is the proximity distance; a reading equal to the sensor's maximum range means
	 * nothing is near, so normal routing with speakerphone on is restored, and any closer reading
	 * switches to in-call routing with speakerphone off.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// 收听模式
        float range = event.values[0];
        if (range == mSensor.getMaximumRange()) {
        	CloseSpeaker(); 
		} else {
			OpenSpeaker();
		}
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/**
	 * Puts the audio manager in MODE_IN_CALL, records the current stream volumes, forces routing
	 * through a reflective call, then turns the speakerphone off.
	 */
	public void OpenSpeaker() {
        if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        currVolume2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        try {
            // AudioSystem.setForceUse is looked up by reflection and called statically with the
            // arguments 1 and 1; any reflection failure is only printed, and the speakerphone step
            // below still runs.
            Class<?> clazz = Class.forName("android.media.AudioSystem");  
            Method m = clazz.getMethod("setForceUse", new Class[] { int.class, int.class });  
            m.setAccessible(true);
            m.invoke(null, new Object[] { 1, 1 });  
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }
    }
    
	/**
	 * Returns to MODE_NORMAL with the speakerphone on; the guarded block repeats the same two
	 * settings, and any exception it raises is only printed.
	 */
	public void CloseSpeaker() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        try {
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if (!audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Wires the header, the delete/forward bar, the search entry and the pull-to-refresh list; the
	 * action bar starts hidden until edit mode is entered.
	 */
	void initView() {
		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		// The right header button (loOption) is the edit-mode toggle handled in onClick.
		showRightButton();

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(sel_item.name);
		
		llAction = (LinearLayout) findViewById(R.id.llAction);
		llAction.setOnClickListener(this);
		llAction.setVisibility(View.GONE);
		findViewById(R.id.btnRedirect).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		findViewById(R.id.llSearch).setOnClickListener(this);
		
		// The progress overlay is brought to the front so showWaitingView draws it above the list
		// during server calls.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		lvList = (PullToRefreshChatListView) findViewById(R.id.lvList);
		lvList.getLoadingLayoutProxy(true, true).setPullLabel("下拉加载更多历史记录");
		lvList.getLoadingLayoutProxy(true, true).setRefreshingLabel("加载中");
		lvList.getLoadingLayoutProxy(true, true).setReleaseLabel("释放开始加载");
		// actualListView is the inner ListView; the adapter, selection and scroll calls all target
		// it rather than the pull-to-refresh wrapper.
		actualListView = lvList.getRefreshableView();
		// Lets the user keep scrolling while a page is loading.
		lvList.setScrollingWhileRefreshingEnabled(true);
	}
	
	/**
	 * Pulling down loads one more database page only when more history is expected and no other
	 * job holds the thread flag; otherwise the refresh indicator is closed at once so it does not
	 * spin forever.
	 */
	void initListener() {
		adapter = new MyListAdapter(this);
		actualListView.setAdapter(adapter);

		lvList.setOnRefreshListener(new OnRefreshListener<ChatListView>() { 
			@Override
			public void onRefresh(
					PullToRefreshBase<ChatListView> refreshView) {
				if (isMore && !getThread_flag()) {
					getDBChatMoreLog();
				} else {
					MyUtil.postRefreshComplete(lvList);
				}
			}
		});
		
	}
	
	/**
	 * Only gathers the services; the proximity listener itself is registered in onResume and
	 * removed in onPause.
	 */
	void initReciever(){
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}
	
	/**
	 * Reads the page of history older than the row currently at index 0 and puts it in front of
	 * the list. The thread flag is held for the whole read so that a second pull is turned away.
	 */
	void getDBChatMoreLog() {
		setThread_flag(true);
		
		long lastIdx = 0;
		// msgIdx of the row at index 0 is the cursor passed to the database; 0 is used when the
		// list is empty.
		if(arrListItem.size() > 0) lastIdx = arrListItem.get(0).msgIdx;
		ArrayList<MessageItem> array = DBUtil.readMessageList(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, lastIdx, "", sel_item.chatType);
		
		if(array.size() > 0){
			// Each row is inserted at index 0 in turn, so the batch ends up in front of the
			// existing rows in the reverse of the order DBUtil returned it.
			for(int i=0; i<array.size(); i++){
				arrListItem.add(0, array.get(i));
			}
			// Paged reads expect 20 rows and the first read 6, so a shorter batch means history is
			// exhausted; for example, a paged read of 19 rows sets isMore to false and one of 20
			// keeps it true.
			if (lastIdx > 0) {
				if (array.size() < 20) {
					isMore = false;
				} else {
					isMore = true;
				}
			} else {
				if (array.size() < 6) {
					isMore = false;
				} else {
					isMore = true;
				}
			}
			adapter.notifyDataSetChanged();
		}else{
			isMore = false;
		}
		
		// Always closes the refresh indicator and releases the flag, even when nothing was read.
		MyUtil.postRefreshComplete(lvList);
		setThread_flag(false);
	}
	
	/**
	 * First load for onCreate, using cursor 0; a batch of 5 rows sets isMore false, while 6 or
	 * more allows paging.
	 */
	void getDBChatLastLog() {
		ArrayList<MessageItem> array = DBUtil.readMessageList(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, 0, "", sel_item.chatType);
		
		if(array.size() > 0){
			for(int i=0; i<array.size(); i++){
				arrListItem.add(0, array.get(i));
			}
			if (array.size() < 6) {
				isMore = false;
			} else {
				isMore = true;
			}
		}else{
			isMore = false;
		}
	}
		
	/**
	 * Shows the right header icon and routes its clicks to onClick as the loOption case.
	 */
	private void showRightButton() {
		((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_top_three);
		((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);
	}

	/**
	 * Consumes every context-menu selection by returning true; the menu info and item id are read
	 * but do not affect the result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		Integer nId = (Integer) item.getItemId();

		return true;
	}

	/**
	 * The clear runs under the list's own monitor.
	 */
	@Override
	protected void onDestroy() {
		synchronized (arrListItem) {
			arrListItem.clear();
		}
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Each case handles one of the views registered with this listener in initView and
		// showRightButton.
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnDelete:
			{
				// Joins the msgIdx of every checked row with commas, with no leading comma; for
				// example, checked rows 12 and 15 give "12,15".
				sel_idxs = "";
				for(int i=0; i<arrListItem.size(); i++){
					if(arrListItem.get(i).isCheck == 1){
						if(MyUtil.isValid(sel_idxs)){
							sel_idxs += ("," + arrListItem.get(i).msgIdx);
						}else{
							sel_idxs += ("" + arrListItem.get(i).msgIdx);
						}
					}
				}
				if(MyUtil.isValid(sel_idxs)){
					// One-to-one chats (isGroup 0) use the friend endpoint with request type 66,
					// and group chats use the group endpoint with type 67; the handler treats both
					// replies the same way.
					if(sel_item.isGroup == 0){
						CallUtils.setFriendChatNoTake api = RetrofitUtils.createApi(mContext, CallUtils.setFriendChatNoTake.class);
						RetrofitUtils.Request(mContext, 66, 
								api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), sel_item.chatType+"", sel_idxs), handler);
					}else{
						CallUtils.setGroupChatNoTake api = RetrofitUtils.createApi(mContext, CallUtils.setGroupChatNoTake.class);
						RetrofitUtils.Request(mContext, 67, 
								api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), sel_item.chatType+"", sel_idxs), handler);
					}
					// Covers the list until the handler hides the overlay on the reply.
					showWaitingView();
				}else{
					Toast.makeText(mContext, "请选择记录！", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.btnRedirect:
			{
				// The joined string is built here only to check that at least one row is ticked;
				// the rows to send are collected again when the user confirms the forward.
				sel_idxs = "";
				for(int i=0; i<arrListItem.size(); i++){
					if(arrListItem.get(i).isCheck == 1){
						if(MyUtil.isValid(sel_idxs)){
							sel_idxs += ("," + arrListItem.get(i).msgIdx);
						}else{
							sel_idxs += ("" + arrListItem.get(i).msgIdx);
						}
					}
				}
				if(MyUtil.isValid(sel_idxs)){
					// Asks for a single target user; the choice comes back to onActivityResult
					// under request code 421.
					Intent it = new Intent(mContext, SelectMemberActivity.class);
					it.putExtra("IT_KEY_FROME_TYPE", sel_item.chatType);
					it.putExtra("IT_KEY_TYPE", SelectMemberActivity.TYPE_SELECT_ONE);
					startActivityForResult(it, 421);
				}else{
					Toast.makeText(mContext, "请选择记录！", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.llSearch:
		{
			// Opens the search screen for the same conversation.
			Intent it = new Intent(mContext, chattingSearchActivity.class);
			it.putExtra("sel_item", sel_item);
			startActivity(it);
		}
		break;
		case R.id.loOption:
			// Leaving edit mode hides the action bar, and entering it shows the bar and makes
			// loOption invisible; both paths redraw the list so check boxes appear or disappear.
			if(editMode){
				editMode = false;
				llAction.setVisibility(View.GONE);
			}else{
				editMode = true;
				llAction.setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);
			}
			adapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Posted to the list's queue so the selection runs after the list has taken in the adapter's
	 * rows; it selects the last row so it comes into view.
	 */
	private void scrollMyListViewToBottom() {
		actualListView.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				actualListView.setSelection(adapter.getCount()-1);
			}
		});
	}
	
	/**
	 * Only a successful result carrying data is handled, and only for request 421, the forward
	 * target picker.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
				case 421: {
					toUserIdx = data.getStringExtra("userIdx");
					toUserName = data.getStringExtra("userName");
					// Forwarding to a user in myglobal.arrBlockFriend is refused before the
					// confirmation dialog is shown.
					if(myglobal.arrBlockFriend.contains(toUserIdx)){
						Toast.makeText(mContext, "您已经屏蔽此人！", Toast.LENGTH_LONG).show();
						return;
					}
					MyUtil.showQuestionView(mContext,
							"提示",
							"发送到" + this.toUserName,
							"发送",
							"取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Confirming takes a fresh snapshot of the checked rows and
									// starts at index 0; the thread flag stays set until the last
									// forward reply arrives, and nothing is sent when no row is
									// ticked.
									arrTransfer.clear();
									for(int i=0; i<arrListItem.size(); i++){
										if(arrListItem.get(i).isCheck == 1){
											arrTransfer.add(arrListItem.get(i));
										}
									}
									cur_transfer = 0;
									if(arrTransfer.size() > 0){
										setThread_flag(true);
										showWaitingView();
										transferMessage();
									}
								}
							},
							null);
				}
				break;
			}
		}
	}
	
	/**
	 * Values of MessageItem.fileType that pick the row layout in getView and the entries in the
	 * long-press menu.
	 */
	public static final int MSG_TYPE_TEXT = 0;
	public static final int MSG_TYPE_PICTURE = 1;
	public static final int MSG_TYPE_VOICE = 2;
	public static final int MSG_TYPE_VIDEO = 3;
	public static final int MSG_TYPE_POSITION = 4;
	public static final int MSG_TYPE_THUMB = 11;
	
	/**
	 * Runs on the main thread for both network replies (types 66, 67 and 74) and the long-press
	 * request (501). It reads the reply's outcome from the message's data bundle: "type", "state"
	 * and "content".
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Replies arriving after mContext is cleared are dropped.
			if(mContext == null) return;
			// The overlay is hidden for every message type, including 501, which never showed it.
			hideWaitingView();
			String response = "";
			final int type = msg.getData().getInt("type");
			final int state = msg.getData().getInt("state");
			response = msg.getData().getString("content");
			
			// The long-press menu: text rows get a copy entry and picture rows a save entry, while
			// other types return without a dialog.
			if(type == 501) {
				if (action_item != null) {
					final AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
			        builderSingle.setTitle(sel_item.name);
			        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_item);
			        
			        if(action_item.fileType == MSG_TYPE_TEXT){
				        arrayAdapter.add("复制消息");
			        }else if(action_item.fileType == MSG_TYPE_PICTURE){
			        	arrayAdapter.add("保存本地");
			        }else{
			        	return;
			        }
			        
					// Entries are matched by their label string, so the labels added above and the
					// comparisons below must stay identical.
					builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            String strName = arrayAdapter.getItem(which);
	                            if(strName.equals("复制消息")){
	                            	// action_item is checked again because another long-press
	                            	// could replace it while the dialog is open.
	                            	if(action_item != null && action_item.fileType == MSG_TYPE_TEXT){
	                            		MyUtil.copyToClipboard(mContext, action_item.content);
	                            	}
	                            }else if(strName.equals("保存本地")){
	                            	if(action_item != null && action_item.fileType == MSG_TYPE_PICTURE){
	                            		final String url = NetConfiguration.getPhotoURL(action_item.content, 0, 0);
	                            		// Loads the full photo through the image loader so that
	                            		// the file lands in its disk cache, which is then copied
	                            		// to the user's folder.
	                            		imageLoader.loadImage(url, optionsBanner, new SimpleImageLoadingListener(){
	                            			@Override
	                            			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                            				super.onLoadingFailed(imageUri, view, failReason);
	                            				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
	        								}
	                            			@Override
											public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
												super.onLoadingComplete(imageUri, view, loadedImage);
												// The copy is made from the loader's disk-cache file
												// for the same URL; if that file is absent, the
												// network error toast is shown instead.
												File file = imageLoader.getDiscCache().get(url);
												if(!file.exists()){
													Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
												}else{
													// Names the copy from the current time to the
													// second, for example chat_2020_01_02_03_04_05.jpg,
													// inside the folder MyUtil.getMonthPath returns for
													// this conversation.
													SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
													String picname = "chat_" + sdf.format(new Date()) + ".jpg";
													String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx);
													String path = dir + picname;
													try {
														MyUtil.copy(file.getAbsolutePath(), path);
														Toast.makeText(mContext, getString(R.string.msg_tupian_yibaocundao) + path + "！", Toast.LENGTH_LONG).show();
														// Asks the media scanner to index the new file.
														sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
													} catch (IOException e) {
														e.printStackTrace();
														Toast.makeText(mContext, getString(R.string.msg_baocun_shibai), Toast.LENGTH_SHORT).show();
													}
												}
											}
	                            		});
	                            	}
	                            }    
	                        }
	                });
			        builderSingle.show();
				}
			} else {
				// errno starts from the reply state: 1 stays a network error, and any other state
				// becomes 0 only if the body parses to a non-null JSON object, or 2 otherwise,
				// parse exceptions included.
				JSONObject jsContentObj = null;
				int errno = state; // 0:normal 1:network 2:content
				if (state != 1) {
					errno = 2;
					try {
						jsContentObj = JSON.parseObject(response);
						if (jsContentObj != null) {
							errno = 0;
						} else {
							errno = 2;
						}
					} catch (Exception e) {}
				}

				if (errno == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				} else if (errno == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else {
					// Only reached with a parsed jsContentObj; the server marks success with
					// result "1" and otherwise supplies the text to show in "msg".
					switch(type) {
					case 66:
					case 67:
						try{
							String result = jsContentObj.getString("result");
							if (result == null || !result.equals("1")) {
								String message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							} else {
								// delete the db records and notify the other screens
								DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, sel_idxs, sel_item.chatType);
								// After the server confirms, the same sel_idxs rows are cleared
								// from the local database and the conversation summary is updated;
								// then broadcasts tell the message-count badge and the open chat
								// screen to redraw.
								DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, sel_item.chatType, false);
								Toast.makeText(mContext, "删除聊天记录成功！", Toast.LENGTH_SHORT).show();

								// update message count
								Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
								chattingLogActivity.this.mContext.sendBroadcast(it);
								
								// redraw chat messages
								it = new Intent("com.elvorio.wsy.action.RedrawChatMessage");
								it.putExtra("newsItem", sel_item);
								chattingLogActivity.this.mContext.sendBroadcast(it);
								
								// chattingLogActivity
					    		for (int i=arrListItem.size()-1; i>=0; i--) {
					    			// Walks from the end so that removing a checked row does not
					    			// shift the rows still to be visited.
					    			if (arrListItem.get(i).isCheck == 1) {
					    				arrListItem.remove(i);
					    			}
					    		}
								adapter.notifyDataSetChanged();
							}
						}catch(JSONException e){
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						break;
					// Reply to one forwarded message: a local copy is stored with the
					// server-assigned msgIdx and msgDate, then either the next item is sent or the
					// forward is finished.
					case 74:
						try{
							String result = jsContentObj.getString("result");
							if (result == null || !result.equals("1")) {
								String message = jsContentObj.getString("msg");
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							} else {
								String msgIdx = jsContentObj.getString("msgIdx");
								String msgDate = MyUtil.getStrFromObj(jsContentObj.get("msgDate"));
								
								// Guards against a reply arriving after arrTransfer was cleared or
								// already fully consumed.
								if(cur_transfer < arrTransfer.size()){
									MessageItem cur_item =  arrTransfer.get(cur_transfer);

									// The local copy keeps the original content, extra and
									// localPath but is recorded as sent by the current user to
									// toUserIdx.
									MessageItem item = new MessageItem();
									item.userIdx = myglobal.user.getUserIdx();
									item.msgIdx = MyUtil.getLongFromString(msgIdx);
									item.fileType = cur_item.fileType;
									item.senderIdx = myglobal.user.getUserIdx();
									item.receiverIdx = MyUtil.getLongFromString(toUserIdx);
									item.content = cur_item.content;
									item.extra = cur_item.extra;
									item.msgDate = msgDate;
									item.localPath = cur_item.localPath;
									// Forwards always go to one user, so the copy is stored as a
									// one-to-one message.
									item.isGroup = 0;
									item.chatType = sel_item.chatType;
									DBUtil.addMessage(mContext, item);
									
									// After the last item: the flag is released, a summary row for
									// the target conversation is written, ChatSettingClose is
									// broadcast, any open chat window is sent message 502, and the
									// chat with the target user is opened in place of this screen.
									if(cur_transfer+1 == arrTransfer.size()){
										setThread_flag(false);
										hideWaitingView();
										
										// update newsList
										NewsItem newsItem = updateNewsItem(item);
										
										// ChatSettingActivity
										Intent it = new Intent("com.elvorio.wsy.action.ChatSettingClose");
										mContext.sendBroadcast(it);
										
										// chattingActivity
										if(myglobal.chatWindow != null && myglobal.chat_item != null){
											MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
										}
										//close two windows
										it = new Intent(mContext, chattingActivity.class);
										it.putExtra("sel_item", newsItem);
										startActivity(it);
										finish();
									}else{
										// Not the last item yet: moves the cursor and sends the
										// next request; the chain advances only on a successful
										// reply, so a failed reply stops it there.
										cur_transfer += 1;
										transferMessage();
									}
								}
							}
						}catch(JSONException e){
							Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						break;
					}
				}
			}
		}
	};
	
	/**
	 * Caches the views of one inflated row so recycled rows skip findViewById; any field can hold
	 * state left by an earlier message, so getView resets visibility on every use.
	 */
	public class ViewHolder {
		TextView tvItemTitle = null;
		//text
		LinearLayout otherLayout = null;
		RelativeLayout myLayout = null;

		ImageView ivOtherCheck = null;
		ImageView ivMyCheck = null;
		
		ImageView ivOtherPhoto = null;
		TextView tvOtherContent = null;
		
		ImageView ivMyPhoto = null;
		TextView tvMyContent = null;

		//voice
		LinearLayout otherVoiceLayout = null;
		ImageView ivOtherVoice = null;
		TextView tvOtherVoiceLength = null;

		LinearLayout myVoiceLayout = null;
		ImageView ivMyVoice = null;
		TextView tvMyVoiceLength = null;
		
		//photo
		LinearLayout otherPicLayout = null;
		ImageView ivOtherSendPhoto = null;
		
		LinearLayout myPicLayout = null;
		ImageView ivMySendPhoto = null;

		//video
		LinearLayout otherVideoLayout = null;
		ImageView ivOtherSendVideo = null;
		ImageView ivOtherVideoPlay = null;
		
		LinearLayout myVideoLayout = null;
		ImageView ivMySendVideo = null;
		ImageView ivMyVideoPlay = null;
		
		//position
		LinearLayout otherPositionLayout = null;
		TextView tvOtherPosition = null;
		
		LinearLayout myPositionLayout = null;
		TextView tvMyPosition = null;

		TextView tvItemHint = null;
		TextView tvOtherName = null;
		
		ImageView ivOtherReadCheck = null;
	}
	
	/**
	 * Draws each row from arrListItem by sender and file type, and owns the single MediaPlayer for
	 * voice clips; clickItem is the row whose clip was started last.
	 */
	public class MyListAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * At most one player exists at a time: the start path stops the previous clip before a new
		 * one is created.
		 */
		private MediaPlayer mPlayer = null;
		MessageItem clickItem;

		public MyListAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return arrListItem.size();
		}

		@Override
		public Object getItem(int position) {
			return arrListItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are split three ways: senderIdx 0 or below gives a hint line, the current user's id
		 * gives a right-hand "my" row, and anything else gives an "other" row; a time header is
		 * then decided against the row before.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// For a position outside the list, convertView is returned unchanged.
			if (position < arrListItem.size()) {
				View v = convertView;
				ViewHolder viewHolder;
				if (v == null) {
					LayoutInflater vi=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_chatting_log, null);

					viewHolder = new ViewHolder();
					viewHolder.tvItemTitle = (TextView) v.findViewById(R.id.tvItemTitle);
					
					viewHolder.otherLayout = (LinearLayout) v.findViewById(R.id.otherLayout);
					viewHolder.myLayout = (RelativeLayout) v.findViewById(R.id.myLayout);
					
					viewHolder.ivOtherCheck = (ImageView) v.findViewById(R.id.ivOtherCheck);
					viewHolder.ivMyCheck = (ImageView) v.findViewById(R.id.ivMyCheck);
					
					viewHolder.ivOtherPhoto = (ImageView) v.findViewById(R.id.ivOtherPhoto);
					viewHolder.tvOtherContent = (TextView) v.findViewById(R.id.tvOtherContent);
					
					viewHolder.ivMyPhoto = (ImageView) v.findViewById(R.id.ivMyPhoto);
					viewHolder.tvMyContent = (TextView) v.findViewById(R.id.tvMyContent);

					viewHolder.otherVoiceLayout = (LinearLayout) v.findViewById(R.id.otherVoiceLayout);
					viewHolder.ivOtherVoice = (ImageView) v.findViewById(R.id.ivOtherVoice);
					viewHolder.tvOtherVoiceLength = (TextView) v.findViewById(R.id.tvOtherVoiceLength);

					viewHolder.myVoiceLayout = (LinearLayout) v.findViewById(R.id.myVoiceLayout);
					viewHolder.ivMyVoice = (ImageView) v.findViewById(R.id.ivMyVoice);
					viewHolder.tvMyVoiceLength = (TextView) v.findViewById(R.id.tvMyVoiceLength);
					
					viewHolder.otherPicLayout = (LinearLayout) v.findViewById(R.id.otherPicLayout);
					viewHolder.ivOtherSendPhoto = (ImageView) v.findViewById(R.id.ivOtherSendPhoto);
					
					viewHolder.myPicLayout = (LinearLayout) v.findViewById(R.id.myPicLayout);
					viewHolder.ivMySendPhoto = (ImageView) v.findViewById(R.id.ivMySendPhoto);
					
					viewHolder.otherVideoLayout = (LinearLayout) v.findViewById(R.id.otherVideoLayout);
					viewHolder.ivOtherSendVideo = (ImageView) v.findViewById(R.id.ivOtherSendVideo);
					viewHolder.ivOtherVideoPlay = (ImageView) v.findViewById(R.id.ivOtherVideoPlay);
					
					viewHolder.myVideoLayout = (LinearLayout) v.findViewById(R.id.myVideoLayout);
					viewHolder.ivMySendVideo = (ImageView) v.findViewById(R.id.ivMySendVideo);
					viewHolder.ivMyVideoPlay = (ImageView) v.findViewById(R.id.ivMyVideoPlay);
					
					viewHolder.otherPositionLayout = (LinearLayout) v.findViewById(R.id.otherPositionLayout);
					viewHolder.tvOtherPosition = (TextView) v.findViewById(R.id.tvOtherPosition);
					
					viewHolder.myPositionLayout = (LinearLayout) v.findViewById(R.id.myPositionLayout);
					viewHolder.tvMyPosition = (TextView) v.findViewById(R.id.tvMyPosition);
					
					viewHolder.tvItemHint = (TextView) v.findViewById(R.id.tvItemHint);
					viewHolder.tvOtherName = (TextView) v.findViewById(R.id.tvOtherName);
					
					viewHolder.ivOtherReadCheck = (ImageView) v.findViewById(R.id.ivOtherReadCheck);
					
					v.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder)v.getTag();
				}
				
				final MessageItem item = arrListItem.get(position);
				if(item != null){
					// Built fresh for each bind; rows still marked as uploading are ignored, and
					// any other row is saved as action_item before message 501 is posted to the
					// activity's handler. Returning false leaves the long click unconsumed.
					OnLongClickListener onLongClickListener = new OnLongClickListener(){
						@Override
						public boolean onLongClick(View v) {
							MessageItem item = (MessageItem)v.getTag();
							if(item.beingUpload != 1){
								action_item = item;
								MyUtil.gotoHandler(501, 0, "", ((chattingLogActivity)mContext).handler);
							}
							return false;
						}
					};
					if(item.senderIdx <= 0){
						viewHolder.tvItemHint.setVisibility(View.VISIBLE);
						viewHolder.otherLayout.setVisibility(View.GONE);
						viewHolder.myLayout.setVisibility(View.GONE);
						
						viewHolder.tvItemHint.setText(item.content);
					}else if(item.senderIdx == myglobal.user.getUserIdx()){
						viewHolder.tvItemHint.setVisibility(View.GONE);
						viewHolder.otherLayout.setVisibility(View.GONE);
						viewHolder.myLayout.setVisibility(View.VISIBLE);
						
						// The check box flips the item's isCheck and its own icon directly,
						// without redrawing the list; the delete and forward code later reads
						// isCheck.
						if(editMode){
							viewHolder.ivMyCheck.setVisibility(View.VISIBLE);
							if(item.isCheck == 1){
								viewHolder.ivMyCheck.setImageResource(R.drawable.icon_check2_on);
							}else{
								viewHolder.ivMyCheck.setImageResource(R.drawable.icon_check2_off);
							}
							viewHolder.ivMyCheck.setTag(item);
							viewHolder.ivMyCheck.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									if(item.isCheck == 1){
										item.isCheck = 0;
										((ImageView) v).setImageResource(R.drawable.icon_check2_off);
									}else{
										item.isCheck = 1;
										((ImageView) v).setImageResource(R.drawable.icon_check2_on);
									}
								}
							});
						}else{
							viewHolder.ivMyCheck.setVisibility(View.GONE);
						}

						// The same portrait size from R.dimen.memberIconSize is passed for both
						// dimensions.
						String url = NetConfiguration.getPortraitURL(item.senderIdx, 0, true, (int)getResources().getDimension(R.dimen.memberIconSize), (int)getResources().getDimension(R.dimen.memberIconSize));
						showImageByLoader(url, viewHolder.ivMyPhoto, optionsRoundPortrait, 0);
						viewHolder.ivMyPhoto.setTag(item);
						viewHolder.ivMyPhoto.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								MessageItem tag = (MessageItem) v.getTag();
								Intent it = new Intent(mContext, MyInfoActivity.class);
								startActivity(it);
							}
						});
						// Each file-type branch shows its own sub-layout and hides the other four,
						// because a recycled row may still show a layout from a different message
						// type.
						if(item.fileType == MSG_TYPE_TEXT){
							viewHolder.tvMyContent.setVisibility(View.VISIBLE);
							
							viewHolder.myVoiceLayout.setVisibility(View.GONE);
							viewHolder.myPicLayout.setVisibility(View.GONE);
							viewHolder.myPositionLayout.setVisibility(View.GONE);
							viewHolder.myVideoLayout.setVisibility(View.GONE);
							
							// Content goes through SmileUtils at the view's text size so emoticon
							// codes render inline.
							viewHolder.tvMyContent.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvMyContent.getTextSize()), BufferType.SPANNABLE);
							viewHolder.tvMyContent.setTag(item);
							viewHolder.tvMyContent.setOnLongClickListener(onLongClickListener);
						}else if(item.fileType == MSG_TYPE_PICTURE){
							viewHolder.myPicLayout.setVisibility(View.VISIBLE);

							viewHolder.myVoiceLayout.setVisibility(View.GONE);
							viewHolder.tvMyContent.setVisibility(View.GONE);
							viewHolder.myPositionLayout.setVisibility(View.GONE);
							viewHolder.myVideoLayout.setVisibility(View.GONE);

							// Content beginning with "images/large/" is a bundled sticker: the
							// prefix and the last four characters are stripped to get a drawable
							// name, for example "images/large/abc.png" gives "abc", and the image
							// is shown at 70 dp square with no bubble background.
							if (item.content.startsWith("images/large/")) {
								int width = MyUtil.convertDipToPixels(mContext, 70);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
								viewHolder.ivMySendPhoto.setLayoutParams(lp);
								int id = mContext.getResources().getIdentifier(
										item.content.substring("images/large/".length(), item.content.length()-4),
										"drawable", mContext.getPackageName());
								viewHolder.ivMySendPhoto.setImageResource(id);
								viewHolder.myPicLayout.setBackgroundResource(0);
								
								// The sticker clears the click listeners a recycled photo row may
								// still carry, so stickers open neither the gallery nor the menu.
								viewHolder.ivMySendPhoto.setOnClickListener(null);
								viewHolder.ivMySendPhoto.setOnLongClickListener(null);
							} else {
								viewHolder.myPicLayout.setBackgroundResource(R.drawable.selector_chatto);
								int width = 0;
								// extra holds the picture's height-to-width ratio; wide images
								// (ratio below 1.0) get a 150 dp width and others 100 dp, and the
								// height is ratio × width, so "0.75" gives 150 × 112 dp and "1.5"
								// gives 100 × 150 dp.
								if (MyUtil.getDoubleFromString(item.extra) < 1.0) {
									width = MyUtil.convertDipToPixels(mContext, 150); // 横向 竖向
								} else {
									width = MyUtil.convertDipToPixels(mContext, 100);
								}
								int height = (int) (MyUtil.getDoubleFromString(item.extra) * width);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
								viewHolder.ivMySendPhoto.setLayoutParams(lp);
								showImageByLoader(NetConfiguration.getPhotoURL(item.content, (int)getResources().getDimension(R.dimen.photoSize), 0), viewHolder.ivMySendPhoto, optionsBanner, 1);
								viewHolder.ivMySendPhoto.setTag(item);
								viewHolder.ivMySendPhoto.setOnLongClickListener(onLongClickListener);
								viewHolder.ivMySendPhoto.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										MessageItem item = (MessageItem)v.getTag();
										
										// The gallery is built from every non-sticker picture in
										// the list, in list order, and starts at the index of the
										// tapped message's msgIdx; for example, tapping the second
										// such picture opens at index 1.
										int current = 0;
										ArrayList<String> array = new ArrayList<String>();
										for(int i=0; i<arrListItem.size(); i++){
											MessageItem item2 =  arrListItem.get(i);
											if(item2.fileType ==1 && !item2.content.startsWith("images/large/")){
												array.add(NetConfiguration.getMediaURL(item2.content));
												if(item.msgIdx == item2.msgIdx){
													current = array.size() - 1;
												}
											}
										}

										Intent it = new Intent(mContext, ImageViewActivity.class);
										it.putExtra("call_type", 1);
										it.putExtra("image_list", array);
										it.putExtra("current", current);
										mContext.startActivity(it);
									}
								});
							}
						}else if(item.fileType == MSG_TYPE_VIDEO){
							viewHolder.myVideoLayout.setVisibility(View.VISIBLE);
							viewHolder.myPicLayout.setVisibility(View.GONE);

							viewHolder.myVoiceLayout.setVisibility(View.GONE);
							viewHolder.tvMyContent.setVisibility(View.GONE);
							viewHolder.myPositionLayout.setVisibility(View.GONE);

							// dynamic set video content
							int width = 0;
							if (MyUtil.getDoubleFromString(item.extra) < 1.0) {
								width = MyUtil.convertDipToPixels(mContext, 150); // 横向 竖向
							} else {
								width = MyUtil.convertDipToPixels(mContext, 100);
							}
							int height = (int) (MyUtil.getDoubleFromString(item.extra) * width);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
							viewHolder.ivMySendVideo.setLayoutParams(lp);
							showImageByLoader(NetConfiguration.getVideoThumbnailURL(item.content, (int)getResources().getDimension(R.dimen.photoSize), 0), viewHolder.ivMySendVideo, optionsBanner, 1);
							viewHolder.ivMyVideoPlay.setTag(item);
							viewHolder.ivMyVideoPlay.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									Intent it = new Intent(mContext, shipinActivity.class);
									it.putExtra("url", NetConfiguration.getMediaURL(item.content));
									mContext.startActivity(it);
								}
							});
						}else if(item.fileType == MSG_TYPE_VOICE){
							viewHolder.myVoiceLayout.setVisibility(View.VISIBLE);
							
							viewHolder.tvMyContent.setVisibility(View.GONE);
							viewHolder.myPicLayout.setVisibility(View.GONE);
							viewHolder.myPositionLayout.setVisibility(View.GONE);
							viewHolder.myVideoLayout.setVisibility(View.GONE);
							
							// extra holds the clip length, shown with a closing quote mark
							// appended.
							viewHolder.tvMyVoiceLength.setText(item.extra + "”");
							// A recycled row whose message is still playing restarts its
							// animation, so scrolling does not freeze the indicator.
							if(item.isPlaying == 1){
								viewHolder.ivMyVoice.setImageResource(R.drawable.voice_to_icon_anim);
								((AnimationDrawable)viewHolder.ivMyVoice.getDrawable()).start();
							}else{
								viewHolder.ivMyVoice.setImageResource(R.drawable.chatto_voice_playing);
							}
							
							viewHolder.ivMyVoice.setTag(item);
							viewHolder.ivMyVoice.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									// A tap on a playing clip stops it; a tap on another clip
									// first resets the previous clickItem's icon and player, then
									// starts the new one after 500 ms.
									if(item.beingUpload != 1){
										if(item.isPlaying == 1){
											item.isPlaying = 0;
											stopPlaying();
											((ImageView) v).setImageResource(R.drawable.chatto_voice_playing);
											if(clickItem != null && clickItem.msgIdx == item.msgIdx){
												clickItem = null;
											}
										}else{
											if(clickItem != null){
												clickItem.isPlaying = 0;
												if(clickItem.ivVoice != null) clickItem.ivVoice.setImageResource(R.drawable.chatto_voice_playing);
												stopPlaying();
											}
								
											item.ivVoice = (ImageView) v;
											item.isPlaying = 1;
								
											final MessageItem item2 = item;
											// The delayed run sets clickItem and starts the clip
											// with the animated icon; rows still uploading never
											// reach it.
											new Handler().postDelayed(new Runnable() {
												public void run() {
													clickItem = item2;
													startPlaying(NetConfiguration.getMediaURL(item2.content), clickItem, 0);
													item2.ivVoice.setImageResource(R.drawable.voice_to_icon_anim);
													AnimationDrawable ani = (AnimationDrawable) item2.ivVoice.getDrawable();
													ani.start();
												}
											}, 500);
										}
									}
								}
							});
						}else if(item.fileType == MSG_TYPE_POSITION){
							viewHolder.myPositionLayout.setVisibility(View.VISIBLE); 

							viewHolder.myVoiceLayout.setVisibility(View.GONE);
							viewHolder.myPicLayout.setVisibility(View.GONE);
							viewHolder.tvMyContent.setVisibility(View.GONE);
							viewHolder.myVideoLayout.setVisibility(View.GONE);

							viewHolder.tvMyPosition.setText(item.content);
							viewHolder.tvMyPosition.setTag(item);
							viewHolder.tvMyPosition.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
				                    MessageItem item = (MessageItem)v.getTag();
				                    String locationName = item.content;
									// Coordinates default to "0" unless extra holds at least two
									// comma-separated parts, read as latitude then longitude; for
									// example, "31.2,121.5" gives latitude 31.2 and longitude
									// 121.5.
									String longitude = "0", latitude = "0";
									if (MyUtil.isValid(item.extra)) {
										String []loc = item.extra.split(",");
										if (loc.length >= 2) {
											latitude = loc[0];
											longitude = loc[1];
										}
									}
									
									Intent it = new Intent(mContext, LocationActivity.class);
									it.putExtra("call_type", 0);
									it.putExtra("latitude", latitude);
									it.putExtra("longitude", longitude);
									it.putExtra("strAddress", locationName);
									mContext.startActivity(it);
								}
							});
						}
					}else{
						viewHolder.tvItemHint.setVisibility(View.GONE);
						viewHolder.otherLayout.setVisibility(View.VISIBLE);
						viewHolder.myLayout.setVisibility(View.GONE);
						
						// Sender names show only in group chats, and only when the message carries
						// a valid name.
						if(sel_item.isGroup == 1 && MyUtil.isValid(item.senderName)){
							viewHolder.tvOtherName.setVisibility(View.VISIBLE);
							viewHolder.tvOtherName.setText(item.senderName);
						}else{
							viewHolder.tvOtherName.setVisibility(View.GONE);
						}
						
						if(editMode){
							viewHolder.ivOtherCheck.setVisibility(View.VISIBLE);
							if(item.isCheck == 1){
								viewHolder.ivOtherCheck.setImageResource(R.drawable.icon_check2_on);
							}else{
								viewHolder.ivOtherCheck.setImageResource(R.drawable.icon_check2_off);
							}
							viewHolder.ivOtherCheck.setTag(item);
							viewHolder.ivOtherCheck.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									if(item.isCheck == 1){
										item.isCheck = 0;
										((ImageView) v).setImageResource(R.drawable.icon_check2_off);
									}else{
										item.isCheck = 1;
										((ImageView) v).setImageResource(R.drawable.icon_check2_on);
									}
								}
							});
						}else{
							viewHolder.ivOtherCheck.setVisibility(View.GONE);
						}
						
						String url = NetConfiguration.getPortraitURL(item.senderIdx, 0, true, (int)getResources().getDimension(R.dimen.memberIconSize), (int)getResources().getDimension(R.dimen.memberIconSize));
						showImageByLoader(url, viewHolder.ivOtherPhoto, optionsRoundPortrait, 0);
						viewHolder.ivOtherPhoto.setTag(item);
						viewHolder.ivOtherPhoto.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								MessageItem item = (MessageItem) v.getTag();
								
								// Tapping another user's portrait opens one of two profile screens
								// by chatType, 0 or 1; other chat types do nothing.
								if (sel_item.chatType == 0) {
									Intent it = new Intent(mContext, TuanduiYonghuZhiliaoActivity.class);
									it.putExtra("IT_KEY_IDX", item.senderIdx);
									startActivity(it);
								} else if (sel_item.chatType == 1) {
									Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
									it.putExtra("IT_KEY_IDX", item.senderIdx);
									startActivity(it);
								}
							}
						});
						if(item.fileType == MSG_TYPE_TEXT){
							viewHolder.tvOtherContent.setVisibility(View.VISIBLE);
							
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);
							
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);

							viewHolder.tvOtherContent.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvOtherContent.getTextSize()), BufferType.SPANNABLE);
							viewHolder.tvOtherContent.setTag(item);
							viewHolder.tvOtherContent.setOnLongClickListener(onLongClickListener);
						}else if(item.fileType == MSG_TYPE_PICTURE){
							viewHolder.otherPicLayout.setVisibility(View.VISIBLE);
							
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);

							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							
							// Stickers, ratio sizing and the gallery follow the same rules as the
							// "my" picture branch, with the incoming bubble background.
							if (item.content.startsWith("images/large/")) {
								int width = MyUtil.convertDipToPixels(mContext, 70);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
								viewHolder.ivOtherSendPhoto.setLayoutParams(lp);
								int id = mContext.getResources().getIdentifier(
										item.content.substring("images/large/".length(), item.content.length()-4),
										"drawable", mContext.getPackageName());
								viewHolder.ivOtherSendPhoto.setImageResource(id);
								viewHolder.otherPicLayout.setBackgroundResource(0);
								
								viewHolder.ivOtherSendPhoto.setOnClickListener(null);
								viewHolder.ivOtherSendPhoto.setOnLongClickListener(null);
							} else {
								viewHolder.otherPicLayout.setBackgroundResource(R.drawable.selector_chatfrom);
								int width = 0;
								if (MyUtil.getDoubleFromString(item.extra) < 1.0) {
									width = MyUtil.convertDipToPixels(mContext, 150);
								} else {
									width = MyUtil.convertDipToPixels(mContext, 100);
								}
								int height = (int) (MyUtil.getDoubleFromString(item.extra) * width);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
								viewHolder.ivOtherSendPhoto.setLayoutParams(lp);
								showImageByLoader(NetConfiguration.getPhotoURL(item.content, (int)getResources().getDimension(R.dimen.photoSize), 0), viewHolder.ivOtherSendPhoto, optionsBanner, 1);
								viewHolder.ivOtherSendPhoto.setTag(item);
								viewHolder.ivOtherSendPhoto.setOnLongClickListener(onLongClickListener);
								viewHolder.ivOtherSendPhoto.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										MessageItem item = (MessageItem)v.getTag();
										
										int current = 0;
										ArrayList<String> array = new ArrayList<String>();
										for(int i=0; i<arrListItem.size(); i++){
											MessageItem item2 =  arrListItem.get(i);
											if(item2.fileType ==1 && !item2.content.startsWith("images/large/")){
												array.add(NetConfiguration.getMediaURL(item2.content));
												if(item.msgIdx == item2.msgIdx){
													current = array.size() - 1;
												}
											}
										}

										Intent it = new Intent(mContext, ImageViewActivity.class);
										it.putExtra("call_type", 1);
										it.putExtra("image_list", array);
										it.putExtra("current", current);
										mContext.startActivity(it);
									}
								});
							}
						}else if(item.fileType == MSG_TYPE_VIDEO){
							viewHolder.otherVideoLayout.setVisibility(View.VISIBLE);
							
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							
							// dynamic set video content
							int width = 0;
							if (MyUtil.getDoubleFromString(item.extra) < 1.0) {
								width = MyUtil.convertDipToPixels(mContext, 150); // 横向 竖向
							} else {
								width = MyUtil.convertDipToPixels(mContext, 100);
							}
							int height = (int) (MyUtil.getDoubleFromString(item.extra) * width);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
							viewHolder.ivOtherSendVideo.setLayoutParams(lp);
							showImageByLoader(NetConfiguration.getVideoThumbnailURL(item.content, (int)getResources().getDimension(R.dimen.photoSize), 0), viewHolder.ivOtherSendVideo, optionsBanner, 1);
							viewHolder.ivOtherVideoPlay.setTag(item);
							viewHolder.ivOtherVideoPlay.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									Intent it = new Intent(mContext, shipinActivity.class);
									it.putExtra("url", NetConfiguration.getMediaURL(item.content));
									mContext.startActivity(it);
								}
							});
						}else if(item.fileType == MSG_TYPE_VOICE){
							viewHolder.otherVoiceLayout.setVisibility(View.VISIBLE);
							
							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.otherPositionLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);
							
							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							viewHolder.tvOtherVoiceLength.setText(item.extra + "”");
														
							if(item.isPlaying == 1){
								viewHolder.ivOtherVoice.setImageResource(R.drawable.voice_from_icon_anim);
								((AnimationDrawable)viewHolder.ivOtherVoice.getDrawable()).start();
							}else{
								viewHolder.ivOtherVoice.setImageResource(R.drawable.chatfrom_voice_playing);
							}
							
							// The read marker view is stored on the item so the click handler can
							// hide it once the clip is played.
							item.ivOtherReadCheck = viewHolder.ivOtherReadCheck;
							viewHolder.ivOtherVoice.setTag(item);
							viewHolder.ivOtherVoice.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									MessageItem item = (MessageItem)v.getTag();
									if(item.isPlaying == 1){
										item.isPlaying = 0;
										stopPlaying();
										((ImageView) v).setImageResource(R.drawable.chatfrom_voice_playing);
										if(clickItem != null && clickItem.msgIdx == item.msgIdx){
											clickItem = null;
										}
									}else{
										if(clickItem != null){
											clickItem.isPlaying = 0;
											if(clickItem.ivVoice != null) clickItem.ivVoice.setImageResource(R.drawable.chatfrom_voice_playing);
											stopPlaying();
										}
										// The first play of an incoming clip sets played and marks
										// the message read in the database, so later taps skip
										// this step.
										if(item.played == 0){
											item.played = 1;
											DBUtil.setMsgRead(myglobal, myglobal.user.getUserIdx(), item.msgIdx, item.isGroup);
											if(item.ivOtherReadCheck != null) item.ivOtherReadCheck.setVisibility(View.GONE);
										}
							
										item.ivVoice = (ImageView) v;
										item.isPlaying = 1;
							
										final MessageItem item2 = item;
										new Handler().postDelayed(new Runnable() {
											public void run() {
												clickItem = item2;
												startPlaying(NetConfiguration.getMediaURL(item2.content), clickItem, 1);
												clickItem.ivVoice.setImageResource(R.drawable.voice_from_icon_anim);
												AnimationDrawable ani = (AnimationDrawable) clickItem.ivVoice.getDrawable();
												ani.start();
											}
										}, 500);
									}
								}
							});
						}else if(item.fileType == MSG_TYPE_POSITION){
							viewHolder.otherPositionLayout.setVisibility(View.VISIBLE);

							viewHolder.tvOtherContent.setVisibility(View.GONE);
							viewHolder.otherVoiceLayout.setVisibility(View.GONE);
							viewHolder.otherPicLayout.setVisibility(View.GONE);
							viewHolder.otherVideoLayout.setVisibility(View.GONE);

							viewHolder.ivOtherReadCheck.setVisibility(View.GONE);
							viewHolder.tvOtherPosition.setText(item.content);
							viewHolder.tvOtherPosition.setTag(item);
							viewHolder.tvOtherPosition.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
				                    MessageItem item = (MessageItem)v.getTag();
				                    String locationName = item.content;
									String longitude = "0", latitude = "0";
									if (MyUtil.isValid(item.extra)) {
										String []loc = item.extra.split(",");
										if (loc.length >= 2) {
											latitude = loc[0];
											longitude = loc[1];
										}
									}
									
									Intent it = new Intent(mContext, LocationActivity.class);
									it.putExtra("call_type", 0);
									it.putExtra("latitude", latitude);
									it.putExtra("longitude", longitude);
									it.putExtra("strAddress", locationName);
									mContext.startActivity(it);
								}
							});
						}
					}

					// The time header appears on the first row, or when this row is at least 3
					// minutes (180000 ms) after the row before; a gap of 2:59 hides it, and 3:00
					// shows it. The header is also hidden when either date does not parse.
					Date date = MyUtil.TimeStamp2Date(item.msgDate);
					Date date1 = null;
					if(position > 0) date1 = MyUtil.TimeStamp2Date(arrListItem.get(position - 1).msgDate);
					if(date != null && (position <= 0 || (date1 != null && ((date.getTime() - date1.getTime()) >= 3 * 60 * 1000)))){
						viewHolder.tvItemTitle.setVisibility(View.VISIBLE);
						viewHolder.tvItemTitle.setText(MyUtil.getChatDateTime(mContext, date));
					}else{
						viewHolder.tvItemTitle.setVisibility(View.GONE);
					}
				}
				// The bound view is returned through convertView.
				convertView = v;
			}
			return convertView;
		}
		
		/**
		 * Streams the clip from url and starts it once asynchronous preparation ends; a failure at
		 * setup or during playback resets item.isPlaying and redraws, so the row shows its idle
		 * icon.
		 */
		private void startPlaying(String url, final MessageItem item, final int isFrom) {
			mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(url);
				mPlayer.prepareAsync();
				mPlayer.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				// Returning false from onError makes MediaPlayer also call the completion
				// listener, which releases the player.
				mPlayer.setOnErrorListener(new OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						if (item != null) {
							item.isPlaying = 0;
							MyListAdapter.this.notifyDataSetChanged();
						}
						return false;
					}
				});
				mPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (item != null) {
							item.isPlaying = 0;
							MyListAdapter.this.notifyDataSetChanged();
						}
						// The finished player is released and cleared, so stopPlaying has nothing
						// left to release.
						mp.release();
						mPlayer = null;
					}
				});
			} catch (IllegalArgumentException e) {
				if (item != null) {
					item.isPlaying = 0;
					MyListAdapter.this.notifyDataSetChanged();
				}
			} catch (IllegalStateException e) {
				if (item != null) {
					item.isPlaying = 0;
					MyListAdapter.this.notifyDataSetChanged();
				}
			} catch (IOException e) {
				if (item != null) {
					item.isPlaying = 0;
					MyListAdapter.this.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Releases the current player, if any, and clears the field so the next startPlaying
		 * begins fresh.
		 */
		private void stopPlaying() {
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		}
		
		/**
		 * Called from onPause to stop any clip that is playing.
		 */
		public void doFinish() {
			stopPlaying();
		}
	}
	
	/**
	 * Sends arrTransfer[cur_transfer] as a new friend message with its content, file type and
	 * extra to toUserIdx; the reply comes back to the handler as type 74, which calls this method
	 * again for the next index.
	 */
	void transferMessage(){
		if(cur_transfer < arrTransfer.size()){
			MessageItem item =  arrTransfer.get(cur_transfer);
			CallUtils.sendMsgFriend api = RetrofitUtils.createApi(myglobal, CallUtils.sendMsgFriend.class);
			RetrofitUtils.Request(myglobal, 74, 
					api.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), item.content, item.fileType+"", item.extra, sel_item.chatType+"", toUserIdx), 
					handler);
		}
	}
	
	/**
	 * Builds the one-to-one summary row for the forward target from the last forwarded message,
	 * saves it with DBUtil.addNews, and broadcasts a message-count redraw; the returned item is
	 * passed on to open the target chat.
	 */
	NewsItem updateNewsItem(MessageItem lastItem){
		NewsItem item = new NewsItem();
		item.isGroup = 0;
		item.userIdx = lastItem.userIdx;
		item.targetIdx = lastItem.receiverIdx;
		item.fileType = lastItem.fileType;
		item.name = toUserName;
		item.content = lastItem.content;
		item.extra = lastItem.extra;
		item.msgDate = lastItem.msgDate;
		item.chatType = sel_item.chatType;
		
		DBUtil.addNews(mContext, item, -1);
		Intent it = new Intent("com.elvorio.wsy.action.RedrawMessageCount");
		mContext.sendBroadcast(it);

		return item;
	}
}
