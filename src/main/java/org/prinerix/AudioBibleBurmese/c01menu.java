/*
 * Turns a plist asset into a two-level list menu. Each top-level key becomes a grey header row,
 * and each nested key becomes a selectable row whose array holds a local title and a plist file
 * name. onCreate flattens the tree into parallel arrays indexed by list position, where a null in
 * sectionOfposition marks a header. onStart reloads the saved position and font size from the
 * SQLite FIELDS table and binds the adapter. A click stores the position and opens c02menu with
 * that row's title, number and plist name.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.util.HashMap;
import java.util.LinkedList;

public class c01menu extends ListActivity {

	// 與plist樹狀索引表有關
	private NSDictionary rootDict = null;
	/**
	 * Top-level keys, one header row per key, in the order allKeys returns them.
	 */
	private String[] names1ST = null; // allKeys()
	/**
	 * Reused for each group while flattening, so afterwards it holds only the last group's keys.
	 */
	private String[] names2nd = null; // names[i]

	/**
	 * Exact-length copy of the row keys, so the adapter's count equals the number of real rows.
	 */
	private String TitleOfArray[] = null;
	private String TitleOfLocal[] = null;
	private String FileOfNamePL[] = null;
	/**
	 * Caps the combined count of headers and entries that the flattened arrays can hold.
	 */
	private static final int NONEGRP = 3000;
	/**
	 * Null at a position means a header row; non-null means a clickable entry.
	 */
	private String sectionOfposition[] = new String[NONEGRP];

	private Typeface faceTYPE_this = null;

	// 儲存與讀取設定 使用
	// 起始位置 a01position
	// 字型尺寸 var_FONT_SIZE
	// --------------------
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	private DBOpenHelper helper = null;
	private SQLiteDatabase db = null;

	/**
	 * The 9999 sentinel means no stored selection, so onStart skips scrolling and no row is
	 * highlighted.
	 */
	private int a01position = unusePOSITION;
	private static final int unusePOSITION = 9999;
	private int var_FONT_SIZE = 15;

	private LinkedList<HashMap<String, String>> listdata = new LinkedList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("c01menu.java");

		// Android requires the custom-title feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.c01menu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.my_title);

		// 隱藏設定按鈕
		ImageButton btn_config = (ImageButton) findViewById(R.id.btn_config);
		// Hidden here; the same b02config screen still opens from options item 1.
		btn_config.setVisibility(View.GONE);

		// 開啟資料庫 DB
		// ---------------------------
		helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

		// 執行字型檔案讀取
		if (!DCSTools.faceTYPE_this.equals(""))
			faceTYPE_this = Typeface.createFromAsset(getAssets(),
					DCSTools.faceTYPE_this);

		try {
			AssetManager am = getAssets();
			rootDict = (NSDictionary) PropertyListParser.parse(am
					.open("tra_books_66_zh.plist"));

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗",
					Toast.LENGTH_LONG).show();
		}
		// If parsing failed, rootDict is still null at this point.
		names1ST = rootDict.allKeys();

		String[] tempstr = new String[NONEGRP];
		TitleOfLocal = new String[NONEGRP];
		FileOfNamePL = new String[NONEGRP];

		// 有幾個陣列變數,每個陣列 有幾個元素,以及元素內容
		int j = 0;
		// Header and entry rows share one counter j, so each has a unique list position. Example:
		// groups with 2 and 1 entries give header 0, entries 1–2, header 3, entry 4, and j ends at
		// 5.
		for (int i = 0; i < names1ST.length; i++) {
			NSDictionary throughRoot1st = (NSDictionary) rootDict
					.objectForKey(names1ST[i]);

			sectionOfposition[j] = null;
			TitleOfLocal[j] = null;
			tempstr[j] = names1ST[i].toString();
			j++;
			names2nd = throughRoot1st.allKeys();
			for (int k = 0; k < names2nd.length; k++) {
				// The group index plus "###" only has to be non-null; it marks the slot as an
				// entry.
				sectionOfposition[j] = String.valueOf(i) + "###";
				NSArray arrayArr = (NSArray) throughRoot1st
						.objectForKey(names2nd[k]);
				// Element 0 of each entry array is the local title shown in labTXT, and element 1
				// names the plist passed on click.
				TitleOfLocal[j] = arrayArr.objectAtIndex(0).toString();
				FileOfNamePL[j] = arrayArr.objectAtIndex(1).toString();
				tempstr[j] = names2nd[k].toString();
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("first", arrayArr.objectAtIndex(0).toString());
				item.put("second", names2nd[k].toString());
				listdata.add(item);
				j++;
			}

		}
		// 將變數長度準備好
		TitleOfArray = new String[j];
		// Only the first j slots of tempstr were filled.
		for (int i = 0; i < j; i++) {
			TitleOfArray[i] = tempstr[i];
		}

	}

	/**
	 * 需要加入兩個選單 「關於」 「設定」
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the ids switched on in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, 0, getText(R.string.str_about)).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, 1, 1, getText(R.string.str_setting)).setIcon(
				android.R.drawable.ic_menu_preferences);
		return (super.onCreateOptionsMenu(menu));
	}

	/**
	 * 需要加入兩個選單處理 「關於」 「設定」
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case 0:
			intent.setClass(c01menu.this, b01about.class);
			startActivity(intent);
			break;
		case 1:
			intent.setClass(c01menu.this, b02config.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 取設定
		getConfig();

		System.out.println("c01menu.java  onStart()");

		// A fresh adapter on every onStart lets a font size or position changed in b02config show
		// after returning.
		setListAdapter(new MyCustomAdapter(this, R.layout.row_c01b, TitleOfArray));
		
		// 捲動至上次點選的位置 (保留上一列)
		if ( a01position < unusePOSITION ) {
			if ( a01position > 0 ) {
				setSelection(a01position - 1);
			} else
				setSelection(a01position);
		}
	}

	/**
	 * Reads the two stored settings into fields; a setting with no row keeps its default. A
	 * non-numeric stored value makes Integer.parseInt throw. The database is closed again before
	 * returning.
	 */
	public void getConfig() {
		// 由資料庫取值
		String sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "
				+ "( 'a01position' , 'var_FONT_SIZE' )";

		// 檢查資料庫的開啟狀態
		db = helper.getWritableDatabase();
		if (!db.isOpen()) {
			System.out.println("讀取失敗，getConfig");
			return;
		}

		Cursor results = db.rawQuery(sql, null); // SELECT
		while (results.moveToNext()) {
			int nameColumn = results.getColumnIndex("FIELD_NAME");
			int dataColumn = results.getColumnIndex("FIELD_DATA");
			String Field_Name = results.getString(nameColumn);
			String Field_Data = results.getString(dataColumn);
			if (Field_Name.equals("a01position"))
				a01position = Integer.parseInt(Field_Data);
			if (Field_Name.equals("var_FONT_SIZE"))
				var_FONT_SIZE = Integer.parseInt(Field_Data);
		}
		results.close();
		db.close();

	}

	/**
	 * 依點選位置之索引值 進入另一個列表畫面
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// 儲存選擇的索引值 , 存入資料庫
		String SQL3 = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a01position' ,  '"
				+ String.valueOf(position) + "' )";
		db = helper.getWritableDatabase();
		db.execSQL(SQL3);
		System.out.println("保存頁面點選記錄:" + SQL3);
		db.close();

		// 並切換至另一畫面
		// -----------------------
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("TitleSTR", TitleOfArray[position].toString());
		// Takes the first three characters of the key as a number, so "012 ..." is sent as "12".
		// Entry keys are expected to start with three digits.
		bundle.putString("a01position",
				String.valueOf(Integer.parseInt((String) TitleOfArray[position]
						.subSequence(0, 3))));
		bundle.putString("plistName", FileOfNamePL[position].toString());
		System.out.println("plistName:" + FileOfNamePL[position].toString());
		intent.setClass(c01menu.this, c02menu.class);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	/*
	 * 返回鍵 此重新定義c01menu.java
	 * =========================================================
	 */
	public void btn_back(View view) {
		this.finish();
	}

	/*
	 * 點選設定按鈕
	 * =========================================================
	 */
	public void btn_config(View view) {
		Intent intent = new Intent();
		// --------------------------
		// 進入設定畫面 b02config.java
		// --------------------------
		intent.setClass(c01menu.this, b02config.class);
		startActivity(intent);
	}

	/*
	 * 需重新定義新的apapter
	 * ------------------------------------------------------------------
	 * 需有兩種不同的顯示模式
	 */

	public class MyCustomAdapter extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row_c01b,
						parent, false);
				holder = new ViewHolder();
				holder.labTXT = (TextView) convertView
						.findViewById(R.id.weekofday);
				holder.labCHT = (TextView) convertView
						.findViewById(R.id.textChina);
				holder.labImage = (ImageView) convertView
						.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Header keys skip four characters and are split on " ### ". Example: "001 A ### B"
			// puts "A" in labCHT and "B" in labTXT; a key without the separator has no element 1.
			if (sectionOfposition[position] == null) {
				// 取標題列的參數值
				String ttt[] = TitleOfArray[position].substring(4)
						.split(" ### ");
				holder.labTXT.setText(ttt[1]);
				holder.labCHT.setText(ttt[0]);

				holder.labTXT.setBackgroundColor(Color.parseColor("#c0c0c0"));
				holder.labCHT.setBackgroundColor(Color.parseColor("#c0c0c0"));
				holder.labTXT.setTextColor(Color.parseColor("#4169e1"));
				holder.labCHT.setTextColor(Color.parseColor("#4169e1"));
				holder.labImage.setVisibility(View.GONE);
			} else {
				holder.labTXT.setText(TitleOfLocal[position]);
				// Example: key "012 Name" shows "12.Name" in labCHT.
				int g = Integer.parseInt((String) TitleOfArray[position]
						.subSequence(0, 3));

				holder.labCHT.setText(String.format("%d.", g)
						+ TitleOfArray[position].substring(4));

				holder.labCHT.setBackgroundColor(Color.parseColor("#000000"));
				holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
				holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));
				holder.labImage.setVisibility(View.VISIBLE);
			}

			// 標示上次點選的項目
			if (sectionOfposition[position] != null)
				if (position == a01position) {
					// Colors for entry rows are set again here in both branches. Recycled views
					// keep the colors of the last row they showed, so the saved position turns sky
					// blue and every other entry is reset to black.
					holder.labCHT.setBackgroundColor(Color.parseColor("#87ceeb"));
					holder.labTXT.setBackgroundColor(Color.parseColor("#87ceeb"));
					holder.labImage.setBackgroundColor(Color.parseColor("#87ceeb"));
					holder.labCHT.setTextColor(Color.parseColor("#000000"));
					holder.labTXT.setTextColor(Color.parseColor("#FF0000"));
					 holder.labImage.setImageResource(R.mipmap.icon_right);
				} else {
					holder.labCHT.setBackgroundColor(Color.parseColor("#000000"));
					holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
					holder.labImage.setBackgroundColor(Color.parseColor("#000000"));
					holder.labCHT.setTextColor(Color.parseColor("#FFFFFF"));
					holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));
					holder.labImage
							.setImageResource(R.mipmap.icon_right);
				}

			// 套用字型檔
			if ( faceTYPE_this != null )
				holder.labTXT.setTypeface(faceTYPE_this);
		
			// 字型尺寸
			float MyFontSize = var_FONT_SIZE * 1.0f;
			// Applied on every bind, so views reused from before a size change still pick up the
			// current size.
			holder.labCHT.setTextSize(MyFontSize);
			holder.labTXT.setTextSize(MyFontSize);

			return convertView;
		}

		// 設成disable
		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, so onListItemClick never receives a position whose
			// FileOfNamePL slot is null.
			return sectionOfposition[position] != null; // 不是標題列
		}

	}

	/**
	 * Caches each row's three views in the view's tag, so findViewById runs only when a row is
	 * first inflated.
	 */
	public static class ViewHolder {
		// 名稱
		public TextView labCHT; // holder.labCHT
		public TextView labTXT; // holder.labTXT

		public ImageView labImage;

	}

}
