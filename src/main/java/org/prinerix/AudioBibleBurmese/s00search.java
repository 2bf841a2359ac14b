/*
 * Searches the verse text of the selected Bible version in a local SQLite database and lists the
 * matches. Saved settings such as the version index, keyword, mode and font size come from a
 * config database through getConfig; book titles come from a bundled plist, and version details
 * come from a language plist. btn_search builds LIKE clauses and a book filter from a BooksInfo or
 * GroupInfo plist, runs the query and replaces rootDict with the hits. MyCustomAdapter,
 * GoToTheChap and CopyRowText all read those hits through VERS_ary, so they act on the current
 * search results. Bookmarks store the keyword, version and current book selection in plist files.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class s00search extends Activity {
	/**
	 * Position of the chosen version within LangDict.allKeys(), kept as text and parsed with
	 * Integer.valueOf wherever it is used; these static settings outlive a single activity
	 * instance and are overwritten by getConfig.
	 */
	private static String VERLANG_5 = "1";
	/**
	 * "0" selects BooksInfo.plist and ShowRangeText00 for the book filter; any other value selects
	 * GroupInfo.plist and ShowRangeText01.
	 */
	private static String modeSwitch = "0";
	private static String SearchKeyWord = "0";
	private static String SearchRange = "0";
	/**
	 * Set from element 2 of the version entry in onStart; "1" right-aligns both row labels.
	 */
	private static String faceRIGHT = "0";
	/**
	 * Set from element 3 of the version entry; "1" to "8" pick faceTYPE_1 to faceTYPE_8 in
	 * getView.
	 */
	private static String FACE_SET = "0";
	private String MEDIA_PATH;
	private String store_extsd_path;
	
	/**
	 * Holds the book plist after get_BookArray, then the search hits after btn_search, with keys
	 * "0", "1", ... mapping to [book, chapter, verse, text].
	 */
	private NSDictionary rootDict = null;
	private NSDictionary LangDict = null;
	private final Handler handler = new Handler();
	
	public ListView mainListView;
	private ListAdapter listAdapter;
	/**
	 * Keys of rootDict shown in the list; a row position indexes this array, not rootDict
	 * directly.
	 */
	private String[] VERS_ary = null;
	private String[] names1ST = null;
	/**
	 * Book titles indexed by book number minus one, filled once by get_BookArray and kept after
	 * rootDict is replaced.
	 */
	private String[] TitleOfArray = null;
	private int var_FONT_SIZE = 15 ;
	private TextView langBibleLab , search_Info;
	
	private EditText searchText;
	private ImageButton BookMarkBtn , SearchRunBtn;
	
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	private DBOpenHelper DBhelper = null;
	private SQLiteDatabase database = null;
	
	private int var_text_play = 0 ;
	private int btn_search_var = 0 ;
	private int edit_position = 0;
	private NSDictionary BookSelectDict = null;

	private Typeface faceTYPE_1 = null;
	private Typeface faceTYPE_2 = null;
	private Typeface faceTYPE_3 = null;
	private Typeface faceTYPE_4 = null;
	private Typeface faceTYPE_5 = null;
	private Typeface faceTYPE_6 = null;
	private Typeface faceTYPE_7 = null;
	private Typeface faceTYPE_8 = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MEDIA_PATH = getFilesDir().getPath() ;
		// Fonts are looked up under the app's files directory, the same place searchBibleDB opens
		// the version databases.
		store_extsd_path = MEDIA_PATH;
		System.out.println("s00search.java");
		
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.s00search);
		
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
	    
		langBibleLab = (TextView) findViewById(R.id.langBibleLab);
		langBibleLab.setText("");

		search_Info = (TextView) findViewById(R.id.search_Info);
		search_Info.setText("");
		
		searchText = (EditText) findViewById(R.id.searchText);
		BookMarkBtn = (ImageButton) findViewById(R.id.BookMarkBtn);
		SearchRunBtn = (ImageButton) findViewById(R.id.SearchRunBtn);

		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
		// Config must load before the plists so VERLANG_5 and related fields are set;
		// get_BookArray must run before any search because TitleOfArray is built from the book
		// plist that rootDict later loses.
		getConfig();
		get_BookArray();
		get_LangArray();
	    mainListView = (ListView) findViewById(R.id.list);
	    //--
	    File typeFILE_2 = new File(store_extsd_path,"/bibledb/mingliu.ttc") ;
	    // Each font is loaded only if its file exists; a missing one leaves its faceTYPE null, and
	    // getView then passes null to setTypeface, which means the default face.
	    if (typeFILE_2.exists() ) {
	    	faceTYPE_1 = Typeface.createFromFile( store_extsd_path + "/bibledb/mingliu.ttc") ;
	    }
	    File typeFILE_3 = new File(store_extsd_path,"/bibledb/LucidaGrande.ttc") ;
	    if (typeFILE_3.exists() ) {
	    	faceTYPE_2 = Typeface.createFromFile( store_extsd_path + "/bibledb/LucidaGrande.ttc") ;
	    }
	    File typeFILE_4 = new File(store_extsd_path,"/bibledb/ZawgyiOne.ttf") ;
	    if (typeFILE_4.exists() ) {
	    	faceTYPE_3 = Typeface.createFromFile( store_extsd_path + "/bibledb/ZawgyiOne.ttf") ;
	    }
	    File typeFILE_5 = new File(store_extsd_path,"/bibledb/Defadroid.ttf") ;
	    if (typeFILE_5.exists() ) {
	    	faceTYPE_4 = Typeface.createFromFile( store_extsd_path + "/bibledb/Defadroid.ttf") ;
	    }
	    
	    File typeFILE_6 = new File(store_extsd_path,"/bibledb/mylai.ttf") ;
	    if (typeFILE_6.exists() ) {
	    	faceTYPE_5 = Typeface.createFromFile( store_extsd_path + "/bibledb/mylai.ttf") ;
	    }
	    
	    File typeFILE_7 = new File(store_extsd_path,"/bibledb/InaiMathi.ttf") ;
	    if (typeFILE_7.exists() ) {
	    	faceTYPE_6 = Typeface.createFromFile( store_extsd_path + "/bibledb/InaiMathi.ttf") ;
	    }
	    
	    File typeFILE_8 = new File(store_extsd_path,"/bibledb/Hanuman.ttf") ;
	    if (typeFILE_8.exists() ) {
	    	faceTYPE_7 = Typeface.createFromFile( store_extsd_path + "/bibledb/Hanuman.ttf") ;
	    }
	    
	    File typeFILE_9 = new File(store_extsd_path,"/bibledb/twu.ttf") ;
	    if (typeFILE_9.exists() ) {
	    	faceTYPE_8 = Typeface.createFromFile( store_extsd_path + "/bibledb/twu.ttf") ;
	    }
	    
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloaded on every start so changes made in other screens, such as the version or the
		// keyword, show up on return.
		getConfig();
		
		searchText.setText( SearchKeyWord );
		//--
    	String[] listArray = LangDict.allKeys();
    	// The version entry is an array read by position: 0 is the label shown here, 2 the
    	// right-align flag, 3 the font selector, and btn_search uses 4 as a size for copyZipFile.
    	NSArray array = (NSArray) LangDict.objectForKey(listArray[Integer.valueOf(VERLANG_5)] ) ;
		langBibleLab.setText( array.objectAtIndex(0).toString() );
		faceRIGHT = array.objectAtIndex(2).toString() ;
		FACE_SET = array.objectAtIndex(3).toString()  ;
		//------
		mainListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
				edit_position = position ;
				//--
			    String[] groupS = getResources().getStringArray(R.array.str_mark_note);
			    final Dialog dialog = new Dialog(s00search.this);
			    //--
			    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    dialog.setContentView(R.layout.b04showtext_diag);
			    final ListView listExample = (ListView) dialog.findViewById(R.id.listExample);
			    dialog.setCancelable(true);
			    listExample.setAdapter(new ArrayAdapter<String>(s00search.this,android.R.layout.simple_list_item_1, groupS));
			    dialog.show();
			    //--
			    listExample.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						dialog.dismiss();
						// Choice 0 opens the verse's chapter and choice 1 copies the verse; any
						// other entry of str_mark_note only closes the dialog.
						switch( position ) {
						case 0:
							GoToTheChap( edit_position );
							break;
						case 1:
							CopyRowText( edit_position );
							break;
						}
					}
			    	
			    });
			    //--
				return true;
			}
		});
		
	}
    /**
     * Reads the hit as [book, chapter, verse, text]; for book "43", chapter "3" it takes
     * TitleOfArray[42] as the title and sends CHAP_VERS "43,3" to b04ShowText.
     */
    public void GoToTheChap( int position ) {
		NSArray array = (NSArray) rootDict.objectForKey( VERS_ary[position] ) ;
		String book_no  = array.objectAtIndex(0).toString() ;
		String charp_no = array.objectAtIndex(1).toString();
		// Book numbers are 1-based while TitleOfArray is 0-based, hence the minus one.
		String BookName = TitleOfArray[Integer.parseInt(array.objectAtIndex(0).toString())-1] ;
		String fileName = BookName + ".第" + array.objectAtIndex(1).toString() + "章";
		String VersLang = array.objectAtIndex(0).toString() + "," + array.objectAtIndex(1).toString() ;
		//--
		Intent i = new Intent();
		i.setClass(this, b04ShowText.class);
		Bundle bundle = new Bundle();
		bundle.putString("CHAP_NAME", fileName );			
		bundle.putString("CHAP_VERS", VersLang );
		bundle.putInt("PlayIndexID", 9999 ) ;
		bundle.putString("OutDict", "" ) ;
		i.putExtras(bundle);
		startActivity(i);
    }
    /**
     * Puts the verse on the clipboard as "Title  3 : 16" followed by a newline and the verse text,
     * the same heading format getView shows.
     */
    public void CopyRowText( int position ) {
		String bible_name = "" , nt_index = "" ,content_txt = "", copy_text ="";
		NSArray array = (NSArray) rootDict.objectForKey( VERS_ary[position] ) ;
		int BookIndex = Integer.parseInt(array.objectAtIndex(0).toString()) -1 ;
		bible_name = TitleOfArray[BookIndex] + "  " + array.objectAtIndex(1).toString() + " : " ;
		nt_index = array.objectAtIndex(2).toString();
		content_txt = array.objectAtIndex(3).toString() ;
		copy_text = bible_name + nt_index + "\n" + content_txt ;
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("row", copy_text );
        clipboard.setPrimaryClip(clip);
    }
	/**
	 * Loads the version list from the assets; on any failure only a toast is shown and LangDict
	 * keeps its old value, which onStart and btn_search then index.
	 */
	public void get_LangArray(){
		System.out.println("get_LangArray");
	    InputStream inputStream = null;
	    AssetManager assetManager = getAssets() ;
		try {
			inputStream = assetManager.open( "bibledb/"+ "bibleLang_config.plist" ) ;
	        LangDict = (NSDictionary) PropertyListParser.parse(inputStream);
	        inputStream.close(); 
		} catch (Exception e) {
			e.printStackTrace();			
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
		}
	}
	// 圖書排列
	public void get_BookArray() {
		System.out.println("get_BookArray");
    	AssetManager assetManager = getAssets() ;
    	//取得索引檔
		try {
			// The plist holds categories, each a dictionary of book keys to arrays; the loop below
			// flattens them in allKeys() order, so that order must match book numbering.
			rootDict = (NSDictionary) PropertyListParser.parse( assetManager.open( "tra_books_66_zh.plist" ) ); // 參數為 plist 檔案所在路徑
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
		}
		names1ST = rootDict.allKeys();
        // Fixed capacity of 3000 entries; more books across all categories would overflow it.
        String[] BooksInfo1 = new String[3000];
        String[] BooksInfo2 = new String[3000];
        String[] BooksInfo3 = new String[3000];

        int x = 0 ;
        for (int i = 0, sz = names1ST.length; i < sz; i++) {
			NSDictionary catDict = (NSDictionary) rootDict.objectForKey(names1ST[i]) ; // 代入索引，取出指定的類別
			BooksInfo1[x] = null ;
			BooksInfo2[x] = null ;
	        String[] BooksInfo = catDict.allKeys() ;
	        for (int j = 0, tz = BooksInfo.length; j < tz; j++) {
				BooksInfo1[x] = i + "###";
				NSArray arr = (NSArray) catDict.objectForKey(BooksInfo[j]) ;
				BooksInfo2[x] = arr.objectAtIndex(0).toString();
				BooksInfo3[x] = BooksInfo[j].toString();
	        	x++ ;
	        }
		}
        TitleOfArray = new String[x] ;
        for ( int j = 0 ; j < x ; j++) {
        	// The first four characters of each book key are dropped to leave the title, so every
        	// key must be at least four characters long.
        	TitleOfArray[j] = BooksInfo3[j].substring(4);
        }
	}
	public void btn_search(View v) {
		SearchRunBtn.setImageResource(R.mipmap.icon_right);
		// Restores the search icon 1.5 seconds later, whether or not the search goes ahead.
		handler.postDelayed(GotoMenu, 1500 );
		getConfig();
		System.out.println("btn_search");
		
		SearchKeyWord = searchText.getText().toString() ;
		database = DBhelper.getWritableDatabase();
		// The keyword is saved before the blank check, so clearing the box and pressing search
		// also clears the stored keyword.
		DCSTools.update_database( database , "SearchKeyWord" , SearchKeyWord );
		database.close();
		System.out.println("SearchKeyWord: " + SearchKeyWord);
		//--
		if ( SearchKeyWord.trim().equals("")) return ;
		//--
		BookMarkBtn.setImageResource(R.mipmap.btn_bookmark);
		BookMarkBtn.setEnabled(true);
		
		String sqlCommand = "";
		String bibleSqlite = "";
		// Splits only on single spaces; pieces left empty by repeated spaces are skipped below, so
		// "love  God" yields " c1content like '%love%'  and c1content like '%God%' ".
		String[] splitWord = SearchKeyWord.split(" ");	
		//-------			
		int sp_index = 0 ;
		for (int i = 0; i < splitWord.length ; i++) {
			String word1 = splitWord[i].trim();
			if ( word1.length() <1 ) continue ;
			if ( word1 == "" ) continue;
				
			// single quotes are doubled so the keyword stays inside the SQL literal
			if ( sp_index == 0 ) {
				sqlCommand = " c1content like '%" + word1.replace("'", "''") + "%' " ;   
			} else {
				sqlCommand += " and c1content like '%" + word1.replace("'", "''") + "%' " ;   
			}
			sp_index++ ;
		}
		//-------
		System.out.println("sqlCommand: " + sqlCommand ) ;
		int key_10= Integer.valueOf(VERLANG_5);
		String[] listArray = LangDict.allKeys();
		// The database file and table share the version key minus its first four characters.
		bibleSqlite = listArray[key_10].substring(4);
		try {
			// Copies the version database into place using the size in element 4 of the entry; an
			// IOException is only printed, and the query below still runs.
			b04ShowText.copyZipFile(this, bibleSqlite + ".sqlite", Long.parseLong(((NSArray) LangDict.objectForKey(listArray[key_10])).objectAtIndex(4).toString()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("bibleSqlite: " + bibleSqlite ) ;
		// read BooksInfo-- start --
		String book_info = "";
		if ( modeSwitch.equals("0") ) {
			book_info = "BooksInfo.plist";
	    } else {
			book_info = "GroupInfo.plist";
	    }
		// read_file returns "" when the file is missing; a parse failure is only printed and
		// leaves BookSelectDict as it was.
		book_info = read_file(book_info) ;
		try {
			BookSelectDict = (NSDictionary) PropertyListParser.parse(book_info.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PropertyListFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		//-- end --
		
		String BooksInfo = "" ;
		if ( modeSwitch.equals("0") ) {
			BooksInfo = ShowRangeText00();
	    } else {
	    	BooksInfo = ShowRangeText01();
	    }
		System.out.println("rangeInfo" + BooksInfo );
		String rangeInfo = "" ;
		// An empty selection becomes the condition "1", which matches every row, so the whole
		// Bible is searched.
		if (BooksInfo.equals("") ) {
			rangeInfo = "1" ;
		} else {
			String[] rangeText = BooksInfo.split(",");
			int tz = 0 ;
			rangeInfo = "";
			for (int i = 0 ; i < rangeText.length ; i++ ) {
				if (rangeText[i] == "") {
					continue ;
				}
				if ( tz==0 ) {
					// Book numbers "43,44" become " c4book_no = '43'  Or c4book_no = '44' ", which
					// searchBibleDB wraps in parentheses so the OR does not escape the keyword
					// ANDs.
					rangeInfo = " c4book_no = '" + rangeText[i] + "' " ;
				} else {
					rangeInfo += " Or c4book_no = '" + rangeText[i] + "' " ;
				}
				tz++ ;
			}
		} //end if..
		rootDict = searchBibleDB( bibleSqlite, sqlCommand ,rangeInfo );
		//-
		VERS_ary = rootDict.allKeys();		
		// The count shows all hits even when the list below is cut down.
		search_Info.setText(String.valueOf(VERS_ary.length) + " records had found." );
		//--
		if ( !purchase_check() ) {
			// Without the purchase check passing, at most the first three hits are listed; three
			// or fewer are kept as they are.
			String[] VERS_ary1 = new String[3];
			if ( VERS_ary.length > 3) {
				for (int i = 0 ; i < 3 ; i++ ) {
					VERS_ary1[i] = VERS_ary[i];
				}
				VERS_ary = VERS_ary1 ;
			}
		}
		//---
		listAdapter = new MyCustomAdapter(this, R.layout.row_search, VERS_ary);

		mainListView.setAdapter(listAdapter);
	}
	/**
	 * Returns true only when the MD5 of ANDROID_ID plus DCSTools.SKU_PREMIUM equals
	 * b03player.isBuyTEXT after b03player.purchase_info has run on the files directory; it also
	 * creates a folder under the public music directory if absent.
	 */
	public boolean purchase_check(){
	    String dir_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + "/audiobible_taiwan" ;
	    File filePath = new File( dir_path );
		if( !filePath.isDirectory() ){
			filePath.mkdirs();
		}
		b03player.purchase_info( getFilesDir().getPath() );
		String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String inAppData = android_id + DCSTools.SKU_PREMIUM ;
		byte[] inAppData1 = inAppData.getBytes();
		String inAppDataMD5 = DCSTools.getMD5( inAppData1 );
		boolean ok_play = false ;
		if ( b03player.isBuyTEXT.equals(inAppDataMD5) ) ok_play = true ;
		if ( !ok_play ) {
			return false ;
		}
		return true ;
	}
	//取得第二層變數
    public String ShowRangeText00() {
    	System.out.println("ShowRangeText00");
    	if ( BookSelectDict == null ) return "" ;
    	String[] keyArray = BookSelectDict.allKeys();
    	String outText = "" ;
		if ( keyArray.length > 0 ) {
	    	for ( int i = 0; i < keyArray.length ;i++ ) {
	    		//取出 book_no
	    		String num = keyArray[i].substring(1, 3) ;
	    		int val = Integer.valueOf(num);
	    		String ZC = String.valueOf( val ) ;
	    		if ( i ==0 ) outText = ZC ;
	    		else  outText += "," + ZC ;
	    	}
		}
		return outText ;
    }
    
    /**
     * Joins the string values of the group selection with commas, so every value must be an
     * NSString.
     */
    public String ShowRangeText01() {
    	System.out.println("ShowRangeText01");
    	if ( BookSelectDict == null ) return "" ;
    	String[] keyArray = BookSelectDict.allKeys();
    	String outText = "" ;
    	if ( keyArray.length > 0 ) {
	    	for ( int i = 0; i < keyArray.length ;i++ ) {
	    		NSString arr = (NSString) BookSelectDict.objectForKey(keyArray[i]) ;
	    		String ZC = arr.toString() ;
	    		if ( i ==0 ) outText = ZC ;
	    		else  outText += "," + ZC ;
	    	}
    	}
    	return outText ;
    }

	//讀取檔案裡的內容--
	public String read_file(String FileName) {
		// Reads the whole file in one read sized by available() and decodes it with the platform
		// charset; any IOException yields "".
		File inFile = new File(getFilesDir(), FileName );
		System.out.println( inFile.toString() ) ;
		String temp = "" ;
		try {
			FileInputStream stream = new FileInputStream(inFile); 
		    byte[] buffer = new byte[stream.available()];  
		    stream.read(buffer);  
		    stream.close();
		    temp = new String(buffer);					
		}catch (IOException e) {
		}
		return temp ;
	}
	
	/**
	 * Returns the hits keyed "0", "1", ... in book, chapter, verse order, each as [book, chapter,
	 * verse, text]; sqlCommand must be non-empty, or the WHERE clause begins with "and".
	 */
	public NSDictionary searchBibleDB( String bibleSqlite,String sqlCommand,String BookCol ) {
    	NSDictionary dict = new NSDictionary() ;
	    String S_TABNAME = bibleSqlite;
	   	String sqlCond = " where " + sqlCommand ;
	   	String strSQL = "SELECT c4book_no, c5chapter_no, c6verse_no, c1content FROM `" + S_TABNAME +"`" + sqlCond + " and ( " + BookCol + " )"; 
	   	strSQL += " ORDER BY c4book_no, c5chapter_no, c6verse_no";
	   	System.out.println("strSQL ;" + strSQL ) ;
		Cursor mCursor = null;
		int ix = 0 ;
		// Opens the version database under the files directory and closes it after reading,
		// reusing the shared database field that getConfig also uses.
		database = SQLiteDatabase.openOrCreateDatabase( MEDIA_PATH + "/bibledb/" + S_TABNAME + ".sqlite" , null );
		mCursor = database.rawQuery(strSQL, null);
	    while (mCursor.moveToNext()) {	
	    	NSArray arr = new NSArray(4);						
	    	String book = mCursor.getString(mCursor.getColumnIndex("c4book_no"));
	    	String chap = mCursor.getString(mCursor.getColumnIndex("c5chapter_no"));
	    	String vers = mCursor.getString(mCursor.getColumnIndex("c6verse_no"));
	    	String text = mCursor.getString(mCursor.getColumnIndex("c1content"));
	    	
	    	arr.setValue (0, book);
	    	arr.setValue (1, chap);
	    	arr.setValue (2, vers);
	    	arr.setValue (3, text);
	    	dict.put( String.valueOf(ix) , arr );
	    	ix++;
	    }
	    mCursor.close();
	    database.close();
		return dict;
	}
	/**
	 * Caches the two row labels in the row's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView labBOOK;
		public TextView labTXT;
	}

	public class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}	
		@SuppressWarnings("unused")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			String searchText1 = searchText.getText().toString();	
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.row_search, parent, false);			 			
				holder = new ViewHolder();			    
				holder.labTXT = (TextView) convertView.findViewById(R.id.labTXT);
				holder.labBOOK = (TextView) convertView.findViewById(R.id.labBOOK);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			//--
			NSArray array = (NSArray) rootDict.objectForKey( VERS_ary[position] ) ;
			String bible_name = TitleOfArray[Integer.parseInt(array.objectAtIndex(0).toString())-1] ;
			//--
			String nt_index = array.objectAtIndex(2).toString();
				
			bible_name = bible_name + "  " + array.objectAtIndex(1).toString() + " : ";
			bible_name = bible_name + nt_index ;
			holder.labBOOK.setText(bible_name);
			
			String content_txt = array.objectAtIndex(3).toString();
			String sql_find = SearchKeyWord ;
			String[] splitWord = sql_find.split(" ");		
			// Each keyword piece is wrapped in a colored font tag before Html.fromHtml; matching
			// is a literal, case-sensitive replace, so "god" does not mark "God".
			for (int i = 0 ; i < splitWord.length ;i++ ) {
				String word1 = splitWord[i].trim();
				if ( word1.length() <1 ) continue ;
				CharSequence cs = word1.toString();
				CharSequence ct = "<font color='#ff6347'>" + word1.toString() + "</font>" ;
				content_txt = content_txt.replace(cs, ct);
			}
			holder.labTXT.setText(Html.fromHtml( content_txt));
			//---------------------
			// RIGHT 處理--
			if (faceRIGHT.equals("1") ) {
				holder.labTXT.setGravity( Gravity.RIGHT );
				holder.labBOOK.setGravity( Gravity.RIGHT );
			}
			// FACE_SET 處理--
		    if (FACE_SET.equals("1") ) {
			    holder.labTXT.setTypeface( faceTYPE_1 );
		    }
		    if (FACE_SET.equals("2") ) {
			    holder.labTXT.setTypeface( faceTYPE_2 );
		    }
		    if (FACE_SET.equals("3") ) {
			    holder.labTXT.setTypeface( faceTYPE_3 );
		    }
		    if (FACE_SET.equals("4") ) {
			    holder.labTXT.setTypeface( faceTYPE_4 );
		    }
		    if (FACE_SET.equals("5") ) {
			    holder.labTXT.setTypeface( faceTYPE_5 );
		    }
		    if (FACE_SET.equals("6") ) {
			    holder.labTXT.setTypeface( faceTYPE_6 );
		    }
		    if (FACE_SET.equals("7") ) {
			    holder.labTXT.setTypeface( faceTYPE_7 );
		    }
		    if (FACE_SET.equals("8") ) {
			    holder.labTXT.setTypeface( faceTYPE_8 );
		    }
		    //------------------------------------
		    float FONT_SIZE = var_FONT_SIZE ;
			holder.labTXT.setTextSize( FONT_SIZE );
			holder.labBOOK.setTextSize( FONT_SIZE );
			
			return convertView;            
		}
	}	
	/**
	 * Reads six named rows from the FIELDS table; names not found keep their previous or default
	 * values, and a non-numeric var_FONT_SIZE throws NumberFormatException.
	 */
	public void getConfig(){
		String strSQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN ";
		strSQL += "( 'modeSwitch' , 'VERLANG_5' , 'SearchKeyWord' , 'SearchRange' , 'store_extsd_path' , 'var_FONT_SIZE'  )" ;
		database = DBhelper.getWritableDatabase();
		System.out.println( strSQL ) ;
		Cursor mCursor = database.rawQuery(strSQL, null);
		while (mCursor.moveToNext()) {
			int id_name = mCursor.getColumnIndex("FIELD_NAME");
			int id_data = mCursor.getColumnIndex("FIELD_DATA");
			String valName = mCursor.getString( id_name );
			String valData = mCursor.getString( id_data );			
			if ( valName.equals("modeSwitch") ) {
				modeSwitch = valData;
				System.out.println("getConfig modeSwitch: " + valData );
			}
			if ( valName.equals("VERLANG_5") ) {
				VERLANG_5 = valData;
				System.out.println("getConfig VERLANG_5: " + valData );
			}
			if ( valName.equals("SearchKeyWord") ) {
				SearchKeyWord = valData;
				System.out.println("getConfig SearchKeyWord: " + valData );
			}
			if ( valName.equals("SearchRange") ) {
				SearchRange = valData;
				System.out.println("getConfig SearchRange: " + valData );
			}
			// The stored path is only logged; store_extsd_path keeps the files directory set in
			// onCreate.
			if ( valName.equals("store_extsd_path") ) {
				//存取路徑--
				System.out.println("getConfig store_extsd_path: " + valData );
			}
			if ( valName.equals("var_FONT_SIZE") ) {
				var_FONT_SIZE = Integer.valueOf(valData);
				System.out.println("getConfig var_FONT_SIZE: " + valData );
			}
		}
		mCursor.close();
		database.close();
	}
	private Runnable GotoMenu = new Runnable() {
		public void run() {
			SearchRunBtn.setImageResource(R.mipmap.icon_search);
		}
	};
	//返回
	public void btn_back(View v) {
		finish() ;
	}
	//設定
	public void btn_config(View v){
		Intent i = new Intent();
		i.setClass(this, s01range.class);
		startActivity(i);
	
	}
	public void btn_s02marksearch(View v){
		Intent i = new Intent();
		i.setClass(this, s02MarkSearch.class);
		startActivity(i);
		
	}
	//加入新書籤
	public void btn_bookMark(View v) throws ParserConfigurationException, ParseException, SAXException, PropertyListFormatException, IOException {
		// The button stays disabled until the next search enables it again, so each search can be
		// bookmarked once.
		BookMarkBtn.setImageResource(R.mipmap.btn_book_add);
		BookMarkBtn.setEnabled(false);
    	//--
    	SearchKeyWord = searchText.getText().toString() ;
		// A blank keyword leaves the button disabled without saving anything.
		if ( SearchKeyWord.trim().equals("")) return ;
    	//--
    	run_bookMark();
	}
	/**
	 * Saves the book selection to a file named by DCSTools.getToday(0) plus ".plist" and records
	 * that name in KeyBookMark.plist with an info string such as "1,KEY,a,b,c#0#love", meaning
	 * version index, version key, entry elements 0 to 2, then mode and keyword after "#".
	 */
	public void run_bookMark() throws ParserConfigurationException, ParseException, SAXException, PropertyListFormatException, IOException{
		
		String markKeyword = "KeyBookMark.plist" ;
		
		NSDictionary dict = new NSDictionary();
		NSDictionary markDict = null ;
		
		if ( markKeyword != null ) {
			String mark_info = read_file( markKeyword );
			markDict = (NSDictionary) PropertyListParser.parse(mark_info.getBytes());
		}
		//--
		if ( markDict != null ) {
			System.out.println("markDict != null");
			int j = markDict.allKeys().length ;
		}else {
			System.out.println("markDict Is null");
			markDict = new NSDictionary();
		}
		//--
		int key_10= Integer.valueOf(VERLANG_5);
		String[] listArray = LangDict.allKeys();
    	NSArray array1 = (NSArray) LangDict.objectForKey(listArray[key_10] ) ;

    	String listAry = DCSTools.getToday( 0 ) + ".plist" ;
    	if ( BookSelectDict == null ) BookSelectDict = new NSDictionary();
    	
		DCSTools.write_file(this, listAry,BookSelectDict.toXMLPropertyList().toString() );
		System.out.println("BookSelectDict:\n" + BookSelectDict.toXMLPropertyList().toString() ) ;
		String infoAry = VERLANG_5 + "," + listArray[key_10] + "," + array1.objectAtIndex(0).toString() + "," + array1.objectAtIndex(1).toString() ;
		infoAry += "," + array1.objectAtIndex(2).toString() + "#" + modeSwitch + "#" + SearchKeyWord ;
		
		NSArray array2 = new NSArray(2);
		array2.setValue (0, listAry );
		array2.setValue (1, infoAry );
    	// Entries are keyed by the file name, so a second bookmark with the same name replaces the
    	// first.
    	markDict.put( listAry , array2 );
		DCSTools.write_file(this, markKeyword,markDict.toXMLPropertyList().toString() );
		System.out.println( markDict.toXMLPropertyList().toString() ) ;
	}

}
