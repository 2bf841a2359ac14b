/*
 * Shows a numbered list of titles taken from a property-list XML passed in the launching intent,
 * and remembers which row was last chosen. onCreate parses the XML into an array of arrays and
 * keeps element 0 of each as a title. onStart then reads the saved a02position from the FIELDS
 * table of b02config.db, builds the adapter and scrolls near that row. Clicking a row writes the
 * play title, index and position into the same table, resets counter to "0", stops b05PlayService
 * and opens b03player, so the next onStart highlights the new row.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class a02menu extends ListActivity {

	// ----------------------------------------
	private static String TitleSTR;
	private static String plistXML;

	private NSArray rootArray = null;
	private String[] TitleOfArray = null;
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	private static final int unusePOSITION = 9999;
	/**
	 * Last clicked row, loaded by getConfig; unusePOSITION (9999) means none is saved, which skips
	 * scrolling in onStart and matches no row in getView.
	 */
	private int a02position = unusePOSITION;
	private DBOpenHelper helper = null;
	private SQLiteDatabase db = null;

	@Override
	// 建立應用程式UI及工作。
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println("a02menu.java");

		// 解出字串資料
		Bundle extras = getIntent().getExtras();
		// The launching intent must supply both strings: plistXML is parsed and TitleSTR is cut
		// below, so either being absent ends in an exception.
		plistXML = extras.getString("plistXML");
		TitleSTR = extras.getString("TitleSTR");

		// set title bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // title 使用客製化 R.layout.my_title
		setContentView(R.layout.a02menu); // 使用 R.layout.a02menu 這版面
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
		TextView txt = (TextView) findViewById(R.id.title_txt);
		// The first four characters of TitleSTR are dropped; for example "01. Foo" is shown as
		// "Foo".
		txt.setText(getText(R.string.app_name) + " - "
				+ TitleSTR.substring(4, TitleSTR.length()));

		// 開啟資料庫
		helper = new DBOpenHelper(a02menu.this, dbDBNAME, null, dbVERSION);

		// On a parse failure only the stack trace is printed, and rootArray stays null for the
		// count below.
		try {
			rootArray = (NSArray) PropertyListParser.parse(plistXML.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// get Count Info
		int CountofArray = rootArray.getArray().length;

		TitleOfArray = new String[CountofArray];

		// 每筆的第 0 項是標題
		for (int i = 0; i < CountofArray; i++) {
			// Each top-level entry must itself be an array whose element 0 prints as the row
			// title.
			NSArray array = (NSArray) rootArray.objectAtIndex(i);
			TitleOfArray[i] = array.objectAtIndex(0).toString();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 0, 0, getText(R.string.str_about)).setIcon(
				android.R.drawable.ic_menu_info_details);
		// 按設定
		menu.add(0, 1, 1, getText(R.string.str_setting)).setIcon(
				android.R.drawable.ic_menu_preferences);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = new Intent();
		switch (item.getItemId()) {
		case 0:
			i.setClass(a02menu.this, b01about.class);
			startActivity(i);

			break;
		case 1:

			i.setClass(a02menu.this, b02config.class);
			startActivity(i);

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 建立 view
		getConfig();
		
		
		// The adapter is rebuilt on every start, so a position saved while b03player ran is
		// highlighted on return.
		this.setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray)); 	

		
		if ((a02position < unusePOSITION)) {
			// Selects the row before the saved one so the saved row shows below it; saved 5
			// selects 4, while saved 0 selects 0.
			if (a02position > 0) {
				setSelection(a02position - 1);
			} else {
				setSelection(a02position);
			}

		}

	}
	

	public void getConfig() {
		// Only the a02position key is requested; each FIELDS row pairs a FIELD_NAME with a text
		// FIELD_DATA.
		String GetFields = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN (" + " '"+ "a02position" +"' )";

		// 開啟資料庫
		db = helper.getWritableDatabase();

		if (!db.isOpen()) {

			System.out.println("讀取失敗，getConfig");
			return;

		}

		Cursor c = db.rawQuery(GetFields, null);
		while (c.moveToNext()) {
			// 使用欄位名稱
			int nIndexid = c.getColumnIndex("FIELD_NAME");
			int nIndexlang = c.getColumnIndex("FIELD_DATA");
			String a = c.getString(nIndexid); // FIELD_NAME
			String b = c.getString(nIndexlang); // FIELD_DATA

			// The value is stored as text and parsed as an int, so a non-numeric value throws
			// NumberFormatException.
			if (a.equals("a02position")) {
				a02position = Integer.parseInt(b);
				System.out.println("getConfig (a02) a02position: " + b);
			}
		}

		c.close();
		db.close();

	}
	
	private void resetCOUNTER() {

		db = helper.getWritableDatabase();

		String sqlstmt = "" ;

		// Sets counter back to the text "0", using the same INSERT OR REPLACE form as the other
		// FIELDS keys.
		sqlstmt = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)" + " VALUES ( '" + "counter"
				+ "' ,  '" + "0" + "' )";
		
		
		db.execSQL(sqlstmt);
		db.close() ;
		System.out.println("resetCOUNTER(): "+ sqlstmt ) ;

		
	}
	

	// 在清單中點選單筆資料
	protected void onListItemClick(ListView l, View v, int position, long id) {

		String sqlstmt = "" ;

		db = helper.getWritableDatabase();
		
		sqlstmt = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)" + " VALUES ( '" + "PlayTitleSTR" + "' ,  ? )";
		// TitleSTR is passed as a bound argument, while the numeric position values below are
		// joined into the SQL text.
		db.execSQL(sqlstmt, new Object[] { TitleSTR });
		System.out.println( sqlstmt ) ;
		
		sqlstmt = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)" + " VALUES ( '" + "PlayIndexID" + "' ,  '" + String.valueOf(position).toString() + "' )";
		db.execSQL(sqlstmt);
		System.out.println( sqlstmt ) ;
		
		

		// getConfig reads this value on the next onStart to highlight and scroll to the row.
		sqlstmt = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)" + " VALUES ( '" + "a02position" + "' ,  '" + String.valueOf(position) + "' )";
		db.execSQL(sqlstmt);
		System.out.println( "保存頁面點選記錄:" + sqlstmt ) ;
		db.close() ;
		
		// resetCOUNTER opens its own database handle, so it runs after db is closed above.
		resetCOUNTER() ;


		Intent intent = new Intent(a02menu.this, b05PlayService.class);
		// Any running playback is stopped before b03player starts for the new selection.
		stopService(intent);

		Intent i = new Intent();
		i.setClass(a02menu.this, b03player.class);
		startActivity(i);

	}

	
	/**
	 * Drains the stream in 1024-byte chunks until read returns -1, closes both streams, and
	 * decodes the bytes with the platform default charset.
	 */
	public String read(InputStream inStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return new String(data);
	}

	public class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();

			View row ;
			// The last clicked row uses row01playc and all others use row01play; a new view is
			// inflated on every call.
			if ( position == a02position) {
				row = inflater.inflate( R.layout.row01playc, parent, false);
			} else {
				row = inflater.inflate( R.layout.row01play, parent, false);

			}
			
			TextView label = (TextView) row.findViewById(R.id.weekofday);
			// Rows are numbered from 1 and drop the first four characters of each title; position
			// 2 with "XXXXAbc" shows "3.Abc".
			label.setText(String.format("%d.", (position + 1))
					+ TitleOfArray[position].substring(4, TitleOfArray[position]
							.length()));

			return row;
		}


		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	// 返回鍵
	public void btn_back(View view) {
		this.finish();
	}

	// 設定鍵
	public void btn_config(View view) {
		// Opens b02config without finishing this screen, so returning runs onStart again and
		// rereads a02position.
		Intent intent = new Intent();
		intent.setClass(a02menu.this, b02config.class);
		startActivity(intent);
	}

}
