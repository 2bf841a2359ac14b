/*
 * Shows a list of top-level entries read from a property-list dictionary, and opens E02menu with
 * the chosen entry's sub-dictionary. Settings such as the last clicked row, the font size and the
 * START_OUT flag live in a FIELDS table reached through DBOpenHelper. getConfig reads them, and
 * clicks and finish write them back with INSERT OR REPLACE. The dictionary comes from the bundled
 * asset c01.plist or from a stored copy fetched by download_AsyncTask, whose onPostExecute passes
 * the stored name to onCreate_Second. names1ST holds the dictionary keys in display order, so list
 * positions index into it.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class E01menu extends ListActivity {

	private static final int dbVERSION = 1;
	/**
	 * Means no saved position; only values below it are used to scroll and highlight.
	 */
	private static final int unusePOSITION = 9999;

	private NSDictionary rootDict = null;
	private String[] names1ST = null;

	private static final String URL_getPlist ="http://bible.example/songs/c01.plist";
	private static final String dbDBNAME = "b02config.db";

	private DBOpenHelper DBhelper = null;
	private SQLiteDatabase db = null;
	/**
	 * Last clicked row, loaded from FIELDS; drives both the scroll position and the row highlight.
	 */
	private int E01position = unusePOSITION;
	private int START_OUT = 0;
	Intent bufferIntent;
	
	/**
	 * Name or path of the downloaded file, handed to onCreate_Second when the download ends.
	 */
	private String download_AsyncTask_str = "0";
	/**
	 * Label sent in the Mp3SaveName extra of the buffering broadcast.
	 */
	private String download_AsyncTask_run = "Download";
	
	private int download_status_int = 0;
	
	/**
	 * Default font size for rows, used until getConfig finds a var_FONT_SIZE row.
	 */
	private int var_FONT_SIZE = 15;	
		
	public void btn_bookmark(View v) {		
		Intent intent = new Intent ();
		Bundle bundle = new Bundle();	
		bundle.putString("TitleSTR",getString(R.string.E01menu));
		intent.setClass(E01menu.this, E03menu.class);						
		intent.putExtras( bundle );	
		startActivity(intent);			

 	}
	
	public void btn_back(View v) {		
			this.finish();	
 	}
	
	public void btn_setting(View v) {
		Intent intent = new Intent ();
		intent.setClass(E01menu.this, b02config.class);
		startActivity(intent);						
	}
	
	/**
	 * Stores START_OUT = 1 before closing, so the next getConfig reads 1 and onCreate no longer
	 * takes the START_OUT == 0 path.
	 */
	@Override
	public void finish() {
		// 寫入回傳值
		String strSQL;			
		strSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '" +
		"START_OUT" +"' ,  '"+ "1" +"' )";
	
		// Each access opens a writable database and closes it right after, so the db field is
		// never left open between calls.
		db = DBhelper.getWritableDatabase();
		db.execSQL(strSQL);	
		db.close();
		
		System.out.println(strSQL);
		
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("E01menu -- onCreate");
		
		// Reset first, so a missing START_OUT row leaves it at 0 after getConfig.
		START_OUT = 0;
		
		// The custom title feature must be requested before setContentView; setFeatureInt then
		// supplies the title layout.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		//設定RES/LAYOUT裡的XML檔為畫面檔案
		setContentView(R.layout.c02menu);		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_menu2);
		TextView title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText("詩歌集");
		
		DBhelper = new DBOpenHelper(E01menu.this,dbDBNAME, null, dbVERSION);
		bufferIntent = new Intent("org.prinerix.AudioBibleBurmese.broadcastbuffer");
		
		// Loads E01position and the font size before the adapter is built, so the first rows draw
		// with them.
		getConfig();
		
		if ( DBhelper != null ) {
			// 使用內建的菜單文檔
			getAM_Plist();
			// The key order returned here fixes the list positions that onListItemClick uses to
			// look entries up.
			names1ST = rootDict.allKeys();
			setListAdapter(new MyCustomAdapter(this, R.layout.row01b3 , names1ST ));
			
			// Saved position 5 scrolls to row 4, so the row above the chosen one is at the top and
			// the chosen one shows; position 0 stays 0 because -1 is not a valid row.
			if (E01position < unusePOSITION ) {
				if ( E01position > 0 )
					setSelection(E01position -1 );
				else
					setSelection(E01position );
			} 
		
		} else {
			download_AsyncTask_str = "null";
			// The name comes from DCSTools.getMD5 over the URL bytes plus ".plist"; the downloader
			// writes under this name and onCreate_Second reads it back.
			String fileSTORE = DCSTools.getMD5(URL_getPlist.getBytes()) + ".plist";
			
			
			// While START_OUT is 0, the stored copy is used without a network check, and START_OUT
			// is then set to 1.
			if (START_OUT == 0 ) {
				onCreate_Second( fileSTORE );				
				
				// 寫入回傳值
				String strSQL;			
				strSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '" +
				"START_OUT" +"' ,  '"+ "1" +"' )";
			
				db = DBhelper.getWritableDatabase();
				db.execSQL(strSQL);	
				db.close();

				
				return;
			}		
	
			// 判斷網路是否存在
			ConnectivityManager connManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// 如果網路存在就作網路傳送
			if (DCSTools.haveInternet(connManager)) {
				download_status_int = 0;
				sendBufferingBroadcast();
								
				System.out.println ( "fileSTORE:  " + fileSTORE ) ;
				// Arguments are URL, file name, an empty folder (meaning app-private storage) and
				// "0" for a single download.
				new download_AsyncTask().execute(URL_getPlist, fileSTORE ,"" ,"0");
				
			} else {
				// 網路不存在就直接出現畫面， onCreate_Second
				onCreate_Second( fileSTORE );				
			} 

		}

	} 
	
	/**
	 * Clears the buffering indicator, then parses the stored file; any exception leaves rootDict
	 * unchanged so the asset fallback below can apply.
	 */
	public void onCreate_Second( String fileSTORE ) {
		sendBufferCompleteBroadcast();		

		try {
			InputStream is =  openFileInput (fileSTORE);  
			rootDict = (NSDictionary)PropertyListParser.parse(is);		
			System.out.println("rootDict = (NSDictionary)PropertyListParser.parse(is);");
			is.close();  
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if( rootDict == null ){
			getAM_Plist();
		} 
		
		names1ST = rootDict.allKeys();
		
		// Config is re-read so the highlight and font match what was saved while the download ran.
		getConfig();
		setListAdapter(new MyCustomAdapter(this, R.layout.row01b3 , names1ST ));
		
		if (E01position < unusePOSITION ) {
			if ( E01position > 0 )
				setSelection(E01position -1 );
			else
				setSelection(E01position );
		} 
	}

	/**
	 * Rebuilds the adapter on every return to this screen, so a font size changed in b02config or
	 * a new click position shows up; this is skipped until rootDict exists.
	 */
	@Override
	protected void onStart() {
		// 重新讀取設定並更新列表
		super.onStart();
		getConfig();
		if ( rootDict != null ) {
			setListAdapter(new MyCustomAdapter(this, R.layout.row01b3 , names1ST ));
			
			if (E01position < unusePOSITION ) {
				if ( E01position > 0 )
					setSelection(E01position -1 );
				else
					setSelection(E01position );
			} 
			
		} 

	}

	/**
	 * Parses the bundled c01.plist into rootDict; on failure rootDict keeps its previous value and
	 * a toast is shown.
	 */
	public void getAM_Plist() {
		System.out.println ( "getAM_Plist ()");
			
		AssetManager am = getAssets();
		
		try { 
			Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE);
			rootDict = (NSDictionary)PropertyListParser.parse(am.open("c01.plist"));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Reads only the three named rows; any row absent from the table leaves its field at its
	 * current value.
	 */
	public void getConfig() {
		String strQuery = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "
				+ "( 'E01position' , 'var_FONT_SIZE' , 'START_OUT' )";
		db = DBhelper.getWritableDatabase();

		// If the database is not open, nothing is read and the fields keep their values.
		if (!db.isOpen()) {
			System.out.println("讀取失敗，getConfig");
			return;
		}

		Cursor cur = db.rawQuery(strQuery, null);
		while (cur.moveToNext()) {
			int columnFIELD_NAME = cur.getColumnIndex("FIELD_NAME");
			int columnFIELD_DATA = cur.getColumnIndex("FIELD_DATA");
			String FIELD_NAME = cur.getString(columnFIELD_NAME);
			String FIELD_DATA = cur.getString(columnFIELD_DATA);

			if (FIELD_NAME.equals("E01position")) {
				E01position = Integer.parseInt(FIELD_DATA);
			}
			
			if (FIELD_NAME.equals("START_OUT")) {
				START_OUT = Integer.parseInt(FIELD_DATA);
				System.out.println ( "getConfig (b03) START_OUT: " + FIELD_DATA ) ;
			}
			
			if (FIELD_NAME.equals("var_FONT_SIZE")) {
				var_FONT_SIZE = Integer.parseInt(FIELD_DATA);
			}

		}

		cur.close();
		db.close();

	}

	/**
	 * Saves the clicked position first, so the highlight is right when this screen returns.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		String strSQL;
			
		strSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '" +
			"E01position" +"' ,  '"+ String.valueOf(position)+"' )";
		db = DBhelper.getWritableDatabase();
		db.execSQL(strSQL);	
		db.close();
		System.out.println ("保存頁面點選記錄:" +strSQL);		
	
		
		//讀取階層檔
		NSDictionary rootDict2ND =null;		
		// The value under the key must be a dictionary; it is turned into XML text because the
		// Bundle carries it as a string.
		rootDict2ND = (NSDictionary)rootDict.objectForKey(names1ST[position]);

		Intent intent = new Intent ();
		Bundle bundle = new Bundle();
		bundle.putString("plistXML",rootDict2ND.toXMLPropertyList().toString());
		// The key is trimmed and its first four characters dropped, so " 012 Psalms " becomes
		// "Psalms".
		bundle.putString("TitleSTR",names1ST[position].trim().substring(4));
		intent.setClass(E01menu.this, E02menu.class);
		intent.putExtras( bundle );	
		startActivity(intent);				

			
	}
	
	/**
	 * Each row's text comes from names1ST through the outer activity's fields rather than from the
	 * adapter's own item.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Inflates and looks up child views only for a new row; recycled rows reuse the
			// ViewHolder stored in the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row01b3,
						parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.weekofday);
				holder.textInfo = (TextView) convertView
						.findViewById(R.id.row_info);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
				System.out.println(String.format("getTag: %02d", position));
			} 
			
			// Size is set on every bind because a recycled row may carry an older size.
			float fintInt = var_FONT_SIZE;
			holder.textView.setTextSize(fintInt);
			// Position 0 shows "01." followed by the key minus its first four characters; unlike
			// the title in onListItemClick, the key is not trimmed here.
			holder.textView.setText(String.format("%02d.", position + 1) + names1ST[position].toString().substring(4));

			holder.textInfo.setTextSize(fintInt);	
			// Both branches set every color, so a recycled row never keeps the highlight of the
			// row it showed before.
			if ( position == E01position ) {
				holder.textInfo.setTextColor(Color.parseColor("#000000"));
				holder.textView.setBackgroundColor(Color.parseColor("#87ceeb"));
				holder.textView.setTextColor(Color.parseColor("#000000"));
				holder.icon.setBackgroundColor(Color.parseColor("#87ceeb"));
				convertView.setBackgroundColor(Color.parseColor("#87ceeb"));
			} else {
				holder.textInfo.setTextColor(Color.parseColor("#00FF00"));
				holder.textView.setBackgroundColor(Color.parseColor("#000000"));
				holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
				holder.icon.setBackgroundColor(Color.parseColor("#000000"));
				convertView.setBackgroundColor(Color.parseColor("#000000"));
			}
			
			// The info line is always hidden, whatever it holds.
			holder.textInfo.setVisibility(View.GONE);
			return convertView;
		}

		public boolean isEnabled(int position) {
			return true;
		}

	}

	
	/**
	 * Holds a row's child views so getView can skip findViewById on recycled rows.
	 */
	public static class ViewHolder {
		TextView textView;
		TextView textInfo;
		ImageView icon;
	}

	//-- 建立選單  Menu
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getText(R.string.str_about)).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, 1, 1, getText(R.string.str_setting)).setIcon(
				android.R.drawable.ic_menu_preferences);

		return super.onCreateOptionsMenu(menu);
	}

	//-- 選單功能
	public boolean onOptionsItemSelected(MenuItem item) {
		//-- 選單項目之 ID
		int itemId = item.getItemId();
		Intent intent = new Intent();
		//-- 依據選單項目之 ID 執行對應之工作
		switch (itemId) {
		// Both menu items open b02config.
		case 0:
			intent.setClass(E01menu.this, b02config.class);
			startActivity(intent);
			break;
		case 1:
			intent.setClass(E01menu.this, b02config.class);
			startActivity(intent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reuses one Intent, so each call overwrites the extras; progress goes out as a decimal
	 * string.
	 */
	private void sendBufferingBroadcast() {
    	bufferIntent.putExtra("buffering", "1");
    	bufferIntent.putExtra("StatusValue", String.format("%d", download_status_int));
    	bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run);
    	sendBroadcast(bufferIntent);
	}
	
	/**
	 * Only the buffering extra changes; StatusValue and Mp3SaveName stay from the last progress
	 * broadcast.
	 */
	private void sendBufferCompleteBroadcast() {
		bufferIntent.putExtra("buffering", "0");
    	sendBroadcast(bufferIntent);
	}
	
	//存放網路下載資料
	//參數: URL, 檔名, 存檔目錄(空字串表示存到app內), 是否批次下載
		class download_AsyncTask extends AsyncTask<String, Boolean, Integer> {

		/**
		 * Kept from params[3] so onPostExecute can read it after the background work.
		 */
		String batchDOWN;
		
		//下載檔案，並向系統廣播下載進度
		protected Integer doInBackground(String... params) {

			String urlStr = params[0];
			String fileName = params[1];
			String path_str = params[2];
			batchDOWN = params[3];
			// Stays 1 on success; either caught exception returns 0 instead.
			Integer result = 1;	
			
			if (batchDOWN.equals("1")) {
				download_AsyncTask_run = "Batch Download: "+ params[1];
			} else {
				download_AsyncTask_run = "Download: "+ params[1];
			}
			
			File file = null;
			
			//有指定存檔目錄就存到該目錄裡
			//否則就存到app裡面去
			if (path_str.length() > 0 ) {
				//目錄不存在，就建立目錄
				File dirFile = new File(path_str);
				dirFile.mkdirs();
				file = new File(path_str,fileName);
				//如果檔案存在
				if ( file.exists() ) {
					//如果檔案大於 10 bytes 就直接離開
					if ( file.length() >= 10 ) {

						download_AsyncTask_str = file.toString();
						
						return result;	
					//否則刪掉檔案
					} else {
						file.delete();
					}
				}
			}
		
			URL url;
			
			try {
				//建立URL物件
				url = new URL(urlStr);

				//建立 HttpURLConnection 物件
				HttpURLConnection connection=(HttpURLConnection) url.openConnection();
				// Used as the denominator for progress: 512 bytes read of 2048 gives 25.
				int lengthOfFile = connection.getContentLength();
								
				//建立 InputStream，讀取連線的內容
				InputStream fs=new BufferedInputStream(connection.getInputStream());
				
				OutputStream bos = null;
				
				//有指定存檔目錄就存到該目錄的檔案
				//否則就存到app內
				if (path_str.length() > 0) {
					bos = new FileOutputStream(file);
				} else {
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						// With no folder given, the file goes to app-private storage under
						// params[1], replacing any earlier copy.
						bos = openFileOutput(params[1], MODE_PRIVATE);
					} else {
						bos = openFileOutput(params[1],MODE_PRIVATE);
					}
				}		
				
				// Reads in 1024-byte chunks and broadcasts progress after each chunk.
				byte data[] = new byte[1024];
				//總接收了多少位元組
				int total = 0;
				int count;
				
				while ((count = fs.read(data)) != -1) {
					bos.write(data, 0, count);
					total += count;
					//將下載進度廣播出去
					download_status_int = total*100/lengthOfFile;
					sendBufferingBroadcast();
				}
				
				fs.close();
				bos.flush();
				bos.close();

				
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return 0;
			} catch (IOException e1) {
				e1.printStackTrace();
				return 0;
			}

			//有指定存檔目錄就記錄檔案的完整路徑，否則只記錄檔名
			if (path_str.length() > 0) {
				download_AsyncTask_str = file.toString();
			} else {
				download_AsyncTask_str = fileName;
			}

			return result;

		}

				
		//抓完資料，寫入完檔案，會回你 Integer 最後等於多少。
		protected void onPostExecute( Integer _Integer ) {
			// Runs on the UI thread and always calls onCreate_Second; after a failure
			// download_AsyncTask_str keeps its old value, and the asset fallback applies if that
			// name can't be parsed.
			sendBufferCompleteBroadcast();
			System.out.println ("download_AsyncTask_str  " + download_AsyncTask_str
					);
			if ( _Integer == 1 ) {
				System.out.println ( "DownLoad: OK...." );
				
			} else { 
				System.out.println ( "DownLoad: FAIL.." );
				
			}

			onCreate_Second( download_AsyncTask_str );
			
			batchDOWN.equals("1");
			
		}

	}  

	
}
