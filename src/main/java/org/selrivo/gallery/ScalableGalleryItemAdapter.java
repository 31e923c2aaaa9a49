/*
 * Binds a list of image URL strings to full-screen gallery pages, each holding a ScalableImageView
 * sized to the default display. The constructors read the display size from the static
 * parentActivity, so it must be set before an adapter is built. getView recycles pages through
 * ViewHolder and hands loading to the hosting UIBaseActivity's image loader. For kind "normal" a
 * large image already on disc is shown at once; otherwise the small one is shown and the large one
 * is fetched in the background, subject to the Wi-Fi flags. Any other kind shows the URL directly,
 * and each listened load switches the view to MATRIX scaling with the bitmap's own size.
 */
package org.selrivo.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Debug;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elvorio.wsy.R;
import com.elvorio.wsy.UIBaseActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import org.selrivo.MyGlobal;
import org.selrivo.net.NetConfiguration;

public class ScalableGalleryItemAdapter extends BaseAdapter {
	/**
	 * getView casts each element to String, so the list must hold only URL strings.
	 */
	private ArrayList<?> arrListItem = null;
	private Context mContext;
	LayoutInflater vi;
	/**
	 * Shared by every adapter; both constructors pass it to getWindowSize, which dereferences it,
	 * so it must be non-null before construction.
	 */
	public static Activity parentActivity = null;
	public int parentWidth, parentHeight;
	/**
	 * url is overwritten on every getView call, so it reflects only the most recently bound page.
	 */
	String kind = "", url = "";

	 public ScalableGalleryItemAdapter(Context c, String kind, ArrayList<?> arrItem) {
		  mContext = c;
		  arrListItem = arrItem;
		  this.kind = kind;
		  
		  vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  
		  // Fills parentWidth and parentHeight, which getView copies into every page's image view.
		  getWindowSize(parentActivity);
	 }

	 public ScalableGalleryItemAdapter(Context c, ArrayList<?> arrItem) {
		  mContext = c;
		  arrListItem = arrItem;
		  this.kind = "normal";
		  
		  vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  
		  getWindowSize(parentActivity);
	 }

	 public int getCount() {
		  return arrListItem.size();
	 }

	 public Object getItem(int position) {
		  return null;
	 }

	 public long getItemId(int position) {
		  return position;
	 }
	
	/**
	 * Keeps the looked-up child views in the row's tag so a recycled row skips findViewById.
	 */
	class ViewHolder{
		RelativeLayout secMain;
		ScalableImageView scalableIv;
		ProgressBar progressBar;
		ImageView ivSmallView;
	}

	 public View getView(int position, View convertView, ViewGroup parent) {

		  View v = convertView;
		  ViewHolder viewHolder;
		  
		  if ( v == null ) {
			   v = vi.inflate(R.layout.lyt_gallery_iv, null);

			   viewHolder = new ViewHolder();
			   viewHolder.scalableIv = (ScalableImageView)v.findViewById( R.id.ivScallable );
			   viewHolder.progressBar = (ProgressBar)v.findViewById( R.id.progLoading );
			   viewHolder.ivSmallView = (ImageView)v.findViewById( R.id.ivSmallView );
			   v.setTag( viewHolder );
		  } else {
			  v = convertView;
			  viewHolder = (ViewHolder)v.getTag();
		  }
		  
		  // Both -1 values are MATCH_PARENT, so every page fills the gallery.
		  Gallery.LayoutParams params2 = new Gallery.LayoutParams( -1, -1 );
		  v.setLayoutParams( params2 );
		  
		  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		  
		  // Until a bitmap arrives the image size defaults to the screen size; the load listeners
		  // later replace it with the bitmap's real width and height.
		  viewHolder.scalableIv.parentWidth = parentWidth;
		  viewHolder.scalableIv.parentHeight = parentHeight;
		  viewHolder.scalableIv.imageWidth = parentWidth;
		  viewHolder.scalableIv.imageHeight = parentHeight;
		  // A position past the end of the list returns the page with only its sizes reset.
		  if ( position < arrListItem.size() ) {
			   url = (String) arrListItem.get(position);
			   
			   if (kind.equals("normal")) {
				   	final String large_url = NetConfiguration.getRawImagePath(url);
				   	final ScalableImageView ivLarge = viewHolder.scalableIv;
				   	// Tags the view with the URL it now expects, so a late callback from an
				   	// earlier binding of this recycled view can detect it is stale.
				   	ivLarge.setTag(R.id.ivScallable, large_url);
					viewHolder.scalableIv.setAdjustViewBounds(true);
					viewHolder.scalableIv.setLayoutParams(params);
					
	                // If the large image is already in the disc cache it is displayed directly and
	                // the small preview is skipped.
	                File file = ((UIBaseActivity) mContext).imageLoader.getDiscCache().get(large_url);
	    			if (file.exists()) {
	                    ((UIBaseActivity) mContext).showImageByLoader(large_url, viewHolder.scalableIv,
	                            ((UIBaseActivity) mContext).optionsIcon, 1, new SimpleImageLoadingListener() {
	                                @Override
	                                public void onLoadingStarted(String imageUri, View view) {
	                                }

	                                @Override
	                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                                }

	                                @Override
	                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	                                	// view is the ScalableImageView passed to
	                                	// showImageByLoader, so the cast holds.
	                                	ScalableImageView scaleView = ((ScalableImageView)view);
	                                	   
	                                	scaleView.setImageWidth(loadedImage.getWidth());
	                                	scaleView.setImageHeight(loadedImage.getHeight());
	                                	scaleView.setScaleType(ImageView.ScaleType.MATRIX);
	            						scaleView.initView();
	                                }
	                            });
					} else {
						((UIBaseActivity) mContext).showImageByLoader(url, viewHolder.scalableIv,
                                ((UIBaseActivity) mContext).optionsIcon,1);
						// The small image has just been shown as a placeholder; the large one is
						// fetched only when Wi-Fi is connected or pictures are not restricted to
						// Wi-Fi, so on mobile data with the restriction the page keeps the small
						// image.
						if (MyGlobal.wifiConnected || !MyGlobal.picOnlyOnWifi) {
						((UIBaseActivity) mContext).imageLoader.loadImage(large_url, ((UIBaseActivity) mContext).optionsNone, new SimpleImageLoadingListener() {
			                @Override
			                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			                    super.onLoadingFailed(imageUri, view, failReason);
			                }

			                @Override
			                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			                    super.onLoadingComplete(imageUri, view, loadedImage);
			                    // Drops the result when the view has since been rebound, for
			                    // example when page 3's large image finishes after the view was
			                    // reused for page 7.
			                    if (!large_url.equals(ivLarge.getTag(R.id.ivScallable))) {
			                    	return;
			                    }
			                    // The bitmap size and MATRIX type are set before displayImage, so
			                    // the view is prepared with the large image's dimensions.
			                    ivLarge.setImageWidth(loadedImage.getWidth());
			                    ivLarge.setImageHeight(loadedImage.getHeight());
			                    ivLarge.setScaleType(ImageView.ScaleType.MATRIX);
			                    ivLarge.initView();
			                    ((UIBaseActivity) mContext).imageLoader.displayImage(large_url, ivLarge, ((UIBaseActivity) mContext).optionsNone);
			                }
			            });
						}
					}
			   } else {
			   
				   	// Other kinds stretch with FIT_XY while loading; the completion listener then
				   	// switches to MATRIX with the real size.
				   	viewHolder.scalableIv.setScaleType( ImageView.ScaleType.FIT_XY );
					viewHolder.scalableIv.setLayoutParams(params);
					((UIBaseActivity) mContext).showImageByLoader(url, viewHolder.scalableIv,
	                        ((UIBaseActivity) mContext).optionsIcon,1,
	                        new SimpleImageLoadingListener() {
	                    @Override
	                    public void onLoadingStarted(String imageUri, View view) {

	                    }

	                    @Override
	                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

	                    }

	                    @Override
	                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

	                       	ScalableImageView scaleView = ((ScalableImageView)view);
	                        	   
	                       	scaleView.setImageWidth(loadedImage.getWidth());
	                       	scaleView.setImageHeight(loadedImage.getHeight());
	                       	scaleView.setScaleType(ImageView.ScaleType.MATRIX);
	   						scaleView.initView();

	                    }
					});
				}
		   }
		  
		  return v;
	 }
	 
	 protected void displayMemoryUsage(String msg){
			int usedMb = (int)((Debug.getNativeHeapAllocatedSize())/1024);
	 }
	 
	 /**
	  * Display.getWidth and getHeight give the whole display size in pixels, not the size of the
	  * gallery itself.
	  */
	 @SuppressWarnings("deprecation")
	public void getWindowSize(Activity act) {
			Display display = act.getWindowManager().getDefaultDisplay();
			parentWidth = display.getWidth();
			parentHeight = display.getHeight();
		}
}
