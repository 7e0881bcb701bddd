/*
 * Loads the typefaces offered for stamp text into static fields: three built-in system families
 * and four TrueType files bundled in the app's assets under fonts.
 */
package com.garretra.videotimestamp.settings;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class Fonts {

	public static Typeface caviarDreamsFont;
	public static Typeface futuraFont;
	public static Typeface ralewayFont;
	public static Typeface oldStamperFont;
	public static Typeface sansSerifFont;
	public static Typeface serifFont;
	public static Typeface monospaceFont;
	
	/**
	 * Must run before any field is read, because every field stays null until then. The fonts are
	 * created in order, so if createFromAsset throws on one file, the fields after it stay unset.
	 */
	public static void loadFonts(AssetManager assets) {
		
		sansSerifFont = Typeface.SANS_SERIF;
		serifFont = Typeface.SERIF;
		monospaceFont = Typeface.MONOSPACE;
		
		caviarDreamsFont = Typeface.createFromAsset(assets,
				"fonts/CaviarDreams.ttf");

    	futuraFont = Typeface.createFromAsset(assets,
				"fonts/Futura-Book.ttf");

    	ralewayFont = Typeface.createFromAsset(assets,
				"fonts/Raleway-Regular.ttf");



        oldStamperFont = Typeface.createFromAsset(assets,
                "fonts/old_stamper.ttf");

        
	}
}
