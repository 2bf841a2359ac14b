/*
 * Screen for adding, editing or deleting the bookmark of one audio item, keyed by the item's link.
 * The caller passes the item as an XML plist array in the "OutDict" extra; element 0, minus its
 * first four characters, is the HTML title, and element 1, cut the same way, is the link stored as
 * WEB_ADDR in the BOOKMARK table. onStart reads the storage folder and any saved note, and the add
 * and delete buttons write the table and close the screen. When a file named from the link's hash
 * exists in the storage folder, a checkbox is shown whose state is saved as the check_DeleteFile
 * setting.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class b07booknote extends Activity {

    /**
     * The item being edited, parsed in onCreate; every database method reads its link from element
     * 1.
     */
    private NSArray OutDict = null ;	
	   
    private  TextView text_Title;
 	
    
    private EditText editText_BookMark;
	 
    private CheckBox check_DeleteFile = null ; 
	
	private static final String dbDBNAME = "b02config.db"; 
   
	private DBOpenHelper DBhelper = null ;
	
    private SQLiteDatabase db = null ;
    
    private static final int dbVERSION = 1 ;	 

    /**
     * Storage folder from the FIELDS table; static, so a value read by one instance stays for
     * later ones, and "0" until getConfig finds a row.
     */
    private static String store_extsd_path = "0" ;
    
    /**
     * Name derived from the link; the file checked on screen is this name plus ".enc".
     */
    private String strfilesPath = "" ; 	
 
    public final static String BROADCAST_BUFFER = "tw.org.twgbr.audioclouddrm.broadcastbuffer";

	Intent bufferIntent;	    
	
	/**
	 * Book value stored as FIELD_DATA3 of a new bookmark; static, so it keeps its value across
	 * instances of this screen.
	 */
	private static String PlayBookSTR = "null";
	 
	 /**
	  * When this equals the booknote string the screen edits an existing bookmark instead of
	  * creating one.
	  */
	 private  String PlayTitleSTR = "null" ;  
	 
	  private String strAudioLink = "0";	   
	    
	 

	 @Override
	  protected void onCreate(Bundle savedInstanceState) {
		 
		  super.onCreate(  savedInstanceState);
		  
		  System.out.println("-------- b07booknote onCreate --------");

			 requestWindowFeature(  Window.FEATURE_CUSTOM_TITLE  ) ;
				
			setContentView(R.layout.b07booknote);
        
			 getWindow().setFeatureInt(  Window.FEATURE_CUSTOM_TITLE , R.layout.my_title_note );
         
        editText_BookMark = (EditText) findViewById(R.id.editText_BookMark) ;
           
        DBhelper = new DBOpenHelper( this , dbDBNAME , null , dbVERSION ) ;
        

    	bufferIntent = new Intent( BROADCAST_BUFFER );
       
					
			Intent myIntent0 = getIntent();
										
			Bundle b = myIntent0.getExtras();
		 	  
			// The starting intent must carry extras; getExtras returns null otherwise.
			String OutDict_str = b.getString("OutDict")	;
		 
			PlayBookSTR = b.getString("PlayBookSTR")	;
			// Reads a stored setting through DCSTools and drops its first four characters.
			PlayTitleSTR = DCSTools.read_database( DBhelper.getWritableDatabase() , "PlayTitleSTR" ).substring(4) ;
		 
	            
			  try {
				// Parsed from the string's bytes in the platform default charset; on failure
				// OutDict stays null.
				OutDict =  (NSArray) PropertyListParser.parse(   OutDict_str.getBytes()  );
			} catch (Exception e) {
				e.printStackTrace();
			}
	          
	         TextView title_txt = (TextView)findViewById(R.id.title_txt);
	         
	         title_txt.setText( getText(R.string.app_name)  + " - "+ getString(R.string.str_BookEdit));
	         
	           
	          	 text_Title = (TextView)findViewById( R.id.text_Title );
		          
		          text_Title.setText( Html.fromHtml(   OutDict.objectAtIndex(0).toString().substring(4)      )	);
	     
		  		 strAudioLink = OutDict.objectAtIndex(1).toString().substring(4)	; 
		  
		  		 // When editing an existing bookmark, the book value comes from the stored row
		  		 // instead of the extra; with several matching rows the last one wins, and with
		  		 // none the extra stays.
		  		 if  (PlayTitleSTR.equals(  getString(R.string.booknote) ) )	{
		            	
		            	
		            	String SQLstr =   " SELECT FIELD_DATA3 FROM BOOKMARK WHERE WEB_ADDR = ? ";  
		            	  
		            	 System.out.println("SQLQR " + SQLstr); 
		            	  
		            	  		    
	     		    		   this.db =  DBhelper.getWritableDatabase()	;
	     		    		   Cursor cursor = db.rawQuery( SQLstr, new String[] { strAudioLink } );
	     		    		   
	     		    		   
	     		    		   while ( ( cursor.moveToNext() ) )  {
	     		      
	     		                int FIELD_DATA3_index = cursor.getColumnIndex("FIELD_DATA3");
	     		                PlayBookSTR = cursor.getString(FIELD_DATA3_index)	;
	     		                
	     		            }

	     		            
	     		            cursor.close() ;
	     		            db.close() ;
		  
		     		  }	
	     		
	     		    
	     		  // Built from the DCSTools.getMD5 result for the link bytes, so the name depends
	     		  // only on the link.
	     		  strfilesPath =  "Cache_" +  DCSTools.getMD5( strAudioLink.getBytes() )  + ".zip";
	     		      
	     		    
	   		 check_DeleteFile = (CheckBox)findViewById(  R.id.check_DeleteFile );
	   		 
	   		 check_DeleteFile.setOnClickListener( new View.OnClickListener()
	   		 
	   		 {

	   			     	@Override
		   		    	public void onClick(View v)
		   		    	{
	   		    		CheckBox cb = (CheckBox) v;
	   		    	
	   		    		  
	   		    		 String SQLstr_del = "null"  ;
	   		    		String   del_str_temp = "null" ;
	   		    	
	   		    		
	   		    		// Checked stores the file name and unchecked stores the text "null" in the
	   		    		// same FIELDS row, so the setting follows the last click.
	   		    		if  (cb.isChecked())	{
	   		    			
	   		    			    System.out.println("1");
	   		    			
	   		    			    del_str_temp = strfilesPath   ;
	   		    			          
	   		    		}	else 	{
	   		    			 
	   		    			  System.out.println("2");
	   		  		    		 
	   		    			   del_str_temp = "null" ;
	   		            				   		    		  
	   		    					}
	   		    		
	   		    		 SQLstr_del =  "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'check_DeleteFile'"
	   		    				+	" ,  '" +   del_str_temp       + "' )";
	   		    		
	   		    		db =  DBhelper.getWritableDatabase()	;
	   		    		db.execSQL( SQLstr_del);
	   		    		db.close()	;
	   		    		
	   		    		System.out.println("事件：刪除文檔 " + SQLstr_del); 
	   		    	 	} 
	   		    	});       	

		  }

	@Override
		protected void onStart() 	{
		
		super.onStart();
		
	getConfig();
	 
	
			 // The checkbox is shown only when this file exists, labelled with its size in bytes;
			 // otherwise it is invisible but keeps its checked state.
			 File tempfile2 = new File( store_extsd_path  , strfilesPath +  ".enc");	         			         
	         
		 	if (tempfile2.exists())	 {             					
						
			check_DeleteFile.setText(  getString(R.string.str_DeleteFile) + String.format("，%d 位元組" , tempfile2.length()      )   );        					
			 
				check_DeleteFile.setVisibility( View.VISIBLE );
			 
		  	} else 		{
		  		 
		  		 check_DeleteFile.setVisibility( View.INVISIBLE ); 

		  		}	 
	         
	        System.out.println("  tempfile3.exists:  " + tempfile2.toString()  );       
  
  		 // ---------- 開始檢查 書籤是否存在	
			 String is_bookmark = is_bookmark() 	;
	 
	        
			if  (!is_bookmark.equals( "null" ))	 {
				
				try {
					 
				    // Notes are stored URL-encoded by btn_bookmark_add_go, so they are decoded
				    // here.
				    editText_BookMark.setText(   URLDecoder.decode( is_bookmark  , "UTF-8" )	  ); 
				} catch (UnsupportedEncodingException e) {
					 
					e.printStackTrace();
				}
			 
			 	   }
	         
	         }
 
	/**
	 * Saves the note. With the box checked a confirmation dialog decides: Yes saves with the
	 * stored choice unchanged, No first resets check_DeleteFile to "null" and then saves.
	 */
	public void btn_bookmark_add(View view ) 
	{
		  if (   check_DeleteFile.isChecked()   ) {
			     
			   new AlertDialog.Builder(b07booknote.this )
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle( "提示")
			    .setMessage("確定要刪除文檔？")
			    .setPositiveButton("是", new DialogInterface.OnClickListener() {
			      
			      public void onClick(DialogInterface dialog, int which) {
			    	   
			    	  btn_bookmark_add_go();
		               
			      }
			    })
			    .setNegativeButton("否" , new DialogInterface.OnClickListener() {      
			      
			      public void onClick(DialogInterface dialog, int which) {
				    		  
				    		  String SQLstr_del = "null"  ;
				    		    
				    		     String   del_str_temp = "null" ;
				    		  
				    		     del_str_temp = "null" ;	  
				    		  
				    		     SQLstr_del = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"  
						  + "check_DeleteFile"     + "' ,  '" + del_str_temp   + "' )" ; 
		    		   
		    		     db =  DBhelper.getWritableDatabase()	;
	                	 db.execSQL( SQLstr_del);
		    		     db.close()	;
		     	
		    		     System.out.println( SQLstr_del ); 
	            
			    		    btn_bookmark_add_go();
			      }
			    }).show();
		  } else {   
			  
		  btn_bookmark_add_go();	
			  }
	         	    	      
			  }
	
	
	public void btn_bookmark_add_go() {	
				
		String b02SQL = null ;
		
		Object[] b02Args = null ;
		   
 		  // A new item gets a full row: link, URL-encoded title, the whole item as XML plist, book
 		  // value and URL-encoded note. When PlayTitleSTR equals the booknote string only
 		  // FIELD_DATA4 of the existing row is updated.
 		  if ( !PlayTitleSTR.equals(  getString(R.string.booknote) ) )	{
			
	try {		
			  
			   b02Args = new Object[] {
					 OutDict.objectAtIndex(1).toString().substring(4),
					 URLEncoder.encode( OutDict.objectAtIndex(0).toString().substring(4), "UTF-8" ),
					 OutDict.toXMLPropertyList().toString(),
					 String.valueOf( PlayBookSTR ) , URLEncoder.encode( editText_BookMark.getText().toString() , "UTF-8" ) } ;
			   
            b02SQL = "INSERT OR REPLACE INTO BOOKMARK ( WEB_ADDR, FIELD_DATA1, FIELD_DATA2, FIELD_DATA3 , FIELD_DATA4 ) VALUES  ( ? , ? , ? , ? , ? ) " ;
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	
		} else {
			
			try {
				b02Args = new Object[] {
						URLEncoder.encode( editText_BookMark.getText().toString() , "UTF-8" ),
						OutDict.objectAtIndex(1).toString().substring(4) } ;
				
				b02SQL = "UPDATE BOOKMARK SET FIELD_DATA4 = ? WHERE WEB_ADDR = ? " ;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			 
		}    	 
  		
  		System.out.println("  b02SQL:  " + b02SQL  );
	  
	  		 db =  DBhelper.getWritableDatabase();
			 
	  		 // b02SQL stays null only if encoding threw; then nothing is written but the screen
	  		 // still closes.
	  		 if (b02SQL != null)
	    	 db.execSQL( b02SQL , b02Args );
			 
			 db.close()	;
			
			finish();
			
			 }
	
	
	 
	/**
	 * Deletes the bookmark, with the same confirmation and check_DeleteFile handling as
	 * btn_bookmark_add.
	 */
	public void btn_bookmark_del(View view ) 
	{
		
		  if (   check_DeleteFile.isChecked()   ) {
			     
			   new AlertDialog.Builder(b07booknote.this )
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle( "提示")
			    .setMessage("確定要刪除文檔？")
			    .setPositiveButton("是", new DialogInterface.OnClickListener() {
			      
			      public void onClick(DialogInterface dialog, int which) {
			    	   
			    	  btn_bookmark_del_go();
		               
			      }
			    })
			    .setNegativeButton("否" , new DialogInterface.OnClickListener() {      
			      
			      public void onClick(DialogInterface dialog, int which) {
				    		  
				    		  String SQLstr_del = "null"  ;
				    		    
				    		     String   del_str_temp = "null" ;
				    		  
				    		     del_str_temp = "null" ;	  
				    		  
				    		     SQLstr_del = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"  
						  + "check_DeleteFile"     + "' ,  '" + del_str_temp   + "' )" ; 
		    		   
		    		     db =  DBhelper.getWritableDatabase()	;
	                	 db.execSQL( SQLstr_del);
		    		     db.close()	;
		     	
		    		     System.out.println( SQLstr_del ); 
	            
			    		    btn_bookmark_del_go();
			      }
			    }).show();
		  }else {   
			  
			  btn_bookmark_del_go();
			  }
	         	    	      
			  }
	
	
	 
	public void btn_bookmark_del_go()
	{
		
	    // Removes every row with this link, then closes the screen.
	    String b02SQL = "delete from BOOKMARK where  WEB_ADDR = ? " ;
			
			     this.db =  DBhelper.getWritableDatabase()	;
			     	     
			     this.db.execSQL( b02SQL , new Object[] { OutDict.objectAtIndex(1).toString().substring(4) } );
			     
			     this.db.close()	;
			     
			     System.out.println("  b02SQL:  " + b02SQL  );
			     
			    finish();
			     
				 }

	 
	/**
	 * Reads the store_extsd_path setting into the static field; when no row exists the earlier
	 * value is kept.
	 */
	public  void getConfig() {

    	  String SQLstr = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "+
				 "( 'store_extsd_path' )" ;  							 
								
	   this.db =DBhelper.getWritableDatabase() ;
	   
	   if (!this.db.isOpen()) {
		 System.out.println("讀取失敗，getConfig");
		 return ;
	   }	
    	      
		   Cursor cursor =  db.rawQuery(SQLstr , null);
		   
		    while ( ( cursor.moveToNext() ) )  {
        		
    		      int FIELD_NAME_index =  cursor.getColumnIndex("FIELD_NAME");
    		      int FIELD_DATA_index =  cursor.getColumnIndex("FIELD_DATA");                  		      
    		      
    		      String FIELD_NAMEstr = cursor.getString(FIELD_NAME_index) ;
    		      String FIELD_DATAstr = cursor.getString(FIELD_DATA_index) ;
    		      
    		      
    		      if (FIELD_NAMEstr.equals("store_extsd_path")) {
    		    	  store_extsd_path = FIELD_DATAstr ;

    		          System.out.println("getConfig (a02) store_extsd_path: "+store_extsd_path);
    		    	  
    		      }
    		    	 
  	    		}
	    	         cursor.close() ;
		    	     db.close() ;
		    	         
		    	    }
	    
	
	/**
	 * Returns the stored note for this item's link, still URL-encoded, or the text "null" when no
	 * row matches; with several rows the last one read is returned.
	 */
	public String is_bookmark() {
		
		    String web_url = OutDict.objectAtIndex(1).toString().substring(4);

		    String b02SQL = " select  FIELD_DATA4 from BOOKMARK where    WEB_ADDR = ? " ;
		 
		    db =  DBhelper.getWritableDatabase() 	;
		    Cursor cursor = db.rawQuery( b02SQL, new String[] { web_url } );
    		 
			String FIELD_DATA4_str = "null" ;
			
	    	while ( ( cursor.moveToNext() ) )  {     		 
	    			        		     
    		  int    FIELD_DATA4_index = cursor.getColumnIndex( "FIELD_DATA4" );
    		
    		   FIELD_DATA4_str = cursor.getString( FIELD_DATA4_index );
    		 
	      }
    
	      cursor.close() ;
	      db.close() ; 
	      
	      return FIELD_DATA4_str ;
		
	     }
      
	
	  
	 //--    -------------------------------------- 開始進入設定頁面
 				
     				public void btn_config(View view) {
     					        				// Opens the settings screen; this screen is not
     					        				// finished and stays underneath it.
     					        				Intent intent = new Intent();
     												intent.setClass( b07booknote.this , b02config.class);	
     										
     												startActivity(intent);											
     			  			         }

     				
     	// ---------- 按離開鍵
     public void btn_back( View view )	{ 						 
							        finish();
	 											}  
	 	 
}
