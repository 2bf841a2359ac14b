/*
 * Shows the about screen under a custom title that joins the app name and the about label, and
 * records the screen width in pixels. FixIcon scales an image resource to a fraction of a given
 * width for an image button. The click handlers open web pages in a browser, and the help handler
 * shows a long toast first.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class b01about extends Activity
{
	/**
	 * Screen width in pixels, set in onCreate. FixIcon takes its own sp_width argument, which
	 * shadows this field.
	 */
	private int sp_width = 0 ;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.b01about);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);
		
		TextView title_txt = (TextView) findViewById(R.id.title_txt) ;
		title_txt.setText(getText(R.string.app_name) + " - " + getString(R.string.str_about));
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    sp_width = dm.widthPixels;
	    
	}
	public void FixIcon(int sp_width, int RowScale, int IconID ,int IconSRC){	    
	      Bitmap BitmapOrg = BitmapFactory.decodeResource(getResources(), IconSRC );
	      int width = BitmapOrg.getWidth(); 
	      int height = BitmapOrg.getHeight(); 
	    
	      // scale so the icon width becomes sp_width / RowScale
	      float wb = (float) sp_width / (float) RowScale / (float) width ;
	      Matrix matrix = new Matrix();
	      // Equal x and y factors keep the aspect ratio. Example: width 1080, RowScale 4 and a
	      // 135-pixel icon give wb 2.0, so the button shows a 270-pixel-wide bitmap.
	      matrix.postScale(wb, wb);
	      Bitmap resizedBitmap = Bitmap.createBitmap( BitmapOrg, 0, 0,
	      width, height, matrix, true);

	    ImageButton imageOne = (ImageButton) findViewById(IconID);
	    imageOne.setImageBitmap(resizedBitmap);
	    
	}
	 public void about_shar35(View v){
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://audio-app.example/android/"));		          	           	
		    startActivity(intent);    	

	 }
	 public void help_submit(View v){
		 Toast.makeText(getApplicationContext(),"若不能成功播放，請改由電腦觀看。", Toast.LENGTH_LONG).show();
		 Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://audio-app.example/android/bible_chn3/bible_chn3.html"));
		 startActivity(intent2);
		 
	 }	        
	 public void btn_back(View view){
		 finish();
		 
	 }	

}
