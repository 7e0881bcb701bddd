/*
 * Shows the about screen: a six-row menu list and a version label. MenuAdapter draws each row's
 * icon and text from its position and AppConfig.audioLocked. The click listener set up in
 * setupMenu maps the same positions to actions: store listing, social page, email, publisher
 * search, website and share. Row order must therefore stay in step between the two. onCreate locks
 * portrait orientation, hides the action bar, wires the menu and then fills the version label from
 * the package manager.
 */
package com.garretra.videotimestamp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.utility.ShareUtils;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;

public class AboutUsActivity extends AppCompatActivity {
	private ListView menuListView;
	private TextView versionNameView;
	
	
	/**
	 * Inflates the layout into a View with no parent and hands that view to the superclass,
	 * instead of passing the resource id on.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	/**
	 * Needs menuListView to be assigned first, since it dereferences that field. Click positions
	 * here match the rows drawn by MenuAdapter.getView. The trial and full branches differ only in
	 * the package id shared at position 5.
	 */
	private void setupMenu()
	{	
		MenuAdapter adapter = new MenuAdapter();
		menuListView.setAdapter(adapter);
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// trial build: first item upgrades to the paid app
				if (AppConfig.audioLocked == true) {
					
					// Opens the store listing with the market: scheme first. If no installed app
					// handles it, ActivityNotFoundException switches to the web store page. The
					// trial "upgrade" row and the full "rate" row both lead here.
					if (position == 0) {
						try {
							Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.garretra.videotimestamp"));
				    		startActivity(in);
						} catch (ActivityNotFoundException e) {
							Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.garretra.videotimestamp"));
				    		startActivity(in);
						}
					}else if	(position == 1)
			        { 
			        	Intent intent =
			        	    new Intent(Intent.ACTION_VIEW)
			        	        .setData(Uri.parse("http://www.facebook.com/examplestudio"));
			        	startActivity(intent);  
			        } else if (position == 2)
			        {
			        	// ACTION_SEND with type message/rfc822 targets email apps. The recipient
			        	// goes in a one-element array because EXTRA_EMAIL takes a String[].
			        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
			        	 
			        	emailIntent.setType("message/rfc822") ;
			        	 
			        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{"admin@examplestudio.example"});
			        	
			        	// If no app can take the intent, a short toast is shown instead of the
			        	// chooser.
			        	try {
			        		startActivity(Intent.createChooser(emailIntent, CoreStrings.get(R.string.email)));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(AboutUsActivity.this, 
									CoreStrings.get(R.string.email_not_available), Toast.LENGTH_SHORT).show();
						}
			        	
			        }
					else if (position == 3) { 
						
				    	try {
							// Same market-then-web fallback as position 0, here for a publisher
							// search rather than one app.
							Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleStudio"));
				    		startActivity(in);
						} catch (ActivityNotFoundException e) {
							Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio"));
				    		startActivity(in);
						}
					} else if(position == 4)
	 		        { 
	 		        	Intent intent =
	 		        	    new Intent(Intent.ACTION_VIEW)
	 		        	        .setData(Uri.parse("http://www.examplestudio.example"));
	 		        	startActivity(intent);  
	 		        }
	 		       else if(position == 5)
	 		        { 
	 		        	 // Shares the trial package id; the full branch below shares the full one.
	 		        	 ShareUtils.shareApp(AboutUsActivity.this, "com.garretra.videotimestamp.trial");
	 		        }

					
				} else {
					
					// Full-version branch: the same actions as the trial branch, except the
					// package id at position 5.
					if (position == 0) {
						try {
							Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.garretra.videotimestamp"));
				    		startActivity(in);
						} catch (ActivityNotFoundException e) {
							Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.garretra.videotimestamp"));
				    		startActivity(in);
						}
					}else if	(position == 1)
			        { 
			        	Intent intent =
			        	    new Intent(Intent.ACTION_VIEW)
			        	        .setData(Uri.parse("http://www.facebook.com/examplestudio"));
			        	startActivity(intent);  
			        } else if (position == 2)
			        {
			        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
			        	 
			        	emailIntent.setType("message/rfc822") ;
			        	 
			        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{"admin@examplestudio.example"});
			        	
			        	try {
			        		startActivity(Intent.createChooser(emailIntent, CoreStrings.get(R.string.email)));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(AboutUsActivity.this, 
									CoreStrings.get(R.string.email_not_available), Toast.LENGTH_SHORT).show();
						}
			        	
			        }
					else if (position == 3) { 
						
				    	try {
							Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleStudio"));
				    		startActivity(in);
						} catch (ActivityNotFoundException e) {
							Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio"));
				    		startActivity(in);
						}
					} else if(position == 4)
	 		        { 
	 		        	Intent intent =
	 		        	    new Intent(Intent.ACTION_VIEW)
	 		        	        .setData(Uri.parse("http://www.examplestudio.example"));
	 		        	startActivity(intent);  
	 		        }
	 		       else if(position == 5)
	 		        { 
	 		        	 ShareUtils.shareApp(AboutUsActivity.this, "com.garretra.videotimestamp");
	 		        }

					
				}
				
			}
			
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// Fixes the screen to portrait whatever the device rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		getSupportActionBar().hide();
		
		menuListView = (ListView)findViewById(R.id.listViewMenus);
		
		// Called only after menuListView has been found, as setupMenu requires.
		setupMenu();
		
		versionNameView = (TextView)findViewById(R.id.versionName);
		
		PackageInfo pInfo;
		try {
			// Looks up this app's own package to read versionName. Example: a versionName of 2.1
			// gives "<app name> 2.1", using the trial app name while audioLocked is set.
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			
			if (AppConfig.audioLocked == true) {
				versionNameView.setText(CoreStrings.get(R.string.video_timestamp_app_name_trial) + " " + pInfo.versionName);
			} else {
				versionNameView.setText(CoreStrings.get(R.string.video_timestamp_app_name) + " " + pInfo.versionName);
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the label keeps whatever text the layout gives it.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Fixed six-row adapter whose rows carry no data object, so getItem and getItemId both return
	 * the position itself.
	 */
	public class MenuAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		public MenuAdapter()
		{
			inflater = (LayoutInflater)AboutUsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// Must match the six positions handled in getView and the click listener. A higher
			// count would draw rows left with the layout's default text and icon.
			return 6;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every call, with no parent attached.
			View itemView = inflater.inflate(R.layout.menu_item2, null);
			ImageView image = (ImageView)itemView.findViewById(R.id.imageMenu);
			TextView name = (TextView)itemView.findViewById(R.id.textViewName);
			
			// The two builds differ only at position 0: trial shows an upgrade entry, full shows a
			// rate entry. Positions 1 to 5 are the same.
			if (AppConfig.audioLocked == true) {
				if (position == 0) {
					name.setText(CoreStrings.get(R.string.upgrade));
					image.setImageResource(R.drawable.ic_upgrade);
				} else if (position == 1) {
					
					name.setText(CoreStrings.get(R.string.like));
					image.setImageResource(R.drawable.ic_like);
					
				} else if (position == 2) {
					
					name.setText(CoreStrings.get(R.string.contact));
					image.setImageResource(R.drawable.ic_email);
					
				} else if (position == 3) {
					
					name.setText(CoreStrings.get(R.string.otherApps));
					image.setImageResource(R.drawable.ic_other_apps);
					
				} else if (position == 4) {
					
					// Row 4 uses a literal label rather than a string resource, so it does not
					// follow the locale.
					name.setText("examplestudio.example");
					image.setImageResource(R.drawable.ic_ascend_apps);
					
				}  else if (position == 5) {
					
					name.setText(CoreStrings.get(R.string.share_app));
					image.setImageResource(R.drawable.ic_share);
					
				}
				
			} else {
				if (position == 0) {
					
					name.setText(CoreStrings.get(R.string.rate));
					image.setImageResource(R.drawable.ic_star);
					
				} else if (position == 1) {
					
					name.setText(CoreStrings.get(R.string.like));
					image.setImageResource(R.drawable.ic_like);
					
				} else if (position == 2) {
					
					name.setText(CoreStrings.get(R.string.contact));
					image.setImageResource(R.drawable.ic_email);
					
				} else if (position == 3) {
					
					name.setText(CoreStrings.get(R.string.otherApps));
					image.setImageResource(R.drawable.ic_other_apps);
					
				} else if (position == 4) {
					
					name.setText("examplestudio.example");
					image.setImageResource(R.drawable.ic_ascend_apps);
					
				}  else if (position == 5) {
					
					name.setText(CoreStrings.get(R.string.share_app));
					image.setImageResource(R.drawable.ic_share);
					
				}
			}
			
			return itemView;
		}
		
	}

}
