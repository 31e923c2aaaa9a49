/*
 * Shows an image grid for either a friend (from the userImages extra) or the current user (from
 * the user record). Each string in the list becomes a banner URL built from the owner's id.
 * Tapping an image opens the viewer on the whole list at that position, and a RESULT_OK from it
 * reloads the current user's images.
 */
package com.elvorio.wsy.wode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvorio.wsy.ImageViewActivity;
import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;

import java.util.ArrayList;

/**
 * 相册: 好友的 (isFromYonghuZhiliao, userImages, IT_KEY_IDX) 或我自己的 (myglobal.user 的 userImages)。
 * 点图片用 ImageViewActivity 看大图; 我的相册里删了图片 (RESULT_OK) 后重新读取
 */
public class MyAlbumActivity extends MyBaseActivity2 {
	private boolean isFromYonghuZhiliao;
	private long m_lIdx;
	private ArrayList<String> arrImage = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_album);
		isFromYonghuZhiliao = getIntent().getBooleanExtra("isFromYonghuZhiliao", false);
		// Without IT_KEY_IDX, the owner defaults to the current user, and every image URL is built
		// from this id.
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", myglobal.user.getUserIdx());
		((TextView) findViewById(R.id.tvTitle)).setText(isFromYonghuZhiliao ? R.string.label_haoyou_xiangce : R.string.label_my_picture);
		findViewById(R.id.btnBack).setOnClickListener(this);

		GridView gvAlbum = (GridView) findViewById(R.id.gvAlbum);
		adapter = new ArrayAdapter<String>(this, 0, arrImage) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell is reused as an ImageView, since this adapter only ever returns
				// ImageViews.
				ImageView iv = convertView != null ? (ImageView) convertView : new ImageView(mContext);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Each cell fills its column and is one third of the screen width tall. For
				// example, a 1080 px wide screen gives cells 360 px high.
				iv.setLayoutParams(new AbsListView.LayoutParams(-1, getResources().getDisplayMetrics().widthPixels / 3));
				showImageByLoader(getItem(position), iv, optionsIcon, 0);
				return iv;
			}
		};
		gvAlbum.setAdapter(adapter);
		gvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(mContext, ImageViewActivity.class);
				it.putExtra("call_type", ImageViewActivity.IMAGE_NORMAL);
				it.putStringArrayListExtra("image_list", arrImage);
				it.putExtra("current", position);
				it.putExtra("if_title_show", true);
				it.putExtra("isFromYonghuZhiliao", isFromYonghuZhiliao);
				startActivityForResult(it, 1);
			}
		});
		setImages(isFromYonghuZhiliao ? getIntent().getStringExtra("userImages") : myglobal.user.getUserImages());
	}

	/**
	 * Clears and refills the same list the adapter was built on, so notifyDataSetChanged shows the
	 * new set.
	 */
	private void setImages(String strImages) {
		arrImage.clear();
		for (String f : Utils.getStringArrayFromStr(strImages))
			arrImage.add(UtilsMe.getUserBannerURL(m_lIdx, f));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reload always reads the current user's images, whichever album is shown.
		if (resultCode == RESULT_OK) // 删除了图片
			setImages(myglobal.user.getUserImages());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack)
			finish();
	}
}
