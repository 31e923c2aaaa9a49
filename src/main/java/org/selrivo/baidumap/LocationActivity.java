/*
 * An Android screen that shows a Baidu map in one of four modes, taken from the "call_type" intent
 * extra: it either shows a given point or lets the user pick one. In the picking modes, each
 * finished pan makes the map centre the candidate point. getData pins that point, reverse-geocodes
 * it on a worker thread through the Baidu geocoder web service, and hands the address to showInfo,
 * which fills the address box on the UI thread. In MODE_SET_POSITION it also pages through nearby
 * POIs keyed on the street name; results arrive in onGetPoiResult and are listed by MyListAdapter.
 * Tapping the option view returns latitude, longitude and the typed address as the activity
 * result.
 */
package org.selrivo.baidumap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.elvorio.wsy.MyBaseActivity;
import com.elvorio.wsy.R;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.selrivo.MyUtil;

/**
 * Registered as the PoiSearch result listener in MODE_SET_POSITION, and as the click listener for
 * the back and option views in initHandler.
 */
public class LocationActivity extends MyBaseActivity implements OnGetPoiSearchResultListener{
	
	/**
	 * Mode values read from the "call_type" extra. SHOW only displays the map, SET adds the
	 * address box and POI list, GET_POSITION adds an address bubble on the map, and GET_ADDRESS
	 * adds the address box only.
	 */
	public static final int MODE_SHOW_POSITION	= 0;
	public static final int MODE_SET_POSITION	= 1;
	public static final int MODE_GET_POSITION	= 2;
	public static final int MODE_GET_ADDRESS	= 3;
	
	private BaiduMap mBaiduMap;
    private MyLocationData locData;
    public MyLocationListenner myListener = new MyLocationListenner();
    LocationClient mLocClient;
    /**
     * Only the first location fix recentres the map, so a fix never drags the map away from a
     * point the user has picked.
     */
    boolean isFirstLoc = true;
    EditText etAddress;

    private MapView mMapView = null;
	private PoiSearch mPoiSearch = null;
	/**
	 * Coordinates are kept as strings, with "" meaning unknown. They are updated on every finished
	 * pan and on the first fix, parsed again by nearbySearch, and returned by onClick.
	 */
	String latitude = "";
	String longitude = "";
	/**
	 * Written from the geocoding worker threads.
	 */
	String posAddress = "";
	String strAddress = "";
	int call_type = MODE_SHOW_POSITION;
	MyListAdapter adapter = null;
	ListView lvList = null;
	/**
	 * Paging state for the nearby search: getData resets page_no to 0, and the scroll listener
	 * only asks for the next page while isMore is true.
	 */
	int page_no = 0;
	boolean isMore = false;
	/**
	 * Keyword for the nearby search, taken from the reverse-geocode result; when it is empty,
	 * nearbySearch sends no request.
	 */
	String street = "";
	/**
	 * Holds every loaded POI page. getData clears it, onGetPoiResult appends to it, and
	 * MyListAdapter reads it directly.
	 */
	ArrayList<PoiInfo> arrPoi = new ArrayList<PoiInfo>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        if(getIntent()!=null){
        	// A missing extra becomes "" so that the equals("") checks below work.
        	latitude = getIntent().getStringExtra("latitude")==null?"":getIntent().getStringExtra("latitude");
        	longitude = getIntent().getStringExtra("longitude")==null?"":getIntent().getStringExtra("longitude");
        	strAddress = getIntent().getStringExtra("strAddress")==null?"":getIntent().getStringExtra("strAddress");
        	call_type = getIntent().getIntExtra("call_type", MODE_SHOW_POSITION);
        }
        initHeader();
        initHandler();
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();  
        //普通地图
        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL); 
        
        // When both extras are present they must parse as doubles; if either is empty, the map is
        // not centred on a given point.
        if(!latitude.equals("") && !longitude.equals("")){
	        LatLng pos = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
	        MapStatusUpdate uZoom = MapStatusUpdateFactory.newLatLngZoom(pos,14.0f);
			mBaiduMap.animateMapStatus(uZoom);
        }
        // 定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Fixes are requested every 5000 ms, but the listener stops the client after the first
        // non-null fix it handles.
        option.setScanSpan(5000);
        mLocClient.setLocOption(option);
        mLocClient.start();
        // The pan listener is only added in the picking modes, so in MODE_SHOW_POSITION the pin
        // stays on the point that was passed in.
        if(call_type != MODE_SHOW_POSITION){
	        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener(){

				@Override
				public void onMapStatusChangeStart(MapStatus status) {
				}

				@Override
				public void onMapStatusChange(MapStatus status) {
				}

				@Override
				public void onMapStatusChangeFinish(MapStatus status) {
					// status.target is the map centre after the pan, which becomes the new picked
					// point.
					LatLng tmp = status.target;
					latitude = String.valueOf(tmp.latitude);
					longitude = String.valueOf(tmp.longitude);
					getData(tmp);
				}
	        	
	        });
        }
        lvList = (ListView)findViewById(R.id.lvList);
        if(call_type == MODE_SET_POSITION){
        	lvList.setVisibility(View.VISIBLE);
        	mPoiSearch = PoiSearch.newInstance();
            mPoiSearch.setOnGetPoiSearchResultListener(this);
        	adapter = new MyListAdapter(this);
            lvList.setAdapter(adapter);
            lvList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Moves the map to the tapped POI; the resulting pan then goes through
					// onMapStatusChangeFinish and reloads the address and list for that spot.
					if(position < arrPoi.size()){
						PoiInfo item = arrPoi.get(position);
						MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLng(item.location);
						mBaiduMap.animateMapStatus(mapStatus);
					}
				}
            	
            });
            lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                	// load the next page when the list is near its end
                	if(totalItemCount>0 && firstVisibleItem+visibleItemCount+3>totalItemCount && !getThread_flag() && isMore)
                	{
                		page_no ++;
                		nearbySearch();
                	}

                }
            });
        }else{
        	lvList.setVisibility(View.GONE);
        }
        etAddress = (EditText)findViewById(R.id.etAddress);
        //地址编辑框
        if((call_type == MODE_GET_ADDRESS || call_type == MODE_SET_POSITION) ){
        	findViewById(R.id.editArea).setVisibility(View.VISIBLE);
        }else{
        	findViewById(R.id.editArea).setVisibility(View.GONE);
        }
        // Address and pin for the point passed in, in the modes where getData acts on it.
        if(!latitude.equals("") && !longitude.equals("")){
        	getData(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)));
        }
    }
    
    /**
     * Pins the point and, depending on the mode, starts reverse geocoding. runOnUiThread runs the
     * pin code at once when already on the UI thread and posts it otherwise. clear() also removes
     * the previous pin and any info window.
     */
    private void getData(final LatLng tmp){
		final double lat = tmp.latitude;
		final double ln = tmp.longitude;
		final LatLng _pos = tmp;
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				OverlayOptions ooA = new MarkerOptions().position(_pos).icon(BitmapDescriptorFactory.fromResource(R.drawable.sc_map_pin)).zIndex(-9).draggable(false);
				mBaiduMap.clear();
				mBaiduMap.addOverlay(ooA);
			}});
        // The list is emptied and paging reset before the request, so stale POIs from the previous
        // point never mix with the new ones.
        if(call_type==MODE_SET_POSITION){
        	arrPoi.clear();
        	page_no = 0;
        	isMore = true;
        	adapter.notifyDataSetChanged();
        	new Thread(){

				@Override
				public void run() {
					// Reverse-geocode request for the point, with pois=0 and JSON output; the
					// coordinates are captured in finals because the fields change on the next
					// pan.
					HttpGet httpGet = new HttpGet("http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&location=" +
    	        			lat + "," + ln + "&output=json&pois=0");
        	        try {  
        	            HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
        	            JSONObject obj = new JSONObject(EntityUtils.toString(httpResponse.getEntity())).getJSONObject("result");
        	            JSONObject addressComponent = obj.getJSONObject("addressComponent");
        	            // On any failure, street is cleared so nearbySearch will not search with a
        	            // stale keyword, and the list stays empty.
        	            street = addressComponent.getString("street");
        	            posAddress = obj.getString("formatted_address");
        	            showInfo(_pos, posAddress);
        	            // Started from the worker thread once street is known; the first page uses
        	            // page_no 0 from the reset above.
        	            nearbySearch();
        	        }catch(Exception e){
        	        	street = "";
        	        }
				}
        		
        	}.start();
        }else if(call_type==MODE_GET_POSITION ||call_type==MODE_GET_ADDRESS ){
			// These modes need only the formatted address, not the POI list.
			new Thread(){

				@Override
				public void run() {
					HttpGet httpGet = new HttpGet("http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&location=" +
    	        			lat + "," + ln + "&output=json&pois=0");
        	        try {  
        	            HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
        	            JSONObject obj = new JSONObject(EntityUtils.toString(httpResponse.getEntity())).getJSONObject("result");
        	            posAddress = obj.getString("formatted_address");
        	            showInfo(_pos, posAddress);
        	        }catch(Exception e){
        	        	posAddress = "";
        	        }
				}
        		
        	}.start();
        }
    }
    
    /**
     * MODE_GET_POSITION shows the address as a white-text bubble 120 pixels above the pin and also
     * puts it in the address box. The other picking modes only fill the address box, so the user
     * can edit it before confirming.
     */
    void showInfo(final LatLng pos, final String address){
        runOnUiThread(new Runnable(){

			@Override
			public void run() {
		        InfoWindow mInfoWindow;
				if(call_type==MODE_GET_POSITION){
					TextView location = new TextView(getApplicationContext());
		            location.setBackgroundResource(R.drawable.location_tips);
		            location.setPadding(30, 20, 30, 50);
		            location.setText(address);
		            location.setTextColor(0xFFFFFFFF);
		            mInfoWindow = new InfoWindow(location, pos, -120);
		            mBaiduMap.showInfoWindow(mInfoWindow);
		            etAddress.setText(address);
				}else if(call_type==MODE_GET_ADDRESS || call_type==MODE_SET_POSITION){
					etAddress.setText(address);
				}
			}});
    }
    
	/**
	 * Only one search is kept in flight: the flag is set here and cleared in the two PoiSearch
	 * callbacks. A request covers 1000 m around the current latitude and longitude, one page of
	 * 20, and that page size matches the "fewer than 20" test in onGetPoiResult.
	 */
	private void nearbySearch(){
		if(MyUtil.isEmpty(street)){
			isMore = false;
		}else{
			if(!getThread_flag()){
				setThread_flag(true);
				PoiNearbySearchOption nearbySearchOption = new PoiNearbySearchOption();
				nearbySearchOption.location(new LatLng(MyUtil.getDoubleFromString(latitude), MyUtil.getDoubleFromString(longitude)));
				nearbySearchOption.keyword(street);
				nearbySearchOption.radius(1000);
				nearbySearchOption.pageNum(page_no);
				nearbySearchOption.pageCapacity(20);
				mPoiSearch.searchNearby(nearbySearchOption);
			}
		}
	}

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    /**
     * Releases the POI search, the location client and the map view before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
    	if (mPoiSearch != null) {
            mPoiSearch.destroy();
        }
        // 退出时销毁定位
        if (mLocClient != null)
            mLocClient.stop();
        if (mMapView != null)
            mMapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Receives location fixes; it is registered before mLocClient.start().
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null)
                return;
            // Copies each fix into myglobal.locData, creating it on first use.
            if(myglobal.locData == null){
            	myglobal.locData = new BDLocation();
            }
            myglobal.locData.setLatitude(location.getLatitude());
            myglobal.locData.setLongitude(location.getLongitude());
            locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            // In the picking modes the first fix centres the map and loads the address and POIs
            // for it, replacing any point passed in.
            if((call_type == MODE_SET_POSITION || call_type == MODE_GET_POSITION || call_type == MODE_GET_ADDRESS) && isFirstLoc){
                isFirstLoc = false;
            	LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
                MapStatusUpdate uZoom = MapStatusUpdateFactory.newLatLngZoom(pos,14.0f);
        		mBaiduMap.animateMapStatus(uZoom);
        		latitude = String.valueOf(pos.latitude);
        		longitude = String.valueOf(pos.longitude);
        		getData(pos);
            }
            // Stops the client after the first handled fix; setting it to null makes onDestroy
            // skip stop().
            if(mLocClient != null){
            	mLocClient.stop();
            	mLocClient = null;
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
    
    /**
     * Sets the title and the right-hand header option per mode: a check icon for GET modes and a
     * text button for SET. In SHOW mode the option view keeps its layout visibility.
     */
    private void initHeader(){
    	if(call_type==MODE_SHOW_POSITION){
    		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_chakan_weizhi));
    	}else if(call_type == MODE_GET_ADDRESS || call_type == MODE_GET_POSITION){
    		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_weizhi));
    		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
    		findViewById(R.id.ivIconRight).setVisibility(View.VISIBLE);
    		findViewById(R.id.tvRight).setVisibility(View.GONE);
    		((ImageView)findViewById(R.id.ivIconRight)).setImageResource(R.drawable.nav_right_check);
    	}else{
    		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_xuanze_weizhi));
    		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
    		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
    		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
    		((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_fasong));
    	}
    }
    
    /**
     * Both views are handled by onClick below.
     */
    private void initHandler(){
    	findViewById(R.id.btnBack).setOnClickListener(this);
    	findViewById(R.id.loOption).setOnClickListener(this);
    }
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:{
			// Confirming needs a non-blank address; otherwise a toast asks for one and the screen
			// stays open.
			if(MyUtil.isEmpty(etAddress.getText().toString().trim())){
				Toast.makeText(this, "请填写位置！", Toast.LENGTH_SHORT).show();
			}else{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// The returned coordinates are the last picked point, while the address is
				// whatever the user left in the box.
				Intent it = new Intent();
				it.putExtra("latitude", latitude);
				it.putExtra("longitude", longitude);
				it.putExtra("address", etAddress.getText().toString().trim());
				setResult(RESULT_OK, it);
				finish();
			}
		}
			
			break;

		default:
			break;
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		// Clears the in-flight flag so scrolling can request pages again.
		setThread_flag(false);
        if (result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(LocationActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(LocationActivity.this, result.getName() + ": " + result.getAddress(), Toast.LENGTH_SHORT)
                    .show();
        }
	}

	/**
	 * Example: a full page of 20 keeps isMore true, so scrolling can load the next page, while a
	 * page of 7 sets it false. RESULT_NOT_FOUND, a null result and AMBIGUOUS_KEYWORD all stop
	 * paging. Any other error leaves isMore and the list unchanged.
	 */
	@Override
	public void onGetPoiResult(PoiResult result) {
		setThread_flag(false);
		if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            isMore = false;
            return;
        }
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
        	if (result.getAllPoi().size() > 0) {
        		arrPoi.addAll(result.getAllPoi());
        	}
            if(result.getAllPoi().size()<20){
            	isMore = false;
            }else{
            	isMore = true;
            }
            adapter.notifyDataSetChanged();
        }else if(result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD){
        	isMore = false;
        }
	}
	
	/**
	 * Backed directly by arrPoi, so notifyDataSetChanged must follow every change to that list.
	 */
	public class MyListAdapter extends BaseAdapter{
		public MyListAdapter(Context context){
			mContext = context;
		}

		@Override
		public int getCount() {
			return arrPoi.size();
		}

		@Override
		public Object getItem(int position) {
			return arrPoi.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position past the end of arrPoi returns convertView unchanged.
			if(position<arrPoi.size()){
				View v = convertView;
				ViewHolder viewHolder;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_position, null);
					viewHolder = new ViewHolder();
					viewHolder.tvItemTitle = (TextView) v.findViewById(R.id.tvItemTitle);
					v.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) v.getTag();
				}
				PoiInfo item = arrPoi.get(position);
				if(item!=null){
					// Each row shows the POI address, a space, then its name.
					viewHolder.tvItemTitle.setText(item.address+" "+item.name);
				}
				return v;
			}else{
				return convertView;
			}
		}
		
	}
	
	/**
	 * Cached in each row view's tag so getView can skip findViewById when recycling rows.
	 */
	public class ViewHolder{
		TextView tvItemTitle = null;
	}
	
}
