/*
 * Shows the saved accounts in a ListView, where each row's check icon asks for confirmation and
 * then deletes that account. initData reads the list once in onCreate and binds MyAdapter, which
 * reads arrUsers directly, so the list and the adapter must change together. Deleting the active
 * account also logs it out: through a type-21 server request handled in handler when a connection
 * exists, or locally otherwise. Both the right-hand title label and the back button close the
 * screen.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.items.UserItem;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;
import org.selrivo.net.RetrofitUtils;

public class accountEditActivity extends MyBaseActivity {
	ArrayList<UserItem> arrUsers;

	UserItem sel_userItem = null;
	String oldToken = "";
	private MyAdapter adapter;
	private ListView accountListView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_edit);

		initView();
        // Loaded once here and not on resume, so the list shows the database contents as of
        // opening.
        initData();
	}
	
	void initView() {
		findViewById(R.id.loOption).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_wancheng));
		
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.tvTitle)).setText("帐号管理");
		findViewById(R.id.btnBack).setOnClickListener(this);

		accountListView = (ListView) findViewById(R.id.account_lv);
	}
	void initData() {
        //获取保存的帐号
        arrUsers = DBUtil.readUserList(mContext);
        // arrUsers is assigned before the adapter is created, since every adapter method reads it.
        adapter = new MyAdapter();
        accountListView.setAdapter(adapter);
    }

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Uses the same state rules as accountActivity's handler: state 1 is a network error,
			// otherwise the content is parsed and a parse failure counts as a content error.
			if (mContext == null)
				return;
			
			hideWaitingView();
			
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");

			JSONObject jsContentObj = null;
			if (state != 1) {
				state = 2;
				try {
					jsContentObj = new JSONObject(response);
					if (jsContentObj != null)
						state = 0;
					else
						state = 2;
				} catch (Exception e) {
				}
			}

			if (state == 1)
			{
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				return;
			}
			else if (state == 2)
			{
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				return;
			}
			
			switch(type) {
				case 21: {
					try {
						String result = jsContentObj.getString("result");
						
						// Only a result of "1" clears the stored password and runs the logout;
						// otherwise the server's msg is shown and the session stays.
						if (result != null && result.equals("1")) {
							MyUtil.clearUserPassword(mContext);
							MyUtil.processLogout(mContext);
						}
						else {
							String message = jsContentObj.getString("msg");
							
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
					catch (JSONException e) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
						
						e.printStackTrace();
					}
					break;
				}
			}
		}	
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		// The label_wancheng text only closes the screen, because each deletion is written when it
		// is confirmed.
		case R.id.loOption:
			finish();
			break;
		}
	}
	/**
	 * Caches a row's views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder{
		RoundedImageView ivItemIcon;

		TextView tvItemName;

		TextView tvItemPhone;

		ImageView ivItemCheck;
	}
	private class MyAdapter extends BaseAdapter {
		 LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
		public MyAdapter() {
		}

		@Override
		public int getCount() {
			return arrUsers.size();
		}

		@Override
		public UserItem getItem(int position) {
			return arrUsers.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
			final ViewGroup parent) {
			final UserItem item = arrUsers.get(position);
			ViewHolder holder = null;

			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.account_edit_item, null);
				holder = new ViewHolder();

				holder.ivItemIcon = (RoundedImageView) convertView.findViewById(R.id.ivItemIcon);

				holder.tvItemName = (TextView) convertView.findViewById(R.id.tvItemName);

				holder.tvItemPhone = (TextView) convertView.findViewById(R.id.tvItemphone);

				holder.ivItemCheck = (ImageView) convertView.findViewById(R.id.ivItemCheck);
				convertView.setTag(holder);

				// Scaling is applied only when a row is first inflated, because recycled rows were
				// already scaled.
				AutoUtils.autoSize(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The portrait URL asks for a square image, using memberIconSize for both width and
			// height.
			String url = NetConfiguration.getPortraitURL(item.getUserIdx(), 0, false,
					(int) getResources().getDimension(R.dimen.memberIconSize), (int) getResources().getDimension(R.dimen.memberIconSize));
			showImageByLoader(url, holder.ivItemIcon, optionsPortrait, 0);
			holder.tvItemName.setText(item.getUserName());
			holder.tvItemPhone.setText(item.getUserPhone());
			// A new listener is attached on every bind, so it captures this row's item and
			// position in place of the row's earlier use.
			holder.ivItemCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showNormalDialog(item, position);
				}
			});
			return convertView;
		}
	}
	private void showNormalDialog(final UserItem item, final int position){
		AlertDialog.Builder normalDialog = new AlertDialog.Builder(mContext);
		normalDialog.setMessage(getString(R.string.msg_nin_queding_shanchuma));
		// The positive button carries the cancel label and only closes the dialog, while the
		// negative button carries the confirm label and performs the deletion.
		normalDialog.setPositiveButton(getString(R.string.label_quxiao),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		normalDialog.setNegativeButton(getString(R.string.label_queding),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deleting the active account logs it out first: online through request type
					// 21, offline at once.
					if (item.getUserIdx() == myglobal.user.getUserIdx()) {
						if (MyUtil.canConnect(mContext, false)) {
							CallUtils.logoutUser api = RetrofitUtils.createApi(mContext, CallUtils.logoutUser.class);
							RetrofitUtils.Request(mContext,
								21, api.getCall(
									myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")
								), handler);

							showWaitingView();
						}
						else {
							MyUtil.clearUserPassword(mContext);
							MyUtil.processLogout(mContext);
						}
					}
					// The entry leaves the database and the list in every case. Rebinding shifts
					// later positions down, so deleting position 1 of 3 makes the old position 2
					// become 1.
					DBUtil.deleteUser(mContext, item);
					arrUsers.remove(position);
					adapter.notifyDataSetChanged();
				}
			});
		normalDialog.create().show();
	}
}
