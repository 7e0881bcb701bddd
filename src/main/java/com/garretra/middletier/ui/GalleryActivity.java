/*
 * Shows the JPEG photos of one directory as a grid of thumbnails and lets the user open, select,
 * delete, share or email them. Each onResume calls loadPhotos, which rebuilds photoFiles and the
 * parallel selectedItems array and binds a new PhotoAdapter. Each bound cell loads its thumbnail
 * on a background task and caches it as a small JPEG in a per-directory folder under the app's
 * files dir. Selection state lives in selectedItems and selectedCount, which the checkbox
 * listener, select, selectAll and the delete task keep in step. Deletion runs on an AsyncTask
 * guarded by the deleting flag, and finish prunes cached thumbnails whose photo is no longer
 * listed.
 */
package com.garretra.middletier.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garretra.middletier.R;
import com.garretra.middletier.encoding.NameEncoder;
import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.DebugLog;
import com.garretra.middletier.utility.FileUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class GalleryActivity extends Activity implements ScanCompletedListener{


	/**
	 * Reads the activity's photoFiles, selectMode, selectedItems and thumbnailPlaceholder at bind
	 * time, which is why select and selectAll set a fresh adapter so every cell rebinds.
	 */
	public class PhotoAdapter extends BaseAdapter{	
		private LayoutInflater	inflater;

		public PhotoAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);//get the LayoutInflater
		}
		
		public int getCount() {
			// Zero until loadPhotos has listed the directory, so the grid requests no cells before
			// then.
			return photoFiles!=null? photoFiles.size():0;
		}

		public Object getItem(int position) {
			// The position itself serves as both item and id, and photos are looked up in
			// photoFiles by that index.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A recycled cell reuses its ViewHolder from the tag, and only new cells are inflated.
			if (convertView == null) {
				holder=new ViewHolder();
				convertView=inflater.inflate(R.layout.gallery_thumb_item, null);
				holder.thumbnail=(ImageView)convertView.findViewById(R.id.thumbImage2);
				holder.checkBox=(CheckBox)convertView.findViewById(R.id.itemCheckBox);
				convertView.setTag(holder);
			}
			else{
				holder=(ViewHolder)convertView.getTag();
			}
			// The position is stored as the view ids so the click listeners below can recover the
			// tapped photo with v.getId().
			holder.thumbnail.setId(position);
			// The placeholder is shown first so a recycled cell does not keep the previous photo's
			// thumbnail while the new one loads.
			holder.thumbnail.setImageBitmap(thumbnailPlaceholder);
			holder.checkBox.setId(position);
			// The thumbnail task compares this value when it finishes to tell whether the cell
			// still shows the same position.
			holder.position=position;					
			holder	.checkBox
					.setVisibility(selectMode ? View.VISIBLE
							: View.GONE);	
			// The check state is restored from selectedItems because a recycled checkbox still
			// carries the state of the position it showed before.
			holder.checkBox.setChecked(selectedItems[position]);
			holder.thumbnail.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
						
						int id=v.getId();					
						// With viewWithDefaultApp the file goes to FileScanner with this activity
						// as listener, and onFileScanned then opens the returned Uri in an
						// external viewer.
						if(viewWithDefaultApp){
							final File f=photoFiles.get(id);
							// A photo removed from disk since the last listing only produces a
							// toast.
							if(!f.exists()){
		                        Toast.makeText(GalleryActivity.this,CoreStrings.getString(R.string.file_deleted), Toast.LENGTH_LONG).show();
		                		return;
		        			}
							
							new FileScanner(GalleryActivity.this, f, GalleryActivity.this);
						}else{						
							if(!photoFiles.get(id).exists()){
		                        Toast.makeText(GalleryActivity.this,CoreStrings.getString(R.string.file_deleted), Toast.LENGTH_LONG).show();
		                		return;
		        			}
							Class<?> viewerClass;
							try {
								// The viewer activity is loaded by class name at run time, and if
								// that class cannot be found the tap only prints a stack trace.
								// The tapped index is passed as a string, e.g. "7".
								viewerClass = Class.forName("com.garretra.camera.ViewImagesActivity");
								Intent intent=new Intent(GalleryActivity.this,viewerClass);
								intent.putExtra("directoryUseUri", directoryUseUri);
								intent.putExtra("directoryUri", directoryUri);
								intent.putExtra("directory", directory);
								intent.putExtra("currentItem", id+"");
								startActivity(intent);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
			});
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Each check adds one to selectedCount and each uncheck subtracts one. The
					// delete, share and email actions test that count before acting.
					selectedItems[v.getId()]=holder.checkBox.isChecked();
					if(holder.checkBox.isChecked()){
						++selectedCount;
					}else{
						--selectedCount;
					}
				}
			});
			final File photo=photoFiles.get(position);
			// A new task starts on every bind, including rebinds of recycled cells, and its holder
			// field comes from the execute argument.
			AsyncTask<ViewHolder, Integer, Bitmap>                 
	 		thumbnailTask = new AsyncTask<ViewHolder, Integer, Bitmap>() {   
	      
	            private ViewHolder holder;  



				protected Bitmap doInBackground(ViewHolder... holders) {
	            	
	            	holder=holders[0];
	            	// Thumbnails are cached under the photo's file name, so a later bind of the
	            	// same photo reads the small JPEG instead of decoding the full image.
	            	File dest=new File(thumbnailDir,photo.getName());
	            	Bitmap bitmap;
	            	if(dest.exists()){
	            		bitmap=FileUtils.loadBitmap(dest.getAbsolutePath());
	            	}else{
	            		// On a cache miss the photo is decoded at thumbnailSize and saved at JPEG
	            		// quality 60 before it is returned.
	            		bitmap=BitmapUtils.decodeThumbnail(photo.getAbsolutePath(), thumbnailSize);
		            	FileUtils.saveBitmapAsJpeg(dest.getAbsolutePath(), bitmap,60);
		            	DebugLog.logError(logTag, "Thumbnail created for "+dest.getAbsolutePath());
	            	}
					return bitmap;
	            }
	            
	            @Override
	            protected void onPostExecute(Bitmap result) {
	                super.onPostExecute(result);                 
	                // A cell bound to another position since keeps its own thumbnail.
	                if(result!=null&&holder.position==position){
	                	holder.thumbnail.setImageBitmap(result);
	                }
	            }

	        }; 
	        
			// The result is applied on the UI thread in onPostExecute.
			thumbnailTask.execute(holder);
	        
			return convertView;
		}
	
		

	}
	/**
	 * Holds a cell's views in its tag, along with the position currently bound, which the
	 * thumbnail task checks.
	 */
	class ViewHolder{
		ImageView thumbnail;
		CheckBox	checkBox;
		int position;
	}
	/**
	 * Set only when directoryUseUri is true. The delete task then removes files through this tree
	 * instead of through java.io.File.
	 */
	private android.support.v4.provider.DocumentFile documentDirectory; 
	private static  String logTag="GalleryActivity";
	private ArrayList<File> photoFiles;
	private File thumbnailDir;
	private GridView gridView;
	private boolean showAds=false;
	
	private String adsId="";
	AdView adView;
	private boolean selectMode=false;
	private int selectedCount=0;
	private boolean deleting=false;
	private boolean viewWithDefaultApp=false;
	private String directory;
	private boolean directoryUseUri=false;
	private String directoryUri;
	/**
	 * Static, so it is shared by all instances and replaced on each onCreate.
	 */
	private static Bitmap thumbnailPlaceholder;
	/**
	 * Thumbnail edge in pixels. It starts at 300, which is also the floor when onCreate recomputes
	 * it from the display.
	 */
	private int thumbnailSize=300;
	/**
	 * First visible grid position, saved in onPause and restored by loadPhotos.
	 */
	private int scrollPosition=0;
	private PhotoAdapter photoAdapter;
	private ProgressBar progressBar;
	/**
	 * Parallel to photoFiles, index for index, and reallocated only when the listing is non-empty.
	 */
	private boolean[] selectedItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_gallery);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The launching intent must carry extras, since getExtras is dereferenced directly.
        directory=getIntent().getExtras().getString("directory");
        showAds=getIntent().getExtras().getBoolean( "showAds",false);        
        viewWithDefaultApp=getIntent().getExtras().getBoolean( "viewWithDefaultApp",false);        
        directoryUseUri=getIntent().getBooleanExtra("directoryUseUri",false);
        directoryUri=getIntent().getExtras().getString("directoryUri");
        if(directoryUseUri){
        	documentDirectory=android.support.v4.provider.DocumentFile.fromTreeUri(this, Uri.parse(directoryUri));
        }
		//clean old thumbnails
        thumbnailDir=new File(getFilesDir(),NameEncoder.encode(directory));
        // The folder named from the directory alone is emptied and removed, and a null listFiles
        // result is skipped.
        if(thumbnailDir.exists()){
        	File[] oldThumbnails=thumbnailDir.listFiles();
			if(oldThumbnails!=null&&oldThumbnails.length>0){
				for(int i=0;i<oldThumbnails.length;i++){
					oldThumbnails[i].delete();
				}
			}
			thumbnailDir.delete();
        }
        // Thumbnails for this directory live in a folder named from the directory plus "Gallery".
        thumbnailDir=new File(getFilesDir(),NameEncoder.encode(directory+"Gallery"));
        if(!thumbnailDir.exists()){
        	thumbnailDir.mkdir();
        }

        	        
        // The banner is added to layoutAds only when showAds is set, using the unit id from the
        // "adsID" extra. Otherwise adView stays null and the pause and resume calls skip it.
        if(showAds){	     	    	   		
        	adsId=getIntent().getExtras().getString("adsID");
        	adView=new AdView(this);
        	adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adsId);  
            LinearLayout adsLayout=(LinearLayout) findViewById(R.id.layoutAds);
            adsLayout.addView(adView);           
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adView.loadAd(adRequest);
		}
         progressBar=(ProgressBar) findViewById(R.id.progressBarWait);
         progressBar.setVisibility(View.GONE);
         
         DisplayMetrics dm=BitmapUtils.getDisplayMetrics(this);           		         
     	 // One third of the display's shorter side, never below 300. For example, 1080x1920 gives
     	 // 360, and 720x1280 gives 240, which is raised to 300.
     	 thumbnailSize=Math.min(dm.widthPixels, dm.heightPixels)/3;
     	 thumbnailSize=Math.max(300, thumbnailSize);  
  
     	 thumbnailPlaceholder=BitmapFactory.decodeResource(getResources(), R.drawable.grey);
     	 // The grey placeholder is enlarged only when it is narrower than thumbnailSize, and the
     	 // ratio is passed as a float, e.g. 360/120 = 3.0.
     	 if(thumbnailSize>thumbnailPlaceholder.getWidth()){
     		thumbnailPlaceholder=BitmapUtils.transformBitmap(thumbnailPlaceholder, 0f, ((float)thumbnailSize)/thumbnailPlaceholder.getWidth(), true);
     	 }
     
        

	}
	/**
	 * Runs on every onResume, so changes made elsewhere appear on return. A null listing leaves
	 * the previous list and adapter in place.
	 */
	private void loadPhotos(){
		 	     
		 File[] fileList=FileUtils.listJpegFiles(new File(directory));
		 if(fileList!=null){
			photoFiles=new ArrayList<File>();
			for(int i=0;i<fileList.length;i++){
				photoFiles.add(fileList[i]);
			}
			if(photoFiles.size()!=0)
			 selectedItems=new boolean[photoFiles.size()];
			gridView=(GridView) findViewById(R.id.PhoneImageGrid);
			photoAdapter=new PhotoAdapter();
			gridView.setAdapter(photoAdapter);
			// Checks are cleared on each reload because old indices may not match the new listing.
			selectedCount=0;
			// Clamps the restored scroll position to the last cell, e.g. 40 saved with 30 photos
			// gives 29.
			gridView.setSelection(Math.min(scrollPosition,gridView.getCount()-1));
		 }
	}
	
	 @Override
	public void finish() {
		// Prunes the cache while photoFiles still holds the latest listing, before the activity
		// closes.
		deleteStaleThumbnails();
		super.finish();
	}
	@Override
	public void onResume() {
		super.onResume();
		loadPhotos();		
		 if(adView!=null)
			        adView.resume();
	}
	
	@Override
	public void onPause() {
		 if(adView!=null)
			 adView.pause();
		 if(gridView!=null)
			 scrollPosition=gridView.getFirstVisiblePosition();
		 super.onPause();
	}
	private void deleteStaleThumbnails(){
		// A cached thumbnail is kept only if a listed photo has the same name, so with no list
		// loaded every cached thumbnail is removed.
		HashSet<String> photoNames=new HashSet<String>();
		for(int i=0;photoFiles!=null&&i<photoFiles.size();i++){
			photoNames.add(photoFiles.get(i).getName());
		}
		File[] thumbnails=thumbnailDir.listFiles();
		for(int i=0;thumbnails!=null&&i<thumbnails.length;i++){
			if(!photoNames.contains(thumbnails[i].getName())){
				thumbnails[i].delete();
				
				DebugLog.logError(logTag, thumbnails[i].getAbsolutePath()+"deleted.");
			}
		}
	}
	// Looks up the MediaStore id of the image at the given path
	private String findMediaId(String path){
		String mediaId=null;
		ContentResolver cr = getContentResolver();
		String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};
		String selection=MediaStore.Images.ImageColumns.DATA + " = ?";
		// Only the row with this exact path matches, and null comes back when none does.
		String[] selectionArgs=new String[]{path};
		Cursor cursor = cr.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,selection,selectionArgs, null);
		
		// Only the first matching row's id is read.
		if(cursor.moveToNext()){
			mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
		}
		cursor.close();
		return mediaId;
	}
	public void delete(View view){
		if(gridView==null)
			return;
		if(selectedCount<=0){
			Toast.makeText(this, R.string.no_photo_selected, Toast.LENGTH_SHORT).show();
			return;
		}
		// The literal "13" in the confirmation text is replaced by the count, so 4 selected photos
		// put "4" in its place, and the listener runs the deletion.
		new DialogHelper(GalleryActivity.this).showDialogWithOk(null, CoreStrings.getString(R.string.delete_multiple_photos).replace("13", "" + selectedCount), CoreStrings.getString(android.R.string.ok), CoreStrings.getString(android.R.string.cancel), new DialogInterface.OnClickListener(){ 

			
			public void onClick(DialogInterface dialog, int which) {					
				// deleting stays true from execute until onPostExecute, so another confirmation or
				// a back press during that time is ignored.
				if(deleting)
					return;
				
				AsyncTask<Void, Void, Void> deletePhotos=new AsyncTask<Void, Void, Void>(){
					private HashSet<File> deletedFiles=new HashSet<File>();

					@Override
					protected void onPreExecute() {
						progressBar.setVisibility(View.VISIBLE);
						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... params) {
						// Runs off the UI thread and reads photoFiles and selectedItems while the
						// grid still shows them. The list itself changes only in onPostExecute.
						if(photoFiles!=null){
							for(int i=0;i<photoFiles.size();i++){
								if(selectedItems[i]){
									
									// The media row for the path is removed if one exists, and
									// then the file is deleted through the document tree or
									// through java.io.File.
									String mediaId=findMediaId(photoFiles.get(i).getAbsolutePath());
									if(mediaId!=null){
							            Uri deleteUri = ContentUris.withAppendedId( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId));
							            getContentResolver().delete(deleteUri, null, null);
									}
									if(GalleryActivity.this.directoryUseUri){
										// findFile looks the name up among the tree root's
										// children.
										android.support.v4.provider.DocumentFile f=documentDirectory.findFile(photoFiles.get(i).getName());
										if(f!=null&&f.exists()){
											f.delete();
										}
									}else{
										photoFiles.get(i).delete();
									}								
									// Every selected file is recorded for removal from the list,
									// and its flag is cleared.
									deletedFiles.add(photoFiles.get(i));															
									selectedItems[i]=false;
								}
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// Removal happens after the loop, on the UI thread that binds the grid,
						// so indices stay aligned with selectedItems while iterating.
						for(File f: deletedFiles){
							photoFiles.remove(f);
						}
						 // A fresh array is all false, matching the shrunken list, so the count is 0.
						 if(photoFiles.size()!=0)
							 selectedItems=new boolean[photoFiles.size()];
						 selectedCount=0;
						progressBar.setVisibility(View.GONE);
						// Cells redraw against the shortened list, and deleting is cleared last.
						photoAdapter.notifyDataSetChanged();
						deleting=false;
					}
					
				};
				
				deleting=true;
		        deletePhotos.execute();
		       
			}
		
		});

	}
	/**
	 * Toggles select mode and sets a new adapter so every cell rebinds with its checkbox shown or
	 * hidden, keeping the first visible position. Leaving select mode clears all checks and hides
	 * the select-all button.
	 */
	public void select(View v){
		if(gridView==null)
			return;
		selectMode=!selectMode;
		int pos=gridView.getFirstVisiblePosition();
		gridView=(GridView) findViewById(R.id.PhoneImageGrid);
		photoAdapter=new PhotoAdapter();
		gridView.setAdapter(photoAdapter);
		gridView.setSelection(pos);
		
		ImageButton selectAllButton=(ImageButton) findViewById(R.id.buttonSelectAll);
		if(!selectMode){					
			selectedCount=0;
			for(int i=0;selectedItems!=null&&i<selectedItems.length;i++){
				selectedItems[i]=false;
			}
			selectAllButton.setVisibility(View.GONE);
		}else{
			selectAllButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void selectAll(View v){
		if(gridView==null||selectedItems==null)
			return;
		selectMode=true;
		// Every photo counts as checked, e.g. 12 photos give a selectedCount of 12, and the
		// adapter is rebuilt so each checkbox shows the change.
		selectedCount=selectedItems.length;
		for(int i=0;i<selectedItems.length;i++){
			selectedItems[i]=true;
		}
		
		int pos=gridView.getFirstVisiblePosition();
		gridView=(GridView) findViewById(R.id.PhoneImageGrid);
		photoAdapter=new PhotoAdapter();
		gridView.setAdapter(photoAdapter);
		gridView.setSelection(pos);
	}
	/**
	 * Returns file Uris of the checked photos in grid order, or an empty list when nothing is
	 * loaded.
	 */
	private ArrayList<Uri> getSelectedUris(){
		ArrayList<Uri> uris=new ArrayList<Uri>();
		if(photoFiles!=null){
			for(int i=0;i<photoFiles.size();i++){
				if(selectedItems[i]){
					uris.add(Uri.fromFile(photoFiles.get(i)));
				}
			}
		}
		return uris;
	}
	public void share(View v){
		if(gridView==null)
			return;
		if(selectedCount<=0){
			Toast.makeText(this, R.string.no_photo_selected, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent shareIntent = new Intent();
		// Sends all checked photos at once, typed image/jpeg, through a chooser.
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, getSelectedUris());
		shareIntent.setType("image/jpeg");
		startActivity(Intent.createChooser(shareIntent,  CoreStrings.getString(R.string.share_photos)));
	}
	 public void email(View v){
		 if(gridView==null)
			return;
		if(selectedCount<=0){
			Toast.makeText(this, R.string.no_photo_selected, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		ArrayList<Uri> uris = getSelectedUris();
		// Address, subject and body are left empty. The message/rfc822 type aims the chooser at
		// mail apps, and if no handler exists a toast is shown instead.
		shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "");
		
	    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	    shareIntent.setType("message/rfc822");
	    try {
	    	startActivity(Intent.createChooser(shareIntent, CoreStrings.getString(R.string.email)+"..."));
	
	    } catch (ActivityNotFoundException ex) {
	        Toast.makeText(this, CoreStrings.getString(R.string.email_not_available), Toast.LENGTH_SHORT).show();
	    }
	}
	@Override
	public void onBackPressed() {
		 // Back is ignored while a delete task runs.
		 if(!deleting){
			 super.onBackPressed();
		 }
	}

	@Override
	public void onFileScanned(String path, Uri uri) {
		// The FileScanner callback opens the scanned Uri with any app that views images.
		Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        startActivity(intent);
		
	}

}
