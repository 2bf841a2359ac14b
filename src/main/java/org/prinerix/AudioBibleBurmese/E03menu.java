/*
 * Shows a list of media entries read from a plist array, where each row is itself an array holding
 * a title at index 0, a "wget"-prefixed URL at index 1, a stored file name at index 2 and, for
 * video rows, a link at index 3. onCreate takes a download URL and menu file name from the
 * "plistXML" extra, restores settings from the FIELDS table through getConfig, and fills the list;
 * onStart rebuilds the adapter each time the screen returns. A tap writes the menu to a private
 * plist file, records the choice in FIELDS, stops the background play service, and opens the audio
 * player, a YouTube link or VideoSample depending on the file extension and menu_option. A long
 * press offers to delete a row's downloaded file. download_AsyncTask streams a URL to storage and
 * reports progress through bufferIntent broadcasts before handing the result to onCreate_Second.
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
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class E03menu extends ListActivity {
	
	/**
	 * Sentinel for "no saved selection": E03position starts at this value, and the setSelection
	 * code only runs once getConfig has loaded a smaller stored index.
	 */
	private static final int unusePOSITION = 9999;
	private String MEDIA_PATH;
	/**
	 * Static and overwritten in onCreate with the app's private files directory; IsDownloaded and
	 * delFileRow build every download path under it.
	 */
	private static String store_extsd_path = "0";
    private static final String dbDBNAME= "b02config.db"; 
    private static final int dbVERSION = 1; 
	
	private NSArray rootArray = null;
	private String[] TitleOfArray = null;
	/**
	 * Index of the last chosen row, restored from FIELDS; the adapter highlights this row and
	 * selection scrolls to just above it.
	 */
	private int E03position = unusePOSITION;
    /**
     * Default that is replaced by element 0 of the "plistXML" extra when that extra parses.
     */
    private static String URL_getPlist = "http://media.example/menu/c01.plist";
    /**
     * Replaces the SERVERIP2 placeholder in row URLs; getConfig overwrites it with the stored
     * MediaServer value.
     */
    private static String AudioServer = "media.example";
    private int var_FONT_SIZE=15;
    private DBOpenHelper DBhelper = null;
    private SQLiteDatabase db = null;
    /**
     * Result of the last download (full path, or bare file name for private storage);
     * onPostExecute passes it to onCreate_Second.
     */
    private String download_AsyncTask_str = "0";
    /**
     * Label sent as Mp3SaveName in progress broadcasts.
     */
    private String download_AsyncTask_run = "Download";
    /**
     * Download progress as a whole percentage, sent as StatusValue.
     */
    private int download_status_int = 0;
    Intent bufferIntent;
    /**
     * Cycles "0", "1", "2"; selects the button icon and which screen a tap on a row opens.
     */
    private String menu_option = "0";
    private ImageButton menu_Button;
    ListView lstChpNode = null;
    /**
     * Row picked by the last long press, read later by the delete dialog callbacks.
     */
    private int edit_position = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        MEDIA_PATH = getFilesDir().getPath();
        store_extsd_path = MEDIA_PATH;
        
        System.out.println("E03menu.java");
        /* 螢幕TITER 自行設計 */
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a02menu);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_menu3);

        menu_Button = (ImageButton)findViewById(R.id.btn_menu);
        
        // getExtras() must be non-null here, so the starting intent has to carry TitleSTR and
        // plistXML.
        String TitleSTR = this.getIntent().getExtras().getString("TitleSTR");
        String plistXML = this.getIntent().getExtras().getString("plistXML"); // 下載的URL 第一層
        String fileSTORE; 
        try {
            	// plistXML is expected to be a plist array with the download URL at index 0 and
            	// the local menu file name at index 1; on any parse failure fileSTORE falls back
            	// to "c03_04.plist" and URL_getPlist keeps its previous value.
            	rootArray = (NSArray) PropertyListParser.parse( plistXML.getBytes() );
            	URL_getPlist = rootArray.objectAtIndex(0).toString();
            	fileSTORE = rootArray.objectAtIndex(1).toString();
            } catch (Exception e) {
                e.printStackTrace();
                fileSTORE = "c03_04.plist";
            }
        
        
        TextView title_txt = (TextView)findViewById(R.id.title_txt);
        title_txt.setText(TitleSTR);
        
        // Created before getConfig, which opens the database through this helper.
        DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
        
        /*---------- 廣播 APP進度 ----------*/
        bufferIntent = new Intent("org.prinerix.AudioBibleBurmese.broadcastbuffer");
        // Runs before the icon choice below so the restored menu_option decides which button image
        // is shown.
        getConfig(); // 取得E03position 等設定

        // Must run after setContentView because it looks up the android.R.id.list view.
        LongPress();
        
        
        // Clears the header array parsed from plistXML so only the menu rows loaded below end up
        // in rootArray.
        rootArray = null;
        
        if(menu_option.equals("0"))
        	menu_Button.setImageResource(R.mipmap.btn_youtube);
        if(menu_option.equals("1"))
        	menu_Button.setImageResource(R.mipmap.btn_video);
        if(menu_option.equals("2"))
        	menu_Button.setImageResource(R.mipmap.btn_audio);
        
        
        
        // With a helper present the menu comes from the bundled asset named by fileSTORE; the
        // other branch fetches URL_getPlist into a private file of that name instead.
        if(DBhelper!=null){
        	// 從 assets 讀取菜單
        	getAM_Plist(fileSTORE);
        	// 將Plist內容 設定到LIST中
        	int a = rootArray.getArray().length;
        	TitleOfArray = new String[a];
    		for (int i = 0; i < a; i++) { 
    			NSArray fileArray = (NSArray)rootArray.objectAtIndex(i);
            	String fileTITLE = fileArray.objectAtIndex(0).toString();
            	TitleOfArray[i] = fileTITLE;
            } 
    		setListAdapter(new MyCustomAdapter(this, R.layout.row01b3, TitleOfArray)); 

            // Scrolls one row above the saved one so its predecessor stays visible, e.g. a saved 5
            // selects row 4, while a saved 0 stays at 0.
            if(E03position<unusePOSITION){
            	if(E03position>0)
            		setSelection(E03position-1 );
            	else
            		setSelection(E03position );
            }
        }else{
        	//檢查網路 
            ConnectivityManager connCmgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); 
            
            boolean isConnected = DCSTools.haveInternet(connCmgr);
            if(!isConnected){
            	// 沒網路的 處理
            	onCreate_Second(fileSTORE);
            }else{// 有網路的 處理 第一次
            	// Reset so the first broadcast reports 0% before any bytes arrive.
            	download_status_int = 0; // 會識別是否要 繼續更新廣播 0%
            	sendBufferingBroadcast();
	    		String downloadpath = URL_getPlist;
	        	System.out.println("fileSTORE:  "+fileSTORE);
	    		// Arguments are URL, file name, empty storage path (so the file goes through
	    		// openFileOutput into private storage) and "0" for a single download;
	    		// onPostExecute then parses the result.
	    		new download_AsyncTask().execute( downloadpath ,  fileSTORE , "" , "0" );
	    		// 下載完成後 解析菜單PLIST
            }  
        }
    }
    
    
    /**
     * Runs when offline or after a download finishes; it lifts the buffering overlay first, then
     * loads the menu from the private file named fileSTORE.
     */
    public void onCreate_Second(String fileSTORE){
    	sendBufferCompleteBroadcast();// 廣播 取消遮罩
    	
    	try {  		
    		InputStream is = openFileInput(fileSTORE);
    		rootArray = (NSArray) PropertyListParser.parse(is);
    		System.out.println( "rootDict = (NSArray)PropertyListParser.parse(is);" );
    		is.close();

    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
            	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	/* 讀取失敗時 改用 assets 的菜單 */
    	if(rootArray==null){
    		try {
    			rootArray = (NSArray) PropertyListParser.parse(getAssets().open("taiyou.plist"));
    		} catch (Exception e1) {
    			e1.printStackTrace();
    		}
    	}
        	
        int a = rootArray.getArray().length;
        TitleOfArray= new String[a];
        for (int i = 0; i < a; i++) { 
			NSArray fileArray = (NSArray)rootArray.objectAtIndex(i);
        	String fileTITLE = fileArray.objectAtIndex(0).toString();
        	TitleOfArray[i] = fileTITLE;
        }
        if(rootArray!=null ){
        	getConfig(); // 取得E03position 等設定
        	// MyCustomAdapter.getView inflates its own row layout, so the resource id passed here
        	// only reaches ArrayAdapter's constructor.
        	setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray)); 
        	if(E03position<unusePOSITION){
            if(E03position>0)
               setSelection(E03position-1 );
            else
               setSelection(E03position );
        	}
        }
    
    }
    
    
    /**
     * Loads the named asset into rootArray; on failure rootArray is left empty and a toast is
     * shown.
     */
    public void getAM_Plist( String audioPLIST) {
    	System.out.println("getAM_Plist ()"); 
        try {
        	rootArray = (NSArray) PropertyListParser.parse(getAssets().open(audioPLIST));  
        } catch (Exception e) {
                e.printStackTrace();
                rootArray = new NSArray(0);
                Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
                
        } 
    }
    
    public String CheckDownLoad(int Ix){
    	
    	System.out.println( "CheckDownLoad: "+String.valueOf(Ix) ); 
    	String saveFILE = "";
    	NSArray fileArray = (NSArray)rootArray.objectAtIndex(Ix);
    	String url = fileArray.objectAtIndex(1).toString();
        String filename = fileArray.objectAtIndex(2).toString();
        url = url.subSequence("wget".length(), url.length()).toString();
        url =  url.replace("SERVERIP2", AudioServer);
    	saveFILE = IsDownloaded( url ,  filename);
    	return saveFILE;
    }
    
    
    /**
     * Row adapter that reads titles straight from TitleOfArray rather than from the items handed
     * to ArrayAdapter.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses a recycled row and its cached child views when one is available, inflating
			// only for new rows.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.row01b, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.weekofday);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			} 
			// Drops the first four characters of each title, so every title must be at least four
			// characters long.
			holder.textView.setText( TitleOfArray[position].substring(4) );
			float SizeFont= var_FONT_SIZE;
			holder.textView.setTextSize( SizeFont );
			// The saved row gets the highlight colour on text, icon and row; every other row is
			// reset to black, which is needed because recycled views keep their old colours.
			if( position == E03position ){
				holder.textView.setBackgroundColor(Color.parseColor("#0282EF"));
				holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
				holder.icon.setBackgroundColor(Color.parseColor("#0282EF"));
				convertView.setBackgroundColor( Color.parseColor("#0282EF"));
			}else{
				holder.textView.setBackgroundColor(Color.parseColor("#000000"));
				holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
				holder.icon.setBackgroundColor(Color.parseColor("#000000"));
				convertView.setBackgroundColor(Color.parseColor("#000000") );
			}
			
			// 已下載的檔案 顯示儲存圖示
        	if( CheckDownLoad(position).equals("null")==false){
        		holder.icon.setImageResource(R.mipmap.icon_save);
        	}
        	else{
        		holder.icon.setImageResource(R.mipmap.icon_right);
        	}
			return convertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}
    
    /**
     * Caches a row's child views in its tag so getView skips findViewById on reuse.
     */
    public static class ViewHolder {
		 TextView textView;
		 ImageView icon;
	}
    
    
	
    /**
     * Advances menu_option one step and stores it under FIELD_NAME menu_option so getConfig
     * restores it later; an unrecognised value resets to "0" without changing the icon.
     */
    public  void btn_menu(View view)
    {
    	// 切換順序 "0" -> "1" -> "2" -> "0"
    	if(menu_option.equals("0")){
    		menu_Button.setImageResource(R.mipmap.btn_video);
    		menu_option = "1";
    	}else if(menu_option.equals("1")){
    		menu_Button.setImageResource(R.mipmap.btn_audio);
    		menu_option = "2";
    	}else if(menu_option.equals("2")){
    		menu_Button.setImageResource(R.mipmap.btn_youtube);
    		menu_option = "0";
    	}else{
    		menu_option = "0";
    	}
    	
		System.out.println( "btn_menu: "+menu_option );
		db = null;
		db = DBhelper.getWritableDatabase();
		String saveDB = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'menu_option' , '"+menu_option+"' )";
		db.execSQL(saveDB);
		db.close();
    }
    // Check 下載檔案 是否存在 如果存在回傳 檔案路徑，否則回傳 "null"
    public String IsDownloaded(String url , String fileSAVE){
    	File parentPath = new File(store_extsd_path +"/"+ fileSAVE.substring(0,3) ); // c01/c01_01.mp4
        final File file = new File(parentPath, fileSAVE.substring (4,fileSAVE.length())) ;
    	String saveNEW = "null";
    	if(file.exists()){
	    	long fileLength = file.length();
	    	if(fileLength< 10){
	    		try {
	    			 file.delete();
	    		}catch (Exception e){
	    			Toast.makeText(this, "Delete File Fail "+file.toString() , Toast.LENGTH_SHORT).show();
	    		}
	    		saveNEW = "null";
	    	}else{
	    		saveNEW = file.toString() ;
	    	}
    	}
    	return saveNEW;
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
   
    
	
	/**
	 * Item ids 0 and 1 are the values onOptionsItemSelected switches on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int base = Menu.NONE;  
		//分别是 群組ID, ID, 順序ID, 字串
		MenuItem item1 = menu.add(base, base, base , getText(R.string.str_about) );  
		item1.setIcon(android.R.drawable.ic_menu_info_details);  
		MenuItem item2 = menu.add(base, base + 1, base + 1 , getText(R.string.str_setting) );  
		item2.setIcon(android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		// 处理菜单事件  
		switch (item.getItemId()) {  
		case 0:// about 
			intent.setClass( E03menu.this ,  b01about.class );
			startActivity( intent );
			break;
		case 1: // setting
			intent.setClass( E03menu.this ,  b02config.class );
			startActivity( intent ); 
			break;
		}
		return super.onOptionsItemSelected(item);  
	}
	
	
	/**
	 * Reloads settings and rebuilds the adapter each time the screen becomes visible, so changes
	 * made in b02config and deletions show up; the delete paths also call it directly to refresh
	 * the icons. TitleOfArray must already be filled.
	 */
	@Override
	protected void onStart()  
	{
		super.onStart();
		getConfig();// 取得E03position 等設定
		setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray)); 
		if(E03position<unusePOSITION){
			if(E03position>0)
				setSelection(E03position-1 );
			else
				setSelection(E03position );
		}
	}
    
    
    /**
     * Reads the listed FIELDS rows into fields; E03position and var_FONT_SIZE go through
     * Integer.parseInt and so must hold numeric text, and store_extsd_path is only logged, never
     * assigned.
     */
    public void getConfig() {
    	/* 取得E03position 等設定 */
        String QuerySQL = "SELECT FIELD_NAME" + " , FIELD_DATA" +
        					" FROM FIELDS" +
        					" WHERE FIELD_NAME IN " +
        					"( 'E03position'" +
        					" , 'MediaServer'" +
        					" , 'menu_option'" +
        					" ,  'store_extsd_path'" +
        					" , 'var_FONT_SIZE'" +
        					" )";
        db = null;
		db = DBhelper.getWritableDatabase();
		// Leaves every setting at its current value when the database cannot be opened.
		if(!db.isOpen() ){ // 資料 沒有開啟
			System.out.println( "讀取失敗，getConfig" );
			return;
		}
        Cursor cursor = db.rawQuery(QuerySQL, null);
        while(cursor.moveToNext()){
			int idx_NM = cursor.getColumnIndex("FIELD_NAME");
			int idx_DA = cursor.getColumnIndex("FIELD_DATA");
			String strWord = cursor.getString(idx_NM);
			String strValue = cursor.getString(idx_DA);
			if(strWord.equals("E03position"))
				{	
				E03position = Integer.parseInt(strValue);
				System.out.println("getConfig (a02) E03position: "+strValue);
				}
			
			if(strWord.equals("MediaServer"))
				AudioServer = strValue;
			
			if(strWord.equals("store_extsd_path"))
				System.out.println("getConfig (b04) store_extsd_path: "+strValue);
			
			if(strWord.equals("var_FONT_SIZE"))
				var_FONT_SIZE = Integer.parseInt(strValue);
			
            if(strWord.equals("menu_option"))
            	menu_option = strValue; // "0" = YOUTUBE, "1" = VIDEO, "2" = MP3
		}	
        // Closes both the cursor and the database, so each caller reopens it through DBhelper.
        cursor.close();
        db.close();

    }

    
    /**
     * Installs the long-press handler on the main list; rows with no downloaded file ignore the
     * long press.
     */
    public void LongPress(){
    	/*長按會出現的視窗*/
    	// 指定LongClick監聽器
    	lstChpNode = (ListView) findViewById (android.R.id. list);
    	lstChpNode.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

    	@Override
    	public boolean onItemLongClick(AdapterView<?> parent,  View view, int position , long id) {
    		    // Returning true consumes the event, so a long press never also counts as a normal
    		    // tap.
    		    String SDFILE = CheckDownLoad(position);
    			if(SDFILE.equals("null")){
    				return true;
    			}
    			System.out.println( "onItemLongClick position --> "+ position ); 
    			edit_position = position;
	 
	 			if(edit_position == position){// 顯示刪除確認對話框
	 				MSGBOX_DeleteFile(); 
	 				return true;
	 			}else{ 
	 			// 文章選項
	 			String[] item_txt = getResources().getStringArray(R.array.str_row_delete);
	 			
	 			final Dialog dialog =  new Dialog( E03menu.this ); 
	 			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	 			dialog.setContentView( R.layout.a02menu_diag ); 
	 			
	 			final ListView list =   (ListView)dialog.findViewById(R.id.listExample);
		            	
	           	dialog.setCancelable( true ); 
		            	
	           	ArrayAdapter text_List = new ArrayAdapter( E03menu.this ,  android.R.layout.simple_list_item_1 , item_txt);
	           	list.setAdapter( text_List ); 
		            	    
	           	dialog.show();  	
	           	list.setOnItemClickListener( new AdapterView.OnItemClickListener(){
	           	@Override
	           	public void onItemClick(AdapterView<?> a, View v, int position, long idx) {
	           		System.out.println( "list.setOnItemClickListener --->> "+edit_position ); 
	           		dialog.dismiss();
	           		if(position==0) {
	           			String saveDA = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'E03position' ,  '"+ String.valueOf(edit_position) +"' )";
	           			db = DBhelper.getWritableDatabase();
	           			db.execSQL(saveDA);
	           			System.out.println("保存頁面點選記錄:"+saveDA);
	           			delFileRow( edit_position ); 
	           			onStart(); 
	           		}
	           	}});
	           	// 註冊內文傳回ListView
    		registerForContextMenu(list);
	                 
            }
    	return true;
    	}
    	});
    	// 註冊按鍵傳回ListView
    	registerForContextMenu(lstChpNode);
    }
	 
    /**
     * Asks before deleting; on confirm it saves edit_position as E03position, removes that row's
     * file and calls onStart so the row's icon switches back. Cancel only closes the dialog.
     */
    private void MSGBOX_DeleteFile() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( getString(R.string.str_prompt) ); 
        builder.setMessage( getString( R.string.msg_DeleteFile ) )
                .setCancelable( false )
                .setPositiveButton( getString( R.string.str_DeleteFile ) , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                    	dialog.cancel();
        					String saveDA = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'E03position' ,  '"+ String.valueOf(edit_position) +"' )";
        					db = null;
        					db = DBhelper.getWritableDatabase(); 				
        					db.execSQL(saveDA); 
        					System.out.println("保存頁面點選記錄:"+saveDA); 
        				delFileRow( edit_position ); 
        				onStart();
	                    }
                })  
                .setNegativeButton( getString( R.string.str_cancel ) ,new DialogInterface.OnClickListener() {  
                      @Override
                      public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                      }
                 });
        builder.create().show();
	}
    
    // 刪除已下載的檔案
    public void delFileRow(int Ix){
		// Turns commas in the index 2 name into slashes and splits at the last separator, e.g.
		// "c01,c01_01.mp3" becomes folder <store>/c01/ and file c01_01.mp3, the same file
		// IsDownloaded checks; a missing file is ignored.
		NSArray fileArray = (NSArray)rootArray.objectAtIndex(Ix);
		String fileNM = fileArray.objectAtIndex(2).toString();
			fileNM = fileNM.replace(",", "/");
		String fileON = fileNM.substring(fileNM.lastIndexOf(File.separatorChar)+1 , fileNM.length() );
		String filePT = fileNM.substring(0 , fileNM.lastIndexOf(File.separatorChar)+1 )  ;	
		filePT = store_extsd_path+"/"+filePT;
		File file = new File(filePT, fileON);
		System.out.println(file.toString());	
		if(file.exists())
			file.delete();
    }
    
    
    /**
     * Takes a View so it can be bound as a click handler; closes this screen.
     */
    public void btn_back(View view)
    {
    	this.finish();
    }
    
    public void btn_config(View view)
    {
    	Intent intent = new Intent();
    	intent.setClass( E03menu.this ,  b02config.class );
		startActivity( intent );
    }
    
    
	/**
	 * The tapped row's extension is the text after the last dot of its index 2 name, e.g.
	 * "c01/c01_01.mp4" gives "mp4".
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		NSArray fileArray = (NSArray)rootArray.objectAtIndex(position);
		String fileSUBNAME = fileArray.objectAtIndex(2).toString();
			fileSUBNAME = fileSUBNAME.substring(fileSUBNAME.lastIndexOf(".") +1, fileSUBNAME.length() );		
			Log.i("TAG", "========== fileSUBNAME : "+ fileSUBNAME);  
		
		// For mp4 rows or audio mode every row is copied into new NSArrays of NSString values;
		// otherwise root stays empty and rootArray itself is written below.
		NSArray root = new NSArray(rootArray.count()); // int count()
		if(fileSUBNAME.equals("mp4")||menu_option.equals("2")){ 
			/* 整個PLIST 檔深層複製*/
			for(int i=0; i<rootArray.count();i++){
				NSArray row = new NSArray( ((NSArray)rootArray.objectAtIndex(i)).count() );
			for( int ii=0; ii<((NSArray)rootArray.objectAtIndex(i)).count() ;ii++ ){
				row.setValue( ii, new NSString( ((NSArray)rootArray.objectAtIndex(i)).objectAtIndex(ii).toString() ) );
			}
				root.setValue( i, row );
			}
		
		}
		 
		// The same file name is rewritten on every tap with the current menu.
		final String plistfile = getString(R.string.a01toa02_plist) ;
		try {
				FileOutputStream output  = null;
			if(Build.VERSION.SDK_INT  > Build.VERSION_CODES.LOLLIPOP_MR1){
				output =openFileOutput(plistfile, Context.MODE_PRIVATE );
			}else{
				output =openFileOutput(plistfile,Context.MODE_PRIVATE);
			}
			if (fileSUBNAME.equals("mp4")||menu_option.equals("2")){
				output.write(root.toXMLPropertyList().getBytes());
			}else{
				output.write(rootArray.toXMLPropertyList().getBytes());
			}
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stores the tapped title as a bound parameter, its index as PlayIndexID and the same
		// index as E03position so this row is highlighted on return.
		db = DBhelper.getWritableDatabase(); 
		// 儲存播放音檔名稱
		String saveDA = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'PlayTitleSTR' ,  ? )";
		db.execSQL( saveDA, new Object[]{ fileArray.objectAtIndex(0).toString() } );
		System.out.println(saveDA);
		// position 播放ID
		String saveID = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'PlayIndexID' ,  '"+ String.valueOf(position).toString() +"' )";
		db.execSQL( saveID );//儲存播放ID
		System.out.println(saveID);
		// 播放點選記錄
		String saveDB = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'E03position' ,  '"+ String.valueOf(position) +"' )";
		db.execSQL(saveDB);
		System.out.println("保存頁面點選記錄:"+saveDB);
		db.close();
		
		
		// Stops any running background playback before a new screen starts.
		stopService( new Intent( E03menu.this , b05PlayService.class) ); // 中止背景播放服務
        Intent intent = new Intent();

        
        // Mode "2" or an mp3 row opens b03player; an mp4 row in mode "0" opens its YouTube link;
        // everything else, e.g. an mp4 row in mode "1", goes to VideoSample with the whole menu
        // and the row index.
        if (fileSUBNAME.equals("mp3")||menu_option.equals("2")){
        	intent.setClass( E03menu.this ,  b03player.class ); 
    		startActivity( intent );
        }else{ 
        	if(fileSUBNAME.equals("mp4")&&menu_option.equals("0")){
		        ConnectivityManager connCmgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		        // Without a connection the tap ends here with a toast, after the choice has
		        // already been saved.
		        if(!DCSTools.haveInternet(connCmgr)){
		        	Toast.makeText(getApplicationContext(), "開啟 YouTube，需要連上網路", Toast.LENGTH_LONG).show();
	        		return;
		        }
	            Toast.makeText( getApplicationContext() , fileArray.objectAtIndex(0).toString().substring(4)   , Toast.LENGTH_SHORT).show();
	            // The link is index 3 with its first four characters removed, opened through
	            // ACTION_VIEW.
	            String casterid = fileArray.objectAtIndex(3).toString().substring(4);
	            System.out.println(casterid);
			startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(casterid) ));
        	}else{
    			Bundle bundle = new Bundle();// 夾帶到下一頁的 訊息訊號。
    			String rootSTR = rootArray.toXMLPropertyList().toString();
    			bundle.putString("plistXML", rootSTR ); //夾帶到下一頁的訊息
    			bundle.putInt("position", position  ); //夾帶到下一頁第幾個位置
    			intent.setClass( E03menu.this ,  VideoSample.class );
    			intent.putExtras( bundle );
    			startActivity( intent );
        	}
		}
		return;
		
	}
    
    
	/**
	 * Reads the whole stream in 1 KB chunks, closes it and decodes the bytes with the platform
	 * default charset.
	 */
	public String read( InputStream in ) throws IOException { 
	    ByteArrayOutputStream bo = new ByteArrayOutputStream(); 
	    byte[] buffer = new byte[1024]; 
	    int i; 
	    while( (i = in.read(buffer) ) != -1 ) {
	        bo.write(buffer, 0, i); 
	    }
	    byte[] data = bo.toByteArray(); 
	    bo.close(); 
	    in.close();
	    return new String( data );     
	}
	

	
   
	
	//--------------------接下來是 DOWNLOAD----------------------//
    
	class download_AsyncTask extends AsyncTask<String, Boolean, Integer> {
		/**
		 * Parameters are URL, file name, storage directory (empty for private storage) and "1" for
		 * batch or "0" for single, which only changes the progress label.
		 */
		String batchDOWN;
        @Override
        protected Integer doInBackground(String... params) {
            String iURLs = null;
            File iSDpath = null;
            File iSDfile = null;
            URL iURL = null;
            int return_code = 0; // 0=fail , 1=ok //   
            iURLs = params[0];
        	String filename = params[1];
            String saveStorage = params[2];
            batchDOWN = params[3];
            if (batchDOWN.equals("1")){
            	download_AsyncTask_run = "Batch Download: "+ params[1];
            }else{
            	download_AsyncTask_run = "Download: "+ params[1];
            }
            	
            	
            // With a storage directory, an existing file of at least 10 bytes is reused without
            // contacting the server; a shorter one is deleted and fetched again.
            if (saveStorage.length()>0){
            	iSDpath = new File( saveStorage );
            	iSDpath.mkdirs();
            	iSDfile = new File( saveStorage , filename  );
            	// c01/c01_01.mp3
            	if(iSDfile.exists()){
            		long fileLength = iSDfile.length();
            		if(fileLength >= 10){
            			download_AsyncTask_str = iSDfile.toString();
            			return return_code = 1;
            		}else{
            			iSDfile.delete();
            		}
            	}
            }
            try {
            	iURL = new URL( iURLs );
            } catch (MalformedURLException e) {
            	e.printStackTrace();
            }
            
			// Files go to the given directory when one is set, else into private storage through
			// openFileOutput.
			try {
			 HttpURLConnection connection = (HttpURLConnection) iURL.openConnection();

             // downloading file size
             int fileLength = connection.getContentLength(); // bytes
             InputStream input = new BufferedInputStream(connection.getInputStream());
             // Output stream to write file
             OutputStream output = null;
             if (saveStorage.length()>0){
            	 output =  new FileOutputStream( iSDfile );
             }else{
	            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
	            	output = openFileOutput( filename ,  Context.MODE_PRIVATE );
	            }else{
	            	output = openFileOutput(filename ,  Context.MODE_PRIVATE);
	            }
             }
			
             byte data[] = new byte[1024];

             int total = 0;
             int count;
             while ((count = input.read(data)) != -1) {
                 // writing data to file
                 output.write(data, 0, count);      
                 total += count;
                 // publishing the progress....
                 download_status_int = total * 100 / fileLength;
                 sendBufferingBroadcast(); // 廣播讀取狀態
             }
             input.close();
             // flushing output
             output.flush();
             // closing streams
             output.close();
             
            } catch (IOException e) {
			   e.printStackTrace();
			   return return_code = 0;
            }
			// Records where the file landed so onPostExecute can hand the same name to
			// onCreate_Second.
			if (saveStorage.length()>0){
				download_AsyncTask_str = iSDfile.toString();
			}else{
				download_AsyncTask_str = filename;
			}
			return return_code = 1;
        }
        // 當 return 值作為參數傳進onPostExecute()，再根據返回值顯示相關資訊。
        @Override
		protected void onPostExecute(Integer result){
        	// Lifts the overlay and always calls onCreate_Second, so after a failure the menu
        	// comes from an older private copy or the taiyou.plist asset.
        	sendBufferCompleteBroadcast();
            System.out.println( "download_AsyncTask_str  "+download_AsyncTask_str  );
            if(result==1){
            	System.out.println( "DownLoad: OK...."); 
            }else{
            	System.out.println( "DownLoad: FAIL.." ); 
            }
            onCreate_Second(download_AsyncTask_str);
            if (batchDOWN.equals("1")){
            }
        }
    }
    

    /**
     * A "buffering" value of "1" asks receivers to cover the screen while StatusValue and
     * Mp3SaveName carry the progress and the label.
     */
    private void sendBufferingBroadcast() {
		bufferIntent.putExtra("buffering", "1"); // 0=無緩衝, 1=有在緩衝中  , 當 buffering="1" 遮罩蓋住畫面，無法使用
		bufferIntent.putExtra("StatusValue",  String.format("%d" ,  download_status_int )  );
		bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run ); //  傳遞下載的檔名
		sendBroadcast(bufferIntent);
	}

	/**
	 * Reuses the same intent, so the older progress extras stay attached and only "buffering"
	 * changes to "0".
	 */
	private void sendBufferCompleteBroadcast() {
		bufferIntent.putExtra("buffering", "0"); 
		sendBroadcast(bufferIntent); 
	}
	
}
