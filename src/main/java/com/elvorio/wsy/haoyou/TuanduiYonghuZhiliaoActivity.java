/*
 * Shows the profile of one user whose index comes in the long extra "IT_KEY_IDX". It sends an info
 * request (type 46) and fills the name, sign, photo, block switch and image banner from the reply.
 * netHandler receives every reply and sorts it into network failure, parse failure or success by
 * request type; a successful type 11 reply flips the block state. A local broadcast carrying the
 * same index closes other open pages for that user. The banner advances every five seconds between
 * onResume and onPause.
 */
package com.elvorio.wsy.haoyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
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
import com.elvorio.wsy.chattingActivity;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.pengyouqun.PengyouquanGerenActivity;
import com.elvorio.wsy.reportActivity;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import org.selrivo.LoopViewPager;
import org.selrivo.MyUtil;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class TuanduiYonghuZhiliaoActivity extends MyBaseActivity2 {
    /**
     * Names or URLs from the "userImages" field; it stays empty until the info reply arrives,
     * which keeps flyBanner idle.
     */
    private ArrayList<String> arrBanner = new ArrayList<>();
    private BannerAdapter adpVpNotices;
    private LoopViewPager vpNotices;
    private CirclePageIndicator mIndicator;
    /**
     * Index of the user shown; 0 means no index was passed, and onCreate then finishes at once.
     */
    private long m_lIdx = 0;
    private String m_strUserName = "", m_strUserSign = "";
    private JSONObject jObjInfo = null;
    /**
     * Current block state; it picks the switch icon and the value sent by the block request, "0"
     * when true and "1" when false.
     */
    private boolean m_bPingbi = false;

    private Handler handler = new Handler();
    /**
     * Reposts itself 5000 ms after each banner step, so one post from onResume starts a cycle that
     * runs until onPause removes it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            flyBanner();
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuandui_yonghu_zhiliao);

        // A missing extra yields 0, which ends the page before any view or request is set up.
        m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
        if (m_lIdx == 0) {
            finish();
            return;
        }

        initView();
        setBannerView();

        CallUtils.getFriendInfo callApi = RetrofitUtils.createApi(mContext, CallUtils.getFriendInfo.class);
        // Type 46 routes the reply to the info branch of netHandler; the token, the stored
        // "wsy_getui_cid" value and the index are sent.
        RetrofitUtils.Request(mContext, 46, callApi.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "" + m_lIdx), netHandler);
        showWaitingView();

        // Sent before this page registers its own receiver, so other pages for the same index
        // finish while this one stays open.
        Intent it = new Intent("com.elvorio.wsy.broadcast.yonghu_tuandui_page_close");
        it.putExtra("IT_KEY_IDX", m_lIdx);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);

        // Registering a second later keeps this page from catching the broadcast it just sent.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                IntentFilter itFilter = new IntentFilter();
                itFilter.addAction("com.elvorio.wsy.broadcast.yonghu_tuandui_page_close");
                LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, itFilter);
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume posts the runnable once, and each pause removes it, so two banner cycles
        // never run together.
        handler.postDelayed(runnable, 5000);
    }

    @Override
    protected void onPause() {
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    private void initView() {
        // Content stays hidden until a successful info reply makes it visible.
        findViewById(R.id.scrView).setVisibility(View.GONE);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.loOption).setVisibility(View.INVISIBLE);

        findViewById(R.id.ivPengyouquan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent it = new Intent(mContext, PengyouquanGerenActivity.class);
                it.putExtra("IT_KEY_IDX", m_lIdx);
                it.putExtra("IT_KEY_1", m_strUserName);
                it.putExtra("IT_KEY_2", m_strUserSign);
                startActivity(it);
            }
        });

        findViewById(R.id.ivChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NewsItem newsItem = new NewsItem();
                newsItem.isGroup = 0;
                newsItem.userIdx = myglobal.user.getUserIdx();
                newsItem.targetIdx = m_lIdx;
                newsItem.fileType = 0;
                newsItem.name = m_strUserName;
                newsItem.content = "";
                newsItem.extra = "";
                newsItem.msgDate = "";
                newsItem.chatType = 0;

                Intent it = new Intent(mContext, chattingActivity.class);
                it.putExtra("sel_item", newsItem);
                startActivity(it);
            }
        });

        findViewById(R.id.liTousu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, reportActivity.class);
                it.putExtra("IT_KEY_IDX", m_lIdx);
                startActivity(it);
            }
        });

        findViewById(R.id.ivPingbi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallUtils.setBlockFriend callApi = RetrofitUtils.createApi(mContext, CallUtils.setBlockFriend.class);
                // Asks for the opposite of the current state; m_bPingbi changes only when case 11
                // in netHandler sees a success, so a failed request leaves the icon as it was.
                RetrofitUtils.Request(mContext, 11, callApi.getCall(myglobal.user.getUserToken(), MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"), "" + m_lIdx, (m_bPingbi ? "0" : "1")), netHandler);

                showWaitingView();
            }
        });

        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        // Raised above the other views and hidden at first.
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
    }

    private void setPingbi() {
        if (m_bPingbi) {
            ((ImageView) findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_on);
        } else {
            ((ImageView) findViewById(R.id.ivPingbi)).setImageResource(R.drawable.icon_switch_off);
        }
    }

    private void setBannerView() {
        vpNotices = (LoopViewPager) findViewById(R.id.vpNotices);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) vpNotices.getLayoutParams();
        // Height is a fixed fraction of screen width; for example, a width of 1080 gives 1080 ×
        // 0.5466667 ≈ 590.4, truncated to 590.
        param.height = (int) (UtilsMe.getScreenW(mContext) * 0.5466667F);
        vpNotices.setLayoutParams(param);
    }

    /**
     * An exception at any step skips every step after it, so fields later in the body can stay
     * unset.
     */
    private void setDetailInfo(JSONObject jObj) {
        try {
            jObjInfo = jObj;
            showImageByLoader(UtilsMe.getUserImg(m_lIdx, false), (ImageView) findViewById(R.id.ivPhoto), optionsPortrait, 0);

            // The adapter is set only when there is at least one image; otherwise the pager stays
            // empty and flyBanner returns early.
            arrBanner = Utils.getStringArrayFromStr(jObj.getString("userImages"));
            if (arrBanner.size() > 0) {
                setBannerAdapter();
            }

            m_strUserName = jObj.getString("userName");
            ((TextView) findViewById(R.id.tvName)).setText(m_strUserName);
            m_strUserSign = jObj.getString("userSign");
            ((TextView) findViewById(R.id.tvTag)).setText(m_strUserSign);

            // Any "isBlock" value other than 1 counts as not blocked.
            m_bPingbi = (jObjInfo.getIntValue("isBlock") == 1);
            setPingbi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBannerAdapter() {
        // The adapter keeps the same list object as arrBanner rather than its own list.
        adpVpNotices = new BannerAdapter(this, arrBanner);
        vpNotices.setAdapter(adpVpNotices);
        mIndicator.setViewPager(vpNotices);
    }

    @Override
    public void onClick(View arg0) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK skip the base handling.
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds one ImageView per banner entry and sets up the shared ImageLoader instance when
     * created.
     */
    public class BannerAdapter extends PagerAdapter implements IconPagerAdapter {
        private Context context;
        private ArrayList<String> arrImage;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions options;

        public BannerAdapter(Context c, ArrayList<String> arr) {
            context = c;
            arrImage = arr;

            // Images are cached in memory and on disk and scaled to fit the view exactly.
            options = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY).resetViewBeforeLoading(false).build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext()).defaultDisplayImageOptions(options)
                    .memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();
            imageLoader.init(config);
        }

        @Override
        public int getCount() {
            return arrImage.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView childView = new ImageView(context);

            String strImgUrl = arrImage.get(position);
            // Full URLs are shown directly; otherwise build the user's banner URL
            if (strImgUrl.indexOf("http://") >= 0 || strImgUrl.indexOf("https://") >= 0) {
                imageLoader.displayImage(strImgUrl, childView, options);
            } else {
                imageLoader.displayImage(UtilsMe.getUserBannerCrop(m_lIdx, strImgUrl), childView, options, null);
            }

            childView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The view fills the page, and CENTER_CROP trims whatever does not match the banner's
            // proportions.
            childView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
            // The view itself serves as the page key, which isViewFromObject compares and
            // destroyItem removes.
            container.addView(childView, 0);

            return childView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public int getIconResId(int index) {
            // No icons are used, so every index returns 0.
            return 0;
        }
    }

    private void flyBanner() {
        // Returns when there are no images or the pager has not been looked up yet.
        if (arrBanner.size() < 1 || vpNotices == null) return;
        // Moves one page forward with animation; any wrap past the last page is left to
        // LoopViewPager.
        vpNotices.setCurrentItem(vpNotices.getCurrentItem() + 1, true);
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();
            // Only the close action is handled.
            if ("com.elvorio.wsy.broadcast.yonghu_tuandui_page_close".equals(action)) {
                long lUserIdx = intent.getLongExtra("IT_KEY_IDX", 0);
                // Only a page for the same user finishes; pages for other users ignore the
                // broadcast.
                if (m_lIdx == lUserIdx)
                    finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes the receiver that onCreate registered.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Reads "type", "state" and "content" from the message bundle. State 1 means the network
     * failed; any other state is parsed as JSON and becomes 0 when the result is non-null, or 2
     * when parsing fails or gives null.
     */
    public Handler netHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mContext == null)
                return;

            // The waiting view is hidden for every reply, before any branching.
            hideWaitingView();
            Bundle bundle = msg.getData();
            int nType = bundle.getInt("type");
            int state = bundle.getInt("state");
            String str_response_json = bundle.getString("content");

            JSONObject jsContentObj = null;
            if (state == 1) {
                jsContentObj = null;
            } else {
                try {
                    jsContentObj = JSON.parseObject(str_response_json);
                    if (jsContentObj != null)
                        state = 0;
                    else
                        state = 2; // json 파싱 오유
                } catch (Exception e) {
                    state = 2; // json 파싱 오유
                    jsContentObj = null;
                }
            }

            if (state == 1) {   // 망실패
                Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                // A failed info request closes the page, since it has nothing to show, while a
                // failed block request only shows the toast.
                if (nType == 46)
                    finish();
            } else if (state == 2) { // json파싱 실패
                Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                if (nType == 46)
                    finish();
            } else {
                switch (nType) {
                    case 11: {
                        try {
                            String strResult = jsContentObj.getString("result");
                            // The reply counts as a success only when "result" is the string "1";
                            // otherwise the server's "msg" is shown and nothing changes.
                            if (!(strResult != null && strResult.equals("1"))) {
                                String strMsg = jsContentObj.getString("msg");
                                Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();

                                return;
                            }

                            // The state is flipped only after the server has confirmed the change.
                            m_bPingbi = !m_bPingbi;
                            setPingbi();
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                    break;

                    case 46: {
                        try {
                            String strResult = jsContentObj.getString("result");
                            // The same success rule as case 11; on failure the page stays open
                            // with its content still hidden.
                            if (!(strResult != null && strResult.equals("1"))) {
                                String strMsg = jsContentObj.getString("msg");
                                Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The content is shown before it is filled, so an error inside
                            // setDetailInfo leaves it visible with only some fields set.
                            findViewById(R.id.scrView).setVisibility(View.VISIBLE);
                            setDetailInfo(jsContentObj.getJSONObject("info"));
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    };
}
