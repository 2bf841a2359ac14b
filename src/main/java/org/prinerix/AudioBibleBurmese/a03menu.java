/*
 * Parses a property-list file, whose path comes from a string resource, into a dictionary of
 * dictionaries. For each top-level key it lists how many keys its nested dictionary holds.
 * onCreate fills TitleOfArray with those counts as strings and fills sectionOfposition with the
 * top-level index for each row. The adapter and the click handler both look up sectionOfposition
 * by row and disable or skip rows with no entry. Clicks only show a toast with the row text,
 * position and section index.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.FileInputStream;

public class a03menu extends ListActivity {

	/**
	 * Upper bound on rows: sectionOfposition and the work array are sized to it, so more than 3000
	 * top-level keys would overflow them.
	 */
	private static final int NONEGRP = 3000;

	private NSDictionary rootDict = null;

	private String[] names1ST = null; // sections 複數的

	private String[] TitleOfArray = null;
	/**
	 * Maps each list row to the index of its top-level key; null entries mark rows that cannot be
	 * clicked.
	 */
	private String[] sectionOfposition = new String[NONEGRP];

	@Override
	// 建立應用程式UI及工作。
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a03menu); // 使用 R.layout.a03menu 這版面
		System.out.println("a03menu.java");

		String plistPath = getString(R.string.a01toa02_plist); // 路徑

		try (FileInputStream in = openFileInput(plistPath)) {
			// A missing or unreadable file only prints a stack trace and leaves the list empty.
			rootDict = (NSDictionary) PropertyListParser.parse(in);
		} catch (Exception e) {
			e.printStackTrace();
			rootDict = new NSDictionary();
		}

		Bundle extras = getIntent().getExtras();
		String plistXML = extras.getString("plistXML");

		Toast.makeText(getApplicationContext(), plistXML, Toast.LENGTH_LONG)
				.show();

		// 取得各字頭稱號
		names1ST = rootDict.allKeys();
		Toast.makeText(getApplicationContext(), "輸出 菜單文檔:"+ String.valueOf(names1ST.length), Toast.LENGTH_LONG).show();

		String[] TitleOfOriginArray = new String[NONEGRP];

		int poi = 0;
		// 接下來處理所有Dictionary下的資料
		for (int i = 0; i < names1ST.length; i++) {
			
			NSDictionary rootDict02 = (NSDictionary) rootDict.objectForKey( names1ST[i] );
			

			// Only the key count of each nested dictionary is kept, not the keys themselves.
			String[] ep02Name = rootDict02.allKeys(); // Dictionary集合名

			// 放置 folder
			sectionOfposition[poi] = String.valueOf(i);
			TitleOfOriginArray[poi++] = String.valueOf( ep02Name.length ); // 鍵數
		}

		// Copies the filled prefix so the list length equals the number of top-level keys.
		TitleOfArray = new String[poi];

		for (int i = 0; i < poi; i++) {
			TitleOfArray[i] = TitleOfOriginArray[i];
		}

		setListAdapter(new MyCustomAdapter(this, R.layout.row01b, TitleOfArray));

	}

	@Override
	// 在清單中點選單筆資料
	protected void onListItemClick(ListView l, View v, int position, long id) {

		String a = l.getItemAtPosition(position).toString()
				+ String.valueOf(position);

		if (sectionOfposition[position] == null) {

			Toast.makeText(this, "不處理", Toast.LENGTH_SHORT).show();

		} else {

			// The toast shows row label, position, then section index; a label "12" at row 0 gives
			// "120,0".
			a += "," + sectionOfposition[position];

		}

		Toast.makeText(this, a, Toast.LENGTH_SHORT).show();

	}

	public class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View row;

			// Odd rows use row01a and even rows use row01b, so row styles alternate.
			if (position % 2 == 1) {
				row = inflater.inflate(R.layout.row01a, parent, false);
			} else {
				row = inflater.inflate(R.layout.row01b, parent, false);
			}

			TextView label = (TextView) row.findViewById(R.id.weekofday);
			label.setText(TitleOfArray[position]);

			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			icon.setImageResource(R.mipmap.ic_launcher);

			return row;
		}

		@Override
		public boolean isEnabled(int position) {

			// Rows with no section index cannot be clicked, which matches the null check in
			// onListItemClick.
			if (sectionOfposition[position] == null) {
				return false;
			} else {
				return true;
			}

		}

	}

	public void btn_back(View view) {
		this.finish();
	}

	public void btn_config(View view) {
		Intent intent = new Intent();
		intent.setClass(a03menu.this, b02config.class);
		startActivity(intent);
	}

}
