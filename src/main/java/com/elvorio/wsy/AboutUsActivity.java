/*
 * Shows an About Us screen with a back button, the app version name and a list of entries fetched
 * from the server through RetrofitUtils as request type 1. init() sends the request and then shows
 * the waiting overlay. The reply arrives on handler, which hides the overlay, parses the JSON,
 * appends one UsDetailItem per entry of aboutUsList to arrItems and refreshes MyAdapter. arrItems
 * is the shared state: MyAdapter draws each item's title from it, and the item click listener
 * reads its toUrl to choose which web view activity to open.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.wsy.items.UsDetailItem;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.selrivo.net.CallUtils;
import org.selrivo.net.RetrofitUtils;

public class AboutUsActivity extends UIBaseActivity {

    /**
     * Backing list for both the adapter and the click listener; only handler fills it, so the list
     * stays empty until a successful reply arrives.
     */
    private List<UsDetailItem> arrItems;
    private ListView listView;
    private MyAdapter adapter;
    private TextView versionCodeTextView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        init();
    }

    private void init() {
        // The overlay is brought to the front so it covers the list when shown, but it starts
        // hidden until the request is sent.
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        waitingBox.setVisibility(View.GONE);
        arrItems = new ArrayList<UsDetailItem>();
        findViewById(R.id.btnBack).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_about_us);
        versionCodeTextView = (TextView) findViewById(R.id.version_code_aboutus_tv);
        versionCodeTextView.setText(""+ Utils.getVersionName(this));
        listView = (ListView) findViewById(R.id.detail_us_lv);

        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes arrItems directly, which matches the rows because the
                // adapter's getItem reads the same list.
                String linkPath = arrItems.get(position).toUrl;
                // Links on the shop's own host open in the tabbed web view
                String linkStart = "https://www.shop.example/weixinpl/mshop/".split("/")[0]+"//"+
                        "https://www.shop.example/weixinpl/mshop/".split("/")[2];

                Intent it;
                if (linkPath.startsWith(linkStart)) {
                    // Only same-host pages get web_if_nohome; both branches pass the URL and set
                    // web_if_hide_topright_all.
                    it = new Intent(mContext, WebviewTabPageActivity.class);
                    it.putExtra("web_load_url", linkPath);
                    it.putExtra("web_if_nohome", true);
                    it.putExtra("web_if_hide_topright_all", true);
                } else {
                    it = new Intent(mContext, webviewActivity.class);
                    it.putExtra("web_load_url", linkPath);
                    it.putExtra("web_if_hide_topright_all", true);
                }
                startActivity(it);
            }
        });

        // The request type 1 comes back in the message's type field and selects the parsing branch
        // in handler; handler hides the overlay on every outcome while mContext is set.
        CallUtils.getAboutUs aboutUsApi = RetrofitUtils.createApi(AboutUsActivity.this, CallUtils.getAboutUs.class);
        RetrofitUtils.Request(mContext, 1, aboutUsApi.getCall("41"), handler); //调用回调函数获取数据
        showWaitingView();

    }

    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // When mContext is null the whole reply is ignored, including hiding the overlay.
            if (mContext != null) {
                hideWaitingView();
                int type = msg.getData().getInt("type");
                int state = msg.getData().getInt("state");
                String response = msg.getData().getString("content");
                JSONObject jsContentObj = null;
                // State 1 is reported as a network failure; any other state is rewritten from the
                // body, becoming 2 if it does not parse as a JSON object and 0 if it does, so a
                // non-JSON reply shows the content error toast rather than the network one.
                if (state != 1) {
                    boolean bError = false;
                    try {
                        jsContentObj = new JSONObject(response);
                        if (jsContentObj == null) {
                            bError = true;
                        }
                    } catch (Exception e) {
                        bError = true;
                    }
                    if (bError) {
                        state = 2;
                    } else {
                        state = 0;
                    }
                }
                if (state == 1) {
                    Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                } else if (state == 2) {
                    Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                } else {
                    // Only type 1 is handled; a parsed reply of any other type does nothing.
                    switch (type) {
                        case 1:
                            try {
                                String result = jsContentObj.getString("result");
                                // Success requires result to be the string "1"; otherwise the
                                // server's msg text is toasted, and a missing result or msg key
                                // throws JSONException, which shows the generic content error
                                // instead.
                                if (result != null && result.equals("1")) //success
                                {
                                    JSONArray array = jsContentObj.getJSONArray("aboutUsList");
                                    int length = array.length();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        UsDetailItem item = new UsDetailItem();
                                        item.setPropertys(obj);
                                        // Entries are appended without clearing, so each handled
                                        // reply adds to what is already listed.
                                        arrItems.add(item);
                                    }
                                    adapter.notifyDataSetChanged();

                                } else {
                                    String message = jsContentObj.getString("msg");
                                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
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
     * Draws one row per entry of arrItems and uses the position as the row id.
     */
    private class MyAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrItems.size();
        }

        @Override
        public UsDetailItem getItem(int position) {
            return arrItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            UsDetailItem item = getItem(position);
            // A row is inflated only when no recycled view is supplied; its ViewHolder is kept in
            // the tag to avoid repeated findViewById, and AutoUtils.autoSize runs once per newly
            // inflated row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_aboutusdetailes,null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name_aboutusdetail_tv);
                convertView.setTag(holder);

                AutoUtils.autoSize(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Concatenating with a string turns a null title into the text "null" instead of
            // throwing.
            holder.name.setText("" + item.title);
            return convertView;
        }


    }

    private class ViewHolder {
        TextView name;
    }

    @Override
    public void onClick(View v) {
        // btnBack is the only view given this listener in init, so it is the only case.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }


}
