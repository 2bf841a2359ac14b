/*
 * Displays a single image on a screen with a back button. onCreate parses the same private
 * property-list file used by the chapter menu, takes item 2 as an asset name and decodes that
 * asset into the ImageView. getBitmapFromAssets opens the asset and returns the decoded bitmap;
 * btn_back closes the screen.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;

public class c12menu extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("c12menu.java");

        NSArray rootArray = null;
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.c12menu_png);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);
        
    	try (InputStream is = openFileInput(getString(R.string.a01toa03_plist))) {
			rootArray = (NSArray) PropertyListParser.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
        ImageView hymns_png = (ImageView)findViewById(R.id.hymns_png);
        if (rootArray != null) hymns_png.setImageBitmap(getBitmapFromAssets(rootArray.objectAtIndex(2).toString()));

	}
	public void btn_back(View v) {
		finish();
	}

	/**
	 * If the asset cannot be opened, the exception is printed and decoding proceeds with a null
	 * stream.
	 */
	private Bitmap getBitmapFromAssets(String strName)  
	{  
	    AssetManager assetManager = getAssets();  

	    InputStream istr = null;  
		try {
			istr = assetManager.open(strName);
		} catch (IOException e) {
			e.printStackTrace();
		}  
	    Bitmap bitmap = BitmapFactory.decodeStream(istr);  
	    try {
	        if (istr != null) istr.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    return bitmap;  
	}  
}
