/*
 * Shows a list of language or version entries read from bundled property lists, and marks which
 * ones already have a local .sqlite file. Tapping a row saves the choice to the FIELDS table in
 * SQLite. If that row's file is missing, the tap writes download parameters to the "user"
 * SharedPreferences and asks the bound download_File service for the next batch. Broadcasts from
 * the service drive a progress dialog. When one download ends, Off_pdBuff either starts the
 * pending font download held in oneArray or closes the dialog. onCreate loads the plists and binds
 * the service; onStart reloads the saved settings and rebuilds the adapter.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Rows map to keys of the root plist. For some language codes the first key is hidden, so every
 * row position shifts by one.
 */
public class C04LanguageConf extends ListActivity {
	private static final String TAG="C04LanguageConf";
	private static final int dbVERSION = 1;
	private static final String dbDBNAME = "b02config.db";
	
	private static final String FONTSTYLE_NAME = "FONTSTYLE_";
	private static final String VERLANG_NAME = "VERLANG_";

	/**
	 * Holds the font entry still to be downloaded after the current file. When Off_pdBuff runs, a
	 * non-null value starts that download and null closes the dialog.
	 */
	private NSArray oneArray = null;
	private NSDictionary ColorDict = null, FontsDict = null , rootDict = null;
	private String[] ColorArray = null, FontsArray = null, names1ST = null , TitleOfArray = null;
	
	private String MEDIA_PATH , store_extsd_path;
	/**
	 * c04position starts at NONEGRP, meaning no saved row; onStart only scrolls when the value is
	 * below it.
	 */
	private int DBposition , c04position = NONEGRP;
	/**
	 * VAR_LANG and VAR_FONT keep "1" until getConfig finds stored values for this code.
	 */
	private String VERLANG_CONF = null, VAR_LANG = "1", VAR_FONT = "1";
	private SQLiteDatabase db;
	private final Handler handler = new Handler();
	public SimpleDateFormat time = new SimpleDateFormat("mm:ss");
	private ProgressDialog pdBuff = null;
	public download_File DownLoadService;
	
	private static SeekBar seekBar;
	private final static int NONEGRP=3000;
	
    /**
     * DownLoadService stays null until binding completes asynchronously, and it is cleared again
     * on disconnect.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
         
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            DownLoadService = ((download_File.MyBinder)service).getService();
        	                    
            Log.i("DownLoadService",
                    DownLoadService + "");
        }
         
        @Override
        public void onServiceDisconnected(ComponentName name) {
            DownLoadService = null;
        }

    };

	private final int fontSets=100;
	/**
	 * Per-row toggle for the bookmark icon, indexed by list position; getView reads it so the icon
	 * survives view recycling.
	 */
	private int[] isSelected = new int[fontSets];
	private String[] sectionOfposition = new String[NONEGRP];
	private int var_FONT_SIZE = 15;
	
	private Button btn_fontConfig = null;
	private DBOpenHelper DBhelper = null;


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ImageView labImage = (ImageView) v.findViewById(R.id.icon);
		boolean load_data=false;
		DBposition = position;
		// For codes where VERLANG_CONF % 6 == 1 (for example "1" or "7"), or "5", the list hides
		// key 0, so row 0 maps to key 1 of names1ST.
		if ( Integer.parseInt(VERLANG_CONF) % 6 ==1 || VERLANG_CONF.equals("5") ){
			DBposition= position + 1;
		}
		// Saves the chosen key index under VERLANG_<code> and, separately, the raw row index under
		// c04position, which onStart uses to scroll.
		String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"+VERLANG_NAME + VERLANG_CONF +"' ,  '"+String.valueOf(DBposition)+"' )";
		System.out.println(sql);
		db = DBhelper.getWritableDatabase();
		db.execSQL(sql);

		sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'c04position' ,  '"+String.valueOf(position)+"' )";
		System.out.println(sql);
		db.execSQL(sql);
		db.close();	
	
		// In the row's array, element 5 is the data file link and element 3 the font id.
		oneArray = (NSArray) rootDict.objectForKey(names1ST[DBposition]);
		System.out.println("02 -- names1ST[DBposition]: "+names1ST[DBposition]);
		
		// The "000,None" key has no data file, so the method goes straight to the closing check.
		if(!names1ST[DBposition].equals("000,None")) {
				
			// Keys carry a four-character prefix, so "012,Name" is looked up as
			// bibledb/Name.sqlite under MEDIA_PATH.
			String sqlitefile = names1ST[DBposition].substring(4);
			//判斷該檔案是否存在
			File tempfile2 = new File( MEDIA_PATH ,"bibledb/"+ sqlitefile + ".sqlite" );
			System.out.println("02 -- tempfile2.exists(): "+tempfile2.getPath());
			//存在的話
			if (tempfile2.exists()) {
				
				labImage.setImageResource(R.mipmap.icon_save);
				labImage.setVisibility(View.VISIBLE);																			
			} else {
				// load_data marks that a download was started, which keeps the activity open
				// below.
				load_data = true;
				labImage.setImageResource(R.mipmap.btn_bookmark_add);	            
				// Each tap on a missing file flips the icon and the isSelected flag for that row.
				if (labImage.getVisibility() == View.VISIBLE) {
					labImage.setVisibility(View.INVISIBLE);
			 		isSelected[position] = 0;
				} else {
					labImage.setVisibility(View.VISIBLE);
			 		isSelected[position] = 1;
				}
				String storePATH = MEDIA_PATH+"/bibledb/";
				String AudioLink = oneArray.objectAtIndex(5).toString();
				String fontsid = oneArray.objectAtIndex(3).toString();
				
 				AudioLink = AudioLink.replace("SERVERIP2", "media.server.example");
				// The stored name is the link's last path segment, so ".../x/abc.sqlite" becomes
				// "abc.sqlite".
				String fileSTORE = AudioLink.substring(AudioLink.lastIndexOf(File.separatorChar) + 1,
						AudioLink.length());
 	            NSArray bArray = new NSArray(4);
				bArray.setValue(0, new NSString(AudioLink));
				bArray.setValue(1, new NSString(fileSTORE));
				bArray.setValue(2, new NSString(storePATH));
				bArray.setValue(3, new NSString(fontsid));
				System.out.println(bArray.toXMLPropertyList().toString());
	            SharedPreferences.Editor data = getSharedPreferences("user", MODE_PRIVATE).edit();
				data.putString("AudioLink", AudioLink);					                	
				data.putString("fileSTORE", fileSTORE);
				data.putString("sotrePATH", storePATH);
				data.putString("fontFiles", fontsid);
				// commit writes synchronously, so the values are stored before Download_Batch_Next
				// is called.
				data.commit();
				
				DownLoadService.Download_Batch_Next();
				oneArray = null;
					
				// When the font id is not "0", its entry from the font plist is kept in oneArray.
				// The method then returns without finishing, so the dialog and Off_pdBuff can
				// chain the font download.
				if (!fontsid.equals("0")) {
					// keep the font entry so Off_pdBuff downloads it next
					oneArray = (NSArray) FontsDict.objectForKey( fontsid );
					return;
				}			
			}
				
		}	
		
		// Reached only when no font is pending, so oneArray is always null in the check below.
		oneArray=null;
		
		// The activity closes after a pick unless the code is 7 or a download was started.
		if ( Integer.parseInt(VERLANG_CONF) !=7 && load_data== false && oneArray==null ) {
			finish();
		}		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same internal-storage base is used for existence checks and for the storage path
		// sent to the service.
		MEDIA_PATH = getFilesDir().getPath();
		store_extsd_path = MEDIA_PATH;
		bindServiceConnection();

		System.out.println("C04LanguageConf.java");
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.c04languageconf);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);
	    
		btn_fontConfig = (Button) findViewById(R.id.btn_fontConfig);
		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
		Bundle myBundle = this.getIntent().getExtras();
		//接收國家語言編號
		VERLANG_CONF = myBundle.getString("VERLANG_CONF");
		try {
			AssetManager asset = getAssets();

			String plistname = "bibledb/" + "bibleLang_config.plist";
			// 讀取0. bibleLang_config.plist 檔案 
			if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
			}
				
			// Three asset plists are loaded: the root list of entries, the colour styles, and the
			// fonts.
			InputStream is = asset.open(plistname);
			rootDict = (NSDictionary) PropertyListParser.parse(is);
			is.close();
			is = asset.open("bibledb/StyleConf.plist");
			ColorDict = (NSDictionary) PropertyListParser.parse(is);
			is.close();
			is = asset.open("bibledb/bible_Font_config.plist");
			FontsDict = (NSDictionary) PropertyListParser.parse(is);
			is.close();

			FontsArray = FontsDict.allKeys();
		} catch (Exception e) {

			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗",
					Toast.LENGTH_LONG).show();
		}
		this.names1ST = rootDict.allKeys();
		this.ColorArray = ColorDict.allKeys();
		
		String[] TitleOfArray1 = new String[ NONEGRP ];
		
		int rs;
		rs = 0;
		// All keys are copied in allKeys order, and saved indices, TitleOfArray and getView all
		// index this same names1ST array.
		for (int i1 = 0; i1 < this.names1ST.length; i1++) {
				sectionOfposition[rs] = null;
				TitleOfArray1[rs] = this.names1ST[i1];
				rs++;				
		}

		System.out.println("C04 onCreate --> VERLANG_CONF "+VERLANG_CONF);
		// Dropping key 0 gives rs-1 titles for the offset codes, matching pos+1 in getView; five
		// keys give four rows.
		if ( Integer.parseInt(VERLANG_CONF) % 6 ==1 || VERLANG_CONF.equals("5") ){
			TitleOfArray = new String [ rs - 1 ];
			for (int i1 = 1; i1 < rs; i1++) {
				TitleOfArray[ i1-1 ] = TitleOfArray1[i1];
			}			
		} else {
			TitleOfArray = new String [ rs ];
			for (int i1 = 0; i1 < rs; i1++) {
				TitleOfArray[ i1 ] = TitleOfArray1[i1];
			}
		}

		for (int i = 0; i <fontSets; i++) {
			this.isSelected[i] = 0;
		}

		 // Registered here and unregistered in onDestroy, so progress broadcasts reach showPD only
		 // while this activity exists.
		 registerReceiver(broadcastBufferReceiver, new IntentFilter("org.prinerix.AudioBibleBurmese.broadcastbuffer"));
	

		 
	}

	private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent bufferIntent) {
			showPD(bufferIntent);
		}
	};

	private void showPD(Intent bufferIntent) {
		String buffering = bufferIntent.getStringExtra("buffering");
		String StatusValue = bufferIntent.getStringExtra("StatusValue");
		String Mp3SaveName = bufferIntent.getStringExtra("Mp3SaveName");
		// The "buffering" extra is required and must be numeric; StatusValue is optional and
		// defaults to 0.
		int buffer = Integer.parseInt(buffering);
		int staV=0;
		if ( StatusValue != null ) {
			staV = Integer.parseInt(StatusValue);
		}

		// Progress and the file name are updated on any existing dialog before the switch acts on
		// the state.
		if (pdBuff != null) {
			pdBuff.setProgress(staV);
			pdBuff.setMessage(Html.fromHtml(getString(R.string.str_b02_download)+"<br>" + Mp3SaveName ));
		}		
		
		// 0 schedules Off_pdBuff one second later, but only if a dialog exists. 1 opens the
		// dialog. 3 opens it if needed, shows the failure text and schedules Off_pdBuff. Other
		// values only update progress.
		switch (buffer) {

		case 0:
			if (pdBuff != null) {
				handler.postDelayed(Off_pdBuff, 1000);
			}		
			break;

		case 1:
			BufferDialogue(Mp3SaveName);
			break;
			
		case 3:
			BufferDialogue(Mp3SaveName);
			pdBuff.setTitle("提示 Prompt");
			pdBuff.setMessage(
					Html.fromHtml(
							"<font color=#FF0000>**** 檔案載入失敗 ****<br>**** Download Fail ****</font><br>" 
							+ Mp3SaveName ) );			
			if (pdBuff != null) {
				handler.postDelayed(Off_pdBuff, 1000);
			}	
			break;
		}
	}
	private void BufferDialogue(String Mp3SaveName) {
		// The dialog is created once and reused by later broadcasts until Off_pdBuff dismisses it
		// and sets it to null.
		if (pdBuff == null) {
			pdBuff = new ProgressDialog(this);
			pdBuff.setTitle(getString(R.string.str_prompt));
			pdBuff.setMessage(getString(R.string.str_b02_download));
			pdBuff.setIndeterminate(false);
			pdBuff.setMax(100);
			pdBuff.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
			pdBuff.setCancelable(false);
			pdBuff.show();
		}
	}	
	private Runnable Off_pdBuff = new Runnable() {
		public void run() {
			Log.v(TAG,"Off_pdBuff");
				// A pending font entry starts its download and leaves the dialog open for that
				// transfer. Otherwise the dialog is dismissed.
				if( oneArray!=null ){

            		String storePATH = MEDIA_PATH+"/bibledb/";
					// In a font plist entry, element 3 is the link, unlike element 5 in the root
					// entries.
					String AudioLink = oneArray.objectAtIndex(3).toString();
					
 					AudioLink = AudioLink.replace("SERVERIP2", "media.server.example");
					String fileSTORE = AudioLink.substring(AudioLink.lastIndexOf(File.separatorChar) + 1,
							AudioLink.length());
					//傳遞字串到Sevice
		            SharedPreferences.Editor data = getSharedPreferences("user", MODE_PRIVATE).edit();
					data.putString("AudioLink", AudioLink);					                	
					data.putString("fileSTORE", fileSTORE);
					data.putString("sotrePATH", storePATH);
					// fontFiles is "0" here, so the font download does not ask for another
					// follow-up file.
					data.putString("fontFiles", "0");
					data.commit();
            		DownLoadService.Download_Batch_Next();
            		oneArray = null;
 	                	
            	}else {
            		oneArray = null;
            		if (pdBuff !=null) {
            			pdBuff.dismiss();
            			pdBuff =null;
            		}
                }
		}
	};

    private void bindServiceConnection() {

        Intent downIntent = new Intent(this, download_File.class);
        // Starting the service before binding keeps it running apart from the binding, until
        // stopService in unbindServiceConnection.
        startService(downIntent);

        bindService(downIntent, serviceConnection, this.BIND_AUTO_CREATE);

	}

	public void unbindServiceConnection() {

		Intent downIntent = new Intent(this, download_File.class);
		
		stopService(downIntent);

        unbindService(serviceConnection);
        
	}

    @Override
    protected void onDestroy() {
            super.onDestroy();
            unbindServiceConnection();
        	unregisterReceiver(broadcastBufferReceiver);
    }
	
    


	
	/**
	 * Caches a row's views through setTag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView labTXT;
		public TextView labCHT;
		public ImageView labImage;
	}

	public class MyCustomAdapter extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row02style,
						parent, false);
				holder = new ViewHolder();
				holder.labTXT = (TextView) convertView
						.findViewById(R.id.weekofday);
				holder.labCHT = (TextView) convertView
						.findViewById(R.id.textChina);
				holder.labImage = (ImageView) convertView
						.findViewById(R.id.icon);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			 

			int pos = position;
		// Applies the same one-key offset as onListItemClick, so pos indexes names1ST while
		// position indexes the rows.
		if ( Integer.parseInt(VERLANG_CONF) % 6 ==1 || VERLANG_CONF.equals("5") ){
			    pos += 1;
			}
			// the row's own array: the activity's oneArray keeps the download that waits for Off_pdBuff
			NSArray oneArray = (NSArray) rootDict.objectForKey(names1ST[ pos ]);
			// VAR_LANG holds the stored key index, so the saved choice is highlighted. Its colours
			// come from the style at index VAR_FONT: element 0 is the text colour and element 1
			// the background.
			if (VAR_LANG.equals( String.valueOf(pos) ) ) {
				NSArray Array = (NSArray) ColorDict.objectForKey(ColorArray[ Integer.parseInt(VAR_FONT)]);
				String FONT_COLOR = Array.objectAtIndex(0).toString();
				String BG_COLOR = Array.objectAtIndex(1).toString();
				holder.labTXT.setBackgroundColor(Color.parseColor(BG_COLOR));
				holder.labCHT.setBackgroundColor(Color.parseColor(BG_COLOR));
				holder.labTXT.setTextColor(Color.parseColor(FONT_COLOR));
				holder.labCHT.setTextColor(Color.parseColor(FONT_COLOR));
				holder.labImage.setBackgroundColor(Color.parseColor(BG_COLOR));
				holder.labImage.setImageResource(R.mipmap.btn_bookmark_add);
				holder.labImage.setVisibility(View.VISIBLE);//顯示
			} else {
				holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
				holder.labCHT.setBackgroundColor(Color.parseColor("#000000"));
				holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));
				holder.labCHT.setTextColor(Color.parseColor("#FFFFFF"));
				holder.labImage.setBackgroundColor(Color.parseColor("#000000"));
				holder.labImage.setImageResource(R.mipmap.ic_clear);
				holder.labImage.setVisibility(View.INVISIBLE);  //設定不可見
			}
			// isSelected is read by row position, matching how onListItemClick writes it.
			if (isSelected[position] == 1) {
				holder.labImage.setImageResource(R.mipmap.btn_bookmark_add);
				holder.labImage.setVisibility(View.VISIBLE);
			}
			
				// The saved-file icon is applied last, so it overrides the highlight and bookmark
				// icons.
				if (!names1ST[pos].equals("000,None")) {

					String sqlitefile = names1ST[ pos ].substring(4);
					// 判斷該檔案是否存在
					File tempfile2 = new File(MEDIA_PATH, "bibledb/"
							+ sqlitefile + ".sqlite");
					System.out.println("02 -- tempfile2.exists(): "
							+ tempfile2.getPath());
					// 存在的話
					if (tempfile2.exists()) {

						holder.labImage.setImageResource(R.mipmap.icon_save);
						holder.labImage.setVisibility(View.VISIBLE);
					}
				}

			
			// The label shows the key index as two digits, so pos 3 gives "03." followed by
			// element 0; element 1 goes to labTXT.
			holder.labCHT.setText(String.format("%02d.", pos)
					+ oneArray.objectAtIndex(0).toString());
			holder.labTXT.setText(oneArray.objectAtIndex(1).toString());
			// labTXT is forced to yellow after the style colours, so only labCHT keeps FONT_COLOR
			// on the selected row.
			holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));
			holder.labTXT.setTextSize(var_FONT_SIZE);
			holder.labCHT.setTextSize(var_FONT_SIZE);

			return convertView;
		}

	}
	protected void onStart() {
		super.onStart();
		// The settings are reloaded on every start, so changes made in C05StyleConf appear on
		// return before the adapter is rebuilt.
		getConfig();
		this.btn_fontConfig.setTextSize(var_FONT_SIZE);

		MyCustomAdapter adapter = new MyCustomAdapter(this, R.layout.row01a,
				TitleOfArray);
		
		setListAdapter(adapter);
		// A saved row is scrolled to one row early so it is not at the very top; row 4 gives
		// setSelection(3).
		if( c04position < NONEGRP )
			if(c04position > 0) { setSelection(c04position-1); } else { setSelection(c04position);};
	}
	
	/** 
	* 選字型
	*/
	public void Press_fontConfig(View v) {
		Intent it = new Intent();
		Bundle myBundle = new Bundle();
		myBundle.putString("VERLANG_CONF", VERLANG_CONF);
		it.setClass(this, C05StyleConf.class);
		it.putExtras(myBundle);
		startActivity(it);

	}

	public void getConfig() {
		Cursor cursor;
		String sql;
		String field_name, field_data;
		// Reads up to four keys for this code; any key that is absent leaves its field at the
		// current value.
		sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS " +
		"WHERE FIELD_NAME IN ( '"+VERLANG_NAME + VERLANG_CONF + "' , '"+FONTSTYLE_NAME + VERLANG_CONF + "' ,   'var_FONT_SIZE' , 'c04position' )" ;		

		db = DBhelper.getWritableDatabase();
		cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			int dbFNC = cursor.getColumnIndex("FIELD_NAME");
			int dbFDC = cursor.getColumnIndex("FIELD_DATA");
			field_name = cursor.getString(dbFNC);

			field_data = cursor.getString(dbFDC);
			if( field_name.equals( VERLANG_NAME + VERLANG_CONF ) ) {
				VAR_LANG = field_data;
				System.out.println("getConfig "+VERLANG_NAME + VERLANG_CONF +" :" +field_data);
			}
			if( field_name.equals( FONTSTYLE_NAME + VERLANG_CONF ) ) {
				VAR_FONT = field_data;
				System.out.println("getConfig "+FONTSTYLE_NAME + VERLANG_CONF +" :" +field_data);
			}
			// The font size and row are stored as text and parsed as integers.
			if( field_name.equals( "var_FONT_SIZE" ) ) var_FONT_SIZE = Integer.parseInt(field_data);
			
			if( field_name.equals( "c04position" ) ) c04position = Integer.parseInt(field_data);
		}
		cursor.close();
		db.close();	
	}

	public void btn_back(View v) {
		finish();
	}
	/**
	 * Same action as Press_fontConfig: opens C05StyleConf with the current language code.
	 */
	public void btn_config(View v) {
		//**************帶參數*************
		Intent it = new Intent();
		Bundle myBundle = new Bundle();
		myBundle.putString("VERLANG_CONF", VERLANG_CONF);
		it.setClass(this, C05StyleConf.class);
		it.putExtras(myBundle);
		startActivity(it);

	}

	
}
