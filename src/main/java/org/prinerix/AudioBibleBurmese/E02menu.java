/*
 * Shows a list of sections parsed from a plist XML that arrives in the launching intent; each row
 * is a top-level dictionary key with its first four characters dropped and a two-digit number put
 * in front. On creation it parses the plist and loads the saved row position and font size from
 * the FIELDS table of a SQLite config database. It then builds the adapter and scrolls near the
 * last chosen row. Clicking a row stores its position back into the same table and opens E03menu
 * with that key's array serialized again as plist XML. Finishing the screen records START_OUT, and
 * a nested AsyncTask streams a URL to a file while reporting progress through broadcasts.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class E02menu extends ListActivity {
	/**
	 * Static, so every instance of this class shares one value, and each onCreate overwrites it
	 * from the intent.
	 */
	private static String TitleSTR = "0";
	
	private NSDictionary rootDict = null;
	/**
	 * List positions index into this array, so the adapter and onListItemClick both look up
	 * rootDict through names1ST[position].
	 */
	private String[]     names1ST = null;

	// 資料庫
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	
	private DBOpenHelper DBhelper = null;
	private SQLiteDatabase db     = null;

	/**
	 * Sentinel meaning no saved position; getConfig replaces E02position only when an E02position
	 * row exists.
	 */
	private static final int unusePOSITION = 9999;
	private int  E02position = unusePOSITION;
	/**
	 * After a download this holds the full path of the file, or only its name when no folder was
	 * given.
	 */
	private String download_AsyncTask_str = "0";
	/**
	 * Label sent as Mp3SaveName in progress broadcasts, set by the task to "Download: name" or
	 * "Batch Download: name".
	 */
	private String download_AsyncTask_run ="Download";
	/**
	 * Percentage from 0 to 100, recomputed after every chunk the task reads.
	 */
	private int download_status_int = 0;
	/**
	 * Text size used for both row text views; a var_FONT_SIZE row in the database overrides the
	 * default.
	 */
	private int var_FONT_SIZE = 15;

	// broadcast
	Intent bufferIntent;
	
	private String plistXML="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		System.out.println("E02menu -- onCreate");
   		
   		// requestWindowFeature must come before setContentView, and setFeatureInt after it, or the
   		// custom title layout is not installed.
   		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.c02menu);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.my_title_menu2);
		
		// 得到傳遞資料
		Bundle b = getIntent().getExtras();
		// The launching intent must carry both extras, because the Bundle and plistXML are used
		// without checks.
		TitleSTR = b.getString("TitleSTR");
		plistXML = b.getString("plistXML");

		TextView txt = (TextView) this.findViewById(R.id.title_txt);
		txt.setText(TitleSTR);

		try {
			// Parse failures are only printed, and rootDict keeps its previous value, which is
			// null on a fresh instance.
			rootDict = (NSDictionary) PropertyListParser.parse(plistXML.getBytes());
		} catch (Exception e) { e.printStackTrace(); }
		
		// 資料庫
		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

		// broadcast
		bufferIntent = new Intent("org.prinerix.AudioBibleBurmese.broadcastbuffer");

		// Runs before the adapter is built, so getView already sees the loaded E02position and
		// var_FONT_SIZE.
		getConfig();

		names1ST = rootDict.allKeys();
		setListAdapter(new MyCustomAdapter(this , R.layout.row01b3 , names1ST));
		
		// Scrolls one row above the saved one so it is not at the very top; a saved 5 selects 4,
		// and a saved 0 stays 0.
		if (E02position < unusePOSITION)
			if (E02position > 0) {
				setSelection(E02position-1);
			} else {
				setSelection(E02position);
			}
	}

	/**
	 * Replaces rootDict with the bundled c02.plist asset and shows a toast when opening or parsing
	 * it fails.
	 */
	public void getAM_Plist() {
		System.out.println("getAM_Plist ()");
		try {
			AssetManager am = this.getAssets();
	
			if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
				rootDict = (NSDictionary) PropertyListParser.parse(am.open("c02.plist"));
	
			} else {
				rootDict = (NSDictionary) PropertyListParser.parse(am.open("c02.plist"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(),
					"讀取菜單文檔 失敗" , Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rows that are absent leave the field defaults untouched; FIELD_DATA comes back as text, so
	 * non-numeric data makes parseInt throw. START_OUT is only logged.
	 */
	public void getConfig() {
		String sqlSTR = "SELECT FIELD_NAME , FIELD_DATA "
				+ "FROM FIELDS "
				+ "WHERE FIELD_NAME IN "
				+ "( 'E02position' , 'var_FONT_SIZE' , 'START_OUT' )";

		db = DBhelper.getWritableDatabase();
		// Returns before querying if the database did not open, leaving the defaults in place.
		if (!db.isOpen()) {
			System.out.println("讀取失敗，getConfig");
			return;
		}

		String columnNAME, columnDATA;
		int columnNAME_FLD, columnDATA_FLD;

		Cursor cursor = db.rawQuery(sqlSTR, null); // 以 sql查詢
		while (cursor.moveToNext()) {
			columnNAME_FLD = cursor.getColumnIndex("FIELD_NAME");
			columnDATA_FLD = cursor.getColumnIndex("FIELD_DATA");
			columnNAME = cursor.getString(columnNAME_FLD);
			columnDATA = cursor.getString(columnDATA_FLD);

			if (columnNAME.equals("E02position")) {
				E02position = Integer.parseInt(columnDATA);
			}
			if (columnNAME.equals("START_OUT")) {
				System.out.println("getConfig (b03) START_OUT: " + columnDATA);
			}
			if (columnNAME.equals("var_FONT_SIZE")) {
				// 傳回的 var_FONT_SIZE 是字串
				var_FONT_SIZE = Integer.parseInt(columnDATA);
			}
		}
		cursor.close(); // 釋放
		db.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Stores the clicked position as text so the next onCreate can restore the selection
		// through getConfig.
		String sqlSTR = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) "
				+ "VALUES ( '" + "E02position" + "' , "
				+ " '" + String.valueOf(position) + "' " + ")";

		// 執行 sql查詢
		db = DBhelper.getWritableDatabase();
		db.execSQL(sqlSTR);
		db.close();
		System.out.println("保存頁面點選記錄:" + sqlSTR);

		// The value under each key is expected to be an NSArray; E03menu receives it as XML under
		// the same plistXML extra this screen reads.
		NSArray theArray = (NSArray) rootDict.objectForKey(names1ST[position]);

		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString("plistXML",  theArray.toXMLPropertyList().toString());
		// The key is trimmed and then its first four characters are dropped, so " 012 Intro"
		// becomes "012 Intro" and then "Intro".
		b.putString("TitleSTR",  names1ST[position].trim().substring(4));
		intent.setClass(E02menu.this, E03menu.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	// 產生 Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the cases that onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 0, 0, getText(R.string.str_about))
				.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, 1, 1, getText(R.string.str_setting))
				.setIcon(android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	// Menu 事件處理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();

		// 依據ID 執行動作
		switch (item.getItemId()) {
		case 0: // 關於
			intent.setClass(E02menu.this, b02config.class);
			this.startActivity(intent);
			break;

		case 1: // 設置
			intent.setClass(E02menu.this, b02config.class);
			this.startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The same Intent object is reused, so extras stay between sends.
	 */
	private void sendBufferingBroadcast() {
		bufferIntent.putExtra("buffering", "1");
		bufferIntent.putExtra("StatusValue", String.format("%d", download_status_int));
		bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run);
		this.sendBroadcast(bufferIntent);
	}

	/**
	 * Only buffering changes to "0", so StatusValue and Mp3SaveName from the last progress
	 * broadcast ride along unchanged.
	 */
	private void sendBufferCompleteBroadcast() {
		bufferIntent.putExtra("buffering", "0");
		this.sendBroadcast(bufferIntent);
	}

	/**
	 * Takes its params as URL, file name, save folder (empty means app-private storage) and batch
	 * flag ("1" for batch). Returns 1 on success and 0 when an IOException occurs.
	 */
	class download_AsyncTask extends AsyncTask<String, Boolean, Integer> {
		// 第一個String 是 doInBackground() 的參數類型,第二個Boolean 是 onProgressUpdate() 的參數類型,第三種Integer 是 onPostExecute() 的參數類型
		String batchDOWN;
		@Override
		protected Integer doInBackground(String... params) {
			String downloadUrl = params[0];
			int res = 1; // return 1 is ok , return 0 is false;
			String downloadName = params[1];
			String saveFolder = params[2];
			batchDOWN = params[3];

			if (batchDOWN.equals("1")) {
				download_AsyncTask_run = "Batch Download: " + params[1];
			} else {
				download_AsyncTask_run = "Download: " + params[1];
			}

			File sf = null, df = null;
			if (saveFolder.length() > 0) {
				sf = new File(saveFolder);
				sf.mkdirs();
				df = new File(saveFolder, downloadName);
				// A file shorter than 10 bytes is deleted and fetched again; a longer one counts
				// as already downloaded, so the network is skipped.
				if (df.exists()) {
					if (df.length() < 10) {
						df.delete(); // remove err file
					} else {
						download_AsyncTask_str = df.toString();
						return res;
					}
				}
			}

			URL url=null;
			try { url = new URL(downloadUrl); } catch (MalformedURLException e1) {	e1.printStackTrace(); }
			HttpURLConnection con = null;
			OutputStream output = null;
			try {
				con =(HttpURLConnection)url.openConnection();
				int filesize = con.getContentLength();
				InputStream input = new BufferedInputStream(con.getInputStream());
				// Without a folder, the file is written with openFileOutput into the app's private
				// files directory.
				if (saveFolder.length() > 0) {
					output =new FileOutputStream(df);
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
					output = openFileOutput(downloadName, MODE_PRIVATE);
				} else {
					output = openFileOutput(downloadName, MODE_PRIVATE);
				}

				byte[] temp =new byte[1024];
				int i = 0;
				long total = 0;
				// 每讀一塊就更新下載百分比
				while ((i = input.read(temp)) != -1 ) {
					output.write(temp,0,i);
					total+=i;
					// Integer percentage; with filesize 2048, the first 1024-byte chunk gives
					// 1024*100/2048 = 50; 0 when the size is unknown.
					download_status_int = filesize > 0 ? (int)(total*100/filesize) : 0;
					sendBufferingBroadcast();
				}

				input.close();
				output.flush();
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
				if (con != null) con.disconnect();
				try { if (output != null) output.close(); } catch (IOException e1) { e1.printStackTrace(); }
				return 0;
			}

			// Records the same form of result that the early-return path records for an existing
			// file.
			if (saveFolder.length() > 0) {
				download_AsyncTask_str = df.toString();
			} else {
				download_AsyncTask_str = downloadName;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Sent whether the download succeeded or failed, so listeners always see buffering
			// "0".
			sendBufferCompleteBroadcast();
			System.out.println("download_AsyncTask_str  " + download_AsyncTask_str);

			if (result == 1) {
				System.out.println("DownLoad: OK....");
			} else {
				System.out.println("DownLoad: FAIL..");
			}
			if (batchDOWN.equals("1")) {
			} else {
			}
		}
	}
	
	/**
	 * Stored as the row view's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		TextView textView;
		TextView textInfo;
		ImageView icon;
	}

	public class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(Context context , 
				int textViewResourceId , String[] objects) 
		{
			super(context, textViewResourceId, objects);
		}
		
		/**
		 * Every row stays clickable.
		 */
		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			// ********************** Get new Convert View **********************
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row01b3, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView)convertView.findViewById(R.id.weekofday);
				holder.textInfo = (TextView)convertView.findViewById(R.id.row_info);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
				System.out.println(String.format("getTag: %02d" , position));
			}

			NSArray theArray = (NSArray) rootDict.objectForKey(names1ST[position]);
			// Applied on every bind, because a recycled view may come from before the font size
			// changed.
			float ff = var_FONT_SIZE;
			holder.textView.setTextSize(ff);
			// Position 0 with key "0001Intro" shows "01.Intro"; the key is not trimmed here,
			// unlike the title passed on a click.
			holder.textView.setText(String.format("%02d.", (position+1)) + names1ST[position].toString().substring(4));
			holder.textInfo.setTextSize(ff);
			holder.textInfo.setText(Html.fromHtml(theArray.toString()));
			
			// Both branches set every color, because a recycled view keeps whatever colors its
			// previous row had.
			if (position == E02position){
				holder.textInfo.setTextColor(Color.parseColor("#000000"));
				holder.textView.setBackgroundColor(Color.parseColor("#87ceeb"));
				holder.textView.setTextColor(Color.parseColor("#000000"));

				holder.icon.setBackgroundColor(Color.parseColor("#87ceeb"));
				convertView.setBackgroundColor(Color.parseColor("#87ceeb")); // skyblue
			} else {
				holder.textInfo.setTextColor(Color.parseColor("#00FF00"));

				holder.textView.setBackgroundColor(Color.parseColor("#000000"));
				holder.textView.setTextColor(Color.parseColor("#FFFFFF"));

				holder.icon.setBackgroundColor(Color.parseColor("#000000"));
				convertView.setBackgroundColor(Color.parseColor("#000000"));
			}

			// The info text is filled in but always hidden.
			holder.textInfo.setVisibility(View.GONE);

			return convertView;
		}		
	}

	public void btn_back(View v) {
		// 返回主畫面
		this.finish();
	}

	public void btn_setting(View v) {
		Intent intent = new Intent();
		intent.setClass(E02menu.this, b02config.class);
		this.startActivity(intent);
	}
		
	/**
	 * Opens E03menu with only TitleSTR and no plistXML extra.
	 */
	public void btn_bookmark(View v) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString("TitleSTR", getString(R.string.E02menu));
		intent.setClass(E02menu.this, E03menu.class);
		intent.putExtras(b);
		
		this.startActivity(intent);
	}

	/**
	 * Writes START_OUT "1" before super.finish, and getConfig later reads it back only for
	 * logging.
	 */
	@Override
	public void finish() {
		// 要結束程式時,紀錄 START_OUT
		String sqlSTR = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) "
				+ "VALUES (" + " '" + "START_OUT" + "' , " + " '" + "1" + "' " + ")";

		db = DBhelper.getWritableDatabase();
		db.execSQL(sqlSTR);
		db.close();
		System.out.println(sqlSTR);
		
		super.finish();
	}
}
