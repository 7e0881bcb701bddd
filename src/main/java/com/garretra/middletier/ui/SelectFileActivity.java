/*
 * Lets the user browse folders from a root directory and pick one file, whose absolute path is
 * returned to the caller. The caller passes labels, an optional extension filter and an optional
 * root through the extra keys below. onCreate wires the list, back, select and cancel controls
 * around the shared currentDir and selectedFile. listDirectory rebuilds files and sets a new
 * FileAdapter each time the folder changes, and select is enabled only while a file is chosen.
 */
package com.garretra.middletier.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garretra.middletier.R;
import com.garretra.middletier.utility.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class SelectFileActivity extends Activity {

	/**
	 * Intent extra keys used by callers, and extraSelectedFile also names the result path.
	 */
	public static String extraExtension="extension";
	public static String extraSelectedFile="selectedFile";
	public static String extraTitle="title";
	public static String extraSelect="select";
	public static String extraCancel="cancel";
	public static String extraRootDirectory="root directory";

	private ListView listView;

	private ArrayList<File> files;

	private String currentDir;
	private File selectedFile;
	
	/**
	 * Default root when no extraRootDirectory is given, and onCreate applies the same fallback.
	 */
	private String rootDir=Environment.getExternalStorageDirectory().getAbsolutePath();
	private String extensionFilter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_select_file);
		
		// getExtras is dereferenced directly, so the caller must supply extras.
		extensionFilter=getIntent().getExtras().getString(extraExtension);
		String title=getIntent().getExtras().getString(extraTitle);
		String selectText=getIntent().getExtras().getString(extraSelect);
		String cancelText=getIntent().getExtras().getString(extraCancel);
		rootDir=getIntent().getExtras().getString(extraRootDirectory);
		if(rootDir==null)
			rootDir=Environment.getExternalStorageDirectory().getAbsolutePath();
	
		final TextView fileNameView=(TextView) findViewById(R.id.textViewFileName);
		TextView selectLabel=(TextView) findViewById(R.id.textViewSelect);
		final ImageButton backButton =(ImageButton) findViewById(R.id.imageButtonBack);
		final Button selectButton=(Button) findViewById(R.id.selectBtn);
		Button cancelButton=(Button) findViewById(R.id.cancelBtn);
		selectLabel.setText(title);
		selectButton.setText(selectText);
		cancelButton.setText(cancelText);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Moves up one level, and getParent returns null at the file system top, where
				// nothing changes. The back button hides once currentDir equals rootDir as a
				// string.
				String dir=new File(currentDir).getParent();
				if(dir!=null){
					currentDir=dir;
					listDirectory(currentDir);	
					fileNameView.setText(currentDir);
					if(currentDir.equals(rootDir)){
						backButton.setVisibility(View.GONE);
					}
				}
				// Any navigation drops the file choice, so select stays off until a file is tapped
				// again.
				selectButton.setEnabled(false);
			}
		});
		backButton.setVisibility(View.GONE);
		currentDir=rootDir;
		fileNameView.setText(currentDir);
		listView = (ListView) findViewById(R.id.fileListView);
		
		listDirectory(currentDir);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Tapping a directory enters it and shows the back button. Tapping a file selects
				// it and shows its full path.
				selectedFile = files.get(position);
		
				if (selectedFile.isDirectory()) {
					currentDir = selectedFile.getAbsolutePath();
					fileNameView.setText(currentDir);
					listDirectory(currentDir);
					backButton.setVisibility(View.VISIBLE);
					selectButton.setEnabled(false);
				}else{
					fileNameView.setText(selectedFile.getAbsolutePath());
					selectButton.setEnabled(true);
				}
			}
		});
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// The chosen path travels under extraSelectedFile with RESULT_OK.
				intent.putExtra(SelectFileActivity.extraSelectedFile, selectedFile.getAbsolutePath());	
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();			
				// Cancel returns an empty intent with RESULT_CANCELED.
				setResult(RESULT_CANCELED,intent);
				finish();
			}
		});
		selectButton.setEnabled(false);
	}

	
	/**
	 * Rebuilds files from the directory's children in the order left by FileUtils.sortByName. Each
	 * call sets a new adapter, so the list always shows the current folder.
	 */
	private void listDirectory(String directory) {
		File dir = new File(directory);
		File[] childFiles = dir.listFiles();
		FileUtils.sortByName(childFiles);
		this.files = new ArrayList<File>();
		for (int i = 0; childFiles != null && i < childFiles.length; i++) {
			// A directory is listed only if its name has no dot. This leaves out hidden folders.
			if (childFiles[i].isDirectory()&&childFiles[i].getName().indexOf(".")<0) {
				this.files.add(childFiles[i]);
			}else if(!childFiles[i].isDirectory()){
				if(extensionFilter==null){
					this.files.add(childFiles[i]);
				}else{
					// Compared ignoring case, so with a filter of "txt" a file whose extension
					// comes back as "TXT" is kept.
					if(FileUtils.getExtension(childFiles[i].getAbsolutePath()).equalsIgnoreCase(extensionFilter)){
						this.files.add(childFiles[i]);						
					}
				}
				
			}
		}
		FileAdapter fileAdapter=new FileAdapter();
		listView.setAdapter(fileAdapter);
	}

	public class FileAdapter extends BaseAdapter{	
		private LayoutInflater	inflater;

		public FileAdapter() {
			inflater = (LayoutInflater) SelectFileActivity.this.getSystemService (Context.LAYOUT_INFLATER_SERVICE);//get the LayoutInflater
		}
		
		public int getCount() {
			return files.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated on every call without reusing convertView. Files get the file
		 * icon, and folders keep the layout's default image.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = inflater.inflate(R.layout.folder_item, null);
			TextView tv=(TextView)v.findViewById(R.id.textViewFolderName);
			tv.setText(files.get(position).getName());
			if(files.get(position).isFile()){
				ImageView iv=(ImageView)v.findViewById(R.id.folderImage);
				iv.setImageResource(R.drawable.ic_file);
			}
			
			return v;
		}
	
	}

}
