/*
 * Runs audio playback as an Android service over a list of items parsed from a property-list file,
 * either streaming each item or playing a copy saved under the app's files directory. Screens bind
 * through MyBinder or send broadcasts: commands arrive on the controlevent action and seek
 * positions on sendseekbar, while the service reports progress on seekprogress and buffering or
 * failure states on broadcastbuffer. PlayAudio picks a source and may start download_AsyncTask,
 * whose completion hands over to PlayAudio_Next to prepare the MediaPlayer; onPrepared then starts
 * playback or a batch download of every item. Settings are re-read from a SQLite table by
 * getConfig on each 300 ms UI tick, and onCompletion uses the play mode and a sleep counter to
 * pick the next item or stop.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class b05PlayService extends Service implements OnCompletionListener,
		OnPreparedListener, OnBufferingUpdateListener, OnSeekCompleteListener {

	private static final String TAG = "b05PlayService";

	/**
	 * Reused for every buffering-state broadcast; the "buffering" extra is overwritten each time,
	 * so receivers must read it before judging the other extras.
	 */
	Intent bufferIntent;
	Intent seekIntent;
	String sntSeekPos;

	private DCSTools dts;

	// ---------------------
	private MediaPlayer mediaPlayer = null;
	/**
	 * Last known playback position in milliseconds; it is the point playMedia and the "play"
	 * command seek to before starting, so a seek made while paused takes effect on the next start.
	 */
	private int mediaPosition;

	/**
	 * Parsed item list; each row is an NSArray whose element 0 is the subject, 1 the media URL and
	 * 2 a comma-separated storage path. Stays null if parsing in onCreate fails.
	 */
	public static NSArray rootArray = null;
	public String PlayTITLE = "";
	/**
	 * A-B loop marks in milliseconds, set from outside the service; LogMediaPosition loops only
	 * while conf_mark_play is 1 and conf_mark_endx is above 0.
	 */
	public static int conf_mark_play = 0;
	public static int conf_mark_stat = 0;
	public static int conf_mark_endx = 0;

	private String MEDIA_PATH;

	/**
	 * spinner_SLEEP_var is the configured sleep count; spinner_SLEEP_run counts down once per
	 * finished item, and 0 means no countdown.
	 */
	private int spinner_SLEEP_var = 0;
	private int spinner_SLEEP_run = 0;

	private static String saveToSDCard = "0";
	private static String saveToSDCard_bat = "0";
	private static String thisSUBJECT = "null";
	private static String AudioServer = "audio-server.example";

	private static String PlayTitleSTR = "null";
	private static final int NOTIFICATION_ID = 1;

	private int int_PLAY_SPEED = 8;
	private float spinner_PLAY_SPEED_var = 1f;
	public static int SDK_INT;

	private int PlayIndexID = 0;

	/**
	 * 0 advances to the next item on completion, 1 replays the current one, and any other value
	 * stops playback.
	 */
	private static int intPlayMode;

	private final Handler handler = new Handler();

	// ----------------------------
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;
	private boolean isPausedInCall = false;

	// ---------------------------- config setting
	private static final int dbVERSION = 1;
	private static final String dbDBNAME = "b02config.db";
	private DBOpenHelper DBhelper = null;
	private SQLiteDatabase db = null;

	private String store_extsd_path;
	/**
	 * At most one download task is tracked; PlayAudio_Next and DownLoadFile cancel the previous
	 * one before going on.
	 */
	private download_AsyncTask download_Asy = null;
	/**
	 * Source for PlayAudio_Next: a local path or URL, or the literal string "null", which makes
	 * PlayAudio_Next use strAudioLink instead.
	 */
	private String download_AsyncTask_str = "0";
	/**
	 * Label sent as Mp3SaveName in buffering and failure broadcasts; the download task sets it to
	 * the save path plus file name.
	 */
	private String download_AsyncTask_run = "Download";
	private String strAudioLink = "0";
	/**
	 * Download progress in percent; Check_Buffering treats 0 as no progress.
	 */
	private int download_status_int = 0;
	private int download_retry_int = 0;
	private int download_batch_int = 0;
	/**
	 * Holds the four arguments of the current download (URL, file name, directory, batch flag) so
	 * DownContinue can rerun it after a failure.
	 */
	private NSArray DownInfo_ARY = null;

	// -------------------------------IBinder
	public MyBinder IBinder = new MyBinder();

	/**
	 * Lets a client bound in the same process call the service's public methods directly.
	 */
	public class MyBinder extends Binder {
		b05PlayService getService() { // 取得 Service 物件
			return b05PlayService.this;
		}
	}

	// ---------------------------

	// Create a new instance of BroadcastReceiver
	private final BroadcastReceiver UserControlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Each command below is checked with its own if, so exactly one branch runs for any
			// known command string.
			String userCTRL = intent.getStringExtra("userCTRL");
			String userVALUE = "";
			Log.i(TAG, intent.getStringExtra("userCTRL"));

			if (userCTRL.equals("prev")) {
				System.out.println("if (userCTRL.equals('prev')):171");
				try {
					play_Prev();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (userCTRL.equals("play")) {
				// Resumes from mediaPosition, which updateSeekPos may have changed while paused.
				mediaPlayer.seekTo(mediaPosition);
				// setPlaybackParams needs API 23, hence the check for versions above LOLLIPOP_MR1.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
					// read DB data;
					db = DBhelper.getWritableDatabase();
					userVALUE = DCSTools.read_database(db, "spinner_PLAY_SPEED_var");
					// A missing speed row is written back as "1" so later reads find a value.
					if (userVALUE.equals("")) {
						DCSTools.update_database(db, "spinner_PLAY_SPEED_var", "1");
						userVALUE = "1";
					}
					spinner_PLAY_SPEED_var = Float.parseFloat(userVALUE);
					db.close();
					mediaPlayer
							.setPlaybackParams(mediaPlayer.getPlaybackParams()
									.setSpeed(spinner_PLAY_SPEED_var));
				}
				mediaPlayer.start();

			}

			if (userCTRL.equals("pause")) {
				if (mediaPlayer.isPlaying())
					mediaPlayer.pause();
			}
			if (userCTRL.equals("count")) {
				db = DBhelper.getWritableDatabase();
				userVALUE = DCSTools.read_database(db, "spinner_SLEEP_var");
				db.close();
				// Restarts the sleep countdown from the stored count, then refreshes the
				// notification so its sleep label shows the new number.
				spinner_SLEEP_var = Integer.parseInt(userVALUE);
				spinner_SLEEP_run = spinner_SLEEP_var;
				initNotification();
			}
			// Clears the countdown; getConfig sets spinner_SLEEP_run back to spinner_SLEEP_var on
			// its next run whenever it is below 1.
			if (userCTRL.equals("count_rst")) {
				spinner_SLEEP_run = 0;
				initNotification();
			}

			if (userCTRL.equals("next")) {
				try {
					play_Next();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};

	// Create a new instance of BroadcastReceiver
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			updateSeekPos(intent);
		}
	};

	// -------------------------------------------
	private Runnable Check_Buffering = new Runnable() {
		// Posted ten seconds after PlayAudio starts when a network is present; PlayAudio_Next
		// removes it once prepare succeeds, so it fires only if neither preparing nor any download
		// progress happened by then.
		public void run() {
			if (download_status_int == 0) {
				sendPlayFailBroadcast();
			}

		}
	};
	/**
	 * UI polling loop: sends the position, reloads settings and reposts itself every 300 ms until
	 * setupHandler, updateSeekPos, stopMedia or onDestroy remove it.
	 */
	private final Runnable sendUpdatesToUI = new Runnable() {
		public void run() {

			LogMediaPosition();
			getConfig();
			handler.postDelayed(this, 300);
		}
	};
	/**
	 * Retry step posted by onPostExecute after a failed download; it reruns the download described
	 * by DownInfo_ARY.
	 */
	private Runnable DownContinue = new Runnable() {
		public void run() {
			DownLoadFile(DownInfo_ARY);
		}
	};

	// ------------------------------------------------------------
	// Service life cycle

	@Override
	public void onCreate() {
		// Downloaded files are stored under the app's internal files directory, not external
		// storage.
		MEDIA_PATH = this.getFilesDir().getPath();
		store_extsd_path = MEDIA_PATH;

		bufferIntent = new Intent("org.prinerix.AudioBibleBurmese.broadcastbuffer");
		seekIntent = new Intent("org.prinerix.AudioBibleBurmese.seekprogress");

		DBhelper = new DBOpenHelper(b05PlayService.this, dbDBNAME, null,
				dbVERSION);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		// Listeners are attached before reset so the first prepare reports through onPrepared.
		mediaPlayer.reset();

		try {
			// The item list is read from a file in internal storage named by a string resource; a
			// parse failure only logs, leaving rootArray null.
			FileInputStream inputFile = openFileInput(getString(R.string.a01toa02_plist));
			rootArray = (NSArray) PropertyListParser.parse(inputFile);
			inputFile.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Both receivers are registered here and unregistered in onDestroy, so they live as long
		// as the service.
		registerReceiver(broadcastReceiver, new IntentFilter(
				"org.prinerix.AudioBibleBurmese.sendseekbar"));
		registerReceiver(UserControlReceiver, new IntentFilter(
				"org.prinerix.AudioBibleBurmese.controlevent"));
		Log.i(TAG, "b05PlayService-->onCreate");

		super.onCreate();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(final Intent arg0) {

		return IBinder;
	}

	@Override
	public void onDestroy() {

		// Teardown order: release the player, stop call monitoring, drop the notification, remove
		// all three queued runnables so none touches the released player, cancel any download,
		// then tell the UI to reset its play button with buffering state "2".
		if (null != mediaPlayer) {
			mediaPlayer.release();
		}

		if (null != phoneStateListener) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		cancelNotification();

		handler.removeCallbacks(sendUpdatesToUI);
		handler.removeCallbacks(Check_Buffering);
		handler.removeCallbacks(DownContinue);
		if (download_Asy != null) {
			download_Asy.cancel(true);
		}
		unregisterReceiver(UserControlReceiver);
		unregisterReceiver(broadcastReceiver);

		resetButtonPlayStopBroadcast();
		Log.i(TAG, TAG + "-->onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		Log.i(TAG, TAG + "-->onStart");
		super.onStart(intent, startId);
	}

	/**
	 * Reads the chosen settings rows in one query and copies each into its field; run on every UI
	 * tick as well as before each playback, so changes saved by other screens take effect within
	 * about 300 ms.
	 */
	public void getConfig() {
		String userField;
		String userVALUE;
		db = DBhelper.getWritableDatabase();
		if (!db.isOpen()) {
			System.out.println("讀取失敗，getConfig");
			return;
		}
		Cursor cursor = db.rawQuery("SELECT FIELD_NAME , FIELD_DATA FROM FIELDS "
				+ "WHERE FIELD_NAME IN ( " + "'PlayTitleSTR' , " + "'MediaServer' , " + "'playMode' , "
				+ "'isPausedInCall' , " + "'saveToSDCard' , " + "'saveToSDCard_bat' , " + "'store_extsd_path' , "
				+ "'spinner_SLEEP_var'   "
				+ ", 'int_PLAY_SPEED'"
				+ ", 'spinner_PLAY_SPEED_var'"
				+ ", 'SDK_INT' )", null);
		while (cursor.moveToNext()) {
			userField = cursor.getString(cursor.getColumnIndex("FIELD_NAME"));
			userVALUE = cursor.getString(cursor.getColumnIndex("FIELD_DATA"));

			if (userField.equals("PlayTitleSTR")) {
				PlayTitleSTR = userVALUE;
			}

			if (userField.equals("MediaServer")) {
				AudioServer = userVALUE;
				AudioServer = "audio-server.example";
			}

			if (userField.equals("spinner_PLAY_SPEED_var")) {
				spinner_PLAY_SPEED_var = Float.parseFloat(userVALUE);
			}

			if (userField.equals("spinner_SLEEP_var")) {
				// Example: with spinner_SLEEP_var 5, a run of 0 or 7 becomes 5, while a run of 3
				// is kept so a countdown in progress is not restarted.
				spinner_SLEEP_var = Integer.parseInt(userVALUE);
				if ((spinner_SLEEP_run < 1)
					|| (spinner_SLEEP_run > spinner_SLEEP_var)) {
					spinner_SLEEP_run = spinner_SLEEP_var;
				}
			}

			if (userField.equals("int_PLAY_SPEED")) {
				int_PLAY_SPEED = Integer.parseInt(userVALUE);
			}

			if (userField.equals("SDK_INT")) {
				SDK_INT = Integer.parseInt(userVALUE);
			}

			if (userField.equals("saveToSDCard")) {
				saveToSDCard = userVALUE;
			}

			if (userField.equals("saveToSDCard_bat")) {
				saveToSDCard_bat = userVALUE;
			}

			if (userField.equals("playMode")) {
				intPlayMode = Integer.parseInt(userVALUE);
				// Looping is always off; repeat in mode 1 is done by onCompletion replaying the
				// item instead.
				mediaPlayer.setLooping(false);
			}

		}
		cursor.close();
		db.close();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		try {
			Log.v(TAG, "Starting telephony");
			// Any earlier listener is detached before a new one is made, so repeated start
			// commands leave only one listener active.
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (null != phoneStateListener) {
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			Log.v(TAG, "Starting listener");
			phoneStateListener = new PhoneStateListener() {
				public void onCallStateChanged(int state, String incomingNumber) {
					Log.v(TAG, "Starting CallStateChange");
					switch (state) {
						// Ringing and an active call both pause; isPausedInCall records that the
						// pause came from a call.
						case TelephonyManager.CALL_STATE_RINGING:
						case TelephonyManager.CALL_STATE_OFFHOOK:
							if (mediaPlayer != null) {
								pauseMedia();
								isPausedInCall = true;
							}
							break;
						case TelephonyManager.CALL_STATE_IDLE:
							// Playback resumes after the call only if the call caused the pause,
							// so a user pause stays paused.
							if ((mediaPlayer != null) && isPausedInCall) {
								isPausedInCall = false;
								playMedia();
							}
							break;
						default:
							break;
					}
				}
			};

			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
		}

		getConfig();
		initNotification();

		if (intent != null) { // null when the system restarts the sticky service
			// The item index arrives as a string extra; on a restart with a null intent the
			// previous PlayIndexID is reused.
			PlayIndexID = Integer.parseInt(intent.getExtras().getString("PlayIndexID"));
			System.out.println("220 PlayIndexID " + intent.getExtras().getString("PlayIndexID"));
		}

		// A start command while already playing only refreshes settings and the notification
		// without switching items.
		if (!mediaPlayer.isPlaying()) {
			try {
				PlayAudio(PlayIndexID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.i(TAG, TAG + "-->onStartCommand");
		return super.onStartCommand(intent, flags, 0);
	}

	// Update user defined seek position from received Intent
	public void updateSeekPos(final Intent intent) {
		int MoveRNum = intent.getIntExtra("seekpos", 0);
		int seekPos = MoveRNum;
		System.out.println("updateSeekPos seekpos: " + String.format("%d", MoveRNum));
		// The position is stored even when paused so the next start resumes there.
		mediaPosition = seekPos;
		if (mediaPlayer.isPlaying()) {
			// Polling stops during the seek so a tick cannot overwrite mediaPosition with the old
			// position, then restarts.
			handler.removeCallbacks(sendUpdatesToUI);
			mediaPlayer.seekTo(seekPos);
			setupHandler();
		}
	}

	/** mediaPlayer.setDataSource */
	private void PlayAudio(final int Ax) throws Exception {
		System.out.println("PlayAudio(final int Ax)");
		// Reset so Check_Buffering can tell whether any download progress happened for this item.
		download_status_int = 0;

		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (DCSTools.haveInternet(cm)) {
			handler.removeCallbacks(Check_Buffering);
			handler.postDelayed(Check_Buffering, 1000 * 10);
		}

		getConfig();

		PlayIndexID = Ax;
		// Throws if Ax is outside rootArray; the callers catch and log it.
		NSArray rowAry = (NSArray) rootArray.objectAtIndex(Ax);
		String audioMEDIA = rowAry.objectAtIndex(1).toString();
		// Example: a path "a,b,c.mp3" becomes "a/b/c.mp3" relative to the store directory.
		String fileSTORE  = rowAry.objectAtIndex(2).toString().replace(",", "/");

		// The first four characters of the URL and subject fields are dropped before use.
		audioMEDIA = (String) audioMEDIA.subSequence(4, audioMEDIA.length());
		audioMEDIA = audioMEDIA.replace("SERVERIP2", AudioServer);

		System.out.println("211," + audioMEDIA);

		// The last three characters are only logged; mp3 and other types take the same path below.
		String Mp3Tail = (String) audioMEDIA.subSequence(audioMEDIA.length() - 3, audioMEDIA.length());
		if (!Mp3Tail.equals("mp3")) {
			System.out.println("Yes MP4");
		} else {
			System.out.println("Yes MP3");
		}
		System.out.println(" SDK_INT  " + SDK_INT);
		System.out.println("---- IsMp3 ---- :" + Mp3Tail + ":");

		String subject = rowAry.objectAtIndex(0).toString();
		thisSUBJECT = subject;
		thisSUBJECT = (String) thisSUBJECT.subSequence(4, thisSUBJECT.length());

		initNotification();

		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}

		// reset returns the player to its idle state, which setDataSource in PlayAudio_Next
		// requires.
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPosition = 0;

		File fullSTOREPath = new File(store_extsd_path, fileSTORE);
		// Source order: an already saved file wins; then a store path of "0" streams; then, with
		// either save flag on and an existing store directory, the file is downloaded first;
		// otherwise the URL is streamed.
		if (fullSTOREPath.exists()) {
			download_AsyncTask_str = fullSTOREPath.toString();
			PlayAudio_Next();
			return;
		}

		if (store_extsd_path.equals("0")) {
			System.out.println("store_extsd_path.equals(\"0\")");
			download_AsyncTask_str = audioMEDIA;
			PlayAudio_Next();
			return;
		}

		try {
			if (saveToSDCard.equals("1") || saveToSDCard_bat.equals("1")) {

				// For "a/b/c.mp3" this gives fileNAME "c.mp3" and storePATH store_extsd_path +
				// "/a/b/".
				String fileNAME = fileSTORE.substring(fileSTORE.lastIndexOf(File.separatorChar) + 1, fileSTORE.length());
				String storePATH  = store_extsd_path + "/" + fileSTORE.substring(0, fileSTORE.lastIndexOf(File.separatorChar) + 1);
				System.out.println("fileSTORE:  " + fileNAME);
				System.out.println("storePATH:  " + storePATH);
				System.out.println("  urlFILE:  " + audioMEDIA);

				if (new File(store_extsd_path).isDirectory()) {
					// The download task replaces this value with the saved file's path on success,
					// before onPostExecute calls PlayAudio_Next.
					download_AsyncTask_str = "null";
					DownInfo_ARY = new NSArray(4);
					DownInfo_ARY.setValue(0, new NSString(audioMEDIA));
					DownInfo_ARY.setValue(1, new NSString(fileNAME));
					DownInfo_ARY.setValue(2, new NSString(storePATH));
					DownInfo_ARY.setValue(3, new NSString("0"));
					download_Asy = new download_AsyncTask();
					download_Asy.execute(audioMEDIA, fileNAME, storePATH, "0");
				} else {
					download_AsyncTask_str = audioMEDIA;
					PlayAudio_Next();
				}
			} else {
				download_AsyncTask_str = audioMEDIA;
				PlayAudio_Next();
			}

		} catch (IllegalArgumentException | IllegalStateException e) {
		}

	}

	/**
	 * Prepares the player synchronously from the chosen source; onPrepared follows. Any previous
	 * download task is cancelled first.
	 */
	private void PlayAudio_Next() {
		if (download_Asy != null) {
			download_Asy.cancel(true);
			download_Asy = null;
		}
		try {
			if (download_AsyncTask_str.equals("null")) {
				mediaPlayer.setDataSource(strAudioLink);
				System.out.println("01 -- mediaPlayer.setDataSource: " + strAudioLink);
			} else {
				mediaPlayer.setDataSource(download_AsyncTask_str);
				System.out.println("02 -- mediaPlayer.setDataSource: " + download_AsyncTask_str);
			}

			mediaPlayer.prepare();
			// A successful prepare cancels the ten-second failure watchdog.
			handler.removeCallbacks(Check_Buffering);
			mediaPosition = 0;
		} catch (IllegalArgumentException e) {
			System.out.println("03 -- mediaPlayer.prepare");
			sendPlayFailBroadcast();
			e.printStackTrace();
		} catch (IllegalStateException e) {
			System.out.println("04 -- mediaPlayer.prepare");
			sendPlayFailBroadcast();
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("05 -- mediaPlayer.prepare");
			sendPlayFailBroadcast();
			e.printStackTrace();
		}
	}

	private void setupHandler() {
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, 300);
	}

	/**
	 * Called on each UI tick; reports progress only while playing.
	 */
	private void LogMediaPosition() {
		if (mediaPlayer.isPlaying()) {
			mediaPosition = mediaPlayer.getCurrentPosition();
			if ((conf_mark_play == 1) && (conf_mark_endx > 0)) {
				// Example: marks 10000 and 20000 with the position at 20300 send playback back to
				// 10000, pause one second, then resume at the saved speed.
				if (mediaPosition > conf_mark_endx) {
					mediaPlayer.seekTo(conf_mark_stat);
					mediaPlayer.pause();
					mediaPosition = conf_mark_stat;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(spinner_PLAY_SPEED_var));
					}
					mediaPlayer.start();
				}
			}

			// Values are sent as strings, including the duration in milliseconds.
			seekIntent.putExtra("counter", String.valueOf(mediaPosition));
			seekIntent.putExtra("mediamax", String.valueOf(mediaPlayer.getDuration()));
			seekIntent.putExtra("PlayIndexID", String.valueOf(PlayIndexID));
			seekIntent.putExtra("PlayTITLE", PlayTITLE);
			sendBroadcast(seekIntent);
		}
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		// Continues while the sleep counter is not 1. Example: starting at 3, the first finished
		// item lowers it to 2 and the second to 1, so the third finished item stops playback; at 0
		// it never stops.
		if ((intPlayMode == 1) && (spinner_SLEEP_run != 1)) { // repeat the current item
			if (spinner_SLEEP_run > 0)
				spinner_SLEEP_run--;
			// Stepping back one lets play_Next land on the same index, which replays the item;
			// index 0 becomes -1 and then 0 again.
			PlayIndexID -= 1;
			try {
				play_Next();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		if ((intPlayMode == 0) && (spinner_SLEEP_run != 1)) {
			if (spinner_SLEEP_run > 0)
				spinner_SLEEP_run--;
			try {
				play_Next();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		// Reached in a mode other than 0 or 1, or when the sleep counter is 1.
		stopMedia();
		this.stopSelf();
	}

	// ----- Called when MediaPlayer is ready
	public void onPrepared(final MediaPlayer arg0) {
		// With batch saving on, playback waits until Download_Batch_Next has gone through every
		// item from index 0.
		if (saveToSDCard_bat.equals("1") && !store_extsd_path.equals("0")) {
			download_batch_int = 0;
			Download_Batch_Next();
		} else {
			sendBufferCompleteBroadcast();
			mediaPosition = 0;
			playMedia();
		}

	}

	// ------------------------------------------
	// Play media file
	private void playMedia() {
		Log.v(TAG, "Play Media" + mediaPosition);
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.seekTo(mediaPosition);
			if (SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(spinner_PLAY_SPEED_var));
			}
			mediaPlayer.start();
			setupHandler();
		}
	}

	public void pauseMedia() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	@Override
	public void onSeekComplete(final MediaPlayer mp) {
		// A seek done while not playing starts playback.
		if (!mediaPlayer.isPlaying()) {
			playMedia();
			Toast.makeText(this, "SeekComplete", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBufferingUpdate(final MediaPlayer arg0, final int arg1) {

	}

	// ------------------------------------------
	private void sendBufferingBroadcast() {
		bufferIntent.putExtra("buffering", "1");
		bufferIntent.putExtra("StatusValue", String.format("%d", download_status_int));
		bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run);
		sendBroadcast(bufferIntent);
	}

	private void sendPlayFailBroadcast() {
		bufferIntent.putExtra("buffering", "3");
		// A failure always reports progress "0".
		bufferIntent.putExtra("StatusValue", "0");
		bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run);
		sendBroadcast(bufferIntent);
	}

	private void sendBufferCompleteBroadcast() {
		bufferIntent.putExtra("buffering", "0");
		sendBroadcast(bufferIntent);
	}

	private void resetButtonPlayStopBroadcast() {
		bufferIntent.putExtra("buffering", "2");
		sendBroadcast(bufferIntent);
	}

	// ----------------------------
	private void play_Prev() throws Exception {
		// Wraps around: with 10 items, stepping back from index 0 goes to 9.
		if (PlayIndexID > 0)
			PlayIndexID -= 1;
		else
			PlayIndexID = rootArray.count() - 1;

		PlayAudio(PlayIndexID);
	}

	private void play_Next() throws Exception {
		// Wraps around: with 10 items, index 9 moves to 0.
		if (PlayIndexID < (rootArray.count() - 1)) {
			PlayIndexID += 1;
		} else {
			PlayIndexID = 0;
		}
		mediaPosition = 0;
		System.out.println("---- play_Next () " + String.valueOf(PlayIndexID));
		PlayAudio(PlayIndexID);
	}

	/**
	 * Clears the position, stops UI polling and ends the sleep countdown.
	 */
	private void stopMedia() {
		mediaPosition = 0;
		handler.removeCallbacks(sendUpdatesToUI);
		spinner_SLEEP_run = 0;
	}

	// ------------------------------------------
	private void initNotification() {
		String app_name = this.getString(R.string.app_name);
		int icon = R.mipmap.ic_launcher;
		Context context = this.getApplicationContext();
		Intent notIntent = new Intent(this, b03player.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String SLEEP_i = "";
		if (spinner_SLEEP_run > 0) {
			SLEEP_i = "  睡眠（ " + String.valueOf(spinner_SLEEP_run) + "）";
		}

		// PlayTitleSTR loses its first four characters, so its initial value "null" yields an
		// empty string; the sleep label is added only while a countdown is running.
		String contentTitle = app_name + " - " + PlayTitleSTR.substring(4) + SLEEP_i;
		String contentText = thisSUBJECT + SLEEP_i;

		// Kept in sync with the notification text because progress broadcasts send it as
		// PlayTITLE.
		PlayTITLE = thisSUBJECT + SLEEP_i;

		// --------------
		Bitmap bm = BitmapFactory.decodeResource(getResources(), icon);

		Notification.Builder builder = new Notification.Builder(context).setContentTitle(contentTitle).setContentText(contentText)
				.setSmallIcon(icon)
				.setLargeIcon(bm);

		Notification notification = builder.build();
		// Ongoing flag keeps the notification from being swiped away while the service runs.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}

	private void cancelNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	// ---------------------------------
	class download_AsyncTask extends AsyncTask<String, Boolean, Integer> {
		/**
		 * Params are URL, file name, directory and batch flag ("1" for batch); data goes into a
		 * ".down" file that onPostExecute renames once complete.
		 */
		String CACHE_NAME = "";
		RandomAccessFile outStream = null;
		String batchDOWN;

		@Override
		protected Integer doInBackground(String... params) {
			String urlFILE = params[0];
			String fileNAME = params[1];
			String savePATH = params[2];
			batchDOWN = params[3];
			download_AsyncTask_run = savePATH + fileNAME;

			new File(savePATH).mkdirs();
			File cachePATH = new File(savePATH, fileNAME);
			CACHE_NAME = cachePATH.toString();

			// An existing finished file counts as success without any network access.
			if (cachePATH.exists()) {
				download_AsyncTask_str = cachePATH.toString();
				return 1;
			}
			File cacheFile = new File(savePATH, fileNAME + ".down");
			long resumeLen = 0;
			// A partial ".down" file from an earlier attempt sets the byte offset to resume from.
			if (cacheFile.exists()) {
				resumeLen = cacheFile.length();
			}

			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(urlFILE);
				urlConnection = (HttpURLConnection) url.openConnection();
				long fileLENGTH;

				Log.i(TAG, "urlConnection.getResponseCode(): " + urlConnection.getResponseCode());

				int responseCode = urlConnection.getResponseCode();
				// The first request only checks for a 200 status and reads the full length;
				// progress below is measured against this length.
				boolean bOK = !(HttpURLConnection.HTTP_OK != responseCode);
				if (!bOK) {
					urlConnection.disconnect();
					return 0;
				} else {
					fileLENGTH = urlConnection.getContentLength();
					urlConnection.disconnect();
				}

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(30000);

				urlConnection.setRequestProperty("User-Agent", "NetFox");
				// The second request asks for the bytes from the resume offset on.
				urlConnection.setRequestProperty("RANGE", String.format("bytes=%d-", resumeLen));

				// Requests file and gets streams
				InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
				outStream = new RandomAccessFile(cacheFile, "rw");
				// A 200 reply means the server sent the whole file, so the partial file is
				// truncated and written from the start.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) { // the whole file, not the rest
					resumeLen = 0;
					outStream.setLength(0);
				}
				outStream.seek(resumeLen);

				// create a buffer...
				byte[] buffer = new byte[1024];
				int bufferLength = 0;

				while ((bufferLength = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, bufferLength);
					resumeLen += bufferLength;
					// Example: 512000 bytes written of 2048000 gives 25 percent; a resumed
					// download counts the earlier bytes too.
					int dp = (int) (100 * resumeLen / fileLENGTH);
					download_status_int = dp;
					sendBufferingBroadcast();
				}
				inputStream.close();
				outStream.close();
				urlConnection.disconnect();
			} catch (IOException e) {
				try {
					if (outStream != null) {
						outStream.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				e.printStackTrace();
				return 0;
			}

			download_AsyncTask_str = CACHE_NAME;
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Return 0 means failure, 1 success.
			if (result == 0) {
				System.out.println("DownLoad: FAIL..");
				// The count is tested before it is incremented, so three retries 500 ms apart
				// follow the first failure; the fourth failure resets the count and reports "3".
				if (download_retry_int++ < 3) {
					handler.postDelayed(DownContinue, 500);
				} else {
					download_retry_int = 0;
					sendPlayFailBroadcast();
					// In a batch, a failed item is skipped and the next one starts.
					if (batchDOWN.equals("1")) {
						Download_Batch_Next();
					}
				}
			} else {
				System.out.println("DownLoad: OK....");
				download_retry_int = 0;
				// Renames the ".down" file to the final name; for an already existing file no
				// ".down" file is there.
				new File(download_AsyncTask_str + ".down").renameTo(new File(download_AsyncTask_str));
				DownInfo_ARY = null;
				if (batchDOWN.equals("1")) {
					Download_Batch_Next();
				} else {
					PlayAudio_Next();
				}
			}
		}

	}

	/**
	 * Starts a fresh download from the four values in DownInfo, cancelling any running task first.
	 */
	public void DownLoadFile(NSArray DownInfo) {
		if (download_Asy != null) {
			download_Asy.cancel(true);
			download_Asy = null;
		}

		String urlFILE = DownInfo.objectAtIndex(0).toString();
		String fileNAME = DownInfo.objectAtIndex(1).toString();
		String savePATH = DownInfo.objectAtIndex(2).toString();
		String batchDOWN = DownInfo.objectAtIndex(3).toString();

		download_Asy = new download_AsyncTask();
		download_Asy.execute(urlFILE, fileNAME, savePATH, batchDOWN);
	}

	/**
	 * Downloads one item per call; each task's onPostExecute calls this again, so the list is
	 * walked in order, and once the index passes the end it reports ready and starts playing the
	 * prepared item.
	 */
	private void Download_Batch_Next() {
		if (download_batch_int >= rootArray.count()) {
			sendBufferCompleteBroadcast();
			playMedia();
			return;
		}

		NSArray rowAry = (NSArray) rootArray.objectAtIndex(download_batch_int);
		String audioMEDIA = rowAry.objectAtIndex(1).toString();
		audioMEDIA = (String) audioMEDIA.subSequence(4, audioMEDIA.length());
		String fileSTORE  = rowAry.objectAtIndex(2).toString().replace(",", "/");

		audioMEDIA = audioMEDIA.replace("SERVERIP2", AudioServer);
		String fileNAME = fileSTORE.substring(fileSTORE.lastIndexOf(File.separatorChar) + 1, fileSTORE.length());
		String storePATH  = store_extsd_path + "/" + fileSTORE.substring(0, fileSTORE.lastIndexOf(File.separatorChar) + 1);
		System.out.println("fileSTORE:  " + fileNAME);
		System.out.println("storePATH:  " + storePATH);
		System.out.println("  urlFILE:  " + audioMEDIA);

		// Same layout and file naming as in PlayAudio, but with batch flag "1" so completion
		// continues the batch instead of preparing the player.
		if (new File(store_extsd_path).isDirectory()) {
			download_AsyncTask_str = "null";
			DownInfo_ARY = new NSArray(4);
			DownInfo_ARY.setValue(0, new NSString(audioMEDIA));
			DownInfo_ARY.setValue(1, new NSString(fileNAME));
			DownInfo_ARY.setValue(2, new NSString(storePATH));
			DownInfo_ARY.setValue(3, new NSString("1"));
			download_Asy = new download_AsyncTask();
			download_Asy.execute(audioMEDIA, fileNAME, storePATH, "1");
		} else {
			download_AsyncTask_str = audioMEDIA;
			PlayAudio_Next();
		}

		// The index moves forward after the task is started, so the next call handles the
		// following item.
		download_batch_int++;
	}

}
