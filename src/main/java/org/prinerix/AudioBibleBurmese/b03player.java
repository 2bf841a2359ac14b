/*
 * Shows a player screen for a list of audio entries read from a private property-list file, and
 * drives a separate playback service from it. The buttons send "play", "pause", "next", "prev",
 * "count" and "count_rst" requests as broadcasts on one control action. Two receivers, registered
 * by regSYNC, take progress and download-status broadcasts back and redraw the seek bar, the
 * times, the title and a progress dialog. Settings such as the current index, speed step, storage
 * flags, font size and purchase marker are read from a FIELDS name/value table through getConfig,
 * and speed and sleep-count changes are written back to it. The current index, the entry array and
 * the playing and paused flags are static, so they outlive any one instance of the screen.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

/**
 * Acts as the seek bar listener so that user drags can be sent on as seek requests; only
 * onProgressChanged does any work.
 */
public class b03player extends Activity implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "b03player";
	/**
	 * Set by getConfig from the stored title; onCreate shows it without its first four characters,
	 * so it must hold at least four characters before the layout is built.
	 */
	private static String PlayTitleSTR;
	private TextView text_Title;
	/**
	 * Shows the sleep count while timer mode is on, and is hidden again when timer mode is
	 * switched off.
	 */
	private TextView text_TIMER = null;

	/**
	 * Base directory for downloaded audio, set in onCreate to the app's private files directory;
	 * IsDownloaded, showPD and purchase_check all read it.
	 */
	private String store_extsd_path;
	private String MEDIA_PATH;
	private TextView str_daymonth = null;

	/**
	 * Read back from the config table, where getConfig first writes Build.VERSION.SDK_INT, so
	 * after getConfig it holds the running device's level.
	 */
	public static int SDK_INT;

	/**
	 * A value of 1 makes the text button open c11menu; any other value opens c12menu.
	 */
	private int var_text_hymns = 0;
	// 播放速度
	private String[] array_PLAY_SPEED = { "0.1", "0.2", "0.3", "0.4", "0.5",
			"0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2", "1.3", "1.4",
			"1.5", "1.6", "1.7", "1.8", "1.9", "2.0" };

	/**
	 * The bitmaps on these buttons come from FixIcon, which scales them to the screen rather than
	 * using the layout's images.
	 */
	private ImageButton btn_Prev = null, btn_Play = null, btn_Stop = null,
			btn_Next = null, btn_SPDINC = null, btn_SPDDEC = null,
			btn_TIMER = null;

	private Button btn_Advr = null;
	private ImageButton btn_bookMark = null;

	// 音源
	static int PlayIndexID;
	/**
	 * int_changeICON keeps the id of the last clicked button so that changeICON can restore that
	 * button's normal icon; PlayIndexID_PRE starts at 999, so the first progress update refreshes
	 * the bookmark icon unless the index is itself 999.
	 */
	private int int_changeICON = 0, PlayIndexID_PRE = 999;
	// DB 使用
	private int int_timeLeft = 0, var_FONT_SIZE = 15;
	/**
	 * Index into the 20 entries of array_PLAY_SPEED, 0 to 19; the default 9 gives "1.0", and the
	 * speed buttons keep it inside that range.
	 */
	private int int_PLAY_SPEED = 9;
	/**
	 * Shorter side of the screen in pixels, so icons get the same size in portrait and landscape.
	 */
	private int sp_width;
	/**
	 * Static fields, reassigned to the new views on each onCreate.
	 */
	private static TextView str_timeStart, str_timeLeft;
	private TextView str_text_SPEED = null;
	private static SeekBar seekBar;
	/**
	 * Sleep count. onCreate sets it to the number of entries, and the speed buttons change it
	 * while timer mode is on.
	 */
	private int spinner_SLEEP_var = 0;
	private DCSTools dts;
	// 下載進度對話框
	private ProgressDialog pdBuff = null;
	// 廣播用
	private static boolean mBroadcastIsRegistered;
	boolean mBufferBroadcastIsRegistered;

	// 程式控制是否播放
	protected static boolean boolPlayIsPause = true;
	// 是否有播哪首歌
	protected static boolean boolMusicPlaying;
	// 建立 handler 用來更新 thread
	private final Handler handler = new Handler();

	// 建立 DB 物件
	private DBOpenHelper DBhelper = null;
	// 建立 SQLiteDatabase open
	private SQLiteDatabase db = null;
	/**
	 * Config database opened through DBOpenHelper; each method that uses it gets a writable handle
	 * and closes it again.
	 */
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	public String PlayTITLE = "";

	/**
	 * Set to 1 in onDestroy and to 0 in onResume; the delayed ShutDown runnable only logs when it
	 * is still 1.
	 */
	private static int ShutDown_int;
	private final Handler ShutDown_Handler = new Handler();

	// 是否要儲存到 SDCard
	private static String saveToSDCard = "0", saveToSDCard_bat = "0";
	/**
	 * Shown only when purchase_check finds a matching purchase marker.
	 */
	private ImageButton btn_mark_pt = null;

	/**
	 * Puts back the last title received from the service, since the title view is not restored
	 * from any saved state here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		System.out.println("onConfigurationChanged:");
		text_Title.setText(PlayTITLE);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, TAG + "-->onCreate");
		// Both paths start as the app's private files directory; IsDownloaded builds file paths
		// under it.
		store_extsd_path = MEDIA_PATH = getFilesDir().getPath();
		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
		// Must run before the title substring and the SDK_INT check below, because it fills
		// PlayTitleSTR and SDK_INT.
		getConfig();
		
		// A custom title feature has to be requested before setContentView; Android rejects the
		// request once content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.b03player_v);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.my_title_play);
		// The speed row is hidden below Android 6.0 (M), so the speed buttons only show on newer
		// devices.
		if (SDK_INT < Build.VERSION_CODES.M) {
			LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.linearLayoutSpeed);
			linearLayout1.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.title_txt))
				.setText(b03player.PlayTitleSTR.substring(4));
		str_text_SPEED = (TextView) findViewById(R.id.text_SPEED);
		// With the default index 9 the label reads "Speed: 1.0".
		str_text_SPEED.setText("Speed: " + array_PLAY_SPEED[int_PLAY_SPEED]);

		btn_bookMark = (ImageButton) findViewById(R.id.btn_bookmark);

		btn_mark_pt = (ImageButton) findViewById(R.id.btn_mark_pt);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Picks the smaller dimension, so a 1080x1920 screen gives 1080 in either orientation.
		if (dm.widthPixels < dm.heightPixels) {
			sp_width = dm.widthPixels;
		} else {
			sp_width = dm.heightPixels;
		}

		// A row scale of 4.5 makes each icon about one 4.5th of the shorter screen side wide; see
		// FixIcon for the numbers.
		FixIcon(sp_width, 4.5f, R.id.btn_SPDINC, R.mipmap.btn_spdinc);
		FixIcon(sp_width, 4.5f, R.id.btn_SPDDEC, R.mipmap.btn_spddec);
		FixIcon(sp_width, 4.5f, R.id.btn_Prev, R.mipmap.btn_prev);
		FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_pause);
		FixIcon(sp_width, 4.5f, R.id.btn_Next, R.mipmap.btn_next);
		FixIcon(sp_width, 4.5f, R.id.btn_Stop, R.mipmap.btn_stop);
		btn_TIMER = (ImageButton) findViewById(R.id.btn_TIMER);
		FixIcon(sp_width, 4.5f, R.id.btn_TIMER, R.mipmap.icon_timer_off);

		text_Title = (TextView) findViewById(R.id.str_title);
		str_timeStart = (TextView) findViewById(R.id.str_timeStart);
		str_timeLeft = (TextView) findViewById(R.id.str_timeLeft);
		str_daymonth = (TextView) findViewById(R.id.str_daymonth);
		str_text_SPEED = (TextView) findViewById(R.id.text_SPEED);
		text_TIMER = (TextView) findViewById(R.id.text_TIMER);

		// With the default size 15 this gives 12 for the date line and 15 for the title.
		str_daymonth.setTextSize((int) (var_FONT_SIZE * 0.8));
		text_Title.setTextSize((int) (var_FONT_SIZE * 1.0));

		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);

		btn_Prev = (ImageButton) findViewById(R.id.btn_Prev);
		btn_Prev.setOnClickListener(listenerB03);

		btn_Play = (ImageButton) findViewById(R.id.btn_Play);
		btn_Play.setOnClickListener(listenerB03);

		btn_Stop = (ImageButton) findViewById(R.id.btn_Stop);
		btn_Stop.setOnClickListener(listenerB03);

		btn_Next = (ImageButton) findViewById(R.id.btn_Next);
		btn_Next.setOnClickListener(listenerB03);

		btn_Advr = (Button) findViewById(R.id.btn_Advr);
		btn_Advr.setOnClickListener(listenerB03);

		btn_SPDINC = (ImageButton) findViewById(R.id.btn_SPDINC);
		btn_SPDDEC = (ImageButton) findViewById(R.id.btn_SPDDEC);
		btn_SPDINC.setOnClickListener(listenerB03);
		btn_SPDDEC.setOnClickListener(listenerB03);
		btn_TIMER.setOnClickListener(listenerB03);

		// One intent is reused for every control request; each putExtra replaces the userCTRL
		// value before the next send.
		ctrlIntent = new Intent("org.prinerix.AudioBibleBurmese.controlevent");

		// Loads the entry array; the seek intent is only created when parsing succeeds.
		try {
			FileInputStream inputFile = openFileInput(getString(R.string.a01toa02_plist));
			rootArray = (NSArray) PropertyListParser.parse(inputFile);
			inputFile.close();
			seekBar_intent = new Intent("org.prinerix.AudioBibleBurmese.sendseekbar");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With one entry the previous and next buttons would only replay it, so they are hidden.
		if (rootArray.count() < 2) {
			btn_Prev.setVisibility(View.INVISIBLE);
			btn_Next.setVisibility(View.INVISIBLE);
		}

		// Loads the bundled adver dictionary, which PlayAudio and updateUI cycle through when
		// isREMOTE is 1; a failure only shows a toast.
		try {
			AssetManager assetManager = getAssets();
			InputStream adverFile = assetManager.open("adver.plist");
			adverDict = (NSDictionary) PropertyListParser.parse(adverFile);
			adverFile.close();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
		}

		getConfig();
		// The sleep count starts at the number of entries in the list.
		spinner_SLEEP_var = rootArray.count();
		boolean connect = false;
		// Downloading is needed when either storage flag is the string "1".
		boolean cando = saveToSDCard.equals("1") || saveToSDCard_bat.equals("1");
		// Only then can a missing file make a connection necessary; CheckDownLoad reports a
		// missing file as the text "null".
		if(cando)
		{
			// 需要下載但檔案尚未存在
			connect = CheckDownLoad(PlayIndexID).equals("null");
		}
		
		checkConnectivity();

		// When offline and the file is not on disk, the screen stays up without binding the
		// service or starting playback.
		if (b03player.isOnline == false && connect){
			Toast.makeText(this, getString(R.string.str_offline), Toast.LENGTH_SHORT).show();
			return;
		}
		// Binding starts the service as well, so later isMyServiceRunning checks see it.
		bindServiceConnection();
		// When the service is not yet running it is started with the index, the receivers are
		// registered and the play icon shows pause before playback is requested.
		if (isMyServiceRunning() != true) {
			Intent myIntent = new Intent(this, b05PlayService.class);
			myIntent.putExtra(PlayIndexID_STR, String.valueOf(PlayIndexID));
			startService(myIntent);

			regSYNC();
			boolMusicPlaying = true;
			boolPlayIsPause = false;
			FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_pause);
			PlayAudio(PlayIndexID);
		}
		System.out.println("onCreate: " + String.valueOf(boolPlayIsPause));
	}

	/**
	 * Starts the service with the current index and then binds with BIND_AUTO_CREATE; isBound
	 * records whether binding succeeded, so that unbinding happens only when it did.
	 */
	private void bindServiceConnection() {
		Intent myIntent = new Intent(this, b05PlayService.class);
		myIntent.putExtra(PlayIndexID_STR, String.valueOf(PlayIndexID));
		startService(myIntent);
		isBound = bindService(myIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Stops the service first and then unbinds only if bindService had returned true.
	 */
	private void unbindServiceConnection() {
		stopService(new Intent(this, b05PlayService.class));
		if (isBound) unbindService(serviceConnection);
	}

	/**
	 * Scales the resource so its width becomes sp_width / RowScale. Example: sp_width 1080,
	 * RowScale 4.5, bitmap width 120 gives sf = 240 / 120 = 2.0, so a 240-pixel-wide icon; the
	 * height is scaled by the same factor.
	 */
	public void FixIcon(int sp_width, float RowScale, int IconID, int IconSRC) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), IconSRC);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float sf = sp_width / RowScale / w;
		// 建立縮放图像的matrix
		Matrix matrix = new Matrix();
		// 縮放圖像
		matrix.postScale(sf, sf);
		// 產生縮放后的Bitmap对象
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		ImageButton imgBtnItem = (ImageButton) findViewById(IconID);
		imgBtnItem.setImageBitmap(bitmap);
	}

	/**
	 * Wraps the current entry in a dictionary under "PlayIndexID" and sends it as XML to B09mark,
	 * together with the current seek bar position as "mark_pt".
	 */
	public void btn_mark_pt(View source) {
		int Pindex = PlayIndexID;
		NSArray PItemArray = (NSArray) rootArray.objectAtIndex(Pindex);

		NSDictionary OutDict = new NSDictionary();
		OutDict.put("PlayIndexID", PItemArray);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("PlayTitleSTR", "");
		bundle.putString("OutDict", OutDict.toXMLPropertyList().toString());
		bundle.putInt("mark_pt", seekBar.getProgress());
		intent.setClass(this, B09mark.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Purchase marker from the purchase database or the config table; it is compared with an MD5
	 * of the device id plus DCSTools.SKU_PREMIUM.
	 */
	static String isBuyTEXT = "0";

	/**
	 * Reads the purchase marker from its own SQLite file in the given directory, creating the
	 * FIELDS table when it is missing.
	 */
	public static void purchase_info(String store_extsd_path) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(store_extsd_path + "/purchase_info.sqlite", null);
		db.execSQL("CREATE TABLE IF NOT EXISTS FIELDS (FIELD_NAME TEXT PRIMARY KEY, FIELD_DATA TEXT)");
		// Cleared before the query, so if no "isBuyTEXT" row exists the marker stays empty and the
		// purchase checks fail.
		isBuyTEXT = "";
		String sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + "( 'isBuyTEXT' )";
		if (db.isOpen() != true) {
			System.out.println("讀取失敗，getConfig");
			return;
		} else {
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				int NAME_ID = cursor.getColumnIndex("FIELD_NAME");
				int DATA_ID = cursor.getColumnIndex("FIELD_DATA");
				String NAME_STR = cursor.getString(NAME_ID);
				String DATA_STR = cursor.getString(DATA_ID);
				if (NAME_STR.equals("isBuyTEXT")) {
					isBuyTEXT = DATA_STR;
				}
			}
			cursor.close();
			db.close();
		}
	}

	@Override
	public void onBackPressed() {
		unregSYNC();
		stopService(new Intent(b03player.this, b05PlayService.class));
		finish();

	}

	/**
	 * Takes entry ix from the array, where item 1 holds the remote path and item 2 the display
	 * name, and reports where the file is stored locally or the text "null".
	 */
	public String CheckDownLoad(int ix) {
		System.out.println("CheckDownLoad: " + String.valueOf(ix));
		NSArray array = (NSArray)rootArray.objectAtIndex(ix);
		String mp3str = array.objectAtIndex(1).toString();
		String mp3strDisplay = array.objectAtIndex(2).toString();
		// Drops the first four characters and puts the configured server host in place of
		// SERVERIP2.
		mp3str = (String) mp3str.subSequence(4, mp3str.length());
		mp3str = mp3str.replace("SERVERIP2", AudioServer);
		return IsDownloaded(mp3str, mp3strDisplay);
	}

	/**
	 * Builds the path only from the display string: its first three characters name the folder and
	 * the part from index 4 on names the file. Example: "XYZ/a.mp3" gives <store path>/XYZ/a.mp3.
	 */
	public String IsDownloaded(String filename, String mp3strDisplay) {
		System.out.println("IsDownloaded: " + filename + "  ==  " + mp3strDisplay);
		// 建立檔案directory 下的檔案
		File fileDirectoryFam = new File(store_extsd_path + "/" + mp3strDisplay.substring(0, 3));
		File fileDirectoryMp3 = new File(fileDirectoryFam, mp3strDisplay.substring(4, mp3strDisplay.length()));

		if (fileDirectoryMp3.exists()) {
			return fileDirectoryMp3.toString();
		} else {
			return "null";
		}
	}

	// 檢查網路連線
    private void checkConnectivity() {
		// Starts from false and sets true on the first connected or connecting network, checking
		// Wi-Fi before mobile; any exception, such as a null NetworkInfo, just moves on to the
		// next check.
		b03player.isOnline = false;
		try {
			ConnectivityManager mgrForWifi = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo infoForWifi = mgrForWifi.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (infoForWifi.isConnectedOrConnecting()) {
				b03player.isOnline = true;
				return;
			}
		} catch (Exception n) {

		}
		try {
			ConnectivityManager mgrForMobile = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo infoMobile = mgrForMobile.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (infoMobile.isConnectedOrConnecting()) {
				b03player.isOnline = true;
				return;
			}
		} catch (Exception n) {

		}
		
    }

    /**
     * The query asks only for the listed keys; each returned row is matched by name and stored in
     * its field, and any other rows are ignored.
     */
    public void getConfig() {
		String sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + "( '" + PlayTitleSTR_STR + "' , '" + PlayIndexID_STR + "' , 'MediaServer' "
				+ ",  '" + spinner_PLAY_SPEED_var_STR + "' "
				+ ", 'int_PLAY_SPEED' , 'SDK_INT' , 'var_text_hymns' "
				+ ",  '" + saveToSDCard_STR + "' "
				+ ", '" + saveToSDCard_bat_STR + "' "
				+ ", '" + store_extsd_path_STR + "' "
				+ ", '" + var_FONT_SIZE_STR + "' "
				+ ", '" + isBuyTEXT_STR + "' )";
		db = DBhelper.getWritableDatabase();
		if (db.isOpen() != true) {
			System.out.println("讀取失敗，getConfig");
			return;
		} else {
			// Writes the current SDK level first, so the same query reads back the running
			// device's value.
			DCSTools.update_database(db, "SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				int NAME_ID = cursor.getColumnIndex("FIELD_NAME");
				int DATA_ID = cursor.getColumnIndex("FIELD_DATA");
				String NAME_STR = cursor.getString(NAME_ID);
				String DATA_STR = cursor.getString(DATA_ID);
				if (NAME_STR.equals(PlayTitleSTR_STR)) {
					PlayTitleSTR = DATA_STR;
				}
				if (NAME_STR.equals(var_text_hymns_STR)) {
					// The numeric settings are parsed with Integer.parseInt, which throws on a
					// stored value that is not a number.
					var_text_hymns = Integer.parseInt(DATA_STR);
				}
				if (NAME_STR.equals(PlayIndexID_STR)) {
					PlayIndexID = Integer.parseInt(DATA_STR);
				}
				if (NAME_STR.equals(int_PLAY_SPEED_STR)) {
					int_PLAY_SPEED = Integer.parseInt(DATA_STR);
				}
				if (NAME_STR.equals("SDK_INT")) {
					SDK_INT = Integer.parseInt(DATA_STR);
				}
				if (NAME_STR.equals(saveToSDCard_STR)) {
					saveToSDCard = DATA_STR;
					System.out.println("getConfig (b04) " + saveToSDCard_STR + ": " + DATA_STR);
				}
				if (NAME_STR.equals("MediaServer")) {
					AudioServer = DATA_STR;
				}
				// The stored path value is only logged; store_extsd_path keeps the files directory
				// set in onCreate.
				if (NAME_STR.equals(store_extsd_path_STR)) {
					System.out.println("getConfig (b04) " + store_extsd_path_STR + ": " + DATA_STR);
				}
				if (NAME_STR.equals(saveToSDCard_bat_STR)) {
					saveToSDCard_bat = DATA_STR;
				}
				if (NAME_STR.equals(var_FONT_SIZE_STR)) {
					var_FONT_SIZE = Integer.parseInt(DATA_STR);
				}
				if (NAME_STR.equals(isBuyTEXT_STR)) {
					isBuyTEXT = DATA_STR;
				}
			}
			cursor.close();
			db.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getText(R.string.str_about)).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, 1, 1, getText(R.string.str_setting)).setIcon(android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens the about screen for id 0 and the settings screen for id 1; other ids only reach the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent callActivity = new Intent();
		switch (item.getItemId()) {
		case 0:
			callActivity.setClass(this, b01about.class);
			startActivity(callActivity);
			break;
		case 1:
			callActivity.setClass(this, b02config.class);
			startActivity(callActivity);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, TAG + "-->onDestroy");
		// The flag and the delayed runnable let onResume cancel the pending ShutDown if the screen
		// comes back within 5 seconds.
		ShutDown_int = 1;
		ShutDown_Handler.removeCallbacks(ShutDown);
		ShutDown_Handler.postDelayed(ShutDown, 5000);

		// Writes 0 under "conf_mark_play" each time the screen is destroyed; INSERT OR REPLACE
		// overwrites any earlier value.
		int conf_mark_play = 0;
		String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " + "( 'conf_mark_play' , '"
				+ String.format("%d", conf_mark_play) + "' )";
		db = DBhelper.getWritableDatabase();
		db.execSQL(sql);
		db.close();

		// Stops and unbinds the playback service as the last step of teardown.
		unbindServiceConnection();
	}

	/**
	 * Downloads a dictionary from the remote server with a 5-second read timeout; network and
	 * parse errors are thrown to the caller.
	 */
	public void getRemoteADVER() throws Exception {
		// 建立HTTP连接
		URL mURL = new URL(tmpSvrString);
		HttpURLConnection con = (HttpURLConnection) mURL.openConnection();
		con.setReadTimeout(5000);
		NSDictionary rootDict = null;
		// 开始连接
		try {
			System.out.println("讀取遠端伺服器文檔: " + tmpSvrString);
			rootDict = (NSDictionary) PropertyListParser.parse(new BufferedInputStream(con.getInputStream()));
		} finally {
			// The connection is closed even when parsing throws.
			con.disconnect();
		}

		String[] names2ND = rootDict.allKeys();
		// An empty dictionary leaves the current adverDict and isREMOTE unchanged; a non-empty one
		// replaces it and turns on index rotation.
		if (names2ND.length > 0) {
			adverDict = rootDict;
			isREMOTE = 1;
			System.out.println("names2ND.length: " + String.valueOf(names2ND.length));
		}
	}

	/**
	 * Returns the secure ANDROID_ID setting, which the purchase key and the buy dialog title use.
	 */
	public String getLocalMacAddress() {
		return Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * A non-cancelable dialog whose Buy button opens B06BuyShowText and whose cancel button just
	 * closes it.
	 */
	private void buy_ShowText() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.Confirm_Purchase) + getLocalMacAddress());
		builder.setMessage(getString(R.string.str_b03_buy)).setCancelable(false)
				.setPositiveButton(getText(R.string.str_Buy), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						Intent mIntent = new Intent(b03player.this, B06BuyShowText.class);
						startActivity(mIntent);

					}
				}).setNegativeButton(getText(R.string.str_cancel), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private View.OnClickListener listenerB03 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent mIntent = new Intent(b03player.this, b05PlayService.class);
			// Saved so that changeICON can put this button's normal icon back 100 ms later.
			int_changeICON = v.getId();
			switch (v.getId()) {
			// Steps back one entry and wraps to the last one: with 10 entries, index 0 becomes 9.
			case R.id.btn_Prev:
				FixIcon(sp_width, 4.5f, R.id.btn_Prev, R.mipmap.btn_prev_pressed);
				FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_pause);
				if (PlayIndexID > 0) {
					PlayIndexID--;
				} else {
					PlayIndexID = rootArray.count() - 1;
				}
				// Starts the service only when it is not running; the prev request is sent either
				// way.
				if (isMyServiceRunning() != true) {
					System.out.println("StartService");
					mIntent.putExtra(PlayIndexID_STR, String.valueOf(PlayIndexID));
					startService(mIntent);
					regSYNC();
				}
				ctrlIntent.putExtra(userCTRL_STR, userCTRL_prev);
				sendBroadcast(ctrlIntent);
				boolMusicPlaying = true;
				boolPlayIsPause = false;
				// Cancels any earlier pending icon reset before scheduling a new one, so only one
				// reset is queued.
				handler.removeCallbacks(changeICON);
				handler.postDelayed(changeICON, 100);
				PlayAudio(PlayIndexID);

				break;
			// With nothing playing this starts the service and sends play; otherwise it toggles
			// between sending play and pause according to boolPlayIsPause.
			case R.id.btn_Play:
				if (boolMusicPlaying != true) {
					FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_play_pressed);
					System.out.println("StartService");
					mIntent.putExtra(PlayIndexID_STR, String.valueOf(PlayIndexID));
					startService(mIntent);
					regSYNC();
					ctrlIntent.putExtra(userCTRL_STR, userCTRL_play);
					sendBroadcast(ctrlIntent);
					boolMusicPlaying = true;
					boolPlayIsPause = false;
					PlayAudio(PlayIndexID);
					handler.removeCallbacks(changeICON);
					handler.postDelayed(changeICON, 100);
				} else {

					if (boolPlayIsPause) {
						FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_pause);
						boolPlayIsPause = false;
						ctrlIntent.putExtra(userCTRL_STR, userCTRL_play);
						sendBroadcast(ctrlIntent);
					} else {
						FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_play);
						boolPlayIsPause = true;
						ctrlIntent.putExtra(userCTRL_STR, userCTRL_pause);
						sendBroadcast(ctrlIntent);
					}
				}
				break;
			// Sends pause before stopping the service, then unregisters the receivers and marks
			// nothing as playing, so the next Play starts the service again.
			case R.id.btn_Stop:
				FixIcon(sp_width, 4.5f, R.id.btn_Stop, R.mipmap.btn_stop_pressed);
				FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_play);
				ctrlIntent.putExtra(userCTRL_STR, userCTRL_pause);
				sendBroadcast(ctrlIntent);
				if (isMyServiceRunning() == true) {
					System.out.println("StopService");
					stopService(mIntent);
				}
				unregSYNC();
				boolMusicPlaying = false;
				boolPlayIsPause = true;
				handler.removeCallbacks(changeICON);
				handler.postDelayed(changeICON, 100);
				break;
			// Steps forward and wraps to the first entry: with 10 entries, index 9 becomes 0.
			case R.id.btn_Next:
				FixIcon(sp_width, 4.5f, R.id.btn_Next, R.mipmap.btn_next_pressed);
				FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_pause);
				if (PlayIndexID < (rootArray.count() - 1)) {
					PlayIndexID++;
				} else {
					PlayIndexID = 0;
				}
				if (isMyServiceRunning() != true) {
					System.out.println("StartService");
					mIntent.putExtra(PlayIndexID_STR, String.valueOf(PlayIndexID));
					startService(mIntent);
					regSYNC();
				}
				ctrlIntent.putExtra(userCTRL_STR, userCTRL_next);
				sendBroadcast(ctrlIntent);

				boolMusicPlaying = true;
				boolPlayIsPause = false;
				PlayAudio(PlayIndexID);
				handler.removeCallbacks(changeICON);
				handler.postDelayed(changeICON, 100);

				break;
			case R.id.btn_Advr:
				// Entries with 7 items open a menu screen, entries with 3 items have no text, and
				// any other size goes through the text and purchase checks below.
				NSArray PItemArray = (NSArray) rootArray.objectAtIndex(PlayIndexID);
				System.out.println("case R.id.btn_Advr: PItemArray.count():" + PItemArray.count());
				// Writes a three-item list (name without its first four characters, item 3 and
				// item 4) to a private plist for the menu screen, replacing the file's content.
				if (PItemArray.count() == 7) {
					String folderPath=getString(R.string.a01toa03_plist);  
					try {  
						OutputStream out ;
						// Either branch opens the file in private mode.
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
						{
							out = openFileOutput(folderPath,MODE_PRIVATE);
						}else{
							out = openFileOutput(folderPath, MODE_PRIVATE);
						}
						NSArray PItem = new NSArray(3);					
						PItem.setValue(0, new NSString(PItemArray.objectAtIndex(0).toString().substring(4)));
						PItem.setValue(1, new NSString(PItemArray.objectAtIndex(3).toString()));
						PItem.setValue(2, new NSString(PItemArray.objectAtIndex(4).toString()));
			            // 將內容以XML格式存入 plist 檔
			            out.write(PItem.toXMLPropertyList().getBytes());
			            out.close();  
					} catch (Exception e) {  
						e.printStackTrace();  
					}
					Intent intent = new Intent();
					if(var_text_hymns==1) 
					{
						intent.setClass(b03player.this, c11menu.class);
					}else {
						intent.setClass(b03player.this, c12menu.class);
					}
					startActivity(intent);
					break;
				}
				else if (PItemArray.count() == 3) {
					Toast.makeText(b03player.this, getString(R.string.str_b03_no_text), Toast.LENGTH_SHORT).show();
					return ;
				}
				// An empty item 3 means there is no text for this entry.
				if (PItemArray.objectAtIndex(3).toString().length() < 1) {
					Toast.makeText(b03player.this, getString(R.string.str_b03_no_text), Toast.LENGTH_SHORT).show();
					return;
				}
				if (store_extsd_path.equals("0")) { // 沒有外接SD卡 不能用経文
					Toast.makeText(b03player.this, getString(R.string.str_b03_no_sdCard), Toast.LENGTH_SHORT).show();
					return;
				}

				// The purchase key is the MD5 of the device id joined with the premium SKU;
				// purchase_info refreshes the stored marker before the comparison.
				String buystr = getLocalMacAddress() + DCSTools.SKU_PREMIUM;
				String buyMd5Address = DCSTools.getMD5(buystr.getBytes());

				purchase_info(getFilesDir().getPath());
				String ADDR_STR = PItemArray.objectAtIndex(0).toString().substring(4);
				String CHAP_VERS = PItemArray.objectAtIndex(3).toString();
				String[] tokens = CHAP_VERS.split(",");
				// Item 3 is a comma list whose first token is a chapter number. Example: "40,1"
				// gives 40, which stays viewable without purchase.
				int CHAP_VERS_INT = Integer.parseInt(tokens[0]);
				System.out.println("CHAP_VERS  --- " + CHAP_VERS);
				// Without a matching marker a demo notice and the buy dialog are shown, and only
				// chapter numbers 1 and 40 go on to the text screen.
				if (!isBuyTEXT.equals(buyMd5Address)) {
					Toast.makeText(b03player.this, getString(R.string.str_b03_demo), Toast.LENGTH_LONG).show();
					buy_ShowText();
					if (CHAP_VERS_INT != 1 && CHAP_VERS_INT != 40) {
						return;
					}
				}

				Intent mIntent2 = new Intent();
				mIntent2.setClass(b03player.this, b04ShowText.class);
				// The entry is wrapped under "PlayIndexID" and sent as XML together with the name,
				// the chapter string and the index.
				NSArray OutArray = (NSArray) rootArray.objectAtIndex(PlayIndexID);
				NSDictionary OutDict = new NSDictionary();
				OutDict.put("PlayIndexID", OutArray);

				Bundle bundle = new Bundle();
				bundle.putString("CHAP_NAME", ADDR_STR);
				bundle.putString("CHAP_VERS", CHAP_VERS);
				bundle.putInt("PlayIndexID", PlayIndexID);
				bundle.putString("OutDict", OutDict.toXMLPropertyList().toString());
				mIntent2.putExtras(bundle);
				startActivity(mIntent2);
				break;
			// In timer mode this raises the sleep count. Otherwise it raises the speed index, and
			// at 19 it stays at 19 ("2.0").
			case R.id.btn_SPDINC:
				if (var_TIMER) {
					spinner_SLEEP_var++;
					text_TIMER.setText(String.valueOf(spinner_SLEEP_var));
					db = DBhelper.getWritableDatabase();
					DCSTools.update_database(db, "spinner_SLEEP_var", Integer.toString(spinner_SLEEP_var));
					db.close();
					// Tells the receiver the count has changed; the new value is stored under
					// "spinner_SLEEP_var" just before.
					ctrlIntent.putExtra(userCTRL_STR, "count");
					sendBroadcast(ctrlIntent);
				} else if (int_PLAY_SPEED > 18) {
					int_PLAY_SPEED = 19;
					str_text_SPEED.setText("Speed: " + array_PLAY_SPEED[int_PLAY_SPEED]);
					// Stores both the index and its text value, so settings screens that read
					// either key see the new speed.
					String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " + "( '"
							+ int_PLAY_SPEED_STR + "' ,  '" + Integer.toString(int_PLAY_SPEED) + "' )";
					db = DBhelper.getWritableDatabase();
					db.execSQL(sql);
					sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " + "( '"
							+ spinner_PLAY_SPEED_var_STR + "' ,  '" + array_PLAY_SPEED[int_PLAY_SPEED] + "' )";
					db.execSQL(sql);
					db.close();
					// Pause and then play are sent as two separate broadcasts, each carrying the
					// value set just before it.
					ctrlIntent.putExtra(userCTRL_STR, userCTRL_pause);
					sendBroadcast(ctrlIntent);
					ctrlIntent.putExtra(userCTRL_STR, userCTRL_play);
					sendBroadcast(ctrlIntent);
				} else {
					int_PLAY_SPEED++;
					str_text_SPEED.setText("Speed: " + array_PLAY_SPEED[int_PLAY_SPEED]);
					String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " + "( '"
							+ int_PLAY_SPEED_STR + "' ,  '" + Integer.toString(int_PLAY_SPEED) + "' )";
					db = DBhelper.getWritableDatabase();
					db.execSQL(sql);
					sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " + "( '"
							+ spinner_PLAY_SPEED_var_STR + "' ,  '" + array_PLAY_SPEED[int_PLAY_SPEED] + "' )";
					db.execSQL(sql);
					db.close();
					ctrlIntent.putExtra(userCTRL_STR, userCTRL_pause);
					sendBroadcast(ctrlIntent);
					ctrlIntent.putExtra(userCTRL_STR, userCTRL_play);
					sendBroadcast(ctrlIntent);
				}
				break;
			// Mirrors the increase case: in timer mode the count goes down but not below 0,
			// otherwise the speed index goes down but not below 0 ("0.1").
			case R.id.btn_SPDDEC:
				if (var_TIMER) {
					if (spinner_SLEEP_var > 0) {
						spinner_SLEEP_var--;
					}
					text_TIMER.setText(String.valueOf(spinner_SLEEP_var));
					db = DBhelper.getWritableDatabase();
					DCSTools.update_database(db, "spinner_SLEEP_var", Integer.toString(spinner_SLEEP_var));
					db.close();
					ctrlIntent.putExtra(userCTRL_STR, "count");
					sendBroadcast(ctrlIntent);
				} else if (int_PLAY_SPEED < 1) {
					int_PLAY_SPEED = 0;
					str_text_SPEED.setText("Speed: " + array_PLAY_SPEED[int_PLAY_SPEED]);
					String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " + "( '"
							+ int_PLAY_SPEED_STR + "' ,  '" + Integer.toString(int_PLAY_SPEED) + "' )";
					db = DBhelper.getWritableDatabase();
					db.execSQL(sql);
					System.out.println("b02SQL: " + sql);
					sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " + "( '"
							+ spinner_PLAY_SPEED_var_STR + "' ,  '" + array_PLAY_SPEED[int_PLAY_SPEED] + "' )";
					db.execSQL(sql);
					db.close();
					System.out.println("b02SQL: " + sql);
					ctrlIntent.putExtra(userCTRL_STR, userCTRL_pause);
					sendBroadcast(ctrlIntent);
					ctrlIntent.putExtra(userCTRL_STR, userCTRL_play);
					sendBroadcast(ctrlIntent);
				} else {
					int_PLAY_SPEED--;
					str_text_SPEED.setText("Speed: " + array_PLAY_SPEED[int_PLAY_SPEED]);
					String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " + "( '"
							+ int_PLAY_SPEED_STR + "' ,  '" + Integer.toString(int_PLAY_SPEED) + "' )";
					db = DBhelper.getWritableDatabase();
					db.execSQL(sql);
					System.out.println("b02SQL: " + sql);
					sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES " + "( '"
							+ spinner_PLAY_SPEED_var_STR + "' ,  '" + array_PLAY_SPEED[int_PLAY_SPEED] + "' )";
					db.execSQL(sql);
					db.close();
					System.out.println("b02SQL: " + sql);
					ctrlIntent.putExtra(userCTRL_STR, userCTRL_pause);
					sendBroadcast(ctrlIntent);
					ctrlIntent.putExtra(userCTRL_STR, userCTRL_play);
					sendBroadcast(ctrlIntent);
				}
				break;
			// Switching the timer off resets the count to 0 and sends "count_rst"; switching it on
			// shows the current count and sends "count". Either way the count is stored and one
			// broadcast goes out.
			case R.id.btn_TIMER:
				if (var_TIMER) {
					var_TIMER = false;
					text_TIMER.setVisibility(View.INVISIBLE);
					FixIcon(sp_width, 4.5f, R.id.btn_TIMER, R.mipmap.icon_timer_off);
					spinner_SLEEP_var = 0;
					db = DBhelper.getWritableDatabase();
					DCSTools.update_database(db, "spinner_SLEEP_var", Integer.toString(spinner_SLEEP_var));
					db.close();
					ctrlIntent.putExtra(userCTRL_STR, "count_rst");
				} else {
					var_TIMER = true;
					text_TIMER.setVisibility(View.VISIBLE);
					text_TIMER.setText(String.valueOf(spinner_SLEEP_var));
					FixIcon(sp_width, 4.5f, R.id.btn_TIMER, R.mipmap.icon_timer_on);
					db = DBhelper.getWritableDatabase();
					DCSTools.update_database(db, "spinner_SLEEP_var", Integer.toString(spinner_SLEEP_var));
					db.close();
					ctrlIntent.putExtra(userCTRL_STR, "count");
				}
				sendBroadcast(ctrlIntent);
				break;
			}
		}
	};
	/**
	 * Only logs, and only if onResume has not cleared the flag within the 5 seconds after
	 * onDestroy.
	 */
	private Runnable ShutDown = new Runnable() {
		public void run() {
			if (ShutDown_int == 1) {
				Log.i(TAG, TAG + "-->ShutDown");
			}
		}
	};
	/**
	 * Restores the normal icon of the button saved in int_changeICON; for Play that is the pause
	 * icon.
	 */
	private Runnable changeICON = new Runnable() {
		public void run() {
			switch (int_changeICON) {
			case R.id.btn_Prev:
				FixIcon(sp_width, 4.5f, int_changeICON, R.mipmap.btn_prev);
				break;
			case R.id.btn_Play:
				FixIcon(sp_width, 4.5f, int_changeICON, R.mipmap.btn_pause);
				break;
			case R.id.btn_Stop:
				FixIcon(sp_width, 4.5f, int_changeICON, R.mipmap.btn_stop);
				break;
			case R.id.btn_Next:
				FixIcon(sp_width, 4.5f, int_changeICON, R.mipmap.btn_next);
				break;
			}

		}
	};

	/**
	 * Dismisses the download dialog 6 seconds after a failure message, if it is still showing.
	 */
	private Runnable Off_pdBuff = new Runnable() {
		public void run() {
			if (pdBuff != null) {
				pdBuff.dismiss();
				pdBuff = null;
			}
		}
	};

	/**
	 * Registered by regSYNC for the buffer action; it hands each download-status intent to showPD.
	 */
	private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent bufferIntent) {
			showPD(bufferIntent);
		}
	};

	/**
	 * Registered by regSYNC for the seek-progress action; it hands each progress intent to
	 * updateUI.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};

	/**
	 * Runs 3 seconds after the last update that had less than 1000 left. If the remaining time is
	 * still under 500 by then, it treats the track as finished and resets the seek bar, the times
	 * and the flags.
	 */
	private Runnable checkRepeat = new Runnable() {
		public void run() {
			if (int_timeLeft < 500) {
				seekBar.setProgress(0);
				FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_play);
				String zeroTime = "00:00";
				str_timeStart.setText(zeroTime);
				str_timeLeft.setText(zeroTime);
				boolMusicPlaying = false;
				boolPlayIsPause = true;
			}
			handler.removeCallbacks(checkRepeat);
		}
	};

	/**
	 * Refreshes the header for entry Pindex, advances the adver index when remote data is active
	 * and updates the text button; it sends nothing to the service.
	 */
	private void PlayAudio(int Pindex) {
		checkConnectivity();
		NSArray PItemArray = (NSArray) rootArray.objectAtIndex(Pindex);
		String ADDR_STR = PItemArray.objectAtIndex(0).toString().substring(4);

		try {
			// Only five-item entries have the date line, taken from item 4 without its first four
			// characters.
			if (PItemArray.count() == 5) {
				String mp3 = PItemArray.objectAtIndex(4).toString().substring(4);
				str_daymonth.setText(mp3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Keeps adverIX in 1..n: with 3 keys, 0, 1, 2 and 3 become 1, 2, 3 and 1.
		if (isREMOTE == 1) {
			String[] keys = adverDict.allKeys();
			adverIX = adverIX % keys.length;
			adverIX += 1;
		}
		CheckShowText();
	}

	/**
	 * Picks the adver array at key position PlayCount and takes item 2 for screens at least 768
	 * pixels wide, otherwise item 1; the chosen URL is only logged.
	 */
	private void ChangADV(int PlayCount) {
		adverURLIX = PlayCount;
		// 第2層處理.. adverDict
		String[] keys = adverDict.allKeys();
		NSArray adverArray2ND = (NSArray) adverDict.objectForKey(keys[PlayCount]);
		int iWidth, iHeight;
		iWidth = getWindowManager().getDefaultDisplay().getWidth();
		iHeight = getWindowManager().getDefaultDisplay().getHeight();

		System.out.println("width: " + String.valueOf(iWidth));
		System.out.println("height: " + String.valueOf(iHeight));

    	String imgADVURL;
		if (iWidth >= 768) {
			imgADVURL = adverArray2ND.objectAtIndex(2).toString();
		} else {
			imgADVURL = adverArray2ND.objectAtIndex(1).toString();
		}
		System.out.println("ChangADV imgADVURL---" + imgADVURL);
	}

	/**
	 * Compares the class name of each running service with the playback service's full class name.
	 */
	boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("org.prinerix.AudioBibleBurmese.b05PlayService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The text button is visible unless the current entry has exactly 3 items or an empty item 3.
	 */
	public void CheckShowText() {
		NSArray PItemArray = (NSArray) rootArray.objectAtIndex(PlayIndexID);
		Log.i(TAG, "PItemArray.count()" + "  " + PItemArray.count());
		boolean showtext = true;
		if (PItemArray.count() == 3) {
			showtext = false;
		} else if (PItemArray.objectAtIndex(3).toString().length() < 1) {
			showtext = false;
		}
		if (showtext == true) {
			btn_Advr.setVisibility(View.VISIBLE);
		} else {
			btn_Advr.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, TAG + "-->onStart");
		CheckShowText();

		// Re-registers the receivers when the service is already running, so progress resumes
		// after the screen comes back.
		NSArray PItemArray = (NSArray) rootArray.objectAtIndex(PlayIndexID);
		if (isMyServiceRunning() == true) {
			regSYNC();
			String ADDR_STR = PItemArray.objectAtIndex(0).toString().substring(4);

			try {
				if (PItemArray.count() == 5) {
					String mp3 = PItemArray.objectAtIndex(4).toString().substring(4);
					str_daymonth.setText(mp3);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.i(TAG, "isMyServiceRunning() true");
		} else {
			Log.i(TAG, "isMyServiceRunning() false");
		}
		System.out.println("onStart: " + String.valueOf(boolPlayIsPause));

		// Any bookmark row for this entry selects the "added" icon.
		if (is_bookmark(PlayIndexID)>0) {
			btn_bookMark.setImageResource(R.mipmap.ic_book_add);
		} else {
			btn_bookMark.setImageResource(R.mipmap.ic_book_out);
		}

		purchase_check();
	}

	/**
	 * Hides the mark button when the storage path is "0"; otherwise it shows the button only when
	 * the stored purchase marker matches this device's key.
	 */
	public void purchase_check() {

		if (store_extsd_path.equals("0")) { // 沒有外接SD卡 不能用経文書签
			btn_mark_pt.setVisibility(View.INVISIBLE);
		} else {
			purchase_info(getFilesDir().getPath());
			
			String buystr = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID)
					+ DCSTools.SKU_PREMIUM;
			String buyMd5Address = DCSTools.getMD5(buystr.getBytes());
			if (isBuyTEXT.equals(buyMd5Address)) {
				btn_mark_pt.setVisibility(View.VISIBLE);
			} else {
				btn_mark_pt.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Removes each receiver only if its flag says it is registered; an error from the first
	 * removal is caught and logged.
	 */
	private void unregSYNC() {
		if (mBroadcastIsRegistered == true) {
			try {
				this.unregisterReceiver(broadcastReceiver);
				mBroadcastIsRegistered = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mBufferBroadcastIsRegistered == true) {
			this.unregisterReceiver(broadcastBufferReceiver);
			mBufferBroadcastIsRegistered = false;
		}

	}

	/**
	 * Registers each receiver once; the flags stop a second registration of the same receiver.
	 */
	private void regSYNC() {
		String s = "org.prinerix.AudioBibleBurmese.seekprogress";
		if (mBroadcastIsRegistered != true) {
			registerReceiver(broadcastReceiver, new IntentFilter(s));
			mBroadcastIsRegistered = true;
		}

		if (mBufferBroadcastIsRegistered != true) {
			registerReceiver(broadcastBufferReceiver, new IntentFilter("org.prinerix.AudioBibleBurmese.broadcastbuffer"));
			mBufferBroadcastIsRegistered = true;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mBroadcastIsRegistered = savedInstanceState.getBoolean("mBroadcastIsRegistered");
		boolPlayIsPause = savedInstanceState.getBoolean("boolPlayIsPause");
		PlayIndexID = savedInstanceState.getInt("PlayIndexID");
		adverURLIX = savedInstanceState.getInt("adverURLIX");
		if (!boolPlayIsPause) {
			FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_pause);
		} else {
			FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_play);
		}
		System.out.println("onRestoreInstanceState: " + String.valueOf(boolPlayIsPause));
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("mBroadcastIsRegistered", mBroadcastIsRegistered);
		outState.putBoolean("boolPlayIsPause", boolPlayIsPause);
		outState.putInt("PlayIndexID", PlayIndexID);
		outState.putInt("adverURLIX", adverURLIX);
		System.out.println("onSaveInstanceState: " + String.valueOf(boolPlayIsPause));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, TAG + "-->onResume");
		// Clears the shutdown flag and cancels any pending ShutDown posted by onDestroy.
		ShutDown_int = 0;
		ShutDown_Handler.removeCallbacks(ShutDown);

		regSYNC();
		System.out.println("onResume: " + String.valueOf(boolPlayIsPause));
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, TAG + "-->onPause");
		unregSYNC();
		super.onPause();
	}

	/**
	 * Code 0 closes the download dialog, 1 opens it, 2 sets the Play background and 3 shows a
	 * failure message that closes 6 seconds later.
	 */
	private void showPD(Intent intent) {
		String BufferValue = intent.getStringExtra("buffering");
		String StatusValue = intent.getStringExtra("StatusValue"); // 進度條用的
		String Mp3SaveName = intent.getStringExtra("Mp3SaveName"); // 正在下載MP3名用的

		// The "buffering" extra must be present and numeric, or parseInt throws; a missing status
		// counts as 0.
		int bufferInt = Integer.parseInt(BufferValue);
		int statusInt = 0;
		if (StatusValue != null) {
			statusInt = Integer.parseInt(StatusValue);
		}

		if (Mp3SaveName != null) {
			// Strips the storage path and its separator for display: "<path>/XYZ/a.mp3" becomes
			// "XYZ/a.mp3".
			if (Mp3SaveName.length() > store_extsd_path.length()) {
				Mp3SaveName = Mp3SaveName.substring(store_extsd_path.length() + 1);
			}
		}

		// This runs before the switch, so a dialog created for code 1 shows only the plain message
		// until the next broadcast updates it.
		if (pdBuff != null) {
			pdBuff.setProgress(statusInt);
			pdBuff.setMessage(Html.fromHtml(getString(R.string.str_b02_download) + "<br>" + Mp3SaveName));
		}

		switch (bufferInt) {
		case 0: // 關閉下載對話框
			if (pdBuff != null) {
				pdBuff.dismiss();
				pdBuff = null;
			}
			break;
		case 1: // 顯示下載對話框
			BufferDialogue(Mp3SaveName);
			break;
		case 2:
			btn_Play.setBackgroundResource(R.mipmap.btn_play);
			break;
		case 3: // 下載失敗
			if (pdBuff != null) {
				pdBuff.setMessage(getString(R.string.str_DownFail));
				handler.postDelayed(Off_pdBuff, 6000);
			}
			break;
		}
	}

	private void BufferDialogue(String Mp3SaveName) {
		if (pdBuff == null) {
			pdBuff = new ProgressDialog(b03player.this);
			pdBuff.setTitle(getString(R.string.str_prompt));
			String downloadMsg = getString(R.string.str_b02_download);
			pdBuff.setMessage(downloadMsg);
			pdBuff.setIndeterminate(false);
			pdBuff.setMax(100);
			pdBuff.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pdBuff.setCancelable(false);
			pdBuff.show();
		}
	}

	/**
	 * Each progress broadcast marks playback as running, sets the seek bar range and position,
	 * updates the title and times, and follows the service when it has moved to another entry.
	 */
	private void updateUI(Intent serviceData) {
		boolMusicPlaying = true;
		boolPlayIsPause = false;
		String mediamax = serviceData.getStringExtra("mediamax");
		int mediamaxInt = Integer.parseInt(mediamax);
		seekBar.setMax(mediamaxInt);

		String counter = serviceData.getStringExtra("counter");
		int counterInt = Integer.parseInt(counter);
		seekBar.setProgress(counterInt);

		String titleExtra = serviceData.getStringExtra("PlayTITLE");
		PlayTITLE = titleExtra;
		// An empty title leaves the view unchanged, though PlayTITLE still takes the empty value.
		if (!titleExtra.equals("")) {
			text_Title.setText(PlayTITLE);
		}

		String PlayID = serviceData.getStringExtra(PlayIndexID_STR);
		int PlayIDInt = Integer.parseInt(PlayID);
		// The service reports its own index, which differs from ours after it moves to another
		// entry by itself, so the header and text button follow it.
		if (PlayIDInt != PlayIndexID) {
			// 下一首 上一首
			PlayIndexID = PlayIDInt;
			FixIcon(sp_width, 4.5f, R.id.btn_Play, R.mipmap.btn_pause);
			NSArray PItemArray = (NSArray) rootArray.objectAtIndex(PlayIndexID);
			String ADDR_STR = PItemArray.objectAtIndex(0).toString().substring(4);
			try {
				if (PItemArray.count() == 5) {
					String mp3 = PItemArray.objectAtIndex(4).toString().substring(4);
					str_daymonth.setText(mp3);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			CheckShowText();

			if (isREMOTE == 1) {
				String[] keys = adverDict.allKeys();
				adverIX = adverIX % keys.length;
				adverIX += 1;
			}
		}

		// The bookmark query runs only when the index changes, not on every progress tick.
		if (PlayIndexID_PRE != PlayIndexID) {
			if (is_bookmark(PlayIndexID)>0) {
				btn_bookMark.setImageResource(R.mipmap.ic_book_add);
			} else {
				btn_bookMark.setImageResource(R.mipmap.ic_book_out);
			}
			PlayIndexID_PRE = PlayIndexID;
		}

		// Any progress means playback has started, so an open download dialog is closed.
		if (pdBuff != null) {
			pdBuff.dismiss();
			pdBuff = null;
		}
		String timeStart = sectoTimeStr(counterInt);
		str_timeStart.setText(timeStart);
		String timeLeft = "-" + sectoTimeStr(mediamaxInt - counterInt);
		str_timeLeft.setText(timeLeft);

		int_timeLeft = mediamaxInt - counterInt;
		// Example: max 180000 and counter 179600 leave 400, so checkRepeat is scheduled; each
		// later update cancels and reschedules it.
		if (int_timeLeft < 1000) {
			handler.removeCallbacks(checkRepeat);
			handler.postDelayed(checkRepeat, 3000);
		}
	}

	/**
	 * Treats the input as milliseconds. Example: 125000 gives 2 minutes and 5 seconds, "02:05";
	 * -1500 gives 0 minutes and -1 seconds, which is clamped to "00:00".
	 */
	public String sectoTimeStr(int locsecs) {
		int locMin = (locsecs / 1000) / 60;
		int locSec = (locsecs / 1000) % 60;
		if (locSec < 0)
			locSec = 0;
		String timeStr = String.format("%02d:%02d", locMin, locSec);
		return timeStr;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are acted on; the position is shown at once and sent to the service as
		// "seekpos" on the seek action.
		if (fromUser) {
			progress = seekBar.getProgress();
			String timeStart = sectoTimeStr(progress);
			str_timeStart.setText(timeStart);
			String timeLeft = "-" + sectoTimeStr(b03player.seekBar.getMax() - progress);
			str_timeLeft.setText(timeLeft);
		
			seekBar_intent.putExtra("seekpos", progress);
			sendBroadcast(seekBar_intent);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	/**
	 * Sends the current entry as an XML plist and the playPage label to b07booknote.
	 */
	public void btn_bookmark_add(View source) {
		String PlayBookSTR = (String) getText(R.string.playPage);
		NSArray PItemArray = (NSArray) rootArray.objectAtIndex(PlayIndexID);
		Bundle bundle = new Bundle();
		bundle.putString("OutDict", PItemArray.toXMLPropertyList().toString());
		bundle.putString("PlayBookSTR", PlayBookSTR);
		Intent intent = new Intent();
		intent.setClass(this, b07booknote.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Counts bookmark rows whose WEB_ADDR equals item 1 of the entry without its first four
	 * characters; the address is passed as a bound query argument.
	 */
	public int is_bookmark(int Pindex) {
		int bookNum = 0;
		NSArray PItemArray = (NSArray) rootArray.objectAtIndex(Pindex);
		String ADDR_STR = PItemArray.objectAtIndex(1).toString()
				.substring(4).toString();
		String sql = " select  " + BOOKMARK_FIELD_DATA1 + ", "
				+ BOOKMARK_FIELD_DATA2 + ", " + BOOKMARK_FIELD_DATA3
				+ " from " + BOOKMARK + " where    " + BOOKMARK_WEB_ADDR
				+ " = ? ";
		db = DBhelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { ADDR_STR });
		while (cursor.moveToNext()) {
			bookNum = bookNum + 1;
		}
		cursor.close();
		db.close();

		return bookNum;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			unregSYNC();
			stopService(new Intent(this, b05PlayService.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Same teardown as the Back key, wired from the layout.
	 */
	public void btn_back(View view) {
		unregSYNC();
		stopService(new Intent(this, b05PlayService.class));
		finish();
	}

	public void btn_config(View view) {
		Intent intent = new Intent();
		intent.setClass(this, b02config.class);
		startActivity(intent);
	}

	/**
	 * Keeps a reference to the bound service instance from its binder, and clears it when the
	 * connection drops.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			musicService = ((b05PlayService.MyBinder) service).getService();
			Log.i("musicService", "" + String.valueOf(musicService));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicService = null;
		}
	};

	private b05PlayService musicService;
	private boolean isBound;
	/**
	 * Entry list shared by every method here and kept static; each entry is an NSArray whose item
	 * 0 holds the name and item 1 the remote path.
	 */
	static NSArray rootArray;
	/**
	 * When true, the speed buttons change the sleep count instead of the speed.
	 */
	private boolean var_TIMER = false;
	/**
	 * Key used both in the config table and in the index extra sent to and received from the
	 * service.
	 */
	private static String PlayIndexID_STR = "PlayIndexID";
	private static String PlayTitleSTR_STR = "PlayTitleSTR";
	private static String userCTRL_STR = "userCTRL";
	private static String userCTRL_play = "play";
	private static String userCTRL_pause = "pause";
	private static String userCTRL_next = "next";
	private static String userCTRL_prev = "prev";
	private SimpleDateFormat time = new SimpleDateFormat("mm:ss");
	/**
	 * seekBar_intent carries seek positions on the seek action; ctrlIntent carries every button
	 * request on the control action.
	 */
	Intent seekBar_intent, ctrlIntent;
	private static boolean isOnline;
	/**
	 * Default host that replaces SERVERIP2 in entry paths until getConfig reads "MediaServer".
	 */
	private static String AudioServer = "audio.example";
	private static NSDictionary adverDict;
	/**
	 * adverIX is the rotating adver position, isREMOTE becomes 1 after a non-empty remote
	 * dictionary arrives, and adverURLIX records the last ChangADV position and survives through
	 * saved instance state.
	 */
	private static int adverIX, isREMOTE, adverURLIX;
	/**
	 * Names of keys in the FIELDS table, used by getConfig and by the speed writes.
	 */
	private static String saveToSDCard_STR = "saveToSDCard";
	private static String saveToSDCard_bat_STR = "saveToSDCard_bat";
	private static String int_PLAY_SPEED_STR = "int_PLAY_SPEED";
	private static String isBuyTEXT_STR = "isBuyTEXT";
	private static String var_text_hymns_STR = "var_text_hymns";
	private static String var_FONT_SIZE_STR = "var_FONT_SIZE";
	private static String spinner_PLAY_SPEED_var_STR = "spinner_PLAY_SPEED_var";
	private static String store_extsd_path_STR = "store_extsd_path";
	private static String BOOKMARK = "BOOKMARK";
	private static String BOOKMARK_WEB_ADDR = "WEB_ADDR";
	private static String BOOKMARK_FIELD_DATA1 = "FIELD_DATA1";
	private static String BOOKMARK_FIELD_DATA2 = "FIELD_DATA2";
	private static String BOOKMARK_FIELD_DATA3 = "FIELD_DATA3";
	private static final String tmpSvrString = "http://audio.example/audioapp/adverinfo_out.php";
}
