/*
 * Shows a share screen with the user's name, a QR code for a share URL with the user's avatar in
 * its centre, and a background image loaded from a URL, and saves a snapshot of that screen on
 * request. init does all the setup from onCreate. It reads the cached avatar, falling back to the
 * default icon, and turns the "share_url" extra into the QR link. createQRCodeWithLogo5 renders
 * the QR code, and the image loader starts fetching the background. Tapping the option area passes
 * the main layout's drawing cache to TaskBaocun, which writes it to a file off the main thread and
 * then shows SaveDialog.
 */
package com.elvorio.wsy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvorio.wsy.dlg.SaveDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.selrivo.DebugLog;
import org.selrivo.MyUtil;
import org.selrivo.net.NetConfiguration;

public class ShareQRCodeActivity extends MyBaseActivity2
{
	private ImageView qrCode;// 二维码
	private TextView nameTextView;// 用户名
	private ImageView backgroundImageView;// 二维码底图
	private RelativeLayout mainRelativeLayout;// 主布局
	private RelativeLayout loOptionRelativeLayout;
	private TextView titleTextView;
	private TextView saveTextView;

	private SaveDialog saveDialog;
	private String background_url;// 背景图片地址
	
	private String shareUrl;

	/**
	 * Half the side of the square logo in the QR centre; createQRCodeWithLogo5 overwrites it with
	 * a tenth of the QR side before use.
	 */
	private int image_halfwidth = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_qrcode);
		
		init();
	}
	
	private void init()
	{
		saveDialog = new SaveDialog(this);
		
		mainRelativeLayout = (RelativeLayout) findViewById(R.id.activity_share_qrcode_main_rl);
		// Needed so that getDrawingCache in onClick returns a bitmap of the whole layout, QR code,
		// name and background included.
		mainRelativeLayout.setDrawingCacheEnabled(true);

		titleTextView = (TextView) findViewById(R.id.tvTitle);
		titleTextView.setText(R.string.text_erweima_tuiguan);

		loOptionRelativeLayout = (RelativeLayout) findViewById(R.id.loOption);
		loOptionRelativeLayout.setVisibility(View.VISIBLE);
		loOptionRelativeLayout.setOnClickListener(this);
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		
		saveTextView = (TextView) findViewById(R.id.tvRight);
		saveTextView.setVisibility(View.VISIBLE);
		saveTextView.setText(R.string.label_save);
		findViewById(R.id.btnBack).setOnClickListener(this);

		nameTextView = (TextView) findViewById(R.id.activity_share_qrcode_name_tv);
		nameTextView.setText(myglobal.user.getUserName());// 用户名赋值

		// Avatar file taken from the image loader's disc cache; if opening it throws
		// FileNotFoundException, bm keeps the default icon bitmap.
		final File file = imageLoader.getDiscCache().get(
				UtilsMe.getUserImg(myglobal.user.getUserIdx(), false));// 取出二维码头像
		Bitmap bm = drawableToBitmap(getResources().getDrawable(
				R.drawable.default_icon));
		try
		{
			FileInputStream fis = new FileInputStream(file);
			bm = BitmapFactory.decodeStream(fis);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

		qrCode = (ImageView) findViewById(R.id.activity_share_qrcode_qrcode_iv);
		shareUrl = getIntent().getStringExtra("share_url");
		// The raw extra is rebuilt through MyUtil.getFenxiangUrl with the user's third-party index
		// before it is encoded.
		shareUrl = MyUtil.getFenxiangUrl(this, shareUrl, myglobal.user.getThird_userIdx(), "41");
		// QR side is scaled from a 750-wide design to 406/750 of the screen width, e.g. 750 px
		// gives 406, 1080 px gives 584 after integer division.
		qrCode.setImageBitmap(createQRCodeWithLogo5(shareUrl, myglobal.SCR_WIDTH * 406 / 750, bm));// 生成二维码赋值
		
		backgroundImageView = (ImageView) findViewById(R.id.activity_share_qrcode_background_iv);
		background_url = getIntent().getStringExtra("background_url");
		DebugLog.i(background_url);
		
		//使用ImagerLoader加载
		optionsIcon = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.splash_background)
				.showImageForEmptyUri(R.drawable.splash_background)
				.showImageOnFail(R.drawable.splash_background)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.build();
		// While loading, for an empty URI and on failure, splash_background is shown instead, and
		// results are cached in memory and on disc.
		showImageByLoader(NetConfiguration.getImageURL(background_url), backgroundImageView, optionsIcon, 0);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnBack:
				finish();
				break;
	
			case R.id.loOption:
				// Snapshot of the layout as it looks at tap time; this is the image the task
				// writes.
				Bitmap bmDrawCache = mainRelativeLayout.getDrawingCache();
				new TaskBaocun(true, bmDrawCache).execute();
				break;
		}
	}

	/**
	 * Writes the given bitmap into the user's month folder in the background, then reports the
	 * outcome through saveDialog; m_bShow controls the waiting view around the work.
	 */
	private class TaskBaocun extends AsyncTask<Void, Void, Void>
	{
		boolean m_bShow = true;
		boolean m_bIsFailed = true;
		Bitmap QRCodeBitmap;

		public TaskBaocun(boolean bShow, Bitmap bitmap)
		{
			m_bShow = bShow;
			QRCodeBitmap = bitmap;
		}

		@Override
		protected void onPreExecute()
		{
			if (m_bShow)
				showWaitingView();
			// Reset before every run so a previous execution's value never carries over.
			m_bIsFailed = true;
		}

		@Override
		protected Void doInBackground(Void... params)
		{	
			String src = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 1, 0 );
			String fileName = null;
			
			// File name rule: with no background URL, a millisecond timestamp plus ".jpg";
			// otherwise the last two URL segments joined, e.g. "a/b/c/d.jpg" splits into 4 parts
			// and gives "cd.jpg", while a URL with at most 2 segments falls back to the timestamp.
			if( MyUtil.isEmpty( background_url ) )
			{
				long sysTime = System.currentTimeMillis();
				fileName = sysTime + ".jpg";
			}
			else
			{
				String[] strings = background_url.split( "/" );
				int length = strings.length;
				if( length > 2 )
				{
					fileName = strings[ length - 2 ] + strings[ length - 1 ];
				}
				else
				{
					long sysTime = System.currentTimeMillis();
					fileName = sysTime + ".jpg";
				}
			}
			
			String path = src + fileName;
			
			// The return value of saveBitmapToFile is stored as is and read by onPostExecute to
			// choose the dialog type.
			m_bIsFailed = MyUtil.saveBitmapToFile( QRCodeBitmap, path );
			// The media scanner is asked to index the path after every save attempt, whatever the
			// result.
			sendBroadcast( new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File( path ))));
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			if (m_bShow)
				hideWaitingView();
			
			// A true value from saveBitmapToFile selects save type 0, false selects type 1.
			if( m_bIsFailed )
			{
				saveDialog.setSaveType( 0 );
				saveDialog.show();
			}
			else
			{
				saveDialog.setSaveType( 1 );
				saveDialog.show();
			}
		}
	}

	/**
	 * 生成带logo的二维码
	 * 
	 * @param url 二維碼地址
	 * @param widthAndHeight 二維碼大小
	 * @param mBitmap logo封面图
	 * @return Bitmap 二维码图片
	 */
	private Bitmap createQRCodeWithLogo5(final String url, final int widthAndHeight, final Bitmap mBitmap)
	{
		Bitmap bitmapQRCode = null;
		try
		{
			// For a 406 px code this gives 40, so the logo covers about 80 by 80 px in the middle.
			image_halfwidth = widthAndHeight / 10;
			final Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置字符编码
			hst.put(EncodeHintType.MARGIN, 1);
			// Highest error correction level, so the code can still be read with its centre
			// covered by the logo.
			hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 设置错误较正等级
			final BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hst); // 生成二维码矩阵信息

			// The logo is first stretched to the full QR size, then scaled again by sx and sy to 2
			// * image_halfwidth; for 406 px, sx = 80 / 406.
			final Bitmap newBitmap = Bitmap.createScaledBitmap(mBitmap, widthAndHeight, widthAndHeight, false); // 缩放原始logo，使其和二维码一样大

			final int width = matrix.getWidth(); // 矩阵宽度
			final int height = matrix.getHeight(); // 矩阵高度
			final int x = width / 2; // 二维码中心横坐标
			final int y = height / 2; // 二维码中心纵坐标

			final Matrix m = new Matrix(); // 改变位图大小
			final float sx = (float) 2 * image_halfwidth / newBitmap.getWidth();
			final float sy = (float) 2 * image_halfwidth / newBitmap.getHeight();
			m.setScale(sx, sy);// 设置缩放比例
			final Bitmap bitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), m, false);// 建立一个位图

			final int pixels[] = new int[widthAndHeight * widthAndHeight]; // 像素数组

			for (int y2 = 0; y2 < widthAndHeight; y2++)
			{
				for (int x2 = 0; x2 < widthAndHeight; x2++)
				{
					// Strict bounds: with centre 203 and half width 40, x2 runs from 164 to 242,
					// mapped to logo pixel 1 to 79; outside that square, set matrix bits become
					// black and the rest white.
					if (x2 > x - image_halfwidth && x2 < x + image_halfwidth && y2 > y - image_halfwidth && y2 < y + image_halfwidth) // 该位置用于存放图片信息
						// 记录图片每个像素信息
						pixels[y2 * width + x2] = bitmap.getPixel(x2 - x + image_halfwidth, y2 - y + image_halfwidth);
					else if (matrix.get(x2, y2)) // 如果有黑块点，记录信息
						pixels[y2 * widthAndHeight + x2] = 0xff000000; // 记录黑块信息
					else
						pixels[y2 * widthAndHeight + x2] = 0xffffffff;// 记录白块
				}
			}
			// Pixels are copied with a row stride of widthAndHeight into a new ARGB_8888 bitmap.
			bitmapQRCode = Bitmap.createBitmap(widthAndHeight, widthAndHeight, Bitmap.Config.ARGB_8888); // 通过像素数组生成bitmap
			bitmapQRCode.setPixels(pixels, 0, widthAndHeight, 0, 0, widthAndHeight, widthAndHeight);
		}
		catch (final WriterException e)
		{
			// On WriterException the method returns null, and init passes that null to
			// setImageBitmap.
			e.printStackTrace();
		}
		return bitmapQRCode;
	}

	/**
	 * drawable转bitmap
	 * 
	 * @param drawable
	 * @return bitmap
	 */
	private Bitmap drawableToBitmap(final Drawable drawable)
	{
		final Bitmap bitmap;
		// A BitmapDrawable yields its own bitmap; any other drawable is drawn onto a new bitmap of
		// its intrinsic size.
		if (drawable instanceof BitmapDrawable)
		{
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		}
		else
		{
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Crops a matrix to the box around its set bits: getEnclosingRectangle gives left, top, width
	 * and height, and each bit is copied shifted by left and top into a matrix of width + 1 by
	 * height + 1.
	 */
	private static BitMatrix deleteWhite(final BitMatrix matrix)
	{
		final int[] rec = matrix.getEnclosingRectangle();
		final int resWidth = rec[2] + 1;
		final int resHeight = rec[3] + 1;

		final BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
		resMatrix.clear();
		for (int i = 0; i < resWidth; i++)
		{
			for (int j = 0; j < resHeight; j++)
			{
				if (matrix.get(i + rec[0], j + rec[1]))
					resMatrix.set(i, j);
			}
		}
		return resMatrix;
	}
	
	/**
	 * Writes mBitmap as a PNG at quality 100 to the month folder as bitName + ".png". It returns
	 * false at once only if no output stream could be opened. Every other failing step just clears
	 * the flag and the remaining steps still run.
	 */
	public boolean saveMyBitmap(String bitName, Bitmap mBitmap)
	{
		boolean ifSuccess = true;
		String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 1, 0 );
		DebugLog.i(dir);
		File f=new File(dir + bitName + ".png");
		try
		{
			f.createNewFile();
		}
		catch (IOException e)
		{
			ifSuccess = false;
		}
		FileOutputStream fOut = null;
		try
		{
			fOut = new FileOutputStream(f);
		}
		catch (FileNotFoundException e)
		{
			ifSuccess=false;
		}
		if (fOut == null)
			return false;
		try
		{
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		}
		catch (Exception e)
		{
			ifSuccess = false;
		}
		try
		{
			fOut.flush();
		}
		catch (IOException e)
		{
			ifSuccess = false;
		}
		try
		{
			fOut.close();
		}
		catch (IOException e)
		{
			ifSuccess = false;
		}
		return ifSuccess;
	}
}
