/*
 * Lets the user compose a post of text plus up to nine local images and send it to the server. The
 * image list arrImg holds the chosen files and, while fewer than nine are picked, a trailing entry
 * with an empty filePath that is drawn as a plus tile. setImgInfoView rebuilds the grid from that
 * list; tapping the plus tile opens the multi-image selector, whose result replaces the list. On
 * send, checkValue runs first; when the list holds more than one entry, TaskImgUpload posts each
 * image alone to the upload endpoint and stores the returned URL in fileUrl. It then calls
 * createAction, whose type-51 response reaches handler, which broadcasts list refreshes and closes
 * the screen on success.
 */
package com.elvorio.wsy.pengyouqun;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.MyBaseActivity2;
import com.elvorio.wsy.R;
import com.elvorio.wsy.Utils;
import com.elvorio.wsy.UtilsMe;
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
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class PengyouquanFabuActivity extends MyBaseActivity2
{
    /**
     * Values of the "IT_KEY_FROME_TYPE" extra: FROM_TYPE_IMG means the caller passes an initial
     * image list under "IT_KEY_ARRAY" and the grid is built; FROM_TYPE_TEXT means text only.
     */
    public static final int FROM_TYPE_IMG = 0;
    public static final int FROM_TYPE_TEXT = 1;

    /**
     * Request code for the image selector, matched in onActivityResult.
     */
    private final int REQUEST_CODE_GALLERY = 0;  //本地图片的requestCode
    /**
     * Entries with an empty filePath are the plus placeholder, kept only as the last entry;
     * fileUrl is filled in per entry by TaskImgUpload after a successful upload.
     */
    private ArrayList<ImgInfo> arrImg = new ArrayList<ImgInfo>();
    private EditText etCont;  //朋友圈描述
    private int m_nFromType = FROM_TYPE_IMG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pengyouquan_fabu);

        // A missing extra means text mode, so arrImg stays empty and no grid is built.
        m_nFromType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", FROM_TYPE_TEXT);
        if(m_nFromType == FROM_TYPE_IMG)
            arrImg = (ArrayList<ImgInfo>)getIntent().getSerializableExtra("IT_KEY_ARRAY");

        initView();

        // Runs after initView so the grid is drawn into the inflated layout; in text mode arrImg
        // stays empty, so sending goes straight to createAction.
        if(m_nFromType == FROM_TYPE_IMG)
            setImgInfoView();
	}

	void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_fa_pengyouquan));
        findViewById(R.id.btnBack).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvLeft)).setText(getString(R.string.label_quxiao));
        findViewById(R.id.loOption).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_fasong));

        etCont = (EditText) findViewById(R.id.etCont);

        // The progress overlay is brought to the front so it covers the form when shown, and
        // starts hidden until a request begins.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }

    //检查入力值
    private boolean checkValue() {
        // Blocks sending only when the text is empty and there is no real image, which is the case
        // when the list is empty or its first entry is the placeholder, since the placeholder
        // always sits last.
        if (etCont.getText().toString().equals("") && (arrImg.isEmpty() || MyUtil.isEmpty(arrImg.get(0).filePath))) {
            shortToast(mContext, getString(R.string.msg_qingshuru_neirong));
            return false;
        }

        return true;
    }

    //本地多选择照片
    private void openCustomAlbum() {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);    // 是否显示调用相机拍照
        // Caps the selection at nine, matching the nine-entry limit enforced in setImgInfoView.
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);   // 最大可选择图片数量
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);// 选择模式
        // Passes the current non-placeholder paths as the default selection, so the selector opens
        // with the present choices ticked and its result can replace arrImg wholesale.
        if(arrImg != null && arrImg.size() > 0) {
            ArrayList<String> arrSelImg = new ArrayList<>();
            for(int i = 0; i < arrImg.size(); i ++) {
                if(!arrImg.get(i).filePath.equals("")) {
                    arrSelImg.add(arrImg.get(i).filePath); //默认选择
                }
            }

            intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, arrSelImg); //默认选择
        }
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    //图片添加加号画面
    private void setImgInfoView() {
        // Keeps at most one placeholder, at the end: with 3 images the list gets a placeholder and
        // becomes 4 entries; with 9 images none is added. A placeholder already present is dropped
        // only if the list has grown past nine entries.
        if(!arrImg.isEmpty() && arrImg.get(arrImg.size()-1).filePath.equals("")) {
            if(arrImg.size() > 9) arrImg.remove(arrImg.size()-1);
        }
        else if(arrImg.size() < 9) arrImg.add(new ImgInfo());

        LinearLayout liImage = (LinearLayout) findViewById(R.id.liImgList);
        // The grid is rebuilt from scratch on each call, so view tags always match the current
        // list indexes.
        liImage.removeAllViews();

        // Four tiles per row with three gaps: on a 1080px screen where 30dp is 90px, the content
        // width is 990, nSpace is 990/50 = 19 after truncation, and nImgW is (990 - 57) / 4 = 233.
        int m_nContentW = UtilsMe.getScreenW(this) - Utils.convertDipToPixels(this, 30);
        int nSpace = (int) (m_nContentW / 50.0f);
        int nImgW = (int) ((m_nContentW - nSpace * 3) / 4.0f);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 使用简单的单例类来获得图片加载类 ImageLoader实例
        ImageLoader imageLoader = ImageLoader.getInstance();
        //下载中的图片设定
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

        LinearLayout liAddFrame = null;
        for(int i = 0; i < arrImg.size(); i ++) {
            // A new horizontal row starts at every fourth entry (indexes 0, 4, 8), so nine entries
            // give three rows.
            if(i % 4 == 0) {
                liAddFrame = new LinearLayout(this);
                liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                liAddFrame.setLayoutParams(params);
                // Rows after the first get a top gap of nSpace; the params object is the one just
                // set on the row, so the margin still applies.
                if(i != 0) params.setMargins(0, nSpace, 0, 0);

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
            // Only tiles after the first in a row get a left gap, so four tiles plus three gaps
            // fill the content width.
            if(i % 4 != 0) params.setMargins(nSpace, 0, 0, 0);
            reFrame.setLayoutParams(params);

            // The placeholder shows the plus drawable and hides its close button, so it can never
            // be removed through ivClose.
            if(arrImg.get(i).filePath.equals("")) {  //加号图片
                ivImg.setScaleType(ImageView.ScaleType.FIT_XY);
                ivImg.setImageResource(R.drawable.icon_plus_rect);
                ivClose.setVisibility(View.GONE);
            }
            else {
                ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivImg.setImageBitmap(null);
                imageLoader.displayImage("file://" + arrImg.get(i).filePath, ivImg, options, null);
                ivClose.setVisibility(View.VISIBLE);
            }

            // The tag carries the list index as a string and is parsed back in the click handlers.
            ivImg.setTag(""+i);
            ivImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int nPos = Integer.parseInt((String) v.getTag());
                        // Only the last tile opens the selector; with fewer than nine images that
                        // tile is the plus placeholder.
                        if(nPos == arrImg.size()-1) openCustomAlbum();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ivClose.setTag(""+i);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int nPos = Integer.parseInt((String) v.getTag());
                        // Removing an entry and rebuilding lets setImgInfoView re-add the
                        // placeholder, so going from 9 images to 8 brings back the plus tile.
                        arrImg.remove(nPos);
                        setImgInfoView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GALLERY: {//本地相册
                    try {
                        // A null result is treated as an empty selection, which leaves only the
                        // placeholder after the rebuild.
                        ArrayList<String> arrSelImg = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                        if(arrSelImg == null)
                            arrSelImg = new ArrayList<>();
                        // The selector returns the full selection, so the old list is replaced
                        // rather than appended to; the placeholder is restored by setImgInfoView.
                        arrImg.clear();
                        for(int i = 0; i < arrSelImg.size(); i ++) {
                            ImgInfo info = new ImgInfo();
                            info.filePath = arrSelImg.get(i);
                            arrImg.add(info);
                        }
                        setImgInfoView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.loOption: {
                if(!checkValue()) break;

                // More than one entry means at least one real image (an image plus the
                // placeholder, or two or more images), so the files are uploaded before posting;
                // otherwise the post is made with no image URLs.
                if(arrImg.size() > 1) {
                    //同时多张图上传
                    new TaskImgUpload().execute();
                }
                else {
                    createAction();
                }

            }
            break;
        }
    }

    //获得文本的逗号分割貌似图片URL
    private String getUploadFileStrList() {
        // Joins the non-empty upload URLs with commas: URLs a and b give "a,b", and no uploads
        // give an empty string.
        String strList = "";
        for(int i = 0; i < arrImg.size(); i ++) {
            if(!arrImg.get(i).fileUrl.equals("")) {
                if(strList.equals(""))
                    strList = arrImg.get(i).fileUrl;
                else
                    strList += "," + arrImg.get(i).fileUrl;
            }
        }

        return strList;
    }

    //朋友圈发布
    private void createAction() {
        CallUtils.createAction createAction = RetrofitUtils.createApi(this, CallUtils.createAction.class);
        // Request type 51 is the value the handler switches on to process this response; the
        // waiting overlay shown next is hidden again in the handler.
        RetrofitUtils.Request(mContext, 51,
                createAction.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"),
                        etCont.getText().toString().trim(), getUploadFileStrList()), handler);
        showWaitingView();
    }

    /**
     * Uploads the images one request per file in the background, then hands off to createAction on
     * the UI thread or shows an upload error.
     */
    private class TaskImgUpload extends AsyncTask<Void,Void,Void> {
        List<NameValuePair> m_paramList = null;
        List<NameValuePair> m_paramImgList = null;
        String m_strRep = "";
        boolean m_bIsFailProc = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitingView();
            // Runs on the UI thread before the background work, building the token and
            // stored-preference text fields that every upload request repeats.
            m_paramList = new ArrayList<NameValuePair>();
            m_paramImgList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
            m_bIsFailProc = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                for(int i = 0; i < arrImg.size(); i ++) {
                    if(!arrImg.get(i).filePath.equals("")) {
                        // The file list is kept to a single entry, replaced on each pass, so every
                        // request carries exactly one file.
                        if(m_paramImgList.size() > 0)
                            m_paramImgList.set(0, new BasicNameValuePair("file", arrImg.get(i).filePath));
                        else
                            m_paramImgList.add(new BasicNameValuePair("file", arrImg.get(i).filePath));
                        // Blocks the background thread for each image in turn, so uploads happen
                        // strictly in list order.
                        m_strRep = postHttpImg(org.selrivo.net.NetConfiguration.server_api_url + "uploadSingleImage", m_paramList, m_paramImgList, 0);
                        com.alibaba.fastjson.JSONObject jsonParam = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.parse(m_strRep);
                        // Any result other than "1" stops the loop at once and flags failure; on
                        // success the server's "filePath" value becomes the entry's fileUrl for
                        // getUploadFileStrList.
                        if (!jsonParam.getString("result").equals("1")) {
                            m_bIsFailProc = true;
                            return null;
                        } else {
                            arrImg.get(i).fileUrl = jsonParam.getString("filePath");
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while uploading, parsing or reading the response, including a
                // missing result field, is reported as an upload failure.
                m_bIsFailProc = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideWaitingView();
            // Back on the UI thread; the overlay is hidden here and shown again by createAction on
            // success.
            if(m_bIsFailProc) {
                shortToast(mContext, getResources().getString(R.string.error_msg_upload));
            }
            else {
                //朋友圈发布
                createAction();
            }
        }

        /**
         * Sends each text pair as a UTF-8 string part and each file pair as a file part in one
         * multipart POST, returning the response body read as UTF-8.
         */
        public String postHttpImg(String targetURL, List<NameValuePair> paramList,
                                  List<NameValuePair> paramImgList, int selFileIndex) throws Exception {
            HttpClient httpClient = null;
            String result = "";
            try {
                httpClient = new DefaultHttpClient();
                HttpContext localContext = new BasicHttpContext();
                httpClient.getParams().setParameter("http.useragent", "weisanyun");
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
                if (response != null) {
                    // The result is assigned only after a full response is read, so an exception
                    // anywhere above or a null response leaves the empty string.
                    result = Utils.convertStreamToString(response.getEntity().getContent(), "utf-8");
                }
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Receives running byte counts from CountingOutputStream and turns each into a
         * publishProgress call on the enclosing task, with no values attached.
         */
        public class ProgressBarListener {
            public ProgressBarListener(int selFileIndex) {            }

            public void updateTransferred(long transferedBytes) {
                publishProgress();
            }
        }

        /**
         * Multipart entity whose body is written through CountingOutputStream, so every byte sent
         * is reported to the listener.
         */
        public class MultipartEntityWithProgressBar extends MultipartEntity {
            private final ProgressBarListener listener;

            public MultipartEntityWithProgressBar(HttpMultipartMode mode, ProgressBarListener listener, HttpPost httpPost) {
                super(mode);
                this.listener = listener;
            }

            @Override
            public void writeTo(OutputStream outstream) throws IOException {
                super.writeTo(new CountingOutputStream(outstream, this.listener));
            }

            public class CountingOutputStream extends FilterOutputStream {
                private final ProgressBarListener listener;
                private long transferred;

                public CountingOutputStream(OutputStream out, ProgressBarListener listener) {
                    super(out);
                    this.listener = listener;
                    this.transferred = 0;
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    this.transferred += len;
                    this.listener.updateTransferred(this.transferred);
                    if (isCancelled()) {
                    }
                }

                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                    this.transferred++;
                    this.listener.updateTransferred(this.transferred);
                    if (isCancelled()) {
                    }
                }
            }
        }
    }

    /**
     * Created on the UI thread, so RetrofitUtils results arrive here on the main thread. The
     * bundle carries the request type, a state flag and the raw response text.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg) {
            // A null context means the screen is no longer usable, so the response is dropped.
            if(mContext == null) return;

            hideWaitingView();

            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");  //responseが空のは:1 response不正なのは：2　それ以外：0
            String response = msg.getData().getString("content");
            JSONObject jsContentObj = null;

            // Anything but state 1 starts as "bad content" and becomes 0 only if the text parses
            // as a JSON object; a parse exception keeps state 2.
            if(state != 1) {
                state = 2;
                try {
                    jsContentObj = new JSONObject(response);
                    if(jsContentObj == null)
                        state = 2;
                    else
                        state = 0;
                } catch (Exception e) {
                }
            }

            // 1: 接続エラー
            if (state == 1) {
                Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
            }
            // 2: response不正
            else if (state == 2) {
                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
            }
            else {
                switch (type) {
                    // Result "1" tells both post lists to reload through local broadcasts, returns
                    // RESULT_OK to the caller and closes the screen.
                    case 51: {  //朋友圈发布
                        try {
                            String result = jsContentObj.getString("result");
                            if (result != null && result.equals("1")) {
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_liebiao_refresh"));
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.wsy.broadcast.pengyouquan_geren_liebiao_refresh"));
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // On a rejected post, the server's "msg" text is shown as-is.
                                String message = jsContentObj.getString("msg");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A missing "result" or "msg" key is reported the same way as an
                            // unparsable response.
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
    };
}
