/*
 * Lists stamped videos from the device's media store. A CursorLoader asks MediaStore for external
 * videos whose path matches "_AAVTS", newest id first. LoadVideosTask walks the cursor off the
 * main thread, keeps only mp4 paths that contain the marker, fills paths and ids, shows them
 * through VideoListAdapter and destroys the loader. Each row shows a micro thumbnail and the path,
 * and tapping the thumbnail opens the file in any viewer for video/mp4. The cursor stays in a
 * field until the activity finishes.
 */
package com.garretra.videotimestamp;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.videotimestamp.resources.R;

import java.util.ArrayList;

public class ViewVideosActivity extends AppCompatActivity implements
LoaderManager.LoaderCallbacks {
	private Cursor cursor;
	private String paths[];
	private long ids[];
	private VideoListAdapter adapter;
	private ProgressBar progressBar;
	private static int LOADER_ID=1014;
	/**
	 * The default 96 is replaced in onCreate by 48 dp converted to pixels.
	 */
	private int thumbSize=96;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_video);	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getSupportActionBar().hide();
		thumbSize=(int) BitmapUtils.dpToPx(48,this);
		progressBar = (ProgressBar) findViewById(R.id.progressBarWait);
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
	    	String[] media_columns = new String[]{"_data", "_id"};
	    	// In LIKE an underscore matches any single character, so this can also return paths
	    	// such as xAAVTS; doInBackground narrows the result with an exact check.
	    	String[] args = new String[]{ "%_AAVTS%"};
		return new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				media_columns, "_data like ? ", args, "_id DESC");
		}

		@Override
		public void onLoadFinished(Loader loader, Object data) {
			onCursorLoaded(loader,(Cursor)data);
		
	    }

	    @Override
	    public void onLoaderReset(Loader loader) {

	    }

	    
	/**
	 * The cursor is kept in a field because the background task reads it and onDestroy closes it.
	 */
	public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor cursor){
		this.cursor=cursor;
		new LoadVideosTask().execute();
	}

	private class LoadVideosTask extends
	AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
	          int column_index_id = cursor.getColumnIndex(MediaStore.Video.Media._ID);
	          int column_index_data = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

	          ArrayList<String> pathList = new ArrayList<String>();
	          ArrayList<Long> idList = new ArrayList<Long>();
	          int i=0;
	          int count=0;
	          int totalCount=cursor.getCount();
	          //uses columns _id,path
	          long id;
	          String path;
	          while(i<totalCount){
	        	  cursor.moveToPosition(i);
	        		id = cursor.getLong(column_index_id);
	        		path = cursor.getString(column_index_data);
	        		String ext=FileUtils.getExtension(path);
	        		// The path must contain the exact "_AAVTS" text and have an mp4 extension,
	        		// ignoring case, so other formats the query returns are skipped.
	        		if((path.indexOf("_AAVTS")>=0)&&(ext.equalsIgnoreCase("mp4"))){
	        			pathList.add(path);
	        			idList.add(id);
	        			count++;
	        		}
	        	i++;
	          }
	          // The arrays are sized to the match count and filled from the lists, keeping the
	          // newest-first order of the query.
	          paths = new String[count];
	          ids = new long[count];
	          for(i=0;i<paths.length;i++){
	        	  paths[i]=pathList.get(i);
	        	  ids[i]=idList.get(i);
	          }
	          
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showVideos(result);
		}

		protected void showVideos(Void result) {
			progressBar.setVisibility(View.GONE);
			ListView listView = (ListView) findViewById(R.id.listViewVideos);
			adapter = new VideoListAdapter(paths,ids);
			listView.setAdapter(adapter);
			// Destroying the loader after the list is shown stops later MediaStore changes from
			// loading the list again.
			getLoaderManager().destroyLoader(LOADER_ID);
		}
	}

	
	public class VideoListAdapter extends BaseAdapter {
		private String[] paths;
		private long[] ids;
	    /**
	     * Initialized from the enclosing activity, so the adapter can only be built while the
	     * activity exists.
	     */
	    private LayoutInflater inflater= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    public VideoListAdapter(String[] paths,long[] ids){
	    	this.paths=paths;
	    	this.ids=ids;
	    }
		
		@Override
		public int getCount() {
			return paths.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			// Inflated rows keep their views in a ViewHolder tag, so a recycled row skips the
			// findViewById lookups.
			if(v==null){
				holder = new ViewHolder();
				v=inflater.inflate(R.layout.gallery_item3, null);
				holder.thumbImage=(ImageView)v.findViewById(R.id.thumbImage);
				holder.pathText=(TextView)v.findViewById(R.id.textViewPath);
				v.setTag(holder);
			}else{
				holder = (ViewHolder)v.getTag();
			}
			// The view id is replaced by the position so that the click handler can read the row
			// from the view. Recycled rows still reach the image through the holder, not through
			// its id.
			holder.thumbImage.setId(position);
			// The micro thumbnail is fetched by MediaStore id on each bind and may be null.
			Bitmap bm=MediaStore.Video.Thumbnails.getThumbnail( 
					getApplicationContext().getContentResolver(), ids[position],  
					MediaStore.Video.Thumbnails.MICRO_KIND, null);
			if(bm!=null){
				Bitmap scaled;
				// Only thumbnails narrower than thumbSize are stretched to a square of thumbSize.
				// Example: with thumbSize 144, a 96-pixel micro thumbnail becomes 144x144, and
				// wider ones are shown as they are.
				if(bm.getWidth()<thumbSize)
					scaled = Bitmap.createScaledBitmap(bm, thumbSize, thumbSize, false);
				else
					scaled = bm;
				holder.thumbImage.setImageBitmap(scaled);
			}else
				holder.thumbImage.setImageBitmap(null);
			holder.pathText.setText(paths[position]);
			holder.position=position;
			holder.thumbImage.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					int position = v.getId();
					String stringPath=paths[position];
				    Intent intent;
			        intent = new Intent();
			        intent.setAction(Intent.ACTION_VIEW);
			        // The stored path is turned into a file URI, and ACTION_VIEW with type
			        // video/mp4 lets any installed player open it.
			        Uri videoUri = Uri.parse("file://"+stringPath);
			        intent.setDataAndType(videoUri, "video/mp4");
			        startActivity(intent); 
				}
				
			});
			return v;
		}
		
	}
	/**
	 * Caches one row's views; position is stored but the click handler reads the view id instead.
	 */
	class ViewHolder {
		ImageView thumbImage;
		TextView pathText;
		int position;
	}

	@Override
	public void finish(){
		super.finish();
	}
	
	@Override
	public void onDestroy(){
		// The cursor is closed only when the activity is finishing, not when it is recreated. Any
		// exception is ignored, including a null cursor when loading never finished.
		if(this.isFinishing()){
			try{
				cursor.close();
			}catch(Exception e){
			}
		}
		super.onDestroy();
	}
	
	
	

}
