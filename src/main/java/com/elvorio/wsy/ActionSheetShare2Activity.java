/*
 * Shows a share sheet over a translucent window, together with a poster made of a background image
 * loaded from NetConfiguration.getImageURL, a QR code for the share link with the user's avatar in
 * its centre, and a caption built from the user name. The sheet animates in once, on the first
 * window focus change. Tapping a share target records the choice, snapshots the poster view to a
 * JPEG kept in the image loader's disk cache, and starts the closing animation. When that
 * animation ends, a message to the handler finishes the activity: RESULT_CANCELED after a tap
 * outside or Back, RESULT_OK with the "selected" code after a target.
 */
package com.elvorio.wsy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvorio.wsy.items.ActionItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.selrivo.MyUtil;
import org.selrivo.expand.ExpandAnimation;
import org.selrivo.imageview.round.RoundedDrawable;
import org.selrivo.net.NetConfiguration;

public class ActionSheetShare2Activity extends UIBaseActivity implements View.OnClickListener {
    /**
     * Source types, read from the "IT_KEY_FROME_TYPE" extra; when it is missing the webview type
     * is assumed, and the QR type hides the refresh entry.
     */
    public static int FROM_TYPE_WEBVIEW = 0;
    public static int FROM_TYPE_QRCORD = 1;

    /**
     * Codes returned to the caller in the "selected" extra; onClick here only ever sets the five
     * from WECHAT to QZONE.
     */
    public static int WECHAT = 1000;
    public static int WECHAT_MOMENT = 1001;
    public static int SINA = 1002;
    public static int QQ = 1003;
    public static int QZONE = 1004;
    public static int BROWSER = 1005;
    public static int COPYLINK = 1006;
    public static int REFRESH = 1007;

    ArrayList<ActionItem> actionList;

    LinearLayout pushLayout = null;
    /**
     * Set on the first focus change so that the panel's entrance setup and animation run once, not
     * on every later focus change.
     */
    boolean bFlag = false;
    /**
     * Written by onClick before hidePane(201) and read by the handler when the closing animation
     * has ended.
     */
    int selected = 0;

    private int m_nFromType = 0;

    /**
     * Copied from intent extras in onCreate; each becomes null if the caller did not supply it,
     * because getStringExtra returns null for a missing key.
     */
    private String m_Id = "";
    private String m_BackgroundPath = "";
    private String m_ShareLinkPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.actionsheet_share2_layout);

        m_nFromType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", FROM_TYPE_WEBVIEW);

        m_Id = getIntent().getStringExtra("Id");
        m_BackgroundPath = getIntent().getStringExtra("BackgroundPath");
        m_ShareLinkPath = getIntent().getStringExtra("ShareLinkPath");

        findViewById(R.id.secMain).setOnClickListener(this);
        findViewById(R.id.llWechatMoment).setOnClickListener(this);
        findViewById(R.id.llSina).setOnClickListener(this);
        findViewById(R.id.llQQ).setOnClickListener(this);
        findViewById(R.id.llWechat).setOnClickListener(this);
        findViewById(R.id.llQzone).setOnClickListener(this);

        // Hides llRefresh, but its click listener is never set in this activity anyway.
        if (m_nFromType == FROM_TYPE_QRCORD) {
            findViewById(R.id.llRefresh).setVisibility(View.INVISIBLE);
        }

        // Kept invisible until onWindowFocusChanged, when its real height is known and can be used
        // to place it off screen.
        pushLayout = (LinearLayout) findViewById(R.id.pushLayout);
        pushLayout.setVisibility(View.INVISIBLE);

        initQRImg();
    }

    /**
     * Fills the three poster views; the QR bitmap is drawn at 500 by 500 pixels and the caption
     * joins two string resources around the user name.
     */
    private void initQRImg() {

        showImageByLoader(NetConfiguration.getImageURL(m_BackgroundPath), (ImageView) findViewById(R.id.qrcode_background_iv), optionsIcon, 0);

        Bitmap qrcodeBitMap = getQrCodeBitmap(m_ShareLinkPath, 500);
        ((ImageView) findViewById(R.id.qrcode_qrcode_iv)).setImageBitmap(qrcodeBitMap);

        ((TextView) findViewById(R.id.qrcode_name_tv)).setText(getString(R.string.label_from) + myglobal.user.getUserName() + getString(R.string.label_Extension_erweima));
    }

    /**
     * Runs the panel setup here rather than in onCreate because views have no height before
     * layout, and getHeight would give 0 for the negative margin.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!bFlag) {
            bFlag = true;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pushLayout
                    .getLayoutParams();
            // Pushes the panel below the bottom edge by its own height, e.g. a 300 px panel gets a
            // -300 bottom margin, as the start of ExpandAnimation.
            layoutParams.bottomMargin = pushLayout.getHeight() * -1;
            pushLayout.setVisibility(View.GONE);

            ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
            pushLayout.startAnimation(expandAni);
        }
    }

    /**
     * Forces a translucent, title-less style on top of whatever theme is applied, so the previous
     * screen stays visible behind the sheet.
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid,
                                        boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        theme.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
    }

    /**
     * Back goes through the same closing animation as a tap outside, ending with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        hidePane(200);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.secMain:
                hidePane(200);
                break;
            case R.id.llWechat:
                selected = WECHAT;
                hidePane(201);
                // hidePane only starts the animation and the result waits for its end, so this
                // synchronous save returns before the caller receives RESULT_OK.
                saveQRImg();
                break;
            case R.id.llWechatMoment:
                selected = WECHAT_MOMENT;
                hidePane(201);
                saveQRImg();
                break;
            case R.id.llQQ:
                selected = QQ;
                hidePane(201);
                saveQRImg();
                break;
            case R.id.llSina:
                selected = SINA;
                hidePane(201);
                saveQRImg();
                break;
            case R.id.llQzone:
                selected = QZONE;
                hidePane(201);
                saveQRImg();
                break;

            default:
                break;
        }
    }

    /**
     * Reports type directly and finishes at once, without the closing animation or the handler.
     */
    void returnResult(int type) {
        Intent it = getIntent();
        it.putExtra("selected", type);
        setResult(Activity.RESULT_OK, it);
        finish();
    }

    /**
     * Sends the type to the handler in a Bundle under "type"; the handler reads the same key.
     */
    private void gotoHandler(int type) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("type", type);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Plays ExpandAnimation on the panel again; only when it ends is the result sent, so the
     * activity cannot finish before the animation is over.
     */
    protected void hidePane(final int type) {

        ExpandAnimation expandAni = new ExpandAnimation(pushLayout, 300);
        expandAni.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                gotoHandler(type);
            }
        });
        pushLayout.startAnimation(expandAni);

    }


    /**
     * Runs on the main looper, so finish happens on a later message instead of inside the
     * animation callback.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");
            String error = msg.getData().getString("content");
            switch (type) {
                case 200:
                    // A cancel sets no data intent.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                // Returns the launching intent itself, so the caller gets back its own extras plus
                // "selected".
                case 201:

                    Intent it = getIntent();
                    it.putExtra("selected", selected);
                    setResult(Activity.RESULT_OK, it);
                    finish();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Encodes qrcode into a size by size black and white bitmap, with a square of the user's
     * avatar laid over the centre; returns null if encoding throws WriterException.
     */
    private Bitmap getQrCodeBitmap(String qrcode, int size) {
        Bitmap bitmap = null;
        try {

            // Looks up the user's image in the disk cache; if the file cannot be opened, the
            // default icon decoded just above is kept.
            File imageFile = imageLoader.getDiscCache().get(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false));
            Bitmap mBitmap = RoundedDrawable.drawableToBitmap(getResources().getDrawable(R.drawable.default_icon));
            try {
                mBitmap = BitmapFactory.decodeStream(new FileInputStream(imageFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Half-width of the centre logo: size 500 gives 50, so the logo takes about a tenth of
            // the width on each side of the centre.
            int image_halfwidth = size / 10;

            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); //设置字符编码
            hints.put(EncodeHintType.MARGIN, 1);  //设置二维码边的空度，非负数
            // Highest error correction level, so the modules hidden by the logo can still be
            // recovered when the code is scanned.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(qrcode, BarcodeFormat.QR_CODE, size, size, hints);

            mBitmap = Bitmap.createScaledBitmap(mBitmap, size, size, false);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int halfW = width / 2;
            int halfH = height / 2;

            Matrix m = new Matrix();
            // Scales the avatar, first resized to size by size, down to 2 * image_halfwidth: 100 /
            // 500 gives 0.2, so 500 px becomes 100 px.
            float sx = (float) 2 * image_halfwidth / mBitmap.getWidth();
            float sy = (float) 2 * image_halfwidth / mBitmap.getHeight();
            m.setScale(sx, sy);

            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, false);

            int[] pixels = new int[size * size];

            // Draw the user icon in the centre, the QR modules elsewhere
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Strict bounds: with halfW 250 and a half-width of 50, x runs from 201 to
                    // 299, giving 99 logo pixels per row.
                    if (x > halfW - image_halfwidth && x < halfW + image_halfwidth
                            && y > halfH - image_halfwidth && y < halfH + image_halfwidth) {
                        // Shifts into logo coordinates: x = 201 reads logo column 1 and x = 299
                        // reads column 99, inside the 100 px logo.
                        pixels[y * width + x] = mBitmap.getPixel(x - halfW + image_halfwidth, y - halfH + image_halfwidth);
                    } else {
                        // Outside the logo, a set module becomes opaque black and a clear one
                        // opaque white.
                        if (matrix.get(x, y)) {
                            pixels[y * size + x] = 0xff000000;
                        } else {
                            pixels[y * size + x] = 0xffffffff;
                        }
                    }
                }
            }

            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Draws the view into a new bitmap of its measured size, so the view must already have been
     * measured and laid out.
     */
    private Bitmap getViewBitmap(View view) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    private void saveQRImg() {

        // The name depends only on m_Id, so a second save for the same id reuses the same name.
        String fileName = "sucai_" + m_Id + ".jpg";

        LinearLayout llQrCodeImg = (LinearLayout) findViewById(R.id.llQrCodeImg);
        Bitmap bitmap=getViewBitmap(llQrCodeImg);
        // Hidden only after the capture, so the snapshot still contains the poster.
        llQrCodeImg.setVisibility(View.INVISIBLE);

        File file = MyUtil.saveBitmapFile(bitmap, fileName);
        // Registers the saved file in the disk cache under the file name, so other code can look
        // it up by that key.
        imageLoader.getDiscCache().put(fileName, file);
    }

}
