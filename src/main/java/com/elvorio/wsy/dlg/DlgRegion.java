/*
 * Shows a three-wheel picker for province, city and district, filled from DBUtil.readChengShiList,
 * and reports the chosen names and ids through public fields once the user confirms. The private
 * areaCode field links the loaders: updateProvinceDatas reads the top-level list with "0", then
 * moves areaCode to the first province's id and calls updateCities. updateCities does the same for
 * cities and then calls updateAreas, so each reload also refreshes every level below it. When a
 * scroll ends on the province or city wheel, areaCode is set from that wheel's list and the chain
 * restarts at the next level down. The OK button copies the current selections into the public
 * fields, sets isOK and dismisses.
 */
package com.elvorio.wsy.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.elvorio.wsy.R;
import com.elvorio.wsy.items.ChengshiInfo;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class DlgRegion extends Dialog implements View.OnClickListener, OnWheelChangedListener {

    private WheelView mViewProvince; // 省
    private WheelView mViewCity;     // 市
    private WheelView mViewDistrict; // 区

    /**
     * Each list is parallel to its wheel's adapter: wheel item i shows element i's areaName, so a
     * wheel's current item indexes straight into its list.
     */
    private ArrayList<ChengshiInfo> mProvinceDatas; //省数据
    private ArrayList<ChengshiInfo> mCitisDatas;    //市数据
    private ArrayList<ChengshiInfo> mDistrictDatas; //区数据

    //这里的context仅用于获取resource等，不可以为这个dialog设置window
    private Context context;

    //当前选择的地区编码，加载数据时用作参数
    private String areaCode = "";

    // 是否点击了确定
    public boolean isOK = false;

    /**
     * Results are written only by the OK handler. A field keeps its earlier value (empty at first)
     * when its wheel index falls outside its list.
     */
    public String mProvinceId = ""; //当前省的Id
    public String mProvinceName = ""; // 当前省的名称

    public String mCityId = "";
    public String mCityName = ""; // 当前市的名称

    public String mDistrictId = "";
    public String mDistrictName = ""; // 当前区的名称


    /**
     * @Description: 构造方法
     */
    public DlgRegion(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * @see Dialog#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView adds content, so the no-title
        // request comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // A fully transparent window background lets only the layout's own background show.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        setContentView(R.layout.dlg_region);
        initViews();

        // Fills all three wheels once: the province load cascades into cities and districts.
        updateProvinceDatas();
    }

    /**
     * @Title: initViews
     * @Description: 初始化视图
     * @return void
     */
    private void initViews() {

        // 拉伸对话框至屏幕宽度
        LinearLayout liFrame = (LinearLayout) findViewById(R.id.liFrame);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) liFrame.getLayoutParams();
        // The application object has to be a MyGlobal, or this cast throws; the frame is stretched
        // to its SCR_WIDTH.
        param.width = ((MyGlobal) context.getApplicationContext()).SCR_WIDTH;
        liFrame.setLayoutParams(param);

        // 初始化滑轮列表，加载默认值
        mViewProvince = (WheelView) findViewById(R.id.id_province);
        mViewProvince.setCyclic(false);
        mViewProvince.setVisibleItems(5);
        // Reloads happen only when a scroll finishes, not on every step; onChanged is empty and is
        // never registered here.
        mViewProvince.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Guards the index against a null list or a wheel still showing the one-slot
                // placeholder adapter.
                if (wheel.getCurrentItem() >= 0 && mProvinceDatas != null && mProvinceDatas.size() > wheel.getCurrentItem()) {
                    areaCode = mProvinceDatas.get(wheel.getCurrentItem()).areaIdx;
                    // updateCities also calls updateAreas, so the district wheel follows the new
                    // province as well.
                    updateCities();
                }
			}
		});

        mViewCity = (WheelView) findViewById(R.id.id_city);
        mViewCity.setCyclic(false);
        mViewCity.setVisibleItems(5);
        mViewCity.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                if (wheel.getCurrentItem() >= 0 && mCitisDatas != null && mCitisDatas.size() > wheel.getCurrentItem()) {
                    areaCode = mCitisDatas.get(wheel.getCurrentItem()).areaIdx;
                    updateAreas();
                }
			}
		});

        mViewDistrict = (WheelView) findViewById(R.id.id_district);
        mViewDistrict.setCyclic(false);
        mViewDistrict.setVisibleItems(5);

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each level is read separately. An out-of-range index (for example 0 against a
                // null list) skips that level and leaves its earlier values in place.
                int id = mViewProvince.getCurrentItem();
                if (null != mProvinceDatas && mProvinceDatas.size() > id && id >= 0) {
                    mProvinceName = mProvinceDatas.get(id).areaName;
                    mProvinceId = mProvinceDatas.get(id).areaIdx;
                }
                id = mViewCity.getCurrentItem();
                if (null != mCitisDatas && mCitisDatas.size() > id && id >= 0) {
                    mCityName = mCitisDatas.get(id).areaName;
                    mCityId = mCitisDatas.get(id).areaIdx;
                }
                id = mViewDistrict.getCurrentItem();
                if (null != mDistrictDatas && mDistrictDatas.size() > id && id >= 0) {
                    mDistrictName = mDistrictDatas.get(id).areaName;
                    mDistrictId = mDistrictDatas.get(id).areaIdx;
                }
                isOK = true;
                dismiss();
            }
        });
        // Cancel leaves the result fields as they were; only isOK tells the caller that nothing
        // was confirmed.
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isOK = false;
                dismiss();
            }
        });


    }

    /**
     * 获取省数据源并装入WheelView
     */
    private void updateProvinceDatas() {

        try {
            // "0" is the parent code used for the top-level (province) list.
            areaCode = "0";

            if (mProvinceDatas == null) {
                mProvinceDatas = new ArrayList<ChengshiInfo>();
            } else {
                mProvinceDatas.clear();
            }
            // The list reference is replaced by whatever DBUtil returns; the null check below
            // covers a null result.
            mProvinceDatas = DBUtil.readChengShiList(context, areaCode);
            if (mProvinceDatas != null && mProvinceDatas.size() > 0) {
                String[] mProvinceDataNames = new String[mProvinceDatas.size()];
                for (int i = 0; i < mProvinceDatas.size(); i++) {
                    if (i == 0) {
                        // The first province's id becomes areaCode, so the child levels load for
                        // the first entry.
                        areaCode = mProvinceDatas.get(i).areaIdx;
                    }
                    mProvinceDataNames[i] = mProvinceDatas.get(i).areaName;
                }
                ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, mProvinceDataNames);
                mViewProvince.setViewAdapter(adapter);
            } else {
                areaCode = "0";
                // With no provinces, the wheel gets a one-slot adapter whose only entry is null,
                // and areaCode stays "0".
                ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, new String[1]);
                mViewProvince.setViewAdapter(adapter);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // This runs outside the try, so cities and districts are still reloaded even if the
        // province load threw.
        updateCities();
    }

    /**
     * 获取市数据源并装入WheelView
     */
    private void updateCities() {
        try {

            if (mCitisDatas == null) {
                mCitisDatas = new ArrayList<ChengshiInfo>();
            } else {
                mCitisDatas.clear();
            }
            mCitisDatas = DBUtil.readChengShiList(context, areaCode);
            // Besides needing a non-empty list, a level is shown only when
            // MyUtil.getIntFromString(areaCode) is above zero. Otherwise the else branch shows a
            // single blank entry.
            if (mCitisDatas != null && mCitisDatas.size() > 0 && MyUtil.getIntFromString(areaCode) > 0) {
                String[] mCitisDataNames = new String[mCitisDatas.size()];
                for (int i = 0; i < mCitisDatas.size(); i++) {
                    if (i == 0) {
                        areaCode = mCitisDatas.get(i).areaIdx;
                    }
                    mCitisDataNames[i] = mCitisDatas.get(i).areaName;
                }
			ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, mCitisDataNames);
			mViewCity.setViewAdapter(adapter);
		} else {
                // Resetting to "0" sends the district load down the same placeholder path, because
                // its code check fails the same way.
                areaCode = "0";
                String[] ss = {""};
                ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, ss);
			mViewCity.setViewAdapter(adapter);
		}
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // As with the province load, this call sits outside the try, so the district wheel is
        // refreshed even after an exception.
        updateAreas();
    }

    /**
     * 获取区数据源并装入WheelView
     */
    private void updateAreas() {
        try {

            if (mDistrictDatas == null) {
                mDistrictDatas = new ArrayList<ChengshiInfo>();
            } else {
                mDistrictDatas.clear();
            }
            mDistrictDatas = DBUtil.readChengShiList(context, areaCode);
            if (mDistrictDatas != null && mDistrictDatas.size() > 0 && MyUtil.getIntFromString(areaCode) > 0) {
                String[] mDistrictDataNames = new String[mDistrictDatas.size()];
                for (int i = 0; i < mDistrictDatas.size(); i++) {
                    if (i == 0) {
                        // After this, areaCode holds the first district's id. Nothing below
                        // districts reads it; the next province or city scroll overwrites it.
                        areaCode = mDistrictDatas.get(i).areaIdx;
                    }
                    mDistrictDataNames[i] = mDistrictDatas.get(i).areaName;
                }
			ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, mDistrictDataNames);
			mViewDistrict.setViewAdapter(adapter);
		} else {
                areaCode = "0";
                String[] ss = {""};
                ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, ss);
			mViewDistrict.setViewAdapter(adapter);
		}
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Back closes the dialog without touching isOK or the result fields, just as Cancel does.
     */
    @Override
    public void onBackPressed() {
        //这里让系统弹窗能够按返回键销毁
        dismiss();
    }

    /**
     * Both interface methods are left empty: button clicks use their own anonymous listeners, and
     * no wheel-change listener is registered.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
    }

}
