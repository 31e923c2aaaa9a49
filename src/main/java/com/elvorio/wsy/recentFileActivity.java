/*
 * Shows the files saved for one chat conversation as a list of folders, newest first, with each
 * folder's files laid out in rows of four square tiles. getUserFiles scans the conversation folder
 * once and fills arrDirs in sorted order. The adapter draws from that same list, and the delete
 * handler changes it. Because of this, every change to arrDirs must be followed by
 * notifyDataSetChanged. editMode decides whether a tile toggles a check mark or opens the image
 * viewer, and a delete only removes items that were checked while editing.
 */
package com.elvorio.wsy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvorio.wsy.items.DirItem;
import com.elvorio.wsy.items.FileItem;
import com.elvorio.wsy.items.NewsItem;

import java.io.File;
import java.util.ArrayList;

import org.selrivo.MyUtil;

public class recentFileActivity extends MyBaseActivity2{

	/**
	 * Folders kept in descending order of their zero-padded names. The adapter reads this list
	 * directly, and the delete handler removes entries from it.
	 */
	public ArrayList<DirItem> arrDirs = new ArrayList<DirItem>();
	ListView lvList;
	MyListAdapter adapter = null;
	
	/**
	 * Read by getView on every redraw, so toggling it takes effect only after
	 * notifyDataSetChanged.
	 */
	boolean editMode = false;
	String userDir = "";
	
	/**
	 * Conversation passed in by the caller. Its isGroup and targetIdx pick the folder to scan, so
	 * the intent must carry this extra before initView runs.
	 */
	NewsItem sel_item;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent_file);
		
		sel_item = getIntent().getParcelableExtra("sel_item");
		
		initView();
	}

	
	void initView(){
		
		((TextView) findViewById(R.id.tvTitle)).setText("最近聊天文件");

		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		// The right-hand option area shows a text label instead of an icon. Tapping it toggles
		// edit mode in onClick.
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvRight)).setText("编辑");
		findViewById(R.id.loOption).setOnClickListener(this);
		
		findViewById(R.id.btnDelete).setOnClickListener(this);
		
        lvList = (ListView)findViewById(R.id.lvList);
        
        // The folder path depends on the signed-in user plus the conversation, so each chat has
        // its own file tree.
        userDir = MyUtil.getChatFilePath(mContext,myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx);
        
        // arrDirs must be filled before the adapter is created and attached, because getCount
        // reads it straight away.
        getUserFiles(new File(userDir));
        
        adapter = new MyListAdapter(mContext);
		lvList.setAdapter(adapter);
		
		
	}
	
	/**
	 * Looks only at subfolders whose names are at least six characters long, so loose files at the
	 * top level are skipped. Every file inside a chosen subfolder becomes a FileItem in listing
	 * order. Each folder is then inserted into arrDirs so that the list stays sorted from newest
	 * to oldest.
	 */
	private void getUserFiles(File parentDir) {
        File[] files = parentDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory() && file.getName().length() >= 6) {
            	DirItem dir = new DirItem();
            	dir.dirname = file.getName();
            	dir.dirpath = file.getAbsolutePath();
            	dir.files = new ArrayList<FileItem>();
            	File[] subfiles = file.listFiles();
                for (File subfile:subfiles){
                	FileItem fileItem = new FileItem();
                	fileItem.filename = subfile.getName();
                	fileItem.filepath = subfile.getAbsolutePath();
                	dir.files.add(fileItem);
                }
                //가장 최근날자부터 현시
                //날자순으로 배렬: 한자리 월은 앞에 0을 붙여 비교
                
                int pos = -1;
                // Names of exactly six characters get a zero inserted at index 5. For example,
                // "2023-5" becomes "2023-05", so a plain string comparison puts it before
                // "2023-11". Without the padding, "2023-5" would compare greater, because '5' >
                // '1'.
                String cur_dirname = dir.dirname;
                if(cur_dirname.length() == 6) cur_dirname = cur_dirname.substring(0, 5) + "0" + cur_dirname.substring(5);
                // Scans the sorted list for the first folder that the new one is newer than. The
                // new folder goes in front of that entry, which keeps the order descending.
                for(int i=0;i<arrDirs.size();i++){
                	String tar_dirname = arrDirs.get(i).dirname;
                	if(tar_dirname.length() == 6) tar_dirname = tar_dirname.substring(0, 5) + "0" + tar_dirname.substring(5);
                	// Only a strictly greater name wins a position. A folder that is older than,
                	// or equal to, every existing one falls through to the end of the list.
                	if(cur_dirname.compareTo(tar_dirname) > 0) {
                		pos = i;
                		break;
                	}
                }
                // pos stays -1 when no existing folder is older, so the folder is appended.
                if(pos == -1) arrDirs.add(dir);
                else arrDirs.add(pos, dir);
            }
        }
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnBack:{
				finish();
			}break;
			case R.id.loOption:{
				// Leaving edit mode hides the action bar but keeps each FileItem's isCheck flag.
				// Those marks therefore show again the next time edit mode is entered.
				if(editMode){ //편집완료
					editMode = false;
					((TextView) findViewById(R.id.tvRight)).setText("编辑");
					findViewById(R.id.llAction).setVisibility(View.GONE);
				}
				else{
					editMode = true;
					((TextView) findViewById(R.id.tvRight)).setText("取消");
					findViewById(R.id.llAction).setVisibility(View.VISIBLE);
				}
				// Forces every row to redraw, so the check overlays and tile click handlers switch
				// to match the new mode.
				adapter.notifyDataSetChanged();
			}break;
			case R.id.btnDelete:{
				// Both loops walk backwards so that removing an element does not shift the indices
				// still to be visited.
				for(int i=arrDirs.size()-1;i>=0;i--){
					DirItem curDir = arrDirs.get(i);
					for(int j=curDir.files.size()-1;j>=0;j--){
						FileItem curFile = curDir.files.get(j);
						if(curFile.isCheck){
							File file = new File(curFile.filepath);
							// A checked item leaves the list only if its path still exists as a
							// regular file when delete is attempted.
							if(file.exists() && file.isFile()){
								file.delete();
								curDir.files.remove(curFile);
							}
						}
					}
					// A folder that has no files left in the list is removed from disk and from
					// arrDirs. Removing it at index i is safe, because only lower indices remain
					// to be visited.
					if(curDir.files.size() == 0){
						File file = new File(curDir.dirpath);
						if(file.exists() && file.isDirectory()){
							file.delete();
							arrDirs.remove(curDir);
						}
					}
				}
				adapter.notifyDataSetChanged();
			}break;
			default:
				break;
		}
	}
	
	/**
	 * Produces one list row per folder in arrDirs, with the title set to the folder name and the
	 * body set to that folder's files in rows of four tiles.
	 */
	public class MyListAdapter extends BaseAdapter {
		Context mContext;
		
		public MyListAdapter(Context context) {
			mContext = context;
		}
		@Override
		public int getCount() {
			return arrDirs.size();
		}
		@Override
		public DirItem getItem(int position) {
			return arrDirs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift whenever arrDirs changes.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final ViewHolder viewHolder;
			FileViewHolder fileViewHolder;
			// A new row view is inflated only when there is no recycled view. The header and body
			// references are cached in a ViewHolder stored as the view's tag.
			if (v == null){
				viewHolder = new ViewHolder();
	            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.list_item_recent_file, null);
	            viewHolder.tvMonth = (TextView)v.findViewById(R.id.tvMonth);
	            viewHolder.llBody= (LinearLayout)v.findViewById(R.id.llBody);
	            v.setTag(viewHolder);
	        }
			else
				viewHolder = (ViewHolder)v.getTag();
			// Tile side in pixels: the screen width minus 35 dp of margin, split four ways. For
			// example, on a 1080 px screen where 35 dp is 105 px, (1080 - 105) / 4 = 243 after
			// integer division.
			int SCR_WIDTH_CARD= (myglobal.SCR_WIDTH -MyUtil.convertDipToPixels(mContext, 35))/4;
			DirItem item = arrDirs.get(position);
			if(item != null){
				if(MyUtil.isValid(item.dirname)){
					// Turns a name such as "2023-5" into "2023年5月" for the header.
					viewHolder.tvMonth.setText(item.dirname.replace("-", "年") + "月");
				}
				if(item.files.size() > 0){
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					boolean reuse = false;
					// (n + 3) / 4 is the number of four-tile rows the folder needs. For example, 5
					// files need 2 rows. A recycled view that already holds exactly that many rows
					// keeps them. Otherwise all rows are cleared and rebuilt.
					if((item.files.size() + 3) / 4 == viewHolder.llBody.getChildCount()) reuse = true;
					if(reuse == false) viewHolder.llBody.removeAllViews();
					// Each pass fills one row with files i through i + 3.
					for(int i=0;i<item.files.size();i+=4){
		            	LinearLayout llPhoto = null;
	            		if(reuse){
	            			// Row i / 4 of the recycled body holds the tiles for files i through i
	            			// + 3. Its FileViewHolder was stored as the row's tag when the row was
	            			// built.
	            			llPhoto = (LinearLayout)viewHolder.llBody.getChildAt(i / 4);
	            			fileViewHolder = (FileViewHolder)llPhoto.getTag();
	            		}
	            		else{
	            			llPhoto = (LinearLayout)vi.inflate(R.layout.list_item_file_check, null);
	            			fileViewHolder = new FileViewHolder();
	            			fileViewHolder.llPhoto1 = (RelativeLayout)llPhoto.findViewById(R.id.llPhoto1);
		            		fileViewHolder.llPhoto2 = (RelativeLayout)llPhoto.findViewById(R.id.llPhoto2);
		            		fileViewHolder.llPhoto3 = (RelativeLayout)llPhoto.findViewById(R.id.llPhoto3);
		            		fileViewHolder.llPhoto4 = (RelativeLayout)llPhoto.findViewById(R.id.llPhoto4);
		            		fileViewHolder.ivPhoto1 = (ImageView)llPhoto.findViewById(R.id.ivPhoto1);
		            		fileViewHolder.ivPhoto2 = (ImageView)llPhoto.findViewById(R.id.ivPhoto2);
		            		fileViewHolder.ivPhoto3 = (ImageView)llPhoto.findViewById(R.id.ivPhoto3);
		            		fileViewHolder.ivPhoto4 = (ImageView)llPhoto.findViewById(R.id.ivPhoto4);
		            		
		            		fileViewHolder.ivPhotoCheck1 = (ImageView)llPhoto.findViewById(R.id.ivPhotoCheck1);
		            		fileViewHolder.ivPhotoCheck2 = (ImageView)llPhoto.findViewById(R.id.ivPhotoCheck2);
		            		fileViewHolder.ivPhotoCheck3 = (ImageView)llPhoto.findViewById(R.id.ivPhotoCheck3);
		            		fileViewHolder.ivPhotoCheck4 = (ImageView)llPhoto.findViewById(R.id.ivPhotoCheck4);
		            		
		            		llPhoto.setTag(fileViewHolder);
	            		}
	            		// Every tile is made square at the computed side length, on both new and
	            		// reused rows.
	            		LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams)fileViewHolder.llPhoto1.getLayoutParams();
	            		if(param1 != null){
	            			param1.width = SCR_WIDTH_CARD;
	            			param1.height = SCR_WIDTH_CARD;
	            			fileViewHolder.llPhoto1.setLayoutParams(param1);
	            		}
	            		LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams)fileViewHolder.llPhoto2.getLayoutParams();
	            		if(param2 != null){
	            			param2.width = SCR_WIDTH_CARD;
	            			param2.height = SCR_WIDTH_CARD;
	            			fileViewHolder.llPhoto2.setLayoutParams(param2);
	            		}
	            		LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams)fileViewHolder.llPhoto3.getLayoutParams();
	            		if(param3 != null){
	            			param3.width = SCR_WIDTH_CARD;
	            			param3.height = SCR_WIDTH_CARD;
	            			fileViewHolder.llPhoto3.setLayoutParams(param3);
	            		}
	            		LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams)fileViewHolder.llPhoto4.getLayoutParams();
	            		if(param4 != null){
	            			param4.width = SCR_WIDTH_CARD;
	            			param4.height = SCR_WIDTH_CARD;
	            			fileViewHolder.llPhoto4.setLayoutParams(param4);
	            		}
	            		// A slot is filled only when its file index exists. Empty slots are set
	            		// INVISIBLE rather than GONE, so they keep their space and the tiles in
	            		// the last row stay aligned. With 5 files, the second row shows file 4 in
	            		// slot 1 and hides slots 2 through 4.
	            		if(i<item.files.size()){
	            			fileViewHolder.llPhoto1.setVisibility(View.VISIBLE);
	            			// Images are loaded from a file URI through the shared imageLoader,
	            			// using the no-cache icon options.
	            			imageLoader.displayImage(Uri.fromFile(new File(item.files.get(i).filepath)).toString(), fileViewHolder.ivPhoto1, optionsIconNoCache);
	            			// In edit mode the overlay reflects isCheck. The overlay's tag holds
	            			// the FileItem itself, so the click handler flips the flag on the
	            			// right item even when the view is recycled. The delete button later
	            			// reads that flag.
	            			if(editMode){
		            			fileViewHolder.ivPhotoCheck1.setVisibility(View.VISIBLE);
		            			if(item.files.get(i).isCheck){
		            				fileViewHolder.ivPhotoCheck1.setImageResource(R.drawable.icon_check2_on);
		            			}
		            			else{
		            				fileViewHolder.ivPhotoCheck1.setImageResource(R.drawable.icon_check2_off);
		            			}
		            			fileViewHolder.ivPhotoCheck1.setTag(item.files.get(i));
		            			fileViewHolder.ivPhotoCheck1.setOnClickListener(new View.OnClickListener() {
		            				public void onClick(View v) {
		            					FileItem selItem = (FileItem)v.getTag();
		            	                selItem.isCheck = !selItem.isCheck;
		            	                if(selItem.isCheck)
		            	                	((ImageView)v).setImageResource(R.drawable.icon_check2_on);
		            	                else
		            	                	((ImageView)v).setImageResource(R.drawable.icon_check2_off);
		            				}
		            			});
	            			}
	            			else{
	            				// Outside edit mode the overlay is hidden, and the tile's tag
	            				// holds the file URI as a string. Tapping the tile opens
	            				// ImageViewActivity with call_type 2 and that URI as image_url.
	            				fileViewHolder.ivPhotoCheck1.setVisibility(View.GONE);
	            				fileViewHolder.ivPhoto1.setTag(Uri.fromFile(new File(item.files.get(i).filepath)).toString());
		            			fileViewHolder.ivPhoto1.setOnClickListener(new View.OnClickListener() {
		            				public void onClick(View v) {
		            					String curImgPath = (String)v.getTag();
		            					Intent it = new Intent(mContext, ImageViewActivity.class);
		            					it.putExtra("call_type", 2);
		            					it.putExtra("image_url", curImgPath);
		            					mContext.startActivity(it);
		            				}
		            			});
	            			}
	            		}
	            		else{
		            		fileViewHolder.llPhoto1.setVisibility(View.INVISIBLE);
	            		}
	            		// Slot 2 follows the same rules as slot 1 for file i + 1. cur_pos holds
	            		// that index for the image, the check state and the tags.
	            		if(i+1<item.files.size()){
	            			fileViewHolder.llPhoto2.setVisibility(View.VISIBLE);
	            			int cur_pos = i+1;
	            			imageLoader.displayImage(Uri.fromFile(new File(item.files.get(cur_pos).filepath)).toString(), fileViewHolder.ivPhoto2, optionsIconNoCache);
	            			if(editMode){
		            			fileViewHolder.ivPhotoCheck2.setVisibility(View.VISIBLE);
		            			if(item.files.get(cur_pos).isCheck){
		            				fileViewHolder.ivPhotoCheck2.setImageResource(R.drawable.icon_check2_on);
		            			}
		            			else{
		            				fileViewHolder.ivPhotoCheck2.setImageResource(R.drawable.icon_check2_off);
		            			}
		            			fileViewHolder.ivPhotoCheck2.setTag(item.files.get(cur_pos));
		            			fileViewHolder.ivPhotoCheck2.setOnClickListener(new View.OnClickListener() {
		            				public void onClick(View v) {
		            					FileItem selItem = (FileItem)v.getTag();
		            	                selItem.isCheck = !selItem.isCheck;
		            	                if(selItem.isCheck)
		            	                	((ImageView)v).setImageResource(R.drawable.icon_check2_on);
		            	                else
		            	                	((ImageView)v).setImageResource(R.drawable.icon_check2_off);
		            				}
		            			});
	            			}
	            			else{
	            				fileViewHolder.ivPhotoCheck2.setVisibility(View.GONE);
	            				fileViewHolder.ivPhoto2.setTag(Uri.fromFile(new File(item.files.get(cur_pos).filepath)).toString());
		            			fileViewHolder.ivPhoto2.setOnClickListener(new View.OnClickListener() {
		            				public void onClick(View v) {
		            					String curImgPath = (String)v.getTag();
		            					Intent it = new Intent(mContext, ImageViewActivity.class);
		            					it.putExtra("call_type", 2);
		            					it.putExtra("image_url", curImgPath);
		            					mContext.startActivity(it);
		            				}
		            			});
	            			}
	            		}
	            		else{
	            			fileViewHolder.llPhoto2.setVisibility(View.INVISIBLE);
	            		}
	            		// Slot 3 follows the same rules for file i + 2.
	            		if(i+2<item.files.size()){
	            			fileViewHolder.llPhoto3.setVisibility(View.VISIBLE);
	            			int cur_pos = i+2;
	            			imageLoader.displayImage(Uri.fromFile(new File(item.files.get(cur_pos).filepath)).toString(), fileViewHolder.ivPhoto3, optionsIconNoCache);
	            			if(editMode){
		            			fileViewHolder.ivPhotoCheck3.setVisibility(View.VISIBLE);
		            			if(item.files.get(cur_pos).isCheck){
		            				fileViewHolder.ivPhotoCheck3.setImageResource(R.drawable.icon_check2_on);
		            			}
		            			else{
		            				fileViewHolder.ivPhotoCheck3.setImageResource(R.drawable.icon_check2_off);
		            			}
		            			fileViewHolder.ivPhotoCheck3.setTag(item.files.get(cur_pos));
		            			fileViewHolder.ivPhotoCheck3.setOnClickListener(new View.OnClickListener() {
		            				public void onClick(View v) {
		            					FileItem selItem = (FileItem)v.getTag();
		            	                selItem.isCheck = !selItem.isCheck;
		            	                if(selItem.isCheck)
		            	                	((ImageView)v).setImageResource(R.drawable.icon_check2_on);
		            	                else
		            	                	((ImageView)v).setImageResource(R.drawable.icon_check2_off);
		            				}
		            			});
	            			}
	            			else{
	            				fileViewHolder.ivPhotoCheck3.setVisibility(View.GONE);
	            				fileViewHolder.ivPhoto3.setTag(Uri.fromFile(new File(item.files.get(cur_pos).filepath)).toString());
		            			fileViewHolder.ivPhoto3.setOnClickListener(new View.OnClickListener() {
		            				public void onClick(View v) {
		            					String curImgPath = (String)v.getTag();
		            					Intent it = new Intent(mContext, ImageViewActivity.class);
		            					it.putExtra("call_type", 2);
		            					it.putExtra("image_url", curImgPath);
		            					mContext.startActivity(it);
		            				}
		            			});
	            			}
	            		}
	            		else
	            			fileViewHolder.llPhoto3.setVisibility(View.INVISIBLE);
	            		// Slot 4 follows the same rules for file i + 3.
	            		if(i+3<item.files.size()){
	            			fileViewHolder.llPhoto4.setVisibility(View.VISIBLE);
	            			int cur_pos = i+3;
	            			imageLoader.displayImage(Uri.fromFile(new File(item.files.get(cur_pos).filepath)).toString(), fileViewHolder.ivPhoto4, optionsIconNoCache);
	            			if(editMode){
		            			fileViewHolder.ivPhotoCheck4.setVisibility(View.VISIBLE);
		            			if(item.files.get(cur_pos).isCheck){
		            				fileViewHolder.ivPhotoCheck4.setImageResource(R.drawable.icon_check2_on);
		            			}
		            			else{
		            				fileViewHolder.ivPhotoCheck4.setImageResource(R.drawable.icon_check2_off);
		            			}
		            			fileViewHolder.ivPhotoCheck4.setTag(item.files.get(cur_pos));
		            			fileViewHolder.ivPhotoCheck4.setOnClickListener(new View.OnClickListener() {
		            				public void onClick(View v) {
		            					FileItem selItem = (FileItem)v.getTag();
		            	                selItem.isCheck = !selItem.isCheck;
		            	                if(selItem.isCheck)
		            	                	((ImageView)v).setImageResource(R.drawable.icon_check2_on);
		            	                else
		            	                	((ImageView)v).setImageResource(R.drawable.icon_check2_off);
		            				}
		            			});
	            			}
	            			else{
	            				fileViewHolder.ivPhotoCheck4.setVisibility(View.GONE);
	            				fileViewHolder.ivPhoto4.setTag(Uri.fromFile(new File(item.files.get(cur_pos).filepath)).toString());
		            			fileViewHolder.ivPhoto4.setOnClickListener(new View.OnClickListener() {
		            				public void onClick(View v) {
		            					String curImgPath = (String)v.getTag();
		            					Intent it = new Intent(mContext, ImageViewActivity.class);
		            					it.putExtra("call_type", 2);
		            					it.putExtra("image_url", curImgPath);
		            					mContext.startActivity(it);
		            				}
		            			});
	            			}
	            		}
	            		else
	            			fileViewHolder.llPhoto4.setVisibility(View.INVISIBLE);
	            		// Only newly inflated rows are added. Reused rows are already children of
	            		// llBody and keep their order.
	            		if(!reuse)
		            		viewHolder.llBody.addView(llPhoto);
					}
				}
			}
			return v;
		}
	}
	
	/**
	 * Cached on each folder row so the header and body views are looked up only once per inflated
	 * row.
	 */
	public class ViewHolder{
		TextView tvMonth = null;
		LinearLayout llBody = null;
	}
	/**
	 * Cached on each four-tile row, holding the container, image and check overlay for every slot.
	 * The slots are numbered 1 through 4 and map to file offsets 0 through 3 within the row.
	 */
	public class FileViewHolder{
		RelativeLayout llPhoto1,llPhoto2,llPhoto3,llPhoto4;
		ImageView ivPhoto1,ivPhoto2,ivPhoto3,ivPhoto4;
		ImageView ivPhotoCheck1,ivPhotoCheck2,ivPhotoCheck3,ivPhotoCheck4;
	}
}
