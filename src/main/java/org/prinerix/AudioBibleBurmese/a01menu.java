/*
 * Builds a two-level menu from a plist asset, picked by locale, and flattens it into one list of
 * gray, disabled header rows and numbered, clickable item rows. onCreate fills the parallel arrays
 * TitleOfArray and sectionOfposition. onStart loads the last tapped position from SQLite through
 * getConfig before it sets the adapter, so the adapter can highlight that row. Tapping an item
 * looks up its array in rootDict, writes the array to a private file, saves the position, and
 * opens a02menu with the array as XML and its title.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.OutputStream;
import java.util.Locale;

public class a01menu extends ListActivity {

	private NSDictionary rootDict = null; // 根節點的NSDictionary
	private String[] names1ST = null; // 1層參考
	private String[] TitleOfArray = null; // 顯示在ListView的字串陣列
	/**
	 * Parallel to TitleOfArray: null marks a header row, and any other entry is
	 * "sectionIndex###key". Its fixed size of 3000 caps the total number of headers plus items.
	 */
	private String[] sectionOfposition = new String[NONEGRP];
	/**
	 * Stays at unusePOSITION until getConfig finds a saved value, so onStart skips setSelection
	 * when nothing has been stored.
	 */
	private int a01position = unusePOSITION;

	private static final int unusePOSITION = 9999; // 不使用這個點選位置
	private static final int NONEGRP = 3000; // 陣列的最大筆數

	// 設定SQLite3
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	private DBOpenHelper helper = null;
	private SQLiteDatabase db = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("a01menu.java");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a01menu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);

		// 設定SQLite3
		helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

		try {
			String plistFilename;

			// Only an exact match with the simplified Chinese locale picks the simplified file;
			// every other locale gets the traditional one.
			if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE))
				plistFilename =  "audiomenu_sim.plist";
			else
				plistFilename =  "audiomenu_tra.plist";

			rootDict = (NSDictionary)PropertyListParser.parse(getAssets().open(plistFilename));
		} catch (Exception e) {

			// ===============================
			// 顯示內部的 ERROR message
			// ===============================
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
		}

		names1ST = rootDict.allKeys();

		// 根節點的名稱和個數
		// Section and Detail count
		int drawerSectionCount = names1ST.length;

		// Example: root keys A and B, where A holds x and y, give temp = [A, x, y, B, ...] and
		// sectionOfposition = [null, "0###x", "0###y", null, ...].
		String[] temp = new String[NONEGRP]; // 係設定一層的資料為可以set null的資料為了不要改變Section的顯示方法
		int temp_index = 0;

		// 根節點，第1層跑這個loop
		for (int section = 0; section < drawerSectionCount; section++) {
			NSDictionary second_level_dict = (NSDictionary) rootDict.objectForKey(names1ST[section]); // 設定根節點下一層的Dict

			// The null here is what getView and isEnabled check to treat this row as a header.
			sectionOfposition[temp_index] = null;
			temp[temp_index++] = names1ST[section];

			String[] keys = second_level_dict.allKeys();
			for (String key : keys) {
				sectionOfposition[temp_index ] =  String.valueOf(section) + "###" + key.toString();
				temp[temp_index++] =  key.toString();
			}
		}
		// Copies only the filled slots, so the adapter's row count equals headers plus items.
		TitleOfArray = new String[temp_index];
		for (int i=0 ; i< temp_index ; i++)
			TitleOfArray[i] =temp[i];
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// 設定Menu的內容
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, 0, getText(R.string.str_about))
				.setIcon(android.R.drawable.ic_menu_info_details);

		menu.add(Menu.NONE, 1, 1, getText(R.string.str_setting))
				.setIcon(android.R.drawable.ic_menu_preferences);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 選單 點選
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();

		switch (item.getItemId()) {
		case 0:
			// 關於
			intent.setClass(a01menu.this, b01about.class);
			startActivity(intent);
			break;
		case 1:
			// 設定
			intent.setClass(a01menu.this, b02config.class);
			startActivity(intent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// ===========
		// 從SQLite資料庫中,讀取到下次進來這個程式的時候,要在上次那個section & row
		// ===========
		getConfig();

		// --------------- 顯示在Listview的參數說明 ------------------
		// context : The current context. This value may not be null.
		// resource :
		// The resource ID for a layout file containing a TextView to use when
		// instantiating views.
		// objects : The objects to represent in the ListView.
		// --------------- 顯示在Listview的參數說明 ------------------
		setListAdapter(new MyCustomAdapter(this, R.layout.row01b, TitleOfArray));

		int position = a01position;
		// A saved position greater than 0 selects the row just above it, so a saved 5 scrolls to
		// row 4 and the saved row stays visible below it. A saved 0 is selected as is.
		if ( ( position < unusePOSITION ) ) {
			if ( position > 0 ) {
				position = position - 1 ;
				setSelection(position); // 返回上一個aticle接受到的position就是放開的那一筆
			}
			else {
				setSelection(position); // 返回上一個aticle接受到的position就是放開的那一筆
			}
		}
	}

	// ===========
	// 讀取上次的位置
	// ===========
	public void getConfig() {
		// 讀取欄位值的sql敘述
		String sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
						"( 'a01position' )";

		// 讀取資料庫內的資料
		db = helper.getWritableDatabase();
		// 讀取SQLite資料庫時，開啟資料庫會發生錯誤，程式將發生例外
		if (!db.isOpen()) {
			System.out.println("讀取失敗，getConfig");
			return;
		}

		// If several rows match, the last one read wins. Integer.parseInt throws if the stored
		// FIELD_DATA is not a number.
		Cursor cursor = db.rawQuery(sql, null);
		String field_Name = null, field_Data = null ;
		while (cursor.moveToNext()) {
			int col_index = cursor.getColumnIndex("FIELD_NAME");
			field_Name = cursor.getString(col_index);

			col_index = cursor.getColumnIndex("FIELD_DATA");
			field_Data = cursor.getString(col_index);

			if (field_Name.equals("a01position")) {
				this.a01position = Integer.parseInt(field_Data);
			}

		}
		cursor.close();
		db.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// isEnabled blocks header rows, so the entry here is a "section###key" string. Part 0 is
		// the index into names1ST, and TitleOfArray[position] is the same key, used next to fetch
		// the array.
		String[] tempsplit = sectionOfposition[position].split("###");

		// 取得所選項目的第2層Dict XML
		NSDictionary second_level_dict = (NSDictionary) rootDict.objectForKey(names1ST[Integer.parseInt(tempsplit[0])]);

		// 放進Array
		NSArray tempArray = (NSArray) second_level_dict.objectForKey(TitleOfArray[position]);

		// =========================
		// 把這個被點選的a...Array寫成檔案
		// =========================
		OutputStream outputfile = null;
		String FILENAME = getString(R.string.a01toa02_plist);
		try {
			// Both branches open the same file in MODE_PRIVATE, so each tap replaces the array
			// written by the previous tap.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
				outputfile = openFileOutput(FILENAME, Context.MODE_PRIVATE);
			else
				outputfile = openFileOutput(FILENAME, Context.MODE_PRIVATE);

			// 寫入這個 OutputStream
			outputfile.write(tempArray.toXMLPropertyList().getBytes());

			outputfile.close();
		} catch (Exception e) {

			// ====================
			// 顯示內部的 ERROR message
			// ====================
			e.printStackTrace();
		}

		// =========================
		// 記錄最後一次的目錄位置
		// =========================
		String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) " +
							"VALUES" +
								" ( " + "'a01position'" + " ," + "  '" + String.valueOf(position) + "' )";

		db = this.helper.getWritableDatabase();
		db.execSQL(sql);
		System.out.println("保存頁面點選記錄:" + sql);
		// =========================
		// 記錄最後一次的目錄位置
		// =========================

		// =========================
		// 下一個要執行的 a02menu
		// =========================
		Intent intent = new Intent();
		Bundle extras = new Bundle();

		// 使用字串模式，來傳遞資料
		extras.putString("plistXML", tempArray.toXMLPropertyList()
				.toString());

		// 要傳遞的字串
		extras.putString("TitleSTR", TitleOfArray[position].toString());
		intent.setClass(a01menu.this, a02menu.class);
		intent.putExtras(extras);

		startActivity(intent);
	}

	/**
	 * ARRAY ADAPTER
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);

		}

		/**
		 * Reuses convertView when it is given and takes the cached views from its ViewHolder tag.
		 * Otherwise it inflates row01b and stores a new holder.
		 */
		@Override
		/**
		 * 每次呼叫getView() method 來顯示一筆資料的時候，一定會觸發re-draw 的動作。
		 * 實際上，只有當那一筆資料尚未被產生UI 的情況下，會產生convertView 會驅動layout 畫面重新繪製
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

	        if (convertView == null) {
	            convertView = getLayoutInflater().inflate(R.layout.row01b, parent, false);
	            holder = new ViewHolder();
	            holder.textView = (TextView) convertView.findViewById(R.id.weekofday);
	            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

			// Header rows drop the first four characters of the key. Item rows parse the first
			// three characters as a number and show it in two digits, so a key "007_abc" displays
			// as "07.abc". An item key whose first three characters are not digits throws
			// NumberFormatException.
			if ( sectionOfposition[position] == null) {
				holder.textView.setText(TitleOfArray[position].substring(4));
			}
			else {
				int j = Integer.parseInt((String) TitleOfArray[position].subSequence(0, 3));
				holder.textView.setText(String.format("%02d.", j ) + TitleOfArray[position].substring(4) );
			}

			holder.textView.setTextSize(23);

			// Headers are gray with black text, the saved row is blue, and other items are black;
			// the text is white on both item backgrounds. Every branch sets all colors because
			// recycled views keep the colors from their previous row.
			if ( sectionOfposition[position] == null ) {
				holder.textView.setBackgroundColor(Color.parseColor("#C0C0C0"));
				holder.textView.setTextColor(Color.parseColor("#000000"));
				holder.icon.setBackgroundColor(Color.parseColor("#C0C0C0"));
				convertView.setBackgroundColor(Color.parseColor("#C0C0C0"));
			}
			else {
				// a01position comes from getConfig in onStart, so the highlight follows the row
				// last tapped, not the current selection.
				if (position == a01position ) {
					holder.textView.setBackgroundColor(Color.parseColor("#0282EF"));
					holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
					holder.icon.setBackgroundColor(Color.parseColor("#0282EF"));
					convertView.setBackgroundColor(Color.parseColor("#0282EF"));
				}
				else {
					holder.textView.setBackgroundColor(Color.parseColor("#000000"));
					holder.textView.setTextColor(Color.parseColor("#FFFFFF")); // 白黑
					holder.icon.setBackgroundColor(Color.parseColor("#000000"));
					convertView.setBackgroundColor(Color.parseColor("#000000"));
				}
			}

			return convertView;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Disabling header rows keeps onListItemClick from calling split on a null entry.
			if ( sectionOfposition[position] == null)
				return false;
			else
				return true;
		}
	}

	/**
	 * ViewHolder class
	 * row01b.xml
	 */
	public static class ViewHolder {
		/**
		 * Caches the row01b TextView and icon so that recycled rows skip findViewById.
		 */
		TextView textView;
	    ImageView icon;
	}

	// ===========
	// Click Events
	// ===========
	public void btn_back(View view) {
		// Closes this menu and returns to the activity below it in the task.
		finish();
	}

	public void btn_config(View view) {
		// Opens the same settings screen as menu item 1 in onOptionsItemSelected.
		Intent intent = new Intent();
		intent.setClass(a01menu.this, b02config.class);
		startActivity(intent);
	}

}
