/*
 * Lists saved bookmarks from the BOOKMARK table and opens the chosen one for playback or text
 * display. Each start reads settings from the FIELDS table, rebuilds a private plist file from
 * BOOKMARK rows, parses that file back into rootDict and binds a row adapter to it. The list,
 * clicks and long-clicks all index into rootDict. A long-press offers removal, which deletes the
 * row and reruns that cycle. A click records the position and playback keys in FIELDS, stops the
 * play service and starts either a text viewer or the player.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class a04book extends ListActivity
{
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	/**
	 * Bookmark entries parsed back from the plist file. Each element is an NSArray of strings, and
	 * its index equals the list position used by the adapter and the click handlers. Null until
	 * bookDict_read runs in onStart.
	 */
	private NSArray rootDict = null; 
	/**
	 * One string per rootDict entry. The adapter uses it only for its item count, because getView
	 * reads rootDict directly.
	 */
	private String TitleOfArray[] = null; 
	private static final String A04BOOK = "A04BOOK" ;
    private String sectionOfposition[] = new String[3000];
    /**
     * Substituted for the SERVERIP2 token in stored addresses when checking downloads.
     */
    private static String AudioServer = "bible-audio.example" ;
    /**
     * The app's files folder, where every screen and service saves audio; set in onCreate.
     */
    private static String store_extsd_path = "0";
    /**
     * Index of the last opened or adjusted bookmark, loaded from FIELDS. unusePOSITION (9999)
     * means none, so onStart scrolls nowhere and getView highlights no row.
     */
    private int a04position = unusePOSITION;    
    /**
     * Text size for the title line. The info line uses 80% of it, e.g. 15 gives 12.
     */
    private int var_FONT_SIZE = 15 ;
	private DBOpenHelper DBhelper = null ;  
	private SQLiteDatabase db  = null ;
	/**
	 * A value of 1 turns on text mode: only bookmarks with chapter text (element 3) are kept, and
	 * clicks open b04ShowText instead of b03player.
	 */
	private int var_text_play = 0 ; 
	
	/**
	 * Position captured on long-press, so the dialog's item listener knows which bookmark to
	 * remove. That listener's own position argument is the dialog choice, not the bookmark.
	 */
	private int edit_position = 0 ;
	  ListView lstChpNode = null ;
    private static final String dbDBNAME = "b02config.db" ;  
	
	private static final int dbVERSION = 1 ;
	 private static final int NONEGRP = 3000 ;
	 private static final int unusePOSITION = 9999 ;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		store_extsd_path = this.getFilesDir().getPath();
		System.out.println("a04book.java");
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);				
		setContentView(R.layout.a04book);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
		TextView title_txt = (TextView) findViewById(R.id.title_txt) ;
		title_txt.setText(getText(R.string.booknote));
		
		// Only the helper is created here. Databases are opened and closed per call in getConfig,
		// bookDict and the click handlers.
		DBhelper = new DBOpenHelper( this, dbDBNAME, null , dbVERSION ) ;
		
		System.out.println("b04ShowText ---- LongPress ();");
		// Listeners are attached once here. The list's adapter is set later, in onStart.
		LongPress();	

	}
    /**
     * Attaches a long-click handler that opens a dialog listing the str_mark_remove choices.
     * Choice 0 removes the pressed bookmark; any other choice only closes the dialog. Returning
     * true consumes the long-press, so no normal click follows it.
     */
    public void LongPress(){

	 // 長接功能
	lstChpNode = (ListView)findViewById(android.R.id.list); 
    lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(
				AdapterView<?> parent, View v, int position, long id) {

			 System.out.println("onItemLongClick position --> " + position );
			 edit_position = position;
	         Resources res = getResources();
	         final String[] SETTINGs =  res.getStringArray(R.array.str_mark_remove);
	         final Dialog dialog = new Dialog(a04book.this);
	         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	         dialog.setContentView(R.layout.b04showtext_diag);
				ListView list = (ListView) dialog.findViewById(R.id.listExample);
				dialog.setCancelable(true);
	
				ArrayAdapter mag = new ArrayAdapter(a04book.this, 
						android.R.layout.simple_list_item_1,
						SETTINGs

				);
				
				list.setAdapter(mag);
				dialog.show();

				list.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 選項 for show text 
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						System.out.println("list.setOnItemClickListener --->> " + edit_position);
						switch (position) {
						case 0:
							dialog.dismiss();
							
							DeleteRowFile(edit_position);
							break;
						default:		    
							
							dialog.dismiss();
							break;					
						}

					}
				});
				
								
        registerForContextMenu(list);
        return true;
        	
		}
    	
    	
    });
    
    
    registerForContextMenu(lstChpNode);
			
    		
    }	
	
    /**
     * Deletes the BOOKMARK row whose WEB_ADDR equals element 1 of the entry minus its
     * four-character "NNN," prefix. It then stores a04position one row above the removed one and
     * reruns onStart to rebuild the file and the list.
     */
    public void DeleteRowFile(int FilePoint) {
    	
    			
		final String createTable = "delete from BOOKMARK where  " +
				" WEB_ADDR = ? " ;

		db = DBhelper.getWritableDatabase();
		
		db.execSQL(createTable, new Object[] {
				((NSArray) rootDict.objectAtIndex(FilePoint)).objectAtIndex(1).toString().substring(4) });
		db.close();
				
		
		
		// Example: removing position 5 stores 4, so the list reopens just above the gap; removing
		// position 0 stores 0.
		final String MaxIndex = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)" +
				" VALUES ( \'" + "a04position" + "\' ,  " +
				" \'" + String.valueOf(FilePoint>0?FilePoint-1:FilePoint) + "\' )";

		db = DBhelper.getWritableDatabase();
		db.execSQL(MaxIndex); 		

		// Calling onStart directly reuses the whole reload sequence: settings, rebuild, reparse
		// and a new adapter.
		onStart(); 	
    	
    }
	/**
	 * Looks up the entry at pos and asks IsDownloaded whether its audio file is on storage.
	 * Element 1 minus its prefix gives the stored address, with SERVERIP2 swapped for AudioServer;
	 * element 2 is the file name. Returns a path, or the string "null".
	 */
	public String CheckDownLoad(int pos){
		System.out.println("CheckDownLoad: " + String.valueOf(pos));
		NSArray tmp1 = (NSArray) rootDict
				.objectAtIndex(pos);
		String tmpUrl_MP3 = tmp1
				.objectAtIndex(1).toString();
		String tmpFileName_MP3 = tmp1
				.objectAtIndex(2).toString();	
		
		String tmpIsDownload = IsDownloaded(tmpUrl_MP3.substring(4).replace("SERVERIP2", AudioServer),tmpFileName_MP3);    	
    	
		return tmpIsDownload ;
	}
    /**
     * Resolves the file as store_extsd_path, then the first three characters of the name as a
     * directory, then the name from index 4 on; the character at index 3 is skipped. Example: path
     * /sdcard/bible with name 001/05.mp3 checks /sdcard/bible/001/05.mp3. Names shorter than four
     * characters throw from substring.
     */
    public String IsDownloaded(String url_MP3, String fileName_MP3) {
    	    	
    	File dir = new File( store_extsd_path + "/" + fileName_MP3.substring(0, 3) );
        File file = new File(dir, fileName_MP3.substring(4, fileName_MP3.length()));
        
        if (file.exists()) {
        	// files smaller than 10 bytes are treated as broken downloads
        	if (file.length() < 10) {
        		try {
        			file.delete();
        		} catch (Exception e) {
        			Toast.makeText(this, "Delete File Fail " + file.toString(), Toast.LENGTH_SHORT).show();
        		}
        		// A deleted stub counts as not downloaded, so its row shows the not-saved icon.
        		return "null";
        	}
        	return file.toString();
        }
        return "null";

	}   

	/**
	 * Parses the plist file that bookDict just wrote into rootDict and copies each entry's string
	 * form into TitleOfArray. A parse failure only shows a toast. rootDict then keeps its previous
	 * value, which is null before the first successful parse.
	 */
	public void bookDict_read(){		
		
		// 從檔案讀取書籤清單
		try {							
		rootDict = (NSArray) PropertyListParser.parse( openFileInput(getString(R.string.a01toa02_plist)) );
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
		}
		
		TitleOfArray = new String[rootDict.count()] ;
		for (int i = 0 ; i < rootDict.count() ; i++){
			
			TitleOfArray[i] = rootDict.objectAtIndex(i).toString();
			
		}
		
	    }  
	
	   
	 /**
	  * Rebuilds the plist file from BOOKMARK rows. Rows first go into an NSDictionary keyed by
	  * WEB_ADDR, so rows sharing an address collapse to the last one read. Each key then becomes
	  * five strings, numbered in allKeys() order: 0 is the number plus decoded FIELD_DATA1, 1 is
	  * the number plus WEB_ADDR, 2 and 3 are items 2 and 3 of the plist stored in FIELD_DATA2, and
	  * 4 is the number plus decoded FIELD_DATA4.
	  */
	 public void bookDict(){
		
	        

	        NSDictionary tmp = new NSDictionary();
	        Cursor c = null ;
	    	db = DBhelper.getWritableDatabase();
	    	String dbString = " select " +
	    		" WEB_ADDR , " +
	    		" FIELD_DATA1, " +
	    		" FIELD_DATA2, " +
	    		" FIELD_DATA3, " +
	    		" FIELD_DATA4 " +
	    		" from BOOKMARK ORDER BY FIELD_DATA4 ";
	    	c = db.rawQuery(dbString, null);
	    	
	    	    	
	    	while(c.moveToNext()){	    		
	    		NSArray n1 = new NSArray(5);    		
	    		String WEB_ADDR = c.getString(c.getColumnIndex("WEB_ADDR")) ;
	    		String FIELD_DATA1 = c.getString(c.getColumnIndex("FIELD_DATA1")) ;
	    		String FIELD_DATA2 = c.getString(c.getColumnIndex("FIELD_DATA2")) ;
	    		String FIELD_DATA3 = c.getString(c.getColumnIndex("FIELD_DATA3")) ;
	    		String FIELD_DATA4 = c.getString(c.getColumnIndex("FIELD_DATA4")) ;
	            try {            
	            	n1.setValue(0, new NSString(WEB_ADDR));
	    			n1.setValue(1, new NSString(FIELD_DATA1));
	    			n1.setValue(2, new NSString(FIELD_DATA2));
	    			n1.setValue(3, new NSString(FIELD_DATA3));
	    			n1.setValue(4, new NSString(URLDecoder.decode(FIELD_DATA4, "UTF-8")));
				} catch (UnsupportedEncodingException e3) {
					e3.printStackTrace();
				}     

	    		tmp.put(WEB_ADDR, n1 ) ;
	    		
	    		
	    		   		
	    	}
    		System.out.println(tmp.toXMLPropertyList().toString()  );	        
	        int j = tmp.count() ;
	        NSArray book = new NSArray(j);
	        String keyof[]  = tmp.allKeys();
	        
	        try { 
	        	for(int i = 0 ; i < tmp.count() ; i++){           
		        	NSArray n1 = new NSArray(5);   
		        	NSArray tmpbook = (NSArray) tmp.objectForKey(keyof[i]);
	        	
	        	
	    		
	    		
	        	// Example: the third key whose FIELD_DATA1 decodes to "Chapter 1" yields
	        	// "003,Chapter 1". getView, CheckDownLoad and DeleteRowFile later drop these four
	        	// leading characters with substring(4).
	        	String add_date = String
				.format("%03d,%s", (i + 1), URLDecoder.decode(tmpbook.objectAtIndex(1).toString() , "UTF-8"));       
	    		n1.setValue(0, new NSString(add_date));
	    		
	    		           
	    		add_date = String.format("%03d,%s", (i + 1), tmpbook.objectAtIndex(0).toString());
	    		n1.setValue(1, new NSString(add_date));
	    		
	    		
	            NSArray field2Array = null;
	            try {	            			
	    			// FIELD_DATA2 must parse as a plist array of at least three items. When it has
	    			// only three, element 3 is set to the empty string, which text mode treats as
	    			// having no chapter text.
	    			field2Array = (NSArray)PropertyListParser.parse( tmpbook.objectAtIndex(2).toString().getBytes());
	    		} catch (Exception e) {
	    			e.printStackTrace(); 
	    			
	    		}
	            add_date = field2Array.objectAtIndex(2).toString();	    		

	    		n1.setValue(2 , new NSString(add_date));

	    		if( field2Array.count() > 3){
	    			
		    		add_date = field2Array.objectAtIndex(3).toString();	    		

		    		n1.setValue(3 , new NSString(add_date));
		    		
	    		}else{
		    		add_date = "" ;

		    		n1.setValue(3 , new NSString(add_date));

	    		}
	    		
	    	    						
	    		add_date = String.format("%03d,%s", (i + 1), tmpbook.objectAtIndex(4).toString());
	    		n1.setValue(4 , new NSString(add_date));
		        	    		
	    		book.setValue(i , n1);
	    						        		                			
                
                
        }
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}   
	        
	    	        
	        c.close();
	        db.close();
	        System.out.println( book.toXMLPropertyList().toString()  ); 
	        
	        NSArray only = new NSArray(book.count() );
	        int only_Cursor = 0 ;
	        // In text mode only entries with non-empty element 3 are kept. If none qualify,
	        // control falls through to the full write below, so the filter alone never empties the
	        // list.
	        if( var_text_play == 1){
	        
	        
	            for(int i = 0 ; i < book.count() ; i++)
	            {
	            
	            	NSArray tmpbook = (NSArray) book.objectAtIndex(i);	 
	            	String add_date  =  tmpbook.objectAtIndex(3).toString();            	
	            	System.out.println(" CHAP_VERS.length() " + add_date.length() );
	            	System.out.println(" CHAP_VERS " + add_date );
	            	if( add_date.length() > 0 ){
	            		
		        	NSArray n1 = new NSArray(5);            		


		    		
		    		           
		    		add_date = tmpbook.objectAtIndex(0).toString();
		    		n1.setValue(0, new NSString(add_date));

		    		add_date = tmpbook.objectAtIndex(1).toString();	    		
		    		n1.setValue(1 , new NSString(add_date));

		    		
		    		add_date = tmpbook.objectAtIndex(2).toString();	    		
		    		n1.setValue(2 , new NSString(add_date));

		    		

		    		add_date = tmpbook.objectAtIndex(3).toString();	    		
		    		n1.setValue(3 , new NSString(add_date));
		    		

		    		add_date = tmpbook.objectAtIndex(4).toString();	    		
		    		n1.setValue(4 , new NSString(add_date));

		    								    
	    		
	    		only.setValue(only_Cursor++, n1 );	    
		    		
						
	            }
	            
	            }
	            // Example: 10 bookmarks of which 4 have chapter text give only_Cursor 4. Only
	            // those 4 reach the file, keeping their original prefixes such as 002 or 005.
	            if ( only_Cursor > 0 ){
	            	// keep only the filled entries
	            	NSArray trimmed = new NSArray(only_Cursor);
	            	for (int i = 0 ; i < only_Cursor ; i++) {
	            		trimmed.setValue(i, only.objectAtIndex(i));
	            	}

	            	String plistName = getString(R.string.a01toa02_plist);		
	    	        FileOutputStream outputStream=null;
	    			try {
	    				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
	    					outputStream = this.openFileOutput(plistName, this.MODE_PRIVATE);
	    				}else{
	    					outputStream = this.openFileOutput(plistName, this.MODE_PRIVATE);
	    				}	
	    			outputStream.write(trimmed.toXMLPropertyList().getBytes());
	    			outputStream.close();
	    			
	    			}catch (Exception e) {
	    				e.printStackTrace();
	    			}	            	
	            	
	            	// Returning skips the unfiltered write below, which would otherwise overwrite
	            	// the filtered file.
	            	return;
	            }
	        }

	        // Reached in normal mode, or in text mode when no entry has chapter text.
	        String plistName = getString(R.string.a01toa02_plist);		
	        FileOutputStream outputStream=null;
	        try {
	        	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
	        		outputStream = this.openFileOutput(plistName, this.MODE_PRIVATE);
	        	}else{
	        		outputStream = this.openFileOutput(plistName, this.MODE_PRIVATE);
	        	}	
	        	outputStream.write(book.toXMLPropertyList().getBytes());
	        	outputStream.close();

	        }catch (Exception e) {
	        	e.printStackTrace();
	        }	            	
	 
	    }	     
	    
	    
	 /**
	  * Item ids 0 and 1 are the values onOptionsItemSelected switches on.
	  */
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu)
	    {
	    	menu.add(0, 0, 0, getText(R.string.str_about)).setIcon(android.R.drawable.ic_menu_info_details) ;
	    	menu.add(0, 1, 1, getText(R.string.str_setting)).setIcon(android.R.drawable.ic_menu_preferences) ;
	    	return super.onCreateOptionsMenu(menu);
	    	
	    }              

	 /**
	  * Both items start a new activity without finishing this one. On return onStart runs again
	  * and picks up any changed settings.
	  */
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {
	    	Intent intent = new Intent(); 
	    	
	    	switch (item.getItemId())
	        {
	            case 0:            	                   	
	            		intent.setClass(a04book.this, b01about.class);		                    	            	
	            		startActivity(intent);  		
		        		break;

	    	
	    		case 1:
	            		intent.setClass(a04book.this, b02config.class);		                    	            	
	            		startActivity(intent);                                           
	            										
	            		   break;
	        
	    	

	        }
	        return super.onOptionsItemSelected(item);

	    }       
	 
	 
		/**
		 * Runs on every return to this screen, so changed settings and removed bookmarks show up.
		 * Order matters: getConfig supplies var_text_play, and bookDict
		 * writes the file that bookDict_read parses. The adapter then needs both rootDict and
		 * TitleOfArray.
		 */
		@Override
		protected void onStart() {			

			super.onStart();			
			getConfig();
			 bookDict();
			 bookDict_read();
			 MyCustomAdapter adapter = new MyCustomAdapter(a04book.this,
					R.layout.row01book, TitleOfArray);
			setListAdapter(adapter);
			 // Selecting one row earlier puts the remembered row second from the top, with context
			 // above it. For example, a04position 7 scrolls to 6, 0 stays at 0, and 9999 leaves
			 // the scroll alone.
			 if (a04position < unusePOSITION ){
				 if( a04position > 0 ) {
					 setSelection(a04position -1 );
				 }else{
					 setSelection( a04position );					 
				 }
			 }

		}
	 /**
	  * Copies the FIELDS values for the listed names into fields; names missing from the table
	  * leave the current values. Non-numeric text in an integer setting makes Integer.parseInt
	  * throw NumberFormatException.
	  */
	 public void getConfig()
	 {
			String dbString = 
					"SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
					"( \'" + "saveToSDCard"+ "\' , \'" + "a04position"+ "\' , " + "\'" + "store_extsd_path" + "\' , " +
					"\'" + "var_FONT_SIZE" + "\' , " +
					"\'" + "var_text_play" + "\' )" ;	
	        db = DBhelper.getWritableDatabase();	
	        if (! db.isOpen() ){
	        	System.out.println( "讀取失敗，getConfig"  );
	        	return ;
	        }
			Cursor c = db.rawQuery(dbString, null);
			while(c.moveToNext()){			
				int firstColumn = c.getColumnIndex("FIELD_NAME");
				int lastColumn = c.getColumnIndex("FIELD_DATA");
				String tmp_msg1 = c.getString(firstColumn);
				String tmp_msg2 = c.getString(lastColumn);
				if( tmp_msg1.equals( "a04position" )  ){
					a04position = Integer.parseInt(tmp_msg2);
				}
				
				if( tmp_msg1.equals( "store_extsd_path" )  ){
					System.out.println( "getConfig (a04) store_extsd_path: " + tmp_msg2 );
				}			
	
				if( tmp_msg1.equals( "saveToSDCard" )  ){

				}
				
				if( tmp_msg1.equals( "var_FONT_SIZE" )  ){
					var_FONT_SIZE = Integer.parseInt(tmp_msg2);
				}					
				
				if( tmp_msg1.equals( "var_text_play" )  ){
					var_text_play = Integer.parseInt(tmp_msg2);
					System.out.println("getConfig (b03) var_text_play: " + var_text_play);
				}				

			}
			c.close();
			 db.close();
	       
	          
	 }

	/**
	 * Caches one row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		TextView textView;
		TextView textInfo;
		TextView textBook;		
		ImageView icon;
	}

	/**
	 * Only the array length matters to the superclass. getView draws each row from rootDict at the
	 * same position, so both arrays must come from the same bookDict_read.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int layoutResourceId, String[] data ) {
			super(context, layoutResourceId, data); 
	
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			
			ViewHolder holder = null;

			// A null row means nothing to recycle, so a new row is inflated with a new holder;
			// otherwise the stored holder is reused.
			if (row == null){
				LayoutInflater inflater = getLayoutInflater();
				
				
				row = inflater.inflate(R.layout.row01book, parent, false);
				holder = new ViewHolder();
				
				holder.textView = (TextView) row.findViewById(R.id.weekofday);
				holder.textInfo = (TextView) row.findViewById(R.id.row_info);
				holder.textBook = (TextView) row.findViewById(R.id.row_book);				
				
				holder.icon = (ImageView) row.findViewById(R.id.icon) ;
				
				row.setTag(holder);
				
			}else
			{
				holder = (ViewHolder)row.getTag();
			}

			float var = var_FONT_SIZE ;
			holder.textView.setTextSize(var);  
			
			NSArray tmp1 = (NSArray) rootDict
					.objectAtIndex(position);

			
		    holder.textInfo.setTextSize((float)(var * 0.8));  
		    
			// Entries 0, 2 and 4 are shown as HTML with their first four characters dropped, which
			// removes the "NNN," prefix bookDict adds to entries 0 and 4.
			holder.textView.setText(Html.fromHtml(tmp1
					.objectAtIndex(0).toString().substring(4)));
			holder.textBook.setText(Html.fromHtml(tmp1
					.objectAtIndex(2).toString().substring(4)));
			 
			holder.textInfo.setText(Html.fromHtml(tmp1
					.objectAtIndex(4).toString().substring(4)));			
						
			  // Both branches set every color, because a recycled row may still carry the colors
			  // of the row it last showed.
			  if( position == a04position ){								  
				  	holder.textInfo.setTextColor( Color.parseColor("#FF0000"));	
				  	holder.textBook.setTextColor( Color.parseColor("#FF0000"));				  	
				  	holder.textView.setBackgroundColor( Color.parseColor("#87ceeb"));	
				  	holder.textView.setTextColor( Color.parseColor("#000000"));					  	
				  	holder.icon.setBackgroundColor( Color.parseColor("#87ceeb"));				  	
				  	row.setBackgroundColor( Color.parseColor("#87ceeb")); 				  				  					  				
			  }else {															  
				  	holder.textInfo.setTextColor( Color.parseColor("#00FF00"));	
				  	holder.textBook.setTextColor( Color.parseColor("#FFFF00"));
				  	holder.textView.setBackgroundColor( Color.parseColor("#000000"));	
				  	holder.textView.setTextColor( Color.parseColor("#FFFFFF"));					  	
				  	holder.icon.setBackgroundColor( Color.parseColor("#000000"));				  	
				  	row.setBackgroundColor( Color.parseColor("#000000")); 						  	
				  				  	
			  }  
			  
			 // The book line is filled above but always hidden.
			 holder.textBook.setVisibility(View.GONE);   
		// Runs a file-system check for every row drawn. The save icon marks a file that exists and
		// has at least 10 bytes.
		if( !CheckDownLoad(position).equals("null") ){	
							

							 holder.icon.setImageResource(R.mipmap.icon_save) ;
						
					}else{
						

							 holder.icon.setImageResource(R.mipmap.icon_right) ;
						
					}			

			return row;
		}		
		
		@Override
		public boolean isEnabled(int position) {
			String sSelection = sectionOfposition[position];
	
			return true ;
		}
		
	}	    

	 /**
	  * Saves the click into FIELDS for later screens. It stores the position as a04position and
	  * PlayIndexID, the plist file name, a title made of "000," plus the booknote string, and
	  * e04TitleSTR as the text "null". It then stops b05PlayService before opening a viewer.
	  */
	 @Override
	 protected void onListItemClick(ListView l, View v, int position, long id) {
	  
	  
	  /* Get the selected item out of the Adapter by its position. */   
		 
		 NSArray tmp1 = (NSArray) rootDict
					.objectAtIndex(position);
		 Log.v(A04BOOK, String.format("%s", tmp1.objectAtIndex(0).toString() ));

		

		final String createTable = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)" +
				" VALUES ( \'" + "a04position" + "\' ,  " +
				" \'" + String.valueOf(position) + "\' )";

		db = DBhelper.getWritableDatabase();
		db.execSQL(createTable); 
		

		final String createTable_plistXML = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)" +
				" VALUES ( \'" + "plistXML" + "\' ,  " +
				" \'" + getString(R.string.a01toa02_plist) + "\' )";
		db.execSQL(createTable_plistXML);   			  
		

		final String createTable_PlayTitleSTR = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)" +
				" VALUES ( \'" + "PlayTitleSTR" + "\' ,  " +
				" \'" + String.valueOf( "000," + getString(R.string.booknote) )  + "\' )";
		db.execSQL(createTable_PlayTitleSTR); 
			

		final String createTable_Text = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)" +
				" VALUES ( \'" + "e04TitleSTR" + "\' ,  " +
				" \'" + "null" + "\' )";
		db.execSQL(createTable_Text); 			
		
	   
	    final String MaxIndex = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)" +
				" VALUES ( \'" + "PlayIndexID" + "\' ,  " +
				" \'" + String.valueOf(position).toString() + "\' )";
	    db.execSQL(MaxIndex);
		System.out.println(MaxIndex);
		
		this.stopService(new Intent(this, b05PlayService.class));
		
		
				NSArray only = new NSArray(rootDict.count() );
        int only_Cursor = 0 ;
        // In text mode, entries with chapter text are rewritten to the plist file as four-string
        // arrays. b04ShowText then receives {PlayIndexID: clicked entry} as XML, plus its name
        // and chapter text.
        if( var_text_play == 1){
 // 文稿 filter 
            for(int i = 0 ; i < rootDict.count() ; i++)
            {
            
            	NSArray tmpbook = (NSArray) rootDict.objectAtIndex(i);	 
            	String add_date  =  tmpbook.objectAtIndex(3).toString();            	
            	System.out.println(" CHAP_VERS.length() " + add_date.length() );
            	System.out.println(" CHAP_VERS " + add_date );
            	if( add_date.length() > 0 ){
	            	NSArray n1 = new NSArray(4);            		

	    		
	    		add_date = tmpbook.objectAtIndex(0).toString();
	    		n1.setValue(0, new NSString(add_date));

	    		add_date = tmpbook.objectAtIndex(1).toString();	    		
	    		n1.setValue(1 , new NSString(add_date));

	    		
	    		add_date = tmpbook.objectAtIndex(2).toString();	    		
	    		n1.setValue(2 , new NSString(add_date));

	    		

	    		add_date = tmpbook.objectAtIndex(3).toString();	    		
	    		n1.setValue(3 , new NSString(add_date));
	    		
	    		only.setValue(only_Cursor++, n1 );	    	
            		
            	}
            }
           
            if( only_Cursor > 0 ){
            	// keep only the filled entries
            	NSArray trimmed = new NSArray(only_Cursor);
            	for (int i = 0 ; i < only_Cursor ; i++) {
            		trimmed.setValue(i, only.objectAtIndex(i));
            	}
			FileOutputStream outputStream=null;
			try {
				String plistName = getString(R.string.a01toa02_plist);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
					outputStream = this.openFileOutput(plistName, this.MODE_PRIVATE);
				}else{
					outputStream = this.openFileOutput(plistName, this.MODE_PRIVATE);
				}
				
				outputStream.write(trimmed.toXMLPropertyList().getBytes());
				outputStream.close();
				
				}catch (Exception e) {
					e.printStackTrace();
				}	            	
	            
           	
            	Intent intent = new Intent();
    			intent.setClass(a04book.this, b04ShowText.class);

    			NSArray OutArray = trimmed;
    			NSDictionary outputDict = new NSDictionary() ;
    	        outputDict.put("PlayIndexID", OutArray.objectAtIndex(position)  );

    	        // position can index the filtered list directly. When text mode found entries,
    	        // bookDict already wrote only those, so rootDict positions line up with trimmed.
    	        NSArray selected = (NSArray) OutArray.objectAtIndex(position);
    			
				// CHAP_NAME is element 0 without its "NNN," prefix.
				String CHAP_NAME = selected.objectAtIndex(0).toString().substring(4) ;  
				String CHAP_VERS = selected.objectAtIndex(3).toString() ;  

    			Bundle bundle = new Bundle();
    			bundle.putString("CHAP_NAME",CHAP_NAME);
    			bundle.putString("CHAP_VERS",CHAP_VERS);    			
    			bundle.putInt("PlayIndexID", position);
    			
    			bundle.putString("OutDict", outputDict.toXMLPropertyList().toString() );    				    				    			
    			intent.putExtras(bundle);
    			
    			startActivity(intent);	
            	
            } else {
    			
    		// No entry had chapter text, so the player opens instead, as in normal mode.
    		Intent intent = new Intent();		   		 
   		 
   		 Bundle bundle = new Bundle();
   		 bundle.putInt("PlayIndexID", position);
   		 bundle.putString("TitleSTR", tmp1.objectAtIndex(0).toString() );		   		 
  			bundle.putString("PlayBookSTR", tmp1.objectAtIndex(3).toString() );   			
  			
  			intent.setClass(a04book.this, b03player.class);
  			 
   		 intent.putExtras(bundle);
   		 startActivity(intent);
  			
            	
            }        	


    					

		} else {
	   		 Intent intent = new Intent();
	   		 
	   		 Bundle bundle = new Bundle();
	   		 bundle.putInt("PlayIndexID", position);
	   		 bundle.putString("TitleSTR", tmp1.objectAtIndex(0).toString() );		   		 
   			bundle.putString("PlayBookSTR", tmp1.objectAtIndex(3).toString() );   			
   			
   			intent.setClass(a04book.this, b03player.class);
   			 
	   		 intent.putExtras(bundle);
	   		 startActivity(intent); 
			
		}		
		
	 }
	 
	 public void btn_back(View view){
		 finish();
		 
	 }
	 /**
	  * Click handler that opens settings; onStart reloads them on return.
	  */
	 public void btn_config(View view){
	 		Intent intent = new Intent(); 
	  	
	  		intent.setClass(a04book.this, b02config.class);		                    	            	
	  		startActivity(intent);     		 
	 }	
		 

}
