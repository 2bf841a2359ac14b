/*
 * Plays one entry of a property-list playlist full screen on a SurfaceView, either streaming it
 * from a configured media server or first downloading it into app storage and playing the local
 * copy. Startup reads the playlist from the intent and the settings from a SQLite FIELDS table.
 * Playback begins when the surface is created: an existing local file plays at once, a missing
 * connection closes the screen, and the saveToSDCard setting chooses between a resumable
 * background download and streaming. The download task sends broadcasts that this activity
 * receives to drive a progress dialog, then renames the finished file and plays it. On completion
 * the play mode and a sleep counter decide whether to move to the next entry, repeat it, or close
 * the activity.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class VideoSample extends Activity implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, 
	MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, View.OnClickListener,
	MediaPlayer.OnSeekCompleteListener, Animation.AnimationListener,
	SurfaceHolder.Callback {

	private static final String TAG = "androidEx2 = VideoSample";
	
	private String TitleSUB = "";
	private String MEDIA_PATH;
	/**
	 * Directory that downloads are stored under, set to the app files directory in onCreate; being
	 * static, its value is shared by all instances of this activity.
	 */
	private static String store_extsd_path =  "";
	/**
	 * 1 when the saved saveToSDCard value is "1"; only then are missing files downloaded before
	 * playing, otherwise they are streamed.
	 */
	private static int saveToSDCard = 0;
	/**
	 * Saved playMode: 0 advances to the next entry on completion, 1 replays the same entry, and
	 * any other value ends the activity after the current entry.
	 */
	private static int intPlayMode = 0;
	
	Intent bufferIntent;
	/**
	 * Host substituted for the SERVERIP2 placeholder in entry URLs; getConfig replaces it with the
	 * saved MediaServer value when the table has one.
	 */
	private static String AudioServer = "media-server.example";
	
	private SurfaceHolder holder;
	private SurfaceView surfaceViewFrame;
	private SeekBar seekBarProgress;
	private TextView textViewPlayed;
	private TextView textViewLength;
	private ProgressBar progressBarWait;
	private ImageView imageViewPauseIndicator;
	private LinearLayout linearLayoutMediaController;
	private Animation hideMediaController;
	private MediaPlayer player;
	private Timer updateTimer;
	private Handler handler = new Handler();
	/**
	 * Whole playlist; each element is an entry array whose index 0 holds the title, 1 the URL and
	 * 2 the comma-separated store path, with the title and URL read after a four-character prefix.
	 */
	private NSArray b2ndDict = null;
	private NSArray b2ndArray = null;
	
	private DBOpenHelper DBhelper = null;
    private SQLiteDatabase db = null;
    /**
     * Download progress as a percentage of the full file, sent with each buffering broadcast.
     */
    private int download_status_int = 0;
    /**
     * Local file to play; null makes playVideo stream from the server URL instead.
     */
    private String download_AsyncTask_str = "0";
    /**
     * Label shown in the download dialog message.
     */
    private String download_AsyncTask_run = "Download";
    private download_AsyncTask download_Asy = null;
    private ProgressDialog pdBuff = null;
    
    private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	
	private int spinner_SLEEP_var = 0;
	/**
	 * Remaining sleep countdown, copied from spinner_SLEEP_var only while it is below 1 so
	 * reloading the config cannot reset a countdown in progress; 0 disables the limit.
	 */
	private int spinner_SLEEP_run = 0;
	/**
	 * Index of the current entry in b2ndDict, first taken from the position extra.
	 */
	private int VideoPosition = 0;
	/**
	 * Download request kept so DownContinue can retry it after a failed download; cleared on
	 * success.
	 */
	private NSArray DownInfo_ARY = null;
	
	/**
	 * Posted by onCompletion 500 ms after an entry ends; it repeats surfaceCreated's
	 * play-or-download decision for the entry onCompletion already selected, and swallows any
	 * exception.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Cleared so the previous entry's local path is not reused; DownLoadTrue sets it
				// again if the new entry is already stored.
				download_AsyncTask_str = null;
				NSArray Down_DIC_Info = null;
				if ( store_extsd_path.length() > 1 ) {
					Down_DIC_Info = DownLoadTrue( b2ndArray );
					if ( Down_DIC_Info == null ) return;
				}
	  			
	  			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	  			if ( !DCSTools.haveInternet(cm) ) {
	  				showToast( getText( R.string.str_offline ).toString() );
	  				return;
	  			}
	  			
	  			if ( Down_DIC_Info != null && saveToSDCard == 1 ) {
	  				DownInfo_ARY = Down_DIC_Info;
	  				DownLoadFile( Down_DIC_Info );
	  			} else	
	  				playVideo();
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Sets up views and the surface callback, then loads the playlist and settings; playback
	 * itself waits for surfaceCreated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        MEDIA_PATH = getFilesDir().getPath();
        store_extsd_path = MEDIA_PATH;
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.videosample);

		linearLayoutMediaController = (LinearLayout) findViewById(R.id.linearLayoutMediaController);
		linearLayoutMediaController.setVisibility(View.GONE);
		
		hideMediaController = AnimationUtils.loadAnimation(this, R.anim.disapearing);
		hideMediaController.setAnimationListener(this);
		
		imageViewPauseIndicator = (ImageView) findViewById(R.id.imageViewPauseIndicator);
		imageViewPauseIndicator.setVisibility(View.GONE);
		
		if ( ( player != null )&&( !player.isPlaying() ) )
			imageViewPauseIndicator.setVisibility(View.VISIBLE);

		textViewPlayed = (TextView) findViewById(R.id.textViewPlayed);
		textViewLength = (TextView) findViewById(R.id.textViewLength);

		surfaceViewFrame = (SurfaceView) findViewById(R.id.surfaceViewFrame);
		surfaceViewFrame.setOnClickListener(this);
		// Taps are ignored until onPrepared enables them, so the controller cannot be toggled
		// before playback is set up.
		surfaceViewFrame.setClickable(false);

		seekBarProgress = (SeekBar) findViewById(R.id.seekBarProgress);
		seekBarProgress.setOnSeekBarChangeListener(this);
		seekBarProgress.setProgress( 0 );
		progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);

		holder = surfaceViewFrame.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		bufferIntent = new Intent("org.prinerix.AudioBibleBurmese.broadcastbuffer");
		
        DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
        
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		// Precondition: the starting intent must carry extras with both position and plistXML.
		VideoPosition = bundle.getInt("position");
		
		String plistXML = bundle.getString("plistXML");
		
        try {
        	// The plist root must be an array; a parse failure is only printed and leaves b2ndDict
        	// null.
        	b2ndDict = (NSArray) PropertyListParser.parse( plistXML.getBytes() );
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
        getConfig();
        
        bufferIntent = new Intent("org.prinerix.AudioBibleBurmese.broadcastbuffer");
 	   	// Must be registered before surfaceCreated can start a download, since the dialog is
 	   	// driven only by these broadcasts.
 	   	registerReceiver(broadcastBufferReceiver, new IntentFilter("org.prinerix.AudioBibleBurmese.broadcastbuffer"));   	   	
	}
	
    @Override
	protected void onDestroy() {
		// Also called directly from onCompletion before finish, so it can run twice; the try
		// around unregisterReceiver absorbs the second unregistration and the null checks skip
		// resources already released.
		super.onDestroy();
		
		System.out.println("VideoSample onDestroy()");
		
		// Drops pending next-entry and retry posts so neither runs after teardown.
		handler.removeCallbacks(runnable);
		handler.removeCallbacks(DownContinue);
		if ( pdBuff != null ) {
			pdBuff.dismiss();
			pdBuff = null;
		}
		
		try {
			unregisterReceiver(broadcastBufferReceiver);
        } catch (Exception e) {}
		
		if ( download_Asy != null ) {
			download_Asy.cancel(true);
			download_Asy = null;
		}
		if ( updateTimer != null )
			updateTimer.cancel();
		if ( player != null ) {
			player.stop();
			player.release();
			player = null;
		}
	}

    /**
     * Reads five known keys from the FIELDS table into fields; keys absent from the table leave
     * current values unchanged, and store_extsd_path is only logged, not applied. Non-numeric data
     * for the integer keys makes Integer.parseInt throw out of this method.
     */
    public void getConfig() {
        String FIELDS_sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN ( 'MediaServer' , 'saveToSDCard' , 'store_extsd_path' , 'playMode' , 'spinner_SLEEP_var' )";
        db = DBhelper.getWritableDatabase();
    	Cursor cursor = db.rawQuery(FIELDS_sql, null);
        while (cursor.moveToNext()) {   
    		int columnIndex = cursor.getColumnIndex("FIELD_NAME");
    		int columnData = cursor.getColumnIndex("FIELD_DATA");
    		String FIELD_NAME = cursor.getString(columnIndex);
    		String FIELD_DATA = cursor.getString(columnData);
    		if (FIELD_NAME.equals("MediaServer")) { 
    			AudioServer = FIELD_DATA;
    			System.out.println("getConfig (b03) AudioServer: " + FIELD_DATA ); 
    		}
    		if (FIELD_NAME.equals("saveToSDCard")) { 
    			System.out.println("getConfig (b03) saveToSDCard: " + FIELD_DATA ); 

    			if ( FIELD_DATA.equals("1") )
    				saveToSDCard = 1;
    			else
    				saveToSDCard = 0;
    		}
    		if (FIELD_NAME.equals("store_extsd_path")) {
    			System.out.println("getConfig (b03) store_extsd_path: " + FIELD_DATA );
    		}
    		if (FIELD_NAME.equals("spinner_SLEEP_var")) { 
    			spinner_SLEEP_var =  Integer.parseInt( FIELD_DATA );
    			if ( spinner_SLEEP_run < 1 )
    				spinner_SLEEP_run =  spinner_SLEEP_var;
    		}
    		if (FIELD_NAME.equals("playMode")) {
    			intPlayMode = Integer.parseInt( FIELD_DATA );
    		}
    	}
    	cursor.close();
    	db.close();
    }
    
	/**
	 * Playback starts here because the player needs this surface holder for display. Selects the
	 * entry at VideoPosition, then plays a stored copy at once, or closes the screen with the
	 * offline toast, or downloads when saveToSDCard is 1, or streams.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		b2ndArray=(NSArray)b2ndDict.objectAtIndex(VideoPosition);
		
		TitleSUB = b2ndArray.objectAtIndex(0).toString().substring(4);
		
		NSArray Down_DIC_Info = null;
		download_AsyncTask_str = null;
		if ( store_extsd_path.length() > 1 ) {
			Down_DIC_Info = DownLoadTrue( b2ndArray );
			// A null result means DownLoadTrue found the local file and already started playback.
			if ( Down_DIC_Info == null ) return;
		}
			
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if ( !DCSTools.haveInternet(cm) ) {
			showToast( getText( R.string.str_offline ).toString() );
			return;
		}
		
		if ( Down_DIC_Info != null && saveToSDCard == 1 ) {
			DownInfo_ARY = Down_DIC_Info;
			DownLoadFile( Down_DIC_Info );
		} else	
			playVideo();
		
	}

	
    /**
     * Example: store path "a,b,c.mp4" becomes "a/b/c.mp4", giving directory store_extsd_path +
     * "/a/b/" and file "c.mp4"; with no separator lastIndexOf gives -1, so the directory part is
     * empty. Returns null after starting playback when the file exists, otherwise [url, file name,
     * directory].
     */
    public NSArray DownLoadTrue(NSArray b2ndArray) {
		String urlFILE = b2ndArray.objectAtIndex(1).toString().substring(4);	//Audio URL
		String fileSTORE = b2ndArray.objectAtIndex(2).toString().replace(",", "/");	//Store Name
		download_AsyncTask_run = fileSTORE;
	    
		urlFILE = urlFILE.replace("SERVERIP2", AudioServer);
		Log.i(TAG, "========== urlFILE : " + urlFILE );
		
		String storePATH = store_extsd_path + "/" + fileSTORE.substring( 0, fileSTORE.lastIndexOf(File.separatorChar)+1 );
		fileSTORE = fileSTORE.substring( fileSTORE.lastIndexOf(File.separatorChar)+1, fileSTORE.length() );
		
		System.out.println( "fileSTORE:  " + fileSTORE );
		System.out.println( "storePATH:  " +storePATH );
		
		File exfile = new File( storePATH, fileSTORE);
	    System.out.println("exfile:  " +exfile.toString() );  
	    if ( exfile.exists() ) {
			download_AsyncTask_str = exfile.toString();
	    	playVideo();
	    	return null;
	    }
	    
		NSArray Down_DIC_Info = new NSArray( 3 );
		Down_DIC_Info.setValue(0, new NSString(urlFILE) );
		Down_DIC_Info.setValue(1, new NSString(fileSTORE) );
		Down_DIC_Info.setValue(2, new NSString(storePATH) );
		return Down_DIC_Info;
	}
    
    /**
     * Cancels any task still running before starting a new one, so only one download writes at a
     * time; the fourth parameter is kept by the task as batchDOWN.
     */
    public void DownLoadFile(NSArray DownInfo) {
		String urlFILE = DownInfo.objectAtIndex(0).toString();		//网址URL
		String fileSTORE = DownInfo.objectAtIndex(1).toString();	//Store Name
		String storePATH = DownInfo.objectAtIndex(2).toString();	//Store Path

		if ( download_Asy != null ) {
			download_Asy.cancel(true);
			download_Asy = null;
		}
		download_Asy = new download_AsyncTask();
		download_Asy.execute( new String[] { urlFILE  , fileSTORE , storePATH , "1" } );
	}
    
	/**
	 * Only programmatic updates from the progress timer refresh the played-time label, so dragging
	 * does not change it.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser)
			textViewPlayed.setText(Utils.durationInSecondsToString(progress));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {}

	public void onStopTrackingTouch(SeekBar seekBar) {
		if( player.isPlaying() ) {
			progressBarWait.setVisibility(View.VISIBLE);
			// Seeks only while playing; the bar counts seconds, so progress 90 seeks to 90000 ms,
			// and onSeekComplete hides the wait spinner again.
			player.seekTo(seekBar.getProgress() * 1000);
			Log.i(TAG, "========== SeekTo : " + seekBar.getProgress() );
		}
	}

	/**
	 * Downloads one file into a ".down" partial file in the background, resuming from its current
	 * length, and on success renames it to the final name and plays it.
	 */
	class download_AsyncTask extends
			AsyncTask<String, Boolean, Integer> {
		String CACHE_NAME = "";
		String STORE_NAME = "";
		String batchDOWN;
		RandomAccessFile outStream = null;

		// 第2步驟：開始執行背景處理
		@Override
		protected Integer doInBackground(String... param) {
			// Returns 1 when the file is complete or already present and 0 on any IOException;
			// params are URL, file name, directory and batch flag.
			URL url = null;
			HttpURLConnection conn = null;
			int ch = 0;
			int _installed = 1;
			String urlFILE = param[0];
			String fileSTORE = param[1];
			String storePATH = param[2];
			batchDOWN = param[3];
			download_AsyncTask_run = storePATH + fileSTORE; //Run Name
			File STOREDIR = new File(storePATH);
			STOREDIR.mkdirs(); // 建立路徑

			File exfile = new File(storePATH, fileSTORE);
			STORE_NAME = exfile.toString();
			// A finished file already on disk needs no transfer; download_AsyncTask_str points
			// playback at it.
			if (exfile.exists()) {
				download_AsyncTask_str = exfile.toString();
				return _installed;
			}

			// resume from the size of an existing partial download
			long downloadFileSize = 0;			
			// The partial file's length is the resume offset: 350000 bytes on disk requests
			// bytes=350000-.
			File lfile = new File( storePATH, fileSTORE + ".down");
			CACHE_NAME = lfile.toString();	//cache File Name
			if (lfile.exists()) {
				downloadFileSize = lfile.length();
			}

			try {
				// URL伺服器位址
				url = new URL(urlFILE);
				// A separate first request only reads the full content length used as the
				// percentage base; it is -1 when the server sends no length.
				HttpURLConnection connv = (HttpURLConnection) url.openConnection();
				long contentLENGTH = connv.getContentLength();
				connv.disconnect();

				conn = (HttpURLConnection) url.openConnection();
				// 設定讀取Timeout時間
				conn.setReadTimeout(30000);
				conn.setRequestProperty("User-Agent", "NetFox");
				conn.setRequestProperty("RANGE", "bytes=" + downloadFileSize + "-");
				BufferedInputStream bins = new BufferedInputStream( conn.getInputStream() );
				
				outStream = new RandomAccessFile(lfile, "rw");
				// A 200 reply means the server ignored the range and sent the whole file, so the
				// partial file is truncated and writing restarts at 0; otherwise data is appended
				// at the offset.
				if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) { // the whole file, not the rest
					downloadFileSize = 0;
					outStream.setLength(0);
				}
				outStream.seek(downloadFileSize);

				byte dStore[] = new byte[1024];
				while ((ch = bins.read(dStore)) != -1) { // 判斷檔案尾端EOF
					outStream.write(dStore, 0, ch);
					downloadFileSize += ch;
					// Percent of the whole file including resumed bytes: 1500000 of 2000000 gives
					// 75; an unknown length keeps it 0. The long arithmetic keeps the
					// multiplication from overflowing.
					download_status_int = contentLENGTH > 0 ? (int) (downloadFileSize * 100 / contentLENGTH) : 0;
					sendBufferingBroadcast();
				}

				bins.close();
				outStream.close();
				conn.disconnect();
			} catch (IOException e) {
				// Closes what was opened and reports failure; the partial file stays so a later
				// attempt resumes from it.
				try {
					if ( outStream != null ) {
						outStream.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if ( conn != null )
					conn.disconnect();
				e.printStackTrace();
				return 0;
			}
			// Points playback at the partial file until onPostExecute renames it.
			download_AsyncTask_str = CACHE_NAME;
			return _installed;
		}

		// 第4步驟：收尾工作
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread; the complete broadcast dismisses the progress dialog whatever
			// the result.
			sendBufferCompleteBroadcast();
			System.out.println("1033 class download_AsyncTask result () " + result );
			File exfile = new File( CACHE_NAME );
			File STOREfile = new File( STORE_NAME );
			// On success the .down file is renamed to the final name and played from there.
			if (result == 1) {
				DownInfo_ARY = null;
				if (exfile.exists()) {
					exfile.renameTo( STOREfile );
					try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
					download_AsyncTask_str = STOREfile.toString();
					playVideo();					
				}
			} else {
				// A retry is posted only when partial data exists, so DownContinue resumes from
				// it; the toast shows either way.
				if (exfile.exists())
					handler.postDelayed( DownContinue, 500 );
				Toast.makeText( VideoSample.this,
							"伺服器異常，檔案存取失敗！\r\n",
							Toast.LENGTH_LONG ).show();
			}
		}
	}
	
    /**
     * Retries the saved request in DownInfo_ARY.
     */
    private Runnable DownContinue = new Runnable() {
	@Override
		public void run() {
			DownLoadFile( DownInfo_ARY );
		}
	};	
	
	/**
	 * Replaces any previous player with a new one bound to the surface and this activity's
	 * listeners, then sets the source and prepares it on a worker thread, since prepare blocks.
	 * The source is download_AsyncTask_str when set, otherwise the entry URL with SERVERIP2
	 * replaced; player.start is called from onPrepared.
	 */
	private void playVideo() {
		seekBarProgress.setProgress( 0 );
		if ( player != null )
			player.release();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnSeekCompleteListener(this);
		player.setScreenOnWhilePlaying(true);
		player.setDisplay(holder);
		
		new Thread(new Runnable() {
			public void run() {
				try {
					String url = b2ndArray.objectAtIndex(1).toString().substring(4).replace("SERVERIP2", AudioServer);
					Log.i(TAG, "VideoSRC " + url);
					if ( download_AsyncTask_str != null )
						player.setDataSource( download_AsyncTask_str );
					else
						player.setDataSource( url );
					player.prepare();
					
					seekBarProgress.setProgress( 0 );
					player.seekTo( 0 );
				} catch (IllegalArgumentException e) {
					// Each error goes through showToast, which also closes the activity.
					showToast("Error while playing video");
					Log.i(TAG, "========== IllegalArgumentException ===========");
					e.printStackTrace();
				} catch (IllegalStateException e) {
					showToast("Error while playing video");
					Log.i(TAG, "========== IllegalStateException ===========");
					e.printStackTrace();
				} catch (IOException e) {
					showToast("Error while playing video. Please, check your network connection.");
					Log.i(TAG, "========== IOException ===========");
					e.printStackTrace();
				}
			}    		
		}).start();
	}
	
	/**
	 * Callable from any thread; it shows the message on the UI thread and then finishes the
	 * activity, so every caller ends the screen.
	 */
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
                Toast.makeText(VideoSample.this, message, Toast.LENGTH_LONG).show();            
                VideoSample.this.finish();
			}
		});
	}
 
	// Media hide Start
	private void hideMediaController() {
		// Waits 5 seconds on a separate thread, then starts the fade on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(5 * 1000);
					runOnUiThread(new Runnable() {
						public void run() {
							linearLayoutMediaController.startAnimation(hideMediaController);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
 
	/**
	 * The controller becomes GONE as the fade starts, so the next tap shows it again.
	 */
	public void onAnimationStart(Animation animation) {
		linearLayoutMediaController.setVisibility(View.GONE);
	}

	public void onAnimationEnd(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}
	// Media hide END 
	
	public void onPrepared(MediaPlayer mp) {	//準備完成時
		// Shows the title toast with the remaining sleep count when a countdown is active, sets
		// the seek bar maximum to the duration in seconds, sizes the surface, and starts playback
		// and the progress timer; exceptions are swallowed.
		Log.i(TAG, "========== onPrepared ===========");
		
		if ( spinner_SLEEP_run > 0 )
			Toast.makeText(this, String.format( TitleSUB + " 睡眠 Count Down: %d" , spinner_SLEEP_run ), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, String.format( TitleSUB ), Toast.LENGTH_SHORT).show();
		
		
		try {
			player.seekTo( 0 );
			int duration = mp.getDuration() / 1000;	//全時間
			seekBarProgress.setMax(duration);
			textViewLength.setText(Utils.durationInSecondsToString(duration));	//秒換時分秒
			progressBarWait.setVisibility(View.GONE);
			
			int videoWidth = player.getVideoWidth();
			int videoHeight = player.getVideoHeight();
			float videoProportion = (float) videoWidth / (float) videoHeight;
			Log.i(TAG, "VIDEO SIZES: W: " + videoWidth + " H: " + videoHeight + " PROP: " + videoProportion);
			
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
			float screenProportion = (float) screenWidth / (float) screenHeight;
			Log.i(TAG, "VIDEO SIZES: W: " + screenWidth + " H: " + screenHeight + " PROP: " + screenProportion);
		
			ViewGroup.LayoutParams lp = surfaceViewFrame.getLayoutParams();
			// Fits the video inside the screen keeping its ratio: a 1280x720 video (1.78) on an
			// 800x1280 screen (0.625) is wider, so it gets width 800 and height 800/1.78 = 450; a
			// narrower video fills the height instead.
			if (videoProportion > screenProportion) {
				lp.width = screenWidth;
				lp.height = (int) ((float) screenWidth / videoProportion);
			} else {
				lp.width = (int) (videoProportion * (float) screenHeight);
				lp.height = screenHeight;
			}
			surfaceViewFrame.setLayoutParams(lp);
			
			if ( !player.isPlaying() ) {
				updateMediaProgress();

				linearLayoutMediaController.setVisibility(View.GONE);
				player.start();
			}
			// Taps become active only once the player is ready.
			surfaceViewFrame.setClickable( true );
			
		} catch (Exception e) {}	
	}
	
	/**
	 * Releases the finished player, chooses the next entry, and decides whether to continue; the
	 * next entry starts through runnable 500 ms later.
	 */
	public void onCompletion(MediaPlayer mp) {	//播放完成
		Log.i(TAG, "========== onCompletion MediaPlayer ===========");
		
		mp.stop();
		player.release();
		player = null;
		if ( updateTimer != null )
			updateTimer.cancel();
		
		// Mode 0 advances and wraps, so with 5 entries position 4 goes back to 0; other modes keep
		// the position and repeat.
		if ( intPlayMode == 0 ) {
			if ( VideoPosition + 1 < b2ndDict.count() )
				VideoPosition = VideoPosition + 1;
			else
				VideoPosition = 0;
			Log.i(TAG, "VideoPosition " + VideoPosition );
			Log.i(TAG, "b2ndDict.count()  " + b2ndDict.count() );
		}
		b2ndArray=(NSArray)b2ndDict.objectAtIndex(VideoPosition);
		TitleSUB = b2ndArray.objectAtIndex(0).toString().substring(4);
		
		// Continuing needs mode 0 or 1 and a sleep count other than 1. With a count of 3, the
		// first two completions drop it to 2 and 1 and the third closes the activity, so three
		// entries play; 0 never counts down.
		boolean checkPlay = false;
		if ( intPlayMode == 1 ) {
			if ( spinner_SLEEP_run != 1 )
				checkPlay = true;
		}
		if ( intPlayMode == 0 ) {
			if ( spinner_SLEEP_run != 1 )
				checkPlay = true;
		}		
		if ( !checkPlay ) {
			// Releases the timer, callbacks and receiver at once; finish triggers onDestroy again
			// later.
			onDestroy();
			finish();
			return;
		} else {
			if ( spinner_SLEEP_run > 0 )
				spinner_SLEEP_run--;
		}
		
		handler.postDelayed( runnable, 500 );
	}

	/**
	 * Restarts a once-per-second timer that copies the player position in seconds to the seek bar
	 * on the UI thread, ignoring any exception.
	 */
	private void updateMediaProgress() {	// 撥放進度
		if ( updateTimer != null )
			updateTimer.cancel();
		updateTimer = new Timer("progress Updater");
		updateTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							int seconds = player.getCurrentPosition() / 1000;
							seekBarProgress.setProgress(seconds);
						} catch ( Exception e ) {}
					}
				});
			}
		}, 0, 1000);
	}
	
	/**
	 * Secondary progress in seconds: 40 percent of a 300000 ms track is 120000 ms, shown as 120.
	 * Ignored while not playing.
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if ( !mp.isPlaying() ) return;
		try {
			float onePr = (float) percent / (float) 100;
			float secProgress = mp.getDuration() * onePr;
			int val = (int) secProgress;
			seekBarProgress.setSecondaryProgress( val/1000);
		} catch ( Exception e ) {}
	}

	/**
	 * A tap while the controller is hidden only shows it and schedules its fade; a tap while it is
	 * visible toggles pause and the pause indicator.
	 */
	public void onClick(View v) {	//點一下顯示 or 暫停時間
		switch (v.getId()) {
		case R.id.surfaceViewFrame:
			if (linearLayoutMediaController.getVisibility() == View.GONE) {
				linearLayoutMediaController.setVisibility(View.VISIBLE);
				hideMediaController();
			} else if ( player != null ) {
				if ( player.isPlaying() ) {
					player.pause();
					imageViewPauseIndicator.setVisibility(View.VISIBLE);
				} else {
					player.start();
					imageViewPauseIndicator.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	public void onSeekComplete(MediaPlayer mp) {	//拖時間
		progressBarWait.setVisibility(View.GONE);
	}
	
    /**
     * Receives this activity's own buffer broadcasts and passes them to showPD.
     */
    private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		showPD( intent );
    	}
    };
    
	/**
	 * Status 0 dismisses the dialog, 1 creates it if needed, and 3 shows the failure message and
	 * dismisses it after 6 seconds; the progress value is applied first. The buffering extra must
	 * be present and numeric, or parseInt throws.
	 */
	private void showPD(Intent bufferingintent) {
		String BUFFER_STATUS = bufferingintent.getStringExtra("buffering");
		String StatusValue_extra = bufferingintent.getStringExtra("StatusValue");
		String Mp3SaveName_extra  = bufferingintent.getStringExtra("Mp3SaveName");
		
		int BUFFER_STATUS_INT = Integer.parseInt(BUFFER_STATUS);
		int dialog_status = 0;
		if( StatusValue_extra != null )
			dialog_status = Integer.parseInt( StatusValue_extra );
		
		if( pdBuff != null )
			pdBuff.setProgress( dialog_status );
		
		switch ( BUFFER_STATUS_INT ) {
			case 0: 
				if( pdBuff != null ) {
					pdBuff.dismiss();
					pdBuff = null;
				}
				break;
			case 1: 
				BufferDialogue( Mp3SaveName_extra );
				break;
			case 3:
				if( pdBuff != null ) {
					pdBuff.setMessage( getString( R.string.str_DownFail ) );
					handler.postDelayed( Off_pdBuff, 6000 );
				}
				break;
		}
	}
	
    /**
     * Delayed dismissal used after the failure message.
     */
    private Runnable Off_pdBuff = new Runnable() {
		@Override
		public void run() {
			if( pdBuff != null ) {
				pdBuff.dismiss();
				pdBuff = null;
			}
		}
	};
	
	/**
	 * Creates at most one non-cancelable 0 to 100 horizontal dialog; calls while it exists change
	 * nothing, so its message keeps the first label.
	 */
	private void BufferDialogue( String Mp3SaveName ) {
		if( pdBuff == null ) {
			pdBuff = new ProgressDialog(VideoSample.this);
			pdBuff.setTitle( getString(R.string.str_prompt) );
			pdBuff.setMessage( getString(R.string.str_b02_download) + "\r\n" + Mp3SaveName );
			pdBuff.setIndeterminate(false);
			pdBuff.setMax(100);
			pdBuff.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pdBuff.setCancelable(false);
			pdBuff.show();
		}
	}
	
	/**
	 * Reuses the single bufferIntent, overwriting its extras with status 1, the current percentage
	 * and the label.
	 */
	private void sendBufferingBroadcast() {
	    bufferIntent.putExtra("buffering", "1");
	    bufferIntent.putExtra("StatusValue", String.format("%d",download_status_int));
	    bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run );
	    
		sendBroadcast( bufferIntent );
	}
	/**
	 * Only the buffering extra changes, so this broadcast still carries the last percentage and
	 * label set by sendBufferingBroadcast.
	 */
	private void sendBufferCompleteBroadcast() {
	    bufferIntent.putExtra("buffering", "0");
	    sendBroadcast( bufferIntent );
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
