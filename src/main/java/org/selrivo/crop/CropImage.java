// 裁剪图片页面 (CropImage 库移入 org.selrivo.crop): 在 image-path 的图上按 aspectX:aspectY 拖动裁剪框,
// 保存到 dest-path, RESULT_OK 带回 image-path (裁好的文件)
package org.selrivo.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;

/**
 * Crop screen that decodes the image once, places a centered frame of the requested aspect ratio
 * and, on save, writes that region of the bitmap as JPEG. Any exit without a successful save
 * leaves the result cancelled.
 */
public class CropImage extends Activity implements View.OnClickListener {
	private Bitmap mBitmap;
	private CropImageView mImageView;

	/**
	 * Decodes in two passes, first bounds only and then with inSampleSize set to the longer side
	 * divided by 2048, so a 5000-pixel side gives 2 while 4000 gives 1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		Intent it = getIntent();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(it.getStringExtra("image-path"), opt);
		opt.inSampleSize = Math.max(1, Math.max(opt.outWidth, opt.outHeight) / 2048); // 太大的图先缩小
		opt.inJustDecodeBounds = false;
		mBitmap = BitmapFactory.decodeFile(it.getStringExtra("image-path"), opt);
		// An undecodable or missing file closes the screen with no result.
		if (mBitmap == null) {
			finish();
			return;
		}
		// 裁剪框: 图中能放下的最大的 aspectX:aspectY 矩形, 居中
		int w = mBitmap.getWidth(), h = mBitmap.getHeight(), ax = it.getIntExtra("aspectX", 0), ay = it.getIntExtra("aspectY", 0);
		// Shrinks one side to fit the ratio, so 3000x2000 at 1:1 gives 2000x2000, centered below
		// with offset (500, 0). Without positive aspect values the frame covers the whole bitmap.
		if (ax > 0 && ay > 0) {
			if (w * ay > h * ax) w = h * ax / ay;
			else h = w * ay / ax;
		}
		mImageView = (CropImageView) findViewById(R.id.image);
		// The frame is in bitmap pixels and must be set before the view first draws, since onDraw
		// reads it.
		mImageView.crop = new Rect(0, 0, w, h);
		mImageView.crop.offset((mBitmap.getWidth() - w) / 2, (mBitmap.getHeight() - h) / 2);
		mImageView.setImageBitmap(mBitmap);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			Rect r = mImageView.crop;
			String dest = getIntent().getStringExtra("dest-path");
			try {
				// Cuts the frame from the decoded, possibly downsampled bitmap. On an exception no
				// result is set, and finish below still closes the screen.
				Utils.saveBitmap2File(Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height()), dest, Bitmap.CompressFormat.JPEG);
				setResult(RESULT_OK, new Intent().putExtra("image-path", dest));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Both save and discard end here.
		finish();
	}

	/** 显示图片和裁剪框 (crop 为图片坐标), 拖动移动裁剪框 */
	public static class CropImageView extends ImageView {
		/**
		 * Frame in bitmap pixel coordinates, shared with CropImage, which reads it on save.
		 */
		Rect crop;
		private final Paint mPaint = new Paint();
		private float mLastX, mLastY;

		public CropImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.WHITE);
			mPaint.setStrokeWidth(3);
		}

		/**
		 * Maps the frame through the image matrix to view coordinates and adds padding, since that
		 * matrix places the image inside the padded area.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			RectF r = new RectF(crop);
			getImageMatrix().mapRect(r);
			r.offset(getPaddingLeft(), getPaddingTop());
			canvas.drawRect(r, mPaint);
		}

		/**
		 * Screen movement is divided by the matrix scale to get bitmap pixels, then clamped so the
		 * frame stays inside the bitmap; at left 0, a drag to the left becomes 0. The last
		 * position updates on every event, so the first move measures from the touch-down point.
		 * Returning true keeps later events coming.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				float[] m = new float[9];
				getImageMatrix().getValues(m);
				int dx = (int) ((e.getX() - mLastX) / m[Matrix.MSCALE_X]), dy = (int) ((e.getY() - mLastY) / m[Matrix.MSCALE_Y]);
				Bitmap b = ((android.graphics.drawable.BitmapDrawable) getDrawable()).getBitmap();
				crop.offset(Math.max(-crop.left, Math.min(dx, b.getWidth() - crop.right)), Math.max(-crop.top, Math.min(dy, b.getHeight() - crop.bottom)));
				invalidate();
			}
			mLastX = e.getX();
			mLastY = e.getY();
			return true;
		}
	}
}
