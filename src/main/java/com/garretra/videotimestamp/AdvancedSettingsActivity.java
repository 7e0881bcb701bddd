/*
 * Edits overlay settings kept in AppSettings: elapsed-time and frame-counter overlays each with a
 * corner position, a caption with a side position and text, and a video-only flag. onCreate loads
 * every control from AppSettings, then attaches listeners that write changes straight back. It
 * then sets initialized, so programmatic radio checks made while that flag is false are not taken
 * as user edits. Corner values are shared with the stamp position, and isPositionUsed refuses a
 * corner that is already taken. Back is refused while an enabled overlay has no position, and the
 * caption text is saved only at that point.
 */
package com.garretra.videotimestamp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garretra.middletier.ui.PaidVersionDialog;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.settings.AppSettings;

import java.util.Locale;

public class AdvancedSettingsActivity extends AppCompatActivity {
	private CheckBox addElapsedTimeCheckBox;
	private CheckBox addFrameCounterCheckBox;
	private CheckBox addCaptionCheckBox;
	private CheckBox videoOnlyCheckBox;
	
	/**
	 * Corner pickers use 0 lower left, 1 lower right, 2 upper left, 3 upper right and -1 for none.
	 * The caption group uses 0 to 3 for above, below, left and right.
	 */
	private RadioGroup elapsedTimePositionGroup;
	private RadioGroup framePositionGroup;
	private RadioGroup captionPositionGroup;
	
	private EditText captionEditText;
	
	// false while selections are set from code, so listeners ignore those changes
	private boolean initialized = false;
	private TextView frameCounterLabel;
	private TextView elapsedTimeLabel;
	private TextView captionLabel;
	/**
	 * True when the stamp, elapsed-time or frame-counter overlay already sits at this corner; the
	 * caption position is not checked. Example: with the stamp at 1, picking lower right for the
	 * frame counter returns true, so the pick is refused.
	 */
	private boolean isPositionUsed(int position)
	{
		if (AppSettings.getStampPosition() == position ||
				AppSettings.getElapseTimePosition() == position ||
				AppSettings.getFrameCounterPosition() == position)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Stays on screen with a toast while an enabled overlay still has position -1. That value
	 * remains after an overlay is unticked and ticked again until a corner is picked. Otherwise it
	 * saves the caption text if captions are on, then leaves.
	 */
	@Override
	public void onBackPressed() {
		
		if (AppSettings.isAddElapsedTime() && AppSettings.getElapseTimePosition() == -1) {
			Toast.makeText(AdvancedSettingsActivity.this, R.string.select_elapsed_time_position, Toast.LENGTH_SHORT).show();
		} else if (AppSettings.isAddFrameCounter() && AppSettings.getFrameCounterPosition() == -1) {
			Toast.makeText(AdvancedSettingsActivity.this, R.string.select_frame_counter_position, Toast.LENGTH_SHORT).show();
		} else {	
			if (AppSettings.isAddCaption() == true) {
				AppSettings.setCaption(captionEditText.getText().toString());
			}
			super.onBackPressed();
		}
		
	}
	
	/**
	 * Mirrors the stored elapsed-time position in the radio group, and any value outside 0-3
	 * selects None. initialized is cleared around the check so the group's listener skips this
	 * change instead of writing it back or rerunning the conflict test.
	 */
	private void updateElapsedTimePositionSelection()
	{
		initialized = false;
		if (AppSettings.getElapseTimePosition() == 0)	//lower left
		{
			elapsedTimePositionGroup.check(R.id.radioButtonElapsedTimePositionLowerLeft);
		}
		else if (AppSettings.getElapseTimePosition() == 1)	//lower right
		{
			elapsedTimePositionGroup.check(R.id.radioButtonElapsedTimePositionLowerRight);
		}
		else if (AppSettings.getElapseTimePosition() == 2)	//upper left
		{
			elapsedTimePositionGroup.check(R.id.radioButtonElapsedTimePositionUpperLeft);
		}
		else if (AppSettings.getElapseTimePosition() == 3)	//upper right
		{
			elapsedTimePositionGroup.check(R.id.radioButtonElapsedTimePositionUpperRight);
		} else
		{
			elapsedTimePositionGroup.check(R.id.radioButtonElapsedTimePositionNone);
		}
		
		initialized = true;
	}
	
	/**
	 * Same mapping and initialized handling as for elapsed time, applied to the frame-counter
	 * group.
	 */
	private void updateFramePositionSelection()
	{
		initialized = false;
		if (AppSettings.getFrameCounterPosition() == 0)	//lower left
		{
			framePositionGroup.check(R.id.radioButtonFramePositionLowerLeft);
		}
		else if (AppSettings.getFrameCounterPosition() == 1)	//lower right
		{
			framePositionGroup.check(R.id.radioButtonFramePositionLowerRight);
		}
		else if (AppSettings.getFrameCounterPosition() == 2)	//upper left
		{
			framePositionGroup.check(R.id.radioButtonFramePositionUpperLeft);
		}
		else if (AppSettings.getFrameCounterPosition() == 3)	//upper right
		{
			framePositionGroup.check(R.id.radioButtonFramePositionUpperRight);
		} else
		{
			framePositionGroup.check(R.id.radioButtonFramePositionNone);
		}
		
		initialized = true;
	}


	/**
	 * Called only from onCreate, before the caption listener is attached, so it does not clear
	 * initialized. Values outside 0-3 leave the group as the layout set it.
	 */
	private void updateCaptionPositionSelection()
	{
		if (AppSettings.getCaptionPosition() == 0)
		{
			captionPositionGroup.check(R.id.radioButtonCaptionPositionAbove);
		}
		else if (AppSettings.getCaptionPosition() == 1)
		{
			captionPositionGroup.check(R.id.radioButtonCaptionPositionBelow);
		}
		else if (AppSettings.getCaptionPosition() == 2)
		{
			captionPositionGroup.check(R.id.radioButtonCaptionPositionLeft);
		}
		else if (AppSettings.getCaptionPosition() == 3)
		{
			captionPositionGroup.check(R.id.radioButtonCaptionPositionRight);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_advanced_settings);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		getSupportActionBar().hide();
		
		// Keeps the radio listeners inert while the controls are filled from AppSettings below.
		initialized = false;
		
		framePositionGroup = (RadioGroup)findViewById(R.id.radioGroupFramePosition);
		elapsedTimePositionGroup = (RadioGroup)findViewById(R.id.radioGroupElapsedTimePosition);
		captionPositionGroup = (RadioGroup)findViewById(R.id.radioGroupCaptionPosition);
		
		addElapsedTimeCheckBox = (CheckBox)findViewById(R.id.checkBoxAddElapsedTime);
		addFrameCounterCheckBox = (CheckBox)findViewById(R.id.checkBoxAddFrameCounter);
		addCaptionCheckBox = (CheckBox)findViewById(R.id.checkBoxAddCaption);
		
		videoOnlyCheckBox = (CheckBox)findViewById(R.id.checkBoxVideoOnly); 
		
		frameCounterLabel = (TextView)findViewById(R.id.textViewAddFrameCounter);
		elapsedTimeLabel = (TextView)findViewById(R.id.textViewAddElapsedTime);
		captionLabel = (TextView)findViewById(R.id.textViewAddCaption);
		
		captionEditText = (EditText)findViewById(R.id.editTextCaption);
		
		
		// These run before any listener is attached, so they only load state and write nothing
		// back.
		addElapsedTimeCheckBox.setChecked(AppSettings.isAddElapsedTime());
		addFrameCounterCheckBox.setChecked(AppSettings.isAddFrameCounter());
		addCaptionCheckBox.setChecked(AppSettings.isAddCaption());
		videoOnlyCheckBox.setChecked(AppSettings.isRemoveAudio());
		
		updateElapsedTimePositionSelection();
		updateFramePositionSelection();
		updateCaptionPositionSelection();
		
		captionEditText.setText(AppSettings.getCaption());
		

		addElapsedTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (!initialized) return;
				
				AppSettings.setAddElapsedTime(isChecked);
				// The corner picker and its label are shown or hidden together with the checkbox.
				elapsedTimePositionGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				
				elapsedTimeLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				
				if (isChecked == true)
				{
					updateElapsedTimePositionSelection();
				}
				else
				{
					// Unticking frees the corner by storing -1, then shows None in the group.
					// Ticking again keeps -1 until the user picks a corner, which onBackPressed
					// enforces.
					AppSettings.setElapseTimePosition(-1);
					updateElapsedTimePositionSelection();
				}
				
			}
			
		});
		
		addFrameCounterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (!initialized) return;
				
				AppSettings.setAddFrameCounter(isChecked);
				framePositionGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				
				frameCounterLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				
				if (isChecked == true)
				{
					updateFramePositionSelection();
				}
				else
				{
					AppSettings.setFrameCounterPosition(-1);
					updateFramePositionSelection();
				}				
				
			}
			
		});
		
		addCaptionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unlike the other overlay checkboxes, this listener has no initialized guard. The
				// caption text itself is written on exit, not here.
				AppSettings.setAddCaption(isChecked);
				
				captionPositionGroup.setVisibility(AppSettings.isAddCaption()  ? View.VISIBLE : View.GONE);
				captionLabel.setVisibility(AppSettings.isAddCaption() ? View.VISIBLE : View.GONE);
				captionEditText.setVisibility(AppSettings.isAddCaption() ? View.VISIBLE : View.GONE);
				
			}
			
		});
		
		videoOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (AppConfig.audioLocked == true) {
					
					// Resetting the box re-enters here with arg1 false; the dialog is shown only once.
					if (arg1) {
						PaidVersionDialog dialog = new PaidVersionDialog(AdvancedSettingsActivity.this, "com.garretra.videotimestamp");
						dialog.show();
					}
					
					// In the trial the box is forced back to unchecked, and
					// AppSettings.setRemoveAudio is not reached.
					videoOnlyCheckBox.setChecked(false);
				
				} else {
					AppSettings.setRemoveAudio(arg1);
				}
			}
			
		});
		
		elapsedTimePositionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (!initialized) return;
				
				// Each corner choice is first tested with isPositionUsed. On a conflict the group
				// is set back to the stored position and a toast is shown. Example: with the frame
				// counter at 2, tapping upper left here finds 2 in use, so the stored elapsed
				// position stays and the group shows it again.
				if (checkedId == R.id.radioButtonElapsedTimePositionLowerLeft)
				{
					if (isPositionUsed(0))
					{
						updateElapsedTimePositionSelection();
						Toast.makeText(AdvancedSettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
					}
					else
					{
						AppSettings.setElapseTimePosition(0);
					}
				}
				else if (checkedId == R.id.radioButtonElapsedTimePositionLowerRight)
				{
					if (isPositionUsed(1))
					{
						updateElapsedTimePositionSelection();
						Toast.makeText(AdvancedSettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
					}
					else
					{
						AppSettings.setElapseTimePosition(1);
					}
				}
				else if (checkedId == R.id.radioButtonElapsedTimePositionUpperLeft)
				{
					if (isPositionUsed(2))
					{
						updateElapsedTimePositionSelection();
						Toast.makeText(AdvancedSettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
					}
					else
					{
						AppSettings.setElapseTimePosition(2);
					}
				} 
				else if (checkedId == R.id.radioButtonElapsedTimePositionUpperRight)
				{
					if (isPositionUsed(3))
					{
						updateElapsedTimePositionSelection();
						Toast.makeText(AdvancedSettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
					}
					else
					{
						AppSettings.setElapseTimePosition(3);
					}
				} else
				{
					AppSettings.setElapseTimePosition(-1);
				}
				
			}
			
		});
		
		framePositionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (!initialized) return;
				
				if (checkedId == R.id.radioButtonFramePositionLowerLeft)
				{
					if (isPositionUsed(0))
					{
						updateFramePositionSelection();
						Toast.makeText(AdvancedSettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
					}
					else
					{
						AppSettings.setFrameCounterPosition(0);
					}
				}
				else if (checkedId == R.id.radioButtonFramePositionLowerRight)
				{
					if (isPositionUsed(1))
					{
						updateFramePositionSelection();
						Toast.makeText(AdvancedSettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
					}
					else
					{
						AppSettings.setFrameCounterPosition(1);
					}
				}
				else if (checkedId == R.id.radioButtonFramePositionUpperLeft)
				{
					if (isPositionUsed(2))
					{
						updateFramePositionSelection();
						Toast.makeText(AdvancedSettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
					}
					else
					{
						AppSettings.setFrameCounterPosition(2);
					}
				} 
				else if (checkedId == R.id.radioButtonFramePositionUpperRight)
				{
					if (isPositionUsed(3))
					{
						updateFramePositionSelection();
						Toast.makeText(AdvancedSettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
					}
					else
					{
						AppSettings.setFrameCounterPosition(3);
					}
				} else if (checkedId == R.id.radioButtonFramePositionNone)
				{
					AppSettings.setFrameCounterPosition(-1);
				}
			}
			
		});
		
		captionPositionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Caption sides are saved directly, with no conflict test, because they use their
				// own 0-3 scale.
				if (checkedId == R.id.radioButtonCaptionPositionAbove)
				{
					AppSettings.setCaptionPosition(0);
				}
				else if (checkedId == R.id.radioButtonCaptionPositionBelow)
				{
					AppSettings.setCaptionPosition(1);
				} 
				else if (checkedId == R.id.radioButtonCaptionPositionLeft)
				{
					AppSettings.setCaptionPosition(2);
				} 
				else if (checkedId == R.id.radioButtonCaptionPositionRight)
				{
					AppSettings.setCaptionPosition(3);
				} 
			}
			
		});

		
		// Initial visibility follows the stored flags; after this the checkbox listeners keep it
		// in step.
		framePositionGroup.setVisibility(AppSettings.isAddFrameCounter() ? View.VISIBLE : View.GONE);
		elapsedTimePositionGroup.setVisibility(AppSettings.isAddElapsedTime() ? View.VISIBLE : View.GONE);
		captionPositionGroup.setVisibility(AppSettings.isAddCaption() ? View.VISIBLE : View.GONE);
		
		elapsedTimeLabel.setVisibility(AppSettings.isAddElapsedTime() ? View.VISIBLE : View.GONE);
		frameCounterLabel.setVisibility(AppSettings.isAddFrameCounter() ? View.VISIBLE : View.GONE);
		captionLabel.setVisibility(AppSettings.isAddCaption() ? View.VISIBLE : View.GONE);
		captionEditText.setVisibility(AppSettings.isAddCaption() ? View.VISIBLE : View.GONE);
		
		// When the default locale's language is anything but English, the caption checkbox, its
		// controls and the divider are hidden. The stored caption flag is left as it is, so
		// onBackPressed still saves the text if captions are on.
		String currentLang = Locale.getDefault().getLanguage();
		if (!currentLang.equals("en") == true) {
			captionPositionGroup.setVisibility(View.GONE);
			captionLabel.setVisibility(View.GONE);
			captionEditText.setVisibility(View.GONE);
			addCaptionCheckBox.setVisibility(View.GONE);
			
			findViewById(R.id.viewCaptionDivider).setVisibility(View.GONE);
		}
		
		
		// From here on, user changes to the corner groups and the two overlay checkboxes are
		// written to AppSettings.
		initialized = true;
	}

}
