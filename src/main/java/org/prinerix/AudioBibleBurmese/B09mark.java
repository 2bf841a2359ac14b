/*
 * Lists, adds, edits and deletes start/end bookmarks for the audio file being played, and drives
 * playback through broadcasts. onCreate parses the plist passed in the "OutDict" extra for the
 * file's web address and name, then reads settings from the FIELDS table. It opens an external
 * user_note.db when the configured path is writable. onStart registers for progress broadcasts and
 * calls readMARK, which loads matching AUDIO_NOTE rows into rootDict and names1ST for the adapter.
 * Mark bounds, repeat mode and the pause flag are shared through static fields of b05PlayService
 * and b03player, and the add/edit popup writes through btn_mark_run before reloading the list.
 */
package org.prinerix.AudioBibleBurmese;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class B09mark extends ListActivity
{
	/**
	 * Config database, which holds the FIELDS table; it also holds AUDIO_NOTE whenever
	 * DBhelper_EXT is null.
	 */
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	private DBOpenHelper DBhelper = null; 
	/**
	 * Non-null only when store_extsd_path names a writable directory; every AUDIO_NOTE read and
	 * write then uses it instead of DBhelper.
	 */
	private DBOpenHelper DBhelper_EXT = null; 
	/**
	 * Shared handle, reassigned from one of the helpers at the start of each database method.
	 */
	private SQLiteDatabase db = null; 
	
	/**
	 * Default until getConfig reads var_FONT_SIZE; rows use 0.6x this size, popup labels 0.8x and
	 * popup inputs 1.0x.
	 */
	private int var_FONT_SIZE = 15;   
	/**
	 * Keys of rootDict; a list position indexes this array, so adapter rows, clicks, edits and
	 * deletes all map position to key to NSArray through it.
	 */
	private String[] names1ST = new String[] {};
	
	/**
	 * Row view currently painted gray; it is repainted black when a different row is clicked.
	 */
	private static View pre_selected ;
	
	private ImageButton btnOpenPopup = null;
	/**
	 * "0" means no external path is configured.
	 */
	private String store_extsd_path = "0";
	ListView lstChpNode = null;
	/**
	 * 1 when the popup edits an existing mark, 0 when it adds one; btn_mark_run chooses UPDATE or
	 * INSERT OR REPLACE from it.
	 */
	private int Popupt_EDIT = 0;
	private EditText  AVI_SUBJECT = null ; 
	private EditText  AVI_DESCRIPTION = null;
	
	/**
	 * 0 or 1, mirrored to b05PlayService.conf_mark_play and persisted in FIELDS by btn_mark_play.
	 */
	private int conf_mark_play = 0 ;
	/**
	 * Raw plist text from the launching intent; it is stored as PLIST_INFO with each new mark.
	 */
	private String strOutDict = null;
	/**
	 * Prefix for every mark key of the current file; a key is this value plus the mm:ss of the
	 * mark start.
	 */
	private String WEB_ADDR = null;
	NSDictionary OutDict = null;
	NSDictionary editDict = null;
	/**
	 * Rebuilt by readMARK; null when the current file has no marks.
	 */
	NSDictionary rootDict = null;
	private String AVI_FNAME = null;
	/**
	 * Sentinel for no row selected or being edited.
	 */
	private static final int edit_none = 99999 ;
	private int edit_position = edit_none;
	/**
	 * Row to highlight and to scroll back to after a reload; set by long-press and by click.
	 */
	private int prev_position = edit_none;
	private TextView str_timeStart = null;
	private TextView str_timeLeft = null;
	private TextView str_mark_sta = null;
	private TextView str_mark_end = null;
	/**
	 * Mark bounds in milliseconds, on the same scale as the seek bar progress.
	 */
	private int  pos_mark_sta = 0 ;
	private int  pos_mark_end = 0 ; 
	private ImageButton btn_mark_play = null;
	private PopupWindow mPopupWindow;
	private SeekBar seekBar ; 
	Intent intent;
	Intent seekIntent ;
	Intent ctrlIntent ;
	/**
	 * Shorter screen side in pixels, so the play button gets the same size in either orientation.
	 */
	private int sp_width ;
	/**
	 * Index into b05PlayService.rootArray of the track whose marks are shown; starting at 999 lets
	 * the first progress broadcast naming another index reload the marks.
	 */
	private int PlayIndexID = 999 ;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("B08mark  onCreate");
        // The custom title feature must be requested before setContentView, and setFeatureInt must
        // come after it.
        requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
    	setContentView( R.layout.b09mark );
    	
    	getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE,R.layout.my_title_mark );
		str_timeStart = (TextView) findViewById(R.id.str_timeStart);
		str_timeLeft = (TextView) findViewById(R.id.str_timeLeft);
		str_mark_sta = (TextView) findViewById(R.id.str_mark_sta);
		str_mark_end = (TextView) findViewById(R.id.str_mark_end);
		btn_mark_play = (ImageButton) findViewById(R.id.btn_mark_play);
    	// 螢幕長寬、比例決定 icon 大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: a 720x1280 screen gives sp_width 720, so FixIcon sizes the play button to 720/8
		// = 90 px.
		if (dm.widthPixels < dm.heightPixels) {
			sp_width = dm.widthPixels ;
		} else {
			sp_width = dm.heightPixels ;
		} 		
		FixIcon( sp_width , 8 ,R.id.btn_Play , R.mipmap.btn_play ); 
		
    	intent = new Intent("org.prinerix.AudioBibleBurmese.sendseekbar");
    	seekBar =(SeekBar) findViewById(R.id.seekBar);
    	seekBar.setOnSeekBarChangeListener(
    			new SeekBar.OnSeekBarChangeListener() {		 
    				@Override
    				public void onStopTrackingTouch(SeekBar seekBar) {
    				}
    	
    				@Override
    				public void onStartTrackingTouch(SeekBar seekBar) {
    				}
    	
    				@Override
    				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    					// Only user drags send a seek; updateUI's setProgress calls have fromUser
    					// false, so service updates are not echoed back as seeks.
    					if ( fromUser) {
    						int pos = seekBar.getProgress() ;
    						int pos_mediamax = seekBar.getMax() ;
    						str_timeStart.setText( sectoTimeStr(pos) );
    						// Example: max 200000 and pos 65000 leave 135000 ms, shown as
    						// "-02:15".
    						str_timeLeft.setText( "-" +  sectoTimeStr(pos_mediamax - pos) );
    						
    						intent.putExtra("seekpos", pos  ) ;
    						sendBroadcast(intent);
    					}
    				}
    			});
    	
		// Separate intents for list-item seeks and play/pause commands; their extras are
		// overwritten on each send.
		seekIntent = new Intent("org.prinerix.AudioBibleBurmese.sendseekbar");
		ctrlIntent = new Intent("org.prinerix.AudioBibleBurmese.controlevent");
    	Intent FromBUNDLE = getIntent();
    	Bundle extras = FromBUNDLE.getExtras();
    	strOutDict = extras.getString("OutDict");
    	try {
    		OutDict = (NSDictionary) PropertyListParser.parse(strOutDict.getBytes());
    	} catch (Exception e) {
    	  e.printStackTrace();
    	}
    	// The array under the first key returned by allKeys supplies index 1, the web address, and
    	// index 2, the file name.
    	String[] names = OutDict.allKeys();
    	NSArray array11 = (NSArray) OutDict.objectForKey(names[0]) ;
    	
    	WEB_ADDR = array11.objectAtIndex(1).toString();
    	AVI_FNAME = array11.objectAtIndex(2).toString();
    	
    	// getConfig must run before the path check below, because it sets store_extsd_path.
    	DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION); 
    	getConfig();
    	
    	// The external database is used only if the directory exists or can be created and is
    	// writable; otherwise marks stay in the config database.
    	if (!store_extsd_path.equals("0"))
    	{
    		File file = new File(store_extsd_path); 
    		file.mkdirs();
    		boolean canwrite = file.canWrite(); 
    		if ( canwrite)
    		{
    			String myDbName = store_extsd_path + "/user_note.db"  ;
    			DBhelper_EXT = new DBOpenHelper(this, myDbName, null, dbVERSION); 
    		}
    	}
		btnOpenPopup = (ImageButton) findViewById(R.id.btn_mark_add);
		lstChpNode = getListView();
  		lstChpNode.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() 
  		{
  			// Records the pressed row as both edit and highlight target, then shows a menu built
  			// from str_mark_edit where item 0 edits and item 1 deletes.
  			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,long arg3) {
  				System.out.println("onItemLongClick position --> " + pos);
  				edit_position  = pos ;
  				prev_position = pos ;
  				String[] str_mark_edit = getResources().getStringArray(R.array.str_mark_edit);			    	
  				final Dialog dialog = new Dialog(B09mark.this);
  				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  				dialog.setContentView(R.layout.b08_diag_menu);	    
  				ListView list = (ListView) dialog.findViewById(R.id.listExample);
  				dialog.setCancelable(true);
  				list.setAdapter(new ArrayAdapter<String>(
  						B09mark.this,
  						android.R.layout.simple_list_item_1,
  	    				str_mark_edit));
			    	dialog.show();

	  			list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
	  				public void onItemClick(AdapterView<?> parent, View view, 
	  				int position, long id) {
	  					System.out.println("list.setOnItemClickListener --->> " + position);
	  					dialog.dismiss();
	  					switch( position )
	  					{
	  					case 0 : // 修改
	  						// Passing null keeps edit_position and makes initPopuptWindow fill the
	  						// fields from the existing mark.
	  						btn_mark_add(null);
	  						break ;
	  					case 1 : // 刪除
	  						String sql_del = " DELETE FROM AUDIO_NOTE WHERE WEB_ADDR = ? " ;
	  						// Element 0 of the row's NSArray is its WEB_ADDR primary key.
	  						String del_key = ((NSArray) rootDict.objectForKey(names1ST[edit_position])).objectAtIndex(0).toString() ;
	  						System.out.println(sql_del );
	  						if (DBhelper_EXT != null)
	  						{
	  							db = DBhelper_EXT.getWritableDatabase();
	  						} 
	  						else
	  						{
	  							db = DBhelper.getWritableDatabase();
	  						}
	  						db.execSQL( sql_del, new Object[] { del_key } );
	  				    	db.close() ;
	  				    	// Reloads so the deleted mark leaves the list.
	  				    	readMARK();
	  							
	  						break ;
	  					default: break ;
	  					}
	  				}});

  				registerForContextMenu(list);
  				// Returning true consumes the long press, so onListItemClick does not also fire.
  				return true  ;
  			}
  		});
  		registerForContextMenu(lstChpNode);
	}
	/**
	 * Decodes a drawable, scales it to a square of side sp_width/RowScale and sets it on the
	 * ImageButton IconID. Example: sp_width 720 and RowScale 8 give a 90 px target, so a 180 px
	 * wide source is scaled by 0.5.
	 */
	public void FixIcon( int sp_width , float RowScale , int IconID , int IconSRC )
	{
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), IconSRC) ;
		int widthOrg = bmp.getWidth();
		int heightOrg = bmp.getHeight() ;

		float newWidth = sp_width / RowScale ;
		float newHeight = newWidth  ;
		float scaleWidth = 0 ;
		float scaleHeight = 0 ;
		
		scaleWidth = newWidth / widthOrg ;
		scaleHeight = newHeight / widthOrg ;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbmp = Bitmap.createBitmap( bmp , 0, 0, widthOrg, heightOrg, matrix, true);

		ImageButton btn1 = (ImageButton) findViewById(IconID);
		btn1.setImageBitmap(newbmp);
	}
	/**
	 * Toggles the shared b03player.boolPlayIsPause flag. On resume it starts b05PlayService with
	 * the current track if the service is not running, then broadcasts "play" and shows the pause
	 * icon. Otherwise it broadcasts "pause" and shows the play icon.
	 */
	public void act_play( View view)
	{
		if ( b03player.boolPlayIsPause )  
		{
			b03player.boolPlayIsPause = false;
			
			if ( !isMyServiceRunning()) 
			{
				Intent playintent = new Intent(this, b05PlayService.class);
				System.out.println("StartService");
				playintent.putExtra("PlayIndexID", String.valueOf(b03player.PlayIndexID));
				startService( playintent ) ;
			}
			
			ctrlIntent.putExtra("userCTRL", "play" );
			FixIcon(sp_width,8,R.id.btn_Play,R.mipmap.btn_pause);	
		} else {
			b03player.boolPlayIsPause = true;	
			ctrlIntent.putExtra("userCTRL", "pause" );
			FixIcon(sp_width,8,R.id.btn_Play,R.mipmap.btn_play);
		} 
		sendBroadcast(ctrlIntent);
	}
	/**
	 * Checks the running-service list for b05PlayService by its full class name.
	 */
	boolean isMyServiceRunning() 
	{
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("org.prinerix.AudioBibleBurmese.b05PlayService".equals(service.service.getClassName()))
	            {	return true; }
	    }	return false;
	}
	@Override
	protected void onDestroy() {
		  super.onDestroy();
		  // Matches the registerReceiver call in onStart.
		  unregisterReceiver(broadcastReceiver);
	}
    @SuppressLint("DefaultLocale")
  	public static String sectoTimeStr( int MillSec ) {
  		int Sec = 0 ;
  		int Min = 0 ;
  		Sec = MillSec / 1000 ;
  		Min = Sec / 60 ;
  		Sec = Sec % 60 ;
  		if (Sec < 0) { Sec = 0 ;  }
  		
  		return String.format("%02d", Min) +":" + String.format("%02d", Sec) ;
  	}
    /**
     * Registered in onStart for the seekprogress action.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	updateUI(intent);
        }
      };
      /**
       * Takes mediamax, counter and PlayIndexID as string extras parsed to ints, then updates the
       * seek bar and time labels. When the service reports a different track index, it reloads
       * that track's marks.
       */
      private void updateUI(Intent intent) {
      	int mediamax = Integer.parseInt(intent.getStringExtra("mediamax"));
      	seekBar.setMax( mediamax );

      	int counter = Integer.parseInt(intent.getStringExtra("counter"));
      	seekBar.setProgress( counter );
  		str_timeStart.setText( sectoTimeStr(counter) );
  		str_timeLeft.setText( "-" +  sectoTimeStr(mediamax - counter) );
  		
  		int PlayIndexID_NEW = Integer.parseInt(intent.getStringExtra("PlayIndexID"));
  		if (PlayIndexID_NEW  != PlayIndexID )
  		{
  			PlayIndexID = PlayIndexID_NEW ;
  			ShowText_next() ;
  		}
      }
      /**
       * Reads the track array at PlayIndexID, which uses the same layout as the plist array in
       * onCreate, then lists marks for the new web address.
       */
      public void ShowText_next()
      {
  		NSArray array = (NSArray) b05PlayService.rootArray.objectAtIndex(PlayIndexID);
  		WEB_ADDR = array.objectAtIndex(1).toString();
  		AVI_FNAME = array.objectAtIndex(2).toString();
      	readMARK();		
      }
  	@Override
  	protected void onListItemClick(ListView l, View v, int position, long id) {
  		super.onListItemClick(l, v, position, id);
  		NSArray array = (NSArray) rootDict.objectForKey(names1ST[position]);	
  		System.out.println("onListItemClick position >>>> " + position );
  		System.out.println( array.objectAtIndex(4).toString());
  		int POS_NOTE_START = Integer.parseInt(array.objectAtIndex(4).toString());
      	seekIntent.putExtra("seekpos", POS_NOTE_START  ) ;
      	
      	str_mark_sta.setText(sectoTimeStr(POS_NOTE_START));
      	pos_mark_sta = POS_NOTE_START ;
      	b05PlayService.conf_mark_stat = POS_NOTE_START ;
        
      	int POS_NOTE_FINISH = Integer.parseInt(array.objectAtIndex(5).toString())  ;	
      	str_mark_end.setText(sectoTimeStr(POS_NOTE_FINISH));
      	pos_mark_end = POS_NOTE_FINISH ;
      	b05PlayService.conf_mark_endx = POS_NOTE_FINISH ;
      	
        // The seek is sent before the play command so playback resumes from the mark start.
        sendBroadcast(seekIntent);
        ctrlIntent.putExtra("userCTRL", "play" );
        sendBroadcast(ctrlIntent);
        ViewHolder viewHolder = new ViewHolder();
  		viewHolder.avi_subject = (TextView) v.findViewById(R.id.avi_subject) ;
  		viewHolder.avi_infotext = (TextView) v.findViewById(R.id.avi_infotext) ;	
  		viewHolder.avi_fileName = (TextView) v.findViewById(R.id.avi_fileName) ;	
  		viewHolder.str_mark_sta = (TextView) v.findViewById(R.id.str_mark_sta) ;
  		viewHolder.str_mark_end = (TextView) v.findViewById(R.id.str_mark_end) ;
  		v.setBackgroundColor(Color.GRAY );
    	viewHolder.avi_subject.setTextColor( Color.BLACK );
    	viewHolder.avi_infotext.setTextColor( Color.BLACK );
    	viewHolder.avi_fileName.setTextColor( Color.BLACK );
    	viewHolder.str_mark_sta.setTextColor( Color.BLACK );
    	viewHolder.str_mark_end.setTextColor( Color.BLACK );	
  		
  		// The old row is repainted only when it is a different view, so clicking the same row
  		// again leaves it gray.
  		if (pre_selected != v  && pre_selected != null)
  		{	
  			viewHolder.avi_subject = (TextView)  pre_selected.findViewById(R.id.avi_subject);
  			viewHolder.avi_infotext = (TextView)  pre_selected.findViewById(R.id.avi_infotext);
  			viewHolder.avi_fileName = (TextView)  pre_selected.findViewById(R.id.avi_fileName);
  			viewHolder.str_mark_sta = (TextView)  pre_selected.findViewById(R.id.str_mark_sta);
  			viewHolder.str_mark_end = (TextView)  pre_selected.findViewById(R.id.str_mark_end);
  			
  			pre_selected.setBackgroundColor(Color.BLACK );
        	viewHolder.avi_subject.setTextColor( Color.WHITE );
        	viewHolder.avi_infotext.setTextColor( Color.WHITE );
        	viewHolder.avi_fileName.setTextColor( Color.WHITE );
        	viewHolder.str_mark_sta.setTextColor( Color.WHITE );
        	viewHolder.str_mark_end.setTextColor( Color.WHITE );	
  		}
  		pre_selected = v ;
  		prev_position = position ;
  	}   

   	/**
   	 * Adapter over the names1ST keys; each row looks up its NSArray in rootDict.
   	 */
   	public class MyCustomAdapter extends ArrayAdapter<String> {
   		public MyCustomAdapter(Context context, int textViewResourceId, String[] strings)
   		{	super(context, textViewResourceId, strings);	}
   		@Override
   		public boolean isEnabled(int position) 
   		{
   			return true;
   		}
   		@Override
   		public View getView(int position, View convertView, ViewGroup parent) {
   		
   			View row = convertView ;
   			ViewHolder viewHolder = null ;
   			
   			// A new row caches its TextViews in a ViewHolder tag; recycled rows reuse that tag.
   			if (row  == null)
        	{
        		LayoutInflater inflater = getLayoutInflater();
        		row = inflater.inflate(R.layout.row01b8, parent, false);
        		viewHolder = new ViewHolder();
        		viewHolder.avi_subject = (TextView) row.findViewById(R.id.avi_subject) ;
        		viewHolder.avi_infotext = (TextView) row.findViewById(R.id.avi_infotext) ;	
        		viewHolder.avi_fileName = (TextView) row.findViewById(R.id.avi_fileName) ;	
        		viewHolder.str_mark_sta = (TextView) row.findViewById(R.id.str_mark_sta) ;	
        		viewHolder.str_mark_end = (TextView) row.findViewById(R.id.str_mark_end) ;	
        		row.setTag( viewHolder );

        	}
        	else 
        	{	
        		viewHolder = (ViewHolder) row.getTag();
        	}	

    		// Example: var_FONT_SIZE 15 gives a 9 sp row text size.
    		viewHolder.avi_subject.setTextSize( (float) (var_FONT_SIZE * 0.6) );
    		viewHolder.avi_infotext.setTextSize( (float) (var_FONT_SIZE * 0.6) );
    		viewHolder.avi_fileName.setTextSize( (float) (var_FONT_SIZE * 0.6) );
    		viewHolder.str_mark_sta.setTextSize( (float) (var_FONT_SIZE * 0.6) );
    		viewHolder.str_mark_end.setTextSize( (float) (var_FONT_SIZE * 0.6) );

    		NSArray array = (NSArray) rootDict.objectForKey( names1ST[position] );
       		try {
       			// Subject and description are stored URL-encoded by btn_mark_run, so they are
       			// decoded for display.
       			viewHolder.avi_subject.setText(URLDecoder.decode(array.objectAtIndex(2).toString(), "UTF-8"));
       			viewHolder.avi_infotext.setText(URLDecoder.decode(array.objectAtIndex(3).toString(), "UTF-8")); 
           		viewHolder.avi_fileName.setText(array.objectAtIndex(1).toString());
           		
           		
           		int POS_NOTE_START = Integer.parseInt(array.objectAtIndex(4).toString())  ;
           		viewHolder.str_mark_sta.setText(sectoTimeStr(POS_NOTE_START));
           		
           		int POS_NOTE_FINISH = Integer.parseInt(array.objectAtIndex(5).toString())  ;	
           		viewHolder.str_mark_end.setText(sectoTimeStr(POS_NOTE_FINISH));
           		
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

       		// Both color states are always set because a recycled convertView may still carry
       		// another row's highlight; the row at prev_position also becomes pre_selected.
       		if (prev_position != position )
       		{
	            row.setBackgroundColor(Color.BLACK );
	        	viewHolder.avi_subject.setTextColor( Color.WHITE );
	        	viewHolder.avi_infotext.setTextColor( Color.WHITE );
	        	viewHolder.avi_fileName.setTextColor( Color.WHITE );
	        	viewHolder.str_mark_sta.setTextColor( Color.WHITE );
	        	viewHolder.str_mark_end.setTextColor( Color.WHITE );	
        	} else {
	            pre_selected = row ;
	            row.setBackgroundColor( Color.GRAY );
	        	viewHolder.avi_subject.setTextColor( Color.BLACK );
	        	viewHolder.avi_infotext.setTextColor( Color.BLACK );
	        	viewHolder.avi_fileName.setTextColor( Color.BLACK );
	        	viewHolder.str_mark_sta.setTextColor( Color.BLACK );
	        	viewHolder.str_mark_end.setTextColor( Color.BLACK );	
        	}
       		return row ;
   		} 
    }     
    /**
     * Cached TextViews of one mark row, stored as the row's tag.
     */
    public static class ViewHolder {
    	TextView  avi_subject;
    	TextView  avi_infotext;
    	TextView  avi_fileName;
    	TextView  str_mark_sta;
    	TextView  str_mark_end;
    }
    @Override
    protected void onStart() {
    	super.onStart();
    	// Unregistered in onDestroy.
    	registerReceiver(broadcastReceiver, new IntentFilter("org.prinerix.AudioBibleBurmese.seekprogress"));
    	
    	if ( conf_mark_play ==  1)
    	{
    		btn_mark_play.setImageResource(R.mipmap.btn_mark_repeat);
    	} else {
    		btn_mark_play.setImageResource(R.mipmap.btn_mark_play);
    	}
    	
    	// Mark labels come from the service's static values, so they persist across instances of
    	// this screen.
    	str_mark_sta.setText(sectoTimeStr(b05PlayService.conf_mark_stat ));
    	str_mark_end.setText(sectoTimeStr(b05PlayService.conf_mark_endx ));
    	
    	// Pushes the repeat mode read by getConfig to the service.
    	b05PlayService.conf_mark_play = conf_mark_play ;

    	if (!b03player.boolPlayIsPause)
        {
    		FixIcon(sp_width,8,R.id.btn_Play,R.mipmap.btn_pause);
        } else {
        	FixIcon(sp_width,8,R.id.btn_Play,R.mipmap.btn_play);
        }

    	// Without a running service there is nothing to pause or resume, so the play button is
    	// hidden.
    	if (! isMyServiceRunning())
    	{
    		((ImageButton) findViewById(R.id.btn_Play)).setVisibility(View.GONE);
    	}

    	readMARK();
    }
    /**
     * Selects the active database and creates AUDIO_NOTE if needed. It then loads every row whose
     * key starts with WEB_ADDR into rootDict under keys "100", "101" and so on. Array slots are: 0
     * full key, 1 file name, 2 subject, 3 description, 4 start ms, 5 finish ms and 6 web-address
     * prefix. Finally it rebuilds the adapter.
     */
    public void  readMARK()
    {
    	if (DBhelper_EXT != null)
    	{
    		db = DBhelper_EXT.getWritableDatabase();
    	} else {
    		db = DBhelper.getWritableDatabase();
    	}

    	String create_sql = "CREATE TABLE IF NOT EXISTS AUDIO_NOTE (WEB_ADDR TEXT PRIMARY KEY, " +
    			"PLIST_INFO TEXT,SUBJECT TEXT, DESCRIPTION TEXT, NOTE_START TEXT, NOTE_FINISH TEXT )" ; 
    	
    	db.execSQL(create_sql);
    	System.out.println("建立資料表(單一音檔書簽):"+ create_sql );
    	
    	String sql = "SELECT * FROM AUDIO_NOTE WHERE WEB_ADDR LIKE ? ORDER BY WEB_ADDR " ;
    	// Appending "%" makes LIKE match keys that begin with the current web address, which are
    	// the marks of this file.
    	Cursor mCursor = db.rawQuery( sql , new String[] { WEB_ADDR + "%" }) ;

    	String strKEY ; 
    	int keyInt = 100 ;

    	rootDict = null;
    	while (mCursor.moveToNext()) 
    	{
    		if ( rootDict == null) 
    		{ rootDict = new NSDictionary();	}
    		String strWEB_ADDR = mCursor.getString(mCursor.getColumnIndex("WEB_ADDR"));	
    		String str_SUBJECT = mCursor.getString(mCursor.getColumnIndex("SUBJECT")) ;
    		String str_DESCRIPTION = mCursor.getString(mCursor.getColumnIndex("DESCRIPTION")) ;
    		String str_NOTE_START = mCursor.getString(mCursor.getColumnIndex("NOTE_START"));	
    		String str_NOTE_FINISH = mCursor.getString(mCursor.getColumnIndex("NOTE_FINISH"));   		
    		String var_AVI = AVI_FNAME ;
    		String strWEB_ADDR_HEAD = WEB_ADDR ;
    		NSArray array = new NSArray( 7 ); 
    		array.setValue( 0 ,new NSString( strWEB_ADDR ));  
    		array.setValue( 1 ,new NSString( var_AVI )); 
    		array.setValue( 2 ,new NSString( str_SUBJECT ));  
    		array.setValue( 3 ,new NSString( str_DESCRIPTION ));
    		array.setValue( 4 ,new NSString( str_NOTE_START ));
    		array.setValue( 5 ,new NSString( str_NOTE_FINISH ));
    		array.setValue( 6 ,new NSString( strWEB_ADDR_HEAD ));
    		strKEY = String.valueOf(keyInt) ;
    		rootDict.put( strKEY , array);
    		System.out.println( "rootDict.put" + strKEY );
    		keyInt += 1 ;
    	}
    	mCursor.close();

    	// With no rows names1ST becomes empty, so the list shows nothing.
    	if (rootDict != null)
    	{	names1ST = rootDict.allKeys();
    	} else 
    	{	names1ST = new String[] {};
    	}

    	MyCustomAdapter  adapter = new MyCustomAdapter( B09mark.this , R.layout.row01b8 , names1ST );
    	setListAdapter(adapter);

    	// After a reload it scrolls to one row above the previous selection for context; row 0
    	// stays at 0.
    	if (prev_position != edit_none)
    	{
    		if (prev_position > 0)
    		{	setSelection(prev_position-1);
    		}
    		else 
    		{	setSelection(prev_position);
    		} 
    	}	

    }
    	
    /**
     * Reads three settings from FIELDS in the config database; names that have no row keep their
     * defaults of 15, "0" and 0. The database is closed afterwards.
     */
    public void getConfig()
    {	
    	String sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
    			"( 'var_FONT_SIZE' , 'store_extsd_path' , 'conf_mark_play' )";
    	
        db = DBhelper.getWritableDatabase(); 
        // Returns with the defaults unchanged if the database did not open.
        if (!db.isOpen())
        {
        	System.out.println("讀取失敗，getConfig");
        	return ;	
        }
        Cursor mCursor = db.rawQuery( sql , null) ;
        while (mCursor.moveToNext()) {
        	int id1 = mCursor.getColumnIndex( "FIELD_NAME" ); 
        	int id2 = mCursor.getColumnIndex( "FIELD_DATA" ); 
            String field_name = mCursor.getString(id1);	
            String field_data = mCursor.getString(id2);
            if (field_name.equals( "var_FONT_SIZE" )) { var_FONT_SIZE = Integer.parseInt(field_data); }
            if (field_name.equals( "conf_mark_play" )) { conf_mark_play = Integer.parseInt(field_data); }
            if (field_name.equals( "store_extsd_path" )) { store_extsd_path = field_data; }
        } 
        mCursor.close();
        db.close();
    }	
    public void btn_back(View view)
    {	finish(); 	}
    /**
     * Captures the current seek position as the mark start and gives it to the service as its
     * start bound.
     */
    public void btn_mark_sta(View view)
    {
    	int PlayProgress = seekBar.getProgress();
    	str_mark_sta.setText(sectoTimeStr(PlayProgress));
    	pos_mark_sta = PlayProgress ;
    	b05PlayService.conf_mark_stat = pos_mark_sta ;
    }
    /**
     * Same as btn_mark_sta, but for the end bound.
     */
    public void btn_mark_end(View view)
    {
    	int PlayProgress = seekBar.getProgress();
    	str_mark_end.setText(sectoTimeStr(PlayProgress));
    	pos_mark_end = PlayProgress ;
    	b05PlayService.conf_mark_endx = pos_mark_end ;
    }
    /**
     * Toggles repeat mode between 0 and 1, updates the icon and the service, and persists the
     * value in FIELDS. INSERT OR REPLACE keeps a single conf_mark_play row.
     */
    public void btn_mark_play(View view)
    {
    	if ( conf_mark_play ==  0)
    	{
    		btn_mark_play.setImageResource(R.mipmap.btn_mark_repeat);
    		conf_mark_play = 1 ;
    		b05PlayService.conf_mark_play = 1 ;		
    	} else {
    		btn_mark_play.setImageResource(R.mipmap.btn_mark_play);
    		conf_mark_play = 0 ;	
    		b05PlayService.conf_mark_play = 0 ;		
    	}
    	String str_mark_play ;
    	str_mark_play = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) " +
    			"VALUES ( 'conf_mark_play' , '"+String.format("%d", conf_mark_play) + "' )" ;

        db = DBhelper.getWritableDatabase(); 
    	db.execSQL( str_mark_play );	
    	db.close() ;
    }
    /**
     * A non-null view means the add button was pressed, so edit_position is cleared to open an add
     * popup; a null view comes from the long-press menu and keeps the row for editing.
     */
    public void btn_mark_add(View v)
    {
    	if (v != null) {    edit_position = edit_none;   	} 
        getPopupWindowInstance(v);
        mPopupWindow.showAtLocation(btnOpenPopup, Gravity.CENTER, 0, 10);
    }
    /**
     * Any open popup is dismissed before a new one is built, so only one is shown at a time.
     */
    private void getPopupWindowInstance( View v ) {
        if ( null != mPopupWindow ) {
            mPopupWindow.dismiss();
            mPopupWindow = null ;
            initPopuptWindow( v );
        } else {
        	initPopuptWindow( v );
        }
    }
    
    /**
     * Inflates pop_mark_pt and sizes its texts from var_FONT_SIZE. In edit mode it fills subject,
     * description and file name from the selected row's NSArray. In add mode it looks up a record
     * keyed by the current start and prefills from it if one exists. Start and end labels always
     * show the current pos_mark_sta and pos_mark_end.
     */
    private void initPopuptWindow( View v) {
       // 獲取自定義佈局文件pop_mark_pt.xml的視圖
       View popupWindow_view = LayoutInflater.from(this).inflate(R.layout.pop_mark_pt, null );
       
   		AVI_SUBJECT = (EditText) popupWindow_view.findViewById(R.id.AVI_SUBJECT);
   		AVI_DESCRIPTION = (EditText) popupWindow_view.findViewById(R.id.AVI_DESCRIPTION);
   		
   		TextView AVI_FILENAME = (TextView) popupWindow_view.findViewById(R.id.AVI_FILENAME) ;		
   		TextView STR_MARK_STA = (TextView) popupWindow_view.findViewById(R.id.STR_MARK_STA) ;
   		TextView STR_MARK_END = (TextView) popupWindow_view.findViewById(R.id.STR_MARK_END) ;
		
		TextView textTitle = (TextView) popupWindow_view.findViewById(R.id.textTitle) ;
		TextView txt_DESCR = (TextView) popupWindow_view.findViewById(R.id.txt_DESCR) ;
		TextView textSubject = (TextView) popupWindow_view.findViewById(R.id.textSubject) ;
		Button btn_cancel = (Button) popupWindow_view.findViewById(R.id.btn_cancel) ;
		Button btn_mark_run = (Button) popupWindow_view.findViewById(R.id.btn_mark_run) ;

	    AVI_FILENAME.setTextSize( (float) (var_FONT_SIZE * 0.8) );
	    STR_MARK_STA.setTextSize( (float) (var_FONT_SIZE * 0.8) );
	    STR_MARK_END.setTextSize( (float) (var_FONT_SIZE * 0.8) );
	    AVI_SUBJECT.setTextSize( (float) (var_FONT_SIZE * 1.0) );
	    AVI_DESCRIPTION.setTextSize( (float) (var_FONT_SIZE * 1.0) );
	    textTitle.setTextSize( (float) (var_FONT_SIZE * 0.8) );
	    txt_DESCR.setTextSize( (float) (var_FONT_SIZE * 0.8) );
	    textSubject.setTextSize( (float) (var_FONT_SIZE * 0.8) );
	    btn_cancel.setTextSize( (float) (var_FONT_SIZE * 0.6) );
	    btn_mark_run.setTextSize( (float) (var_FONT_SIZE * 0.6) );
      
    	if (v == null)
    	{		
    		NSArray array = (NSArray) rootDict.objectForKey(names1ST[edit_position]);
			try {   			
				AVI_SUBJECT.setText(URLDecoder.decode(array.objectAtIndex(2).toString(), "UTF-8"));	
				AVI_DESCRIPTION.setText(URLDecoder.decode(array.objectAtIndex(3).toString(), "UTF-8")); 
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	
			AVI_FILENAME.setText(array.objectAtIndex(1).toString());			
			STR_MARK_STA.setText(sectoTimeStr(pos_mark_sta));
			STR_MARK_END.setText(sectoTimeStr(pos_mark_end));
		
    		textTitle.setText(getText( R.string.str_edt_point ));	
    		// In edit mode btn_mark_run updates the row keyed by the selected NSArray's element 0.
    		Popupt_EDIT = 1 ;
    	} else {		   		
			AVI_FILENAME.setText(AVI_FNAME);			
			STR_MARK_STA.setText(sectoTimeStr(pos_mark_sta));
			STR_MARK_END.setText(sectoTimeStr(pos_mark_end));	
			// Sets new_SUBJECT and new_DESCRIP, or leaves both null when no mark has this key.
			get_record();	
			if ( new_SUBJECT != null) 
			{
				try {
					AVI_SUBJECT.setText(URLDecoder.decode(new_SUBJECT, "UTF-8"));
					AVI_DESCRIPTION.setText(URLDecoder.decode(new_DESCRIP, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
    		Popupt_EDIT = 0 ;
    	}
		// 調整對話框大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mLayoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT ;
		if (mLayoutHeight > (int)(dm.heightPixels * 0.6 ))
		{
			mLayoutHeight = (int)(dm.heightPixels * 0.6 );
	    }
		int dm_min = 0 ;
		if (dm.heightPixels < dm.widthPixels)
		{ dm_min  = dm.heightPixels ; } else {  dm_min = dm.widthPixels ;}
		// Width is 90% of the shorter screen side, e.g. 648 px on a 720x1280 screen.
		mPopupWindow = new PopupWindow(popupWindow_view, (int)(dm_min*.9 ) ,mLayoutHeight);
		// Focusable so the EditTexts can receive keyboard input; the window pans to keep the
		// focused field visible.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }
    /**
     * Results of get_record, read by initPopuptWindow right after the call.
     */
    private static String new_SUBJECT , new_DESCRIP;
    /**
     * Looks up the mark whose key is WEB_ADDR plus the mm:ss of pos_mark_sta. Because WEB_ADDR is
     * the primary key, at most one row matches.
     */
    public void  get_record()
    {
    	String str_sql = "SELECT * FROM AUDIO_NOTE WHERE WEB_ADDR = ? " ;
    	System.out.println("查詢記錄" +str_sql);
    	if (DBhelper_EXT != null)
    	{
    		db = DBhelper_EXT.getWritableDatabase();
    	} else {
    		db = DBhelper.getWritableDatabase();
    	}
    	Cursor mCursor = db.rawQuery(str_sql, new String[] { WEB_ADDR  + sectoTimeStr(pos_mark_sta) });
    	new_SUBJECT = null ;
    	new_DESCRIP = null ;
    	while (mCursor.moveToNext()) 
    	{
    		new_SUBJECT = mCursor.getString(mCursor.getColumnIndex("SUBJECT")) ;
    		new_DESCRIP = mCursor.getString(mCursor.getColumnIndex("DESCRIPTION")) ;
    	}
    	mCursor.close();
    }
	/**
	 * In add mode it inserts under the key WEB_ADDR + mm:ss of the start, e.g. prefix + "01:05"
	 * for 65000 ms. Two marks on the same file whose starts fall in the same second share a key,
	 * so the later one replaces the earlier one. In edit mode it updates the text and bounds but
	 * keeps the row's original key. Both paths store the text URL-encoded as UTF-8, then reload
	 * the list.
	 */
	public void btn_mark_run(View v)
	{
		String str_sql = null ;
		Object[] sql_args = null ;
	  	if (Popupt_EDIT != 1)
		{
	  		System.out.println("新增記錄");
  	  		try {   			
  	  			sql_args = new Object[] {
  	  					WEB_ADDR + sectoTimeStr(pos_mark_sta),
  	  					strOutDict,
  	  					URLEncoder.encode( AVI_SUBJECT.getText().toString() , "UTF-8"),
  	  					URLEncoder.encode( AVI_DESCRIPTION.getText().toString() , "UTF-8"),
  	  					String.format("%d", pos_mark_sta),
  	  					String.format("%d", pos_mark_end) } ;
  				str_sql = " INSERT OR REPLACE INTO AUDIO_NOTE ( WEB_ADDR, " +
						"PLIST_INFO,  SUBJECT, DESCRIPTION, NOTE_START, NOTE_FINISH )  VALUES ( ?, ?, ?, ?, ?, ? )" ;
  			} catch (UnsupportedEncodingException e) {
  				e.printStackTrace();
  			}
  	  		
		} else {
			System.out.println("修改記錄");
			NSArray array = (NSArray) rootDict.objectForKey(names1ST[edit_position]);
			
			try {   			
				sql_args = new Object[] {
						URLEncoder.encode( AVI_SUBJECT.getText().toString() , "UTF-8"),
						URLEncoder.encode( AVI_DESCRIPTION.getText().toString() , "UTF-8"),
						String.format("%d", pos_mark_sta),
						String.format("%d", pos_mark_end),
						array.objectAtIndex(0).toString() } ;
				str_sql = "UPDATE AUDIO_NOTE SET SUBJECT = ?, DESCRIPTION = ?,  NOTE_START = ?, NOTE_FINISH = ?  WHERE WEB_ADDR = ? " ;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	  		
		}
		System.out.println(str_sql );

		if (DBhelper_EXT != null)
    	{
    		db = DBhelper_EXT.getWritableDatabase();
    	} else {
    		db = DBhelper.getWritableDatabase();
    	}
		
		// The database is closed after writing and reopened by readMARK.
		db.execSQL( str_sql, sql_args );	
    	db.close() ;

		mPopupWindow.dismiss();
		mPopupWindow = null ;
		readMARK();    
	}
	/**
	 * Discards the popup without writing anything.
	 */
	public void btn_cancel(View v)
	{
		mPopupWindow.dismiss();
		mPopupWindow = null ;
	}
}
