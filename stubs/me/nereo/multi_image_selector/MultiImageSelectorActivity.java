// 替代 multi_image_selector (nereo) 的 MultiImageSelectorActivity 的小型可用实现 (replacement)：
// 列出设备上的图片，单选模式点一张即返回，多选模式最多勾选 max 张后点“完成”，以 EXTRA_RESULT 返回路径（不含拍照）
package me.nereo.multi_image_selector;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MultiImageSelectorActivity extends Activity {

	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	public static final String EXTRA_RESULT = "select_result";
	public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	private final ArrayList<String> images = new ArrayList<String>();
	private ArrayList<String> selected;
	private int maxCount, cellSize;
	private Button btnDone;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		maxCount = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
		final boolean single = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI) == MODE_SINGLE;
		selected = getIntent().getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
		if (selected == null)
			selected = new ArrayList<String>();
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (c != null) {
			while (c.moveToNext())
				images.add(c.getString(0));
			c.close();
		}
		cellSize = getResources().getDisplayMetrics().widthPixels / 3;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		btnDone = new Button(this);
		// Done returns even an empty list; the library keeps its button disabled until an image is
		// picked.
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWith(selected);
			}
		});
		if (!single)
			root.addView(btnDone);
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		adapter = new BaseAdapter() {
			public int getCount() {
				return images.size();
			}

			public Object getItem(int position) {
				return images.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView iv = convertView == null ? new ImageView(MultiImageSelectorActivity.this) : (ImageView) convertView;
				iv.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setPadding(6, 6, 6, 6);
				iv.setBackgroundColor(selected.contains(images.get(position)) ? 0xff1aad19 : 0);
				iv.setImageBitmap(thumbnail(images.get(position)));
				return iv;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = images.get(position);
				if (single) {
					ArrayList<String> one = new ArrayList<String>();
					one.add(path);
					finishWith(one);
				} else if (!selected.remove(path) && selected.size() < maxCount) {
					selected.add(path);
				}
				showCount();
			}
		});
		root.addView(grid, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(root);
		showCount();
	}

	private void showCount() {
		btnDone.setText("完成(" + selected.size() + "/" + maxCount + ")");
		adapter.notifyDataSetChanged();
	}

	private Bitmap thumbnail(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / cellSize);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	private void finishWith(ArrayList<String> paths) {
		setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, paths));
		finish();
	}
}
