/*
 * Shows a list of chapters read from a property-list asset, marks which ones have a local audio
 * file, and opens playback or a text view for the one tapped. onCreate parses the plist named in
 * the launching Intent into rootArray and TitleOfArray. onStart then reloads saved settings
 * through getConfig, rebuilds MyCustomAdapter and runs purchase_check. Settings are name/value
 * rows in the FIELDS table of b02config.db: getConfig reads them, and the click, long-press,
 * delete and toggle handlers write them back with INSERT OR REPLACE. Each row of rootArray is
 * itself an array whose element 0 is the title, 1 the remote URL, 2 the local file name and 3 a
 * value passed on as CHAP_VERS.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class c02menu extends ListActivity {

	/**
	 * Filled once in onCreate; list positions index straight into it, so the list and this array
	 * must stay the same length.
	 */
	private NSArray rootArray = null;
	private String[] TitleOfArray = null;

	/**
	 * Marks that no row is remembered; onStart only scrolls when a02position is below this value.
	 */
	private static final int unusePOSITION = 9999;
	private static String FileOfNamePL;
	private static String TitleSTR;
	/**
	 * Parsed from the Intent extra; purchase_check keeps the text button visible for values 1 and
	 * 40 even when the purchase hash does not match.
	 */
	private int a01position = unusePOSITION;
	/**
	 * Last chosen row, loaded by getConfig; MyCustomAdapter highlights it and onStart scrolls near
	 * it.
	 */
	private int a02position = unusePOSITION;
	private int var_FONT_SIZE = 15;

	private DBOpenHelper DBhelper = null;
	private SQLiteDatabase db = null;
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;

	private ImageButton btn_text_play = null;
	/**
	 * 1 sends taps to b04ShowText and 0 to b03player; stored under the var_text_play field.
	 */
	private int var_text_play = 0;
	/**
	 * Row targeted by the last long press, read later by the delete dialog.
	 */
	private int edit_position = 0;

	/**
	 * Only the value "1" lets IsDownloaded look for local files; being static, a value loaded here
	 * stays for later instances in the same process.
	 */
	private static String saveToSDCard = "0";
	/**
	 * Replaces the SERVERIP2 placeholder in row URLs; overwritten by the MediaServer field in
	 * getConfig.
	 */
	private static String AudioServer = "media.example";
	private String MEDIA_PATH;

	/**
	 * Set to the app files directory in onCreate; getConfig only logs the stored store_extsd_path
	 * and does not change this field.
	 */
	private String store_extsd_path;
	private DCSTools dts;

	ListView lstChpNode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Downloaded audio is looked up and deleted under this internal files directory.
		store_extsd_path = MEDIA_PATH = this.getFilesDir().getPath();

		System.out.println( "c02menu.java");
		Bundle data = this.getIntent().getExtras();
		// The extras must carry a01position as a numeric string, plus TitleSTR and plistName; a
		// non-numeric a01position throws during creation.
		a01position = Integer.parseInt(data.getString("a01position"));
		TitleSTR = data.getString("TitleSTR");
		FileOfNamePL = data.getString("plistName");

		// The custom title feature has to be requested before setContentView, and its layout set
		// after it.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a02menu);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_chap);
		((TextView) findViewById(R.id.title_txt)).setText(TitleSTR.substring(4));

		btn_text_play = (ImageButton) findViewById(R.id.btn_text_play);

		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

		try {
			// The asset must hold a top-level array; if parsing fails the exception is only
			// printed and rootArray stays null.
			rootArray = (NSArray) PropertyListParser.parse(getAssets().open(FileOfNamePL));
		} catch (Exception e) {
			e.printStackTrace();
		}

		int intSize = rootArray.getArray().length;
		TitleOfArray = new String[intSize];

		NSArray TMParray;
		for (int i = 0; i < rootArray.getArray().length; i++) {
			TMParray = (NSArray) rootArray.objectAtIndex(i);
			TitleOfArray[i] = TMParray.objectAtIndex(0).toString();
		}

		System.out.println( "b04ShowText ---- LongPress ();" );
		LongPress();
	}

	/**
	 * Attaches a long-press handler to the activity's list; rows without a local file are ignored,
	 * and the others lead to the delete confirmation.
	 */
	public void LongPress() {
		lstChpNode = (ListView) findViewById(android.R.id.list);
		//使用LongClick
		lstChpNode.setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> a0, View v, int position, long id) {

						// Returning true consumes the press so no click follows; rows with nothing
						// downloaded offer no delete.
						if ( CheckDownLoad(position).equals("null") ) { return true; }

						System.out.println("onItemLongClick position --> " + position);
						edit_position = position;

						if ( edit_position == position ) {
							MSGBOX_DeleteFile();
							return true;
						} else {

							final String[] strings = c02menu.this.getResources().getStringArray(R.array.str_row_delete);
							final Dialog dialog = new Dialog(c02menu.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.b04showtext_diag);
							final ListView list = (ListView) dialog.findViewById(R.id.listExample);
							dialog.setCancelable(true);
							list.setAdapter(new ArrayAdapter<String>(c02menu.this, android.R.layout.simple_list_item_1, strings));

							dialog.show();

							list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

									System.out.println("list.setOnItemClickListener --->> " + edit_position);

									dialog.dismiss();

									if ( position == 0 ) {
										DeleteRowFile(edit_position);
									}
								}
							});
							registerForContextMenu(list);

						}
						return true;
					}

				}
		);
		registerForContextMenu(lstChpNode); // Register the ListView for Context menu
	}

	/**
	 * Asks before deleting; setCancelable(false) means Back or an outside touch does not close it,
	 * so one of the two buttons must be pressed.
	 */
	private void MSGBOX_DeleteFile() {
		AlertDialog.Builder builder = new AlertDialog.Builder(c02menu.this);
		builder.setTitle(getString(R.string.str_prompt));
		builder.setMessage(getString(R.string.msg_DeleteFile)).setCancelable(false).setPositiveButton(getString(R.string.str_DeleteFile), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {

				dialog.cancel();

				String sqlExec;

				// Records the row as a02position so the rebuilt list highlights it.
				sqlExec = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + String.valueOf(edit_position) +"' )";
				db = DBhelper.getWritableDatabase();
				db.execSQL(sqlExec);
				System.out.println("保存頁面點選記錄:" + sqlExec);

				DeleteRowFile(edit_position);

				// onStart is called directly to reload settings and replace the adapter so the row
				// icon is redrawn.
				onStart();
			}
		}).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Deletes the local audio file of a row, remembers the row and redraws the list. Commas in
	 * element 2 become path separators, so "abc,file" names store_extsd_path/abc/file, the same
	 * place IsDownloaded checks.
	 */
	public void DeleteRowFile(int position) {
		NSArray rowArray = (NSArray)rootArray.objectAtIndex(position);
		String fileOfMP3 = rowArray.objectAtIndex(2).toString().replace(",", "/");
		
		File desktop = new File(store_extsd_path +"/"+fileOfMP3);
		// A file that is already gone is skipped without error.
		if (desktop.exists()) {
			desktop.delete();
		}

		String sqlExec = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + String.valueOf(position) +"' )";
		db = DBhelper.getWritableDatabase();
		db.execSQL(sqlExec);

		// Rebuilds the adapter so the row's icon changes back to the not-downloaded one.
		onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, 0, getText(R.string.str_about)).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, 1, 1, getText(R.string.str_setting)).setIcon(android.R.drawable.ic_menu_preferences);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent intent = new Intent();

		switch (item.getItemId()) {
		case 0:
			intent.setClass(this, b01about.class);
			startActivity(intent);
			break;
		case 1:
			intent.setClass(this, b02config.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Renders each title with its number, highlights the remembered row and shows whether a local
	 * file exists; it reads the activity's a02position, var_FONT_SIZE and rootArray each time a
	 * row is drawn.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean isEnabled(int position) {
			return true; //true,false控制是否適用
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Reuses recycled row views and keeps child lookups in ViewHolder, so findViewById
			// runs once per inflated row.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row01b, parent, false);
				holder = new ViewHolder();
				holder.labTXT = (TextView) convertView.findViewById(R.id.weekofday);
				holder.labImage = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Colors are set in both branches because a recycled view may still carry the
			// highlight of another row.
			if (position == a02position) {
				holder.labTXT.setBackgroundColor(Color.parseColor("#87ceeb"));
				holder.labTXT.setTextColor(Color.parseColor("#000000"));
			} else {
				holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
				holder.labTXT.setTextColor(Color.parseColor("#FFFFFF"));
			}

			// CheckDownLoad touches the file system for every row drawn.
			if ( CheckDownLoad(position).equals("null") ) {
				holder.labImage.setImageResource(R.mipmap.icon_right);
			} else {
				holder.labImage.setImageResource(R.mipmap.icon_save);
			}

			if (position == a02position) {
				holder.labImage.setBackgroundColor(Color.parseColor("#87ceeb"));
			} else {
				holder.labImage.setBackgroundColor(Color.parseColor("#000000"));
			}

			// Numbers are 1-based and the first four characters of the title are dropped: position
			// 2 with title "ABCDWXYZ" shows "3.WXYZ"; a title shorter than four characters throws.
			holder.labTXT.setText(String.format("%d.", position + 1) + TitleOfArray[position].substring(4));
			float FS = var_FONT_SIZE;
			holder.labTXT.setTextSize(FS);

			return convertView;
		}

	}

	public static class ViewHolder {
		public TextView labTXT;
		public ImageView labImage;
	}

	/**
	 * Runs when the system starts the activity and also when called directly after a delete, so
	 * each pass reloads settings and replaces the adapter.
	 */
	@Override
	protected void onStart() {

		super.onStart();
		getConfig();

		setListAdapter(new MyCustomAdapter(this, R.layout.row01b, TitleOfArray));
		// Selects the row above the remembered one so it is not pinned to the top: a02position 5
		// selects 4, while 0 selects 0.
		if (a02position < unusePOSITION) {
			if (a02position > 0)
				setSelection(a02position - 1);
			else
				setSelection(a02position);
		}

		if ( var_text_play == 1) {
			btn_text_play.setImageResource(R.mipmap.icon_sw_text);
		} else {
			btn_text_play.setImageResource(R.mipmap.icon_sw_play);
		}
		// Runs last so it can hide the button and reset var_text_play after the icon above was
		// chosen.
		purchase_check();
	}


	/**
	 * Shows the text/play button only if b03player.isBuyTEXT equals the MD5 of the device
	 * ANDROID_ID joined with DCSTools.SKU_PREMIUM, or if a01position is 1 or 40. Otherwise it
	 * hides the button and sets var_text_play to 0 in memory without writing it to the database.
	 */
	public void purchase_check ()
	{
		// Called before b03player.isBuyTEXT is compared below.
		b03player.purchase_info( this.getFilesDir().getPath() );

		String TEMP_STRING = Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID) + DCSTools.SKU_PREMIUM;
		byte[] TEMP_STRING_BYTE = TEMP_STRING.getBytes();
		String TEMP_MD5 = DCSTools.getMD5(TEMP_STRING_BYTE );

		if ( !b03player.isBuyTEXT.equals(TEMP_MD5)  ){
			if (( a01position != 1)&&(a01position != 40)) {
				btn_text_play.setVisibility(View.INVISIBLE);
				var_text_play = 0;
				return;
			}
		}
		btn_text_play.setVisibility(View.VISIBLE);
	}

	/**
	 * Copies the matching FIELDS rows into this activity's fields. Names missing from the table
	 * leave current values in place, and a non-numeric a02position, var_FONT_SIZE or var_text_play
	 * throws NumberFormatException.
	 */
	public void getConfig ()
	{   // 取出所有查詢結果
		String sqlQuery =
				"SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
						"( 'a02position' , 'saveToSDCard_bat' , 'MediaServer' ,  'store_extsd_path' , 'saveToSDCard'  , 'var_FONT_SIZE' , 'var_text_play' )"
		;

		db = DBhelper.getWritableDatabase();
		// If the database is not open, the method returns and keeps the previous values.
		if ( !db.isOpen() ) {
			System.out.println( "讀取失敗，getConfig" );	return;
		}

		// 執行傳入字串 (查詢用的 SQL 語法)
		Cursor cursor = db.rawQuery(sqlQuery, null);
		while(cursor.moveToNext()) {
			int columnNameIndex = cursor.getColumnIndex("FIELD_NAME");
			int columnDataIndex = cursor.getColumnIndex("FIELD_DATA");
			String fieldName =  cursor.getString(columnNameIndex);
			String fieldData =  cursor.getString(columnDataIndex);

			if ( fieldName.equals("a02position") ) {
				a02position = Integer.parseInt(fieldData);
				System.out.println( "getConfig (c02) a02position: " + fieldData );
			}
			if ( fieldName.equals("saveToSDCard") ) {
				saveToSDCard = fieldData;
				System.out.println( "getConfig (c02) saveToSDCard: " + fieldData );
			}
			if ( fieldName.equals("MediaServer") ) {
				AudioServer = fieldData;
			}
			if ( fieldName.equals("store_extsd_path") ) {
				System.out.println( "getConfig (c02) store_extsd_path: " + fieldData );
			}
			if ( fieldName.equals("var_FONT_SIZE") ) {
				var_FONT_SIZE = Integer.parseInt(fieldData);
			}

			if ( fieldName.equals("var_text_play") ) {
				var_text_play = Integer.parseInt(fieldData);
			}
		}
		// The database is closed here, so every later writer calls getWritableDatabase again
		// before use.
		cursor.close();
		db.close();		// 最後要關閉資料庫所有的東西
	}


	/**
	 * Builds the remote URL of a row and asks IsDownloaded about its local file, returning the
	 * file path or the literal string "null". The first four characters of element 1 are dropped
	 * and SERVERIP2 becomes AudioServer; IsDownloaded itself only uses the local name.
	 */
	public String CheckDownLoad (int position)
	{
		NSArray TMParray = (NSArray) rootArray.objectAtIndex(position);
		String urlOfMP3 = TMParray.objectAtIndex(1).toString();
		String fileOfMP3 = TMParray.objectAtIndex(2).toString();

		// HTTP files
		urlOfMP3 = (String) urlOfMP3.subSequence(4, urlOfMP3.length());
		urlOfMP3 = urlOfMP3.replace("SERVERIP2", AudioServer);
		String result = IsDownloaded(urlOfMP3, fileOfMP3);

		return result;
	}

	/**
	 * Returns "null" unless saving is enabled and a file of at least 10 bytes exists. The first
	 * three characters of localSTR name the folder and everything after the fourth names the file,
	 * so for "abc,file" the fourth character is skipped and the file is abc/file.
	 */
	public String IsDownloaded (String urlSTR, String localSTR)
	{
		String result = "null" ;
		if(!saveToSDCard.equals("1")) {
			System.out.println("saveToSDCard.equals(0)");
			return result;
		}

		File dest = new File(store_extsd_path + "/" + localSTR.substring(0,3) );
		File destFile = new File(dest, localSTR.substring(4, localSTR.length()));

		if (destFile.exists()) {
			// Files under 10 bytes are counted as not downloaded and removed, so the row shows no
			// saved icon.
			if (destFile.length() < 10) {
				try { destFile.delete(); } catch (Exception e) { Toast.makeText(this, "Delete File Fail " + destFile.toString(), Toast.LENGTH_SHORT).show(); }
				return result;
			}
			result = destFile.toString();
		}
		return result;
	}

	/**
	 * Writes the whole list to a private file, stores the title and chosen row, stops
	 * b05PlayService, then opens b04ShowText or b03player depending on var_text_play.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// *** write plist file into File
		NSArray rowArray;
		String fileOfNAME = getString(R.string.a01toa02_plist);
		OutputStream outStream = null;
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
				outStream = openFileOutput(fileOfNAME, Context.MODE_PRIVATE);
			else
				outStream = openFileOutput(fileOfNAME, Context.MODE_PRIVATE);
			// The file named by a01toa02_plist receives rootArray as an XML plist; a write failure
			// is only printed and the next screen still opens.
			outStream.write(rootArray.toXMLPropertyList().getBytes());
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String sqlExec;

		db = DBhelper.getWritableDatabase();
		// Stores the title and row index in FIELDS under PlayTitleSTR and PlayIndexID.
		sqlExec = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'PlayTitleSTR' ,  ? )";		db.execSQL(sqlExec, new Object[] { TitleSTR });System.out.println(sqlExec);
		sqlExec = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'PlayIndexID' ,  '" + String.valueOf(position).toString() +"' )";	db.execSQL(sqlExec);
		System.out.println(sqlExec);
		// a02position is saved too, so this list highlights the row when it is shown again.
		sqlExec = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + String.valueOf(position) +"' )";		db.execSQL(sqlExec);
		System.out.println("保存頁面點選記錄:" + sqlExec);
		db.close();

		Intent i = new Intent(this, b05PlayService.class);
		// Any running b05PlayService is stopped before either screen opens.
		stopService(i);

		if ( var_text_play == 1) {
			final Intent intent = new Intent();
			intent.setClass(this, b04ShowText.class);

			rowArray = (NSArray)rootArray.objectAtIndex(position);
			// The dictionary wraps the tapped row under PlayIndexID and travels as XML text in the
			// OutDict extra.
			final NSDictionary outputDict = new NSDictionary();
			outputDict.put("PlayIndexID", rowArray);
			// Element 0 minus its first four characters becomes CHAP_NAME, and element 3 becomes
			// CHAP_VERS.
			String ChapName = rowArray.objectAtIndex(0).toString().substring(4);
			String ChapVers = rowArray.objectAtIndex(3).toString();

			Bundle data = new Bundle();
			data.putString("CHAP_NAME", ChapName);
			data.putString("CHAP_VERS", ChapVers);
			data.putInt("PlayIndexID", position);

			data.putString("OutDict", outputDict.toXMLPropertyList().toString());

			intent.putExtras(data);
			startActivity(intent);
		} else {
			final Intent intent = new Intent();
			intent.setClass(this, b03player.class);
			startActivity(intent);
		}
	}
	/**
	 * Reads the stream to its end in 1024-byte chunks and decodes it with the platform default
	 * charset; both streams are closed only when no exception occurs.
	 */
	public String read (InputStream inStream) throws IOException {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		buffer = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return new String(buffer);
	}
	public void btn_back(View v) {
		this.finish();
	}
	public void btn_config(View v) {
		final Intent intent = new Intent();
		intent.setClass(this, b02config.class);
		startActivity(intent);
	}
	/**
	 * Switches between text mode (1) and audio mode (0), updates the icon and saves the choice
	 * under var_text_play; switching to text also stops b05PlayService.
	 */
	public void btn_text_play(View v) {
		if ( var_text_play == 0) {
			btn_text_play.setImageResource(R.mipmap.icon_sw_text);
			var_text_play = 1;
			Intent i = new Intent(this, b05PlayService.class);
			stopService(i);
		} else {
			btn_text_play.setImageResource(R.mipmap.icon_sw_play);
			var_text_play = 0;
		}
		db = DBhelper.getWritableDatabase();
		String sqlExec = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'var_text_play' ,  '" + String.valueOf(var_text_play) +"' )";
		db.execSQL(sqlExec);
		System.out.println( sqlExec );
		db.close();
	}

}
