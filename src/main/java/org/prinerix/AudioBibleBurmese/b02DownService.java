/*
 * Downloads, one after another, every audio file listed in the book plists bundled as assets, and
 * reports progress by broadcast. onCreate turns the menu plist into bookArray, a flat list of
 * per-book plist asset names. onStartCommand calls Download_Batch_Next(0, 0), which loads the
 * current book's entries into rootArray, works out the URL, file name and folder of entry Px and
 * starts a download_AsyncTask. The task's onPostExecute calls Download_Batch_Next with the next
 * (book, entry) pair it was given, so the chain walks each entry of each book until the book index
 * passes the end. Finished files are skipped and partial files are resumed.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

/**
 * Runs only as a started service: onBind returns null, so clients cannot bind to it.
 */
public class b02DownService extends Service {
	
	 
	private static final String TAG = "b02DownService";

	/**
	 * Index of the book whose entries are loaded in rootArray; it starts at 9999 so that a call
	 * with Bx 0 differs from it and loads the first book.
	 */
	private int Bx_pre = 9999;
	
	/**
	 * bookArray holds one plist asset name per book, built in onCreate; rootArray holds the
	 * entries of the book last loaded by OneBook, each an NSArray whose element 1 is the remote
	 * address and element 2 the comma-separated storage path.
	 */
	private NSArray bookArray = null , rootArray = null;
	
	private NSDictionary rootDict = null;

	private String MEDIA_PATH;
	
	/**
	 * Host name substituted for the SERVERIP2 placeholder in each entry's address.
	 */
	private static String AudioServer = "audio-server.example";

	/**
	 * Task now downloading; DownLoadFile cancels it before starting another, while
	 * Download_Batch_Next replaces it without cancelling.
	 */
	private download_AsyncTask download_Asy ; 
		
	/**
	 * Root folder for downloads; set to the app's private files directory in onCreate and not
	 * changed afterwards in this class.
	 */
	private String store_extsd_path  ;
	
	private DBOpenHelper helper = null ;  
	
    private SQLiteDatabase db = null ;
	        
	private static final int dbVERSION = 1 ;
  
    private static final String dbDBNAME = "b02config.db"; 
	
     /**
      * Created on the thread that runs onCreate, the main thread for a service, so the retry
      * posted from onPostExecute runs there too.
      */
     private final Handler handler = new Handler();
         
	 
	 /**
	  * One intent object reused for every progress and completion broadcast, so extras put by an
	  * earlier broadcast stay on it for later ones.
	  */
	 Intent bufferIntent;
	 
	  
	 
	 
	@Override
	public void onCreate() {
		 
		super.onCreate(); 
		MEDIA_PATH = getFilesDir().getPath() ;
		store_extsd_path = MEDIA_PATH ;
		System.out.println(TAG+" -- onCreate");

		helper = new DBOpenHelper( this , dbDBNAME , null , dbVERSION ) ;  
		
		getConfig();
		 
	        try {
	        	
	        	AssetManager assets = getAssets();
	        	
	        	// The menu plist is a dictionary of dictionaries whose values are arrays; element
	        	// 1 of each array names the asset plist of one book.
	        	rootDict = (NSDictionary)PropertyListParser.parse(  assets.open("tra_books_66_zh.plist"));
	        	  
			} catch (Exception e) {
				 e.printStackTrace();
			        
				Toast.makeText( getApplicationContext() , "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
			}
	        
			// ---------- readPlist_switch
			
			String[] rootDict_allKeys = rootDict.allKeys();
			
			LinkedList<String> buffer = new LinkedList<String>();  
			
			
			
			// Flattens both dictionary levels: each inner array adds its element 1, so bookArray
			// order follows the order allKeys returns at both levels.
			for ( int i0 = 0 ; i0 < rootDict_allKeys.length  ;  i0++ )	{
				
				NSDictionary dictionary = (NSDictionary) rootDict.objectForKey(rootDict_allKeys[i0]);
			 
				String[] dict_allKeys = dictionary.allKeys();
				
		        for (int j0 = 0 ; j0 < dict_allKeys.length  ;  j0++ )  {
		        	
		        	NSArray root_array = (NSArray) dictionary.objectForKey( dict_allKeys[j0] );
		        
		        	buffer.add(     root_array.objectAtIndex(1).toString() );	
					 
				 }	        
			 
			}
					
			 
			String[] booksYN = rootDict.allKeys();
			
			// Sized to exactly buffer.size() slots so that bookArray.count() is the number of
			// books, the end test in Download_Batch_Next.
			bookArray = new NSArray( buffer.size()  + 0 ) ; 
			
			int j0 =0 ; 
			
		 	 
			for (  j0 = 0 ; j0 < buffer.size()  ;  j0++ )  {
			 
	            	bookArray.setValue(  j0  , buffer.get(j0).toString()  );       	
	   			         
	        }	        
		 
			 System.out.println(  bookArray.toString() );
			 
			bufferIntent = new Intent( "org.prinerix.AudioBibleBurmese.b02_broadcastbuffer" );	
	  
	}

	 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		System.out.println(TAG+" -- onStartCommand");
	    
	    	// Each start request begins the chain at the first entry of the first book; the task
	    	// returns for an already-saved file before any network request, so a repeated start
	    	// only fetches what is missing.
	    	Download_Batch_Next(  0  , 0 );	 
		 
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		System.out.println(TAG+" -- onBind");
		
		return null;
	}
	
	/**
	 * Loads the entry list of book Px from its asset plist into rootArray; rootArray is cleared
	 * first, so after a failed parse it is null rather than the previous book.
	 */
	private void OneBook(int Px) {
		
		
		AssetManager am = getAssets();
		 
		String tempPlistAsset  =  bookArray.objectAtIndex(Px).toString()	;	
		
		try {
		    
			rootArray = null ;
			
			rootArray = (NSArray)PropertyListParser.parse(  am.open(  tempPlistAsset  ));
			
			        
	    	} catch (IOException e) 
	    	{
	    		e.printStackTrace();
	    		
	    	}
		      catch ( Exception e ) 
		    	    	{
		    					e.printStackTrace();
		    				 
		    	    	}

	}
	
	
	private String download_AsyncTask_str  = "0" ;		 
	  
	/**
	 * Path of the file now being written, sent as Mp3SaveName with each progress broadcast.
	 */
	private String download_AsyncTask_run  = "Download";
	
	/**
	 * Whole-number percentage of the current file received, from integer division.
	 */
	private int download_status_int =  0 ;	
	
	 /**
	  * Restarts a download from a five-element array laid out as Download_Batch_Next builds it:
	  * URL, file name, folder, then the book and entry indices to continue with. A running task is
	  * cancelled first.
	  */
	 public void DownLoadFile( NSArray DownInfo ) {
		 
		 
		 if ( download_Asy != null  )	{
			 
			 download_Asy.cancel(true) ;
			 download_Asy = null ;
		 }	
		 
	     String urlSTR =   DownInfo.objectAtIndex(0).toString()  ;
	     String fileSTORE =   DownInfo.objectAtIndex(1).toString()  ;
	     String storePATH =   DownInfo.objectAtIndex(2).toString()  ;
	        	     	     	                      
		 String bx =   DownInfo.objectAtIndex( 3 ).toString()  ;
	     String px =   DownInfo.objectAtIndex( 4 ).toString()  ;

         download_Asy = new download_AsyncTask() ; 
	     
		 download_Asy.execute(  urlSTR , fileSTORE  , storePATH , bx , px  );    	    
    
		
	}
	
	 
	 /**
	  * Arguments of the most recently started download, kept so DownContinue can restart the same
	  * file after a failure while offline; cleared after a success.
	  */
	 private NSArray DownInfo_ARY = null ; 
		
	 /**
	  * Extras: buffering "1", StatusValue as the percent in decimal text, Mp3SaveName as the path
	  * being written.
	  */
	 private void sendBufferingBroadcast() {
		 
		         bufferIntent.putExtra( "buffering"   , "1" ) ;
		         bufferIntent.putExtra("StatusValue"  , String.format("%d", download_status_int)) ;
		         bufferIntent.putExtra("Mp3SaveName"  , download_AsyncTask_run  ) ;
				 sendBroadcast( bufferIntent ); 
				 
	  }
	 
	 /**
	  * Only buffering changes to "0"; StatusValue and Mp3SaveName keep the values of the last
	  * progress broadcast because the intent is shared.
	  */
	 private void sendBufferCompleteBroadcast() {
		 
		      bufferIntent.putExtra("buffering" , "0" ) ;
  	
  		      sendBroadcast(bufferIntent); 
  	
	      }	 

	  /**
	   * Downloads one file. Parameters in order: URL, file name, folder, next book index, next
	   * entry index; the indices are carried to onPostExecute. Result 1 means the file exists or
	   * was fully received, 0 means the request failed.
	   */
	  class download_AsyncTask extends AsyncTask<String, Boolean , Integer> {
				 
		 /**
		  * Indices of the entry to download after this one, as decimal strings.
		  */
		 String indexBX = "" , indexPx ="";
		 
	
	 /**
	  * Final path of the file; data is written to this path plus ".down" until onPostExecute
	  * renames it.
	  */
	 String CACHE_NAME = "";
	
	RandomAccessFile outStream = null;
		  
		  @Override
			protected Integer doInBackground(String... strings) {
	 
		        String url = strings[0] ;	        
			 
		        String MediaSTORE = strings[1] ;
		        
		        String storePATH = strings[2] ;
	        	     	     	                      
		        indexBX = strings[3] ;
		        indexPx = strings[4] ;
		        	
	Log.i( org.prinerix.AudioBibleBurmese.b02DownService.TAG , url );
	         
			         
			         // Joined without a separator because the folder built in Download_Batch_Next
			         // always ends with "/".
			         download_AsyncTask_run = storePATH + MediaSTORE;
			         
					 File FilePATH = new File(storePATH); 
		 
			         FilePATH.mkdirs()	;			         		         
			         
		     File tempfile = new File( storePATH  , MediaSTORE  );	 
		     
		     CACHE_NAME  =	tempfile.toString();      
			         
			         // A finished file is not fetched again; result 1 makes onPostExecute move on
			         // to the next entry.
			         if (tempfile.exists())	{
			        	 
			        	 download_AsyncTask_str = tempfile.toString();     
			             return 1;     	
			         } 
			
			         	
			         
			         
		         	File cache = new File( storePATH  , MediaSTORE  + ".down");
		         	
		         	
		         	long start_pos = 0;
		         	
		    	    // Resume point is the byte count already in the partial file, 0 if there is
		    	    // none. Example: a 300,000-byte .down file leads to a request for
		    	    // bytes=300000-.
		    	    if ( cache.exists()) {
		    	    	start_pos = cache.length();   
		     		    }
       		         	

		    	    URL Url = null;
					try {
						Url = new URL ( url );
					} catch (MalformedURLException e1) {
						 
						e1.printStackTrace();
					} 
	
		    	    
		    	    HttpURLConnection urlConnection , urlConnection2 = null ;  
					try {
					
		    			
						// The first request only checks for status 200 and reads the full length;
						// it is closed before the ranged request.
						urlConnection = (HttpURLConnection) Url .openConnection();
			 			   
			 			    int StatusCode = urlConnection.getResponseCode()	;
			 		    
			 		      	Log.i( org.prinerix.AudioBibleBurmese.b02DownService.TAG , "urlConnection.getResponseCode(): " + StatusCode	);
			 		    
			        		    // Any other status ends the task with result 0.
			        		    if (HttpURLConnection.HTTP_OK == StatusCode)
			         			{
			         				
			         				 
			         				 // ---------- 先確定檔案的長度
			         				long   TotalLength = urlConnection.getContentLength();   
			         				
			         				urlConnection.disconnect();
					        		
					        		
			         				 
			         				urlConnection2 = (HttpURLConnection) Url .openConnection();
				    	    		
					    	    		//--------------------設定RANGE是重點
				    		       
					        	            urlConnection2.setRequestProperty("User-Agent", "NetFox");
					        	            // Asks only for the bytes not yet held; a server that
					        	            // honours the range answers 206 Partial Content.
					        	            urlConnection2.setRequestProperty("RANGE", String.format("bytes=%d-",start_pos));
					        	        
					        	            StatusCode = urlConnection2.getResponseCode()	;
					        	            
					        	            Log.i( org.prinerix.AudioBibleBurmese.b02DownService.TAG , "urlConnection.getResponseCode(): " + StatusCode	);   				
					        	            // a server that ignores the range sends the whole file: it is written from the start
					        	            if (HttpURLConnection.HTTP_OK == StatusCode) start_pos = 0;
					        	            
					        	 
					        	            // getContentLength gives -1 when the length is
					        	            // unknown; a third request with a range from byte 0 is
					        	            // then opened only to read the length, and closed.
					        	            if ( (int)TotalLength  < 1 )  	{
					        	            	
					        	            	 HttpURLConnection urlConnection3 = (HttpURLConnection) Url .openConnection();
						    	    		
					    	    		//--------------------設定RANGE是重點
						    		       
							        	            urlConnection3.setRequestProperty("User-Agent", "NetFox");
							        	            urlConnection3.setRequestProperty("RANGE", "bytes=0-" );       	            
					        	            
						        	    		TotalLength = urlConnection3.getContentLength()	;
					
						        	    		urlConnection3.disconnect();
					        	            } 
					        	            
					        	            //--------------------宣告檔案讀出來後寫進去的物件
							       
					        	            BufferedInputStream in = new BufferedInputStream( urlConnection2.getInputStream());
						       
						        	            outStream = new RandomAccessFile( cache , "rw");
				                   
						        	            // Truncates the partial file to start_pos and writes
						        	            // from there; when the server sent 200 above,
						        	            // start_pos is 0 and any old partial data is
						        	            // discarded.
						        	            outStream.setLength(start_pos);
						        	            outStream.seek(start_pos);
	 							       
	        	    	long DownLength = start_pos;                  //--------已經下載的長度 = 部分完成的長度 + 這次下載的長度 
	        	    	
						        	  //--------------------寫流程
	        	    	byte[] buffer = new byte[1024]; 
	     							    
	     							    int count ;		        	      
	     							    
							        	    while (( count = in.read(buffer)) != -1 ) 
								          
	                        				    { 
								        	    	  
								        	    	outStream.write(buffer,0, count);
								        	    	
								        	    	DownLength = DownLength + count ;   //----------消費掉一點BUFFER 進度就往前移一點
								        	    	
								        	    	// Percentage of the whole file, counting resumed
								        	    	// bytes. Example: TotalLength 2,000,000, resumed at
								        	    	// 300,000, plus 200,000 more gives
								        	    	// 500,000*100/2,000,000 = 25.
								        	    	download_status_int =	  (int) ((DownLength*100)/TotalLength)	;
								        	  
								        	    	// One broadcast per read, each read at most 1024
								        	    	// bytes.
								        	    	sendBufferingBroadcast() ;
									          
									        	    	}		  													        	    	               
		
																        
							        	    	  in.close();
							        	    	  outStream.close();
							        	    	  urlConnection2.disconnect();
		  
		  													       
			         			      } else {
			         			    	  
			         			    	  urlConnection.disconnect();
			         			    	  
			         			    	  return 0;
			         			      }
						        	
					
					} catch (IOException e) {
						// urlConnection2 is still null if the failure came before the ranged
						// request was opened.
						if (urlConnection2 != null) {
							urlConnection2.disconnect();
						}
						try {
							if (outStream != null) {
								outStream.close();
							}
						} catch (IOException e1) {
							 
							e1.printStackTrace();
						}
						 e.printStackTrace();		
						 
						 return 0;
					}
        	    	
					download_AsyncTask_str = CACHE_NAME;    
			        return 1;
		  }
		  		 
		 
  //--------------♥♥♥ onPostExecute:  下載完畢後執行這段    	
			       @Override
		    	      protected void onPostExecute(Integer result) {
        	    
				         if ( result == 1 )	{
				        	 
								         System.out.println( "DownLoad: OK...." );
	
					          	 	// Gives the partial file its final name; when the file already
					          	 	// existed there is no .down file and renameTo just returns
					          	 	// false.
					          	 	new File( CACHE_NAME + ".down").renameTo(   new File( CACHE_NAME )     );
								             
					              DownInfo_ARY  = null	;
				         	
				       	      } else   {
									         System.out.println( "DownLoad: FAIL.." );
					 
										         // Failure while offline retries the same file after
										         // 500 ms through DownContinue and does not advance
										         // the chain. Failure with a connection present falls
										         // through, so that entry is skipped.
										         if (   !DCSTools.haveInternet(      (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE )    )   ) 
										      	{
										        	
										        	 handler.postDelayed(  DownContinue ,500);       //   500ms  ......重複執行 Download 
											        	return;
										                   
									           }
									              
					     } 	    	        	      

				      // Continues with the indices chosen when this task was started, after a
				      // success or an online failure.
				      int JJ = Integer.parseInt(indexBX);
                         
				      int  KK = Integer.parseInt(indexPx);
				        	  
				         Download_Batch_Next(       JJ  ,  KK    );	
					
				      }                     
   		
	  }
     

	/**
	 * Retry action posted by onPostExecute; it re-sends the saved arguments of the failed file,
	 * which still carry the same next indices.
	 */
	private Runnable DownContinue = new Runnable() {
		 
     	 		   public void run() {
     		   
     		      DownLoadFile( DownInfo_ARY	);	
     		   
     		     }
     		   
     		  }; 	
     		  	     		  
	
 
	 public    void getConfig() {

		    	  String SQLstr = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "+
						 "( 'store_extsd_path' )" ;  							 
						
										
			   this.db =helper.getWritableDatabase() ;
			   
			   if (!this.db.isOpen()) {
				 System.out.println("讀取失敗，getConfig");
				 return ;
			   }	
		    	      
				   Cursor cursor =  db.rawQuery(SQLstr , null);
				   
				   // the stored path is read but the service keeps its files directory
				    while ( ( cursor.moveToNext() ) )  {
	        		
	    		      int FIELD_NAME_index =  cursor.getColumnIndex("FIELD_NAME");
	    		      int FIELD_DATA_index =  cursor.getColumnIndex("FIELD_DATA");                  		      
	    		      
	    		      String FIELD_NAMEstr = cursor.getString(FIELD_NAME_index) ;
	    		      String FIELD_DATAstr = cursor.getString(FIELD_DATA_index) ;
	    		    	 
	  	    		}
		    	         cursor.close() ;
			    	     db.close() ;

		    	         
		    	    }
	
	     
	 	     		  	     		  	     
		/**
		 * Starts entry Px of book Bx, or broadcasts completion when Bx is past the last book.
		 * Without a connection it returns without starting or broadcasting anything, so the chain
		 * stops until the next start request.
		 */
		private void Download_Batch_Next( int Bx , int Px ) 
		  {
	    	
	    	
	    	if (  !DCSTools.haveInternet(      (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE )    )   ) 
	      	{
	                           
	          return  ;          
	             
		      }
	    	
	    	
            // The book plist is reloaded only when the book index changes, and only for an index
            // inside bookArray.
            if ( ( Bx_pre != Bx ) && ( Bx <  bookArray.count() ) )     {
			     	
	         OneBook(  Bx  );
			             
	         Bx_pre = Bx ;
			     	
	       }

	    	// Bx reaches bookArray.count() after the last entry of the last book.
	    	if (Bx >=  bookArray.count() )    {
 
	    		  sendBufferCompleteBroadcast() ;
	    		     
			    
		    	return ;
		    	
		      }
	    	
	        NSArray root_array = (NSArray) rootArray.objectAtIndex( Px );
			
	         final  String strFile = root_array.objectAtIndex(1).toString() ;   // 遠端網址
	         final  String strStorePath = root_array.objectAtIndex(2).toString() ;   // 儲存路徑
	         
	         String strFileURL =   strFile.substring(4); 
	    	     // Commas in the stored path become folder separators. Example: "a,b,c.mp3"
	    	     // becomes "a/b/c.mp3", giving strSTORE "c.mp3" and strdn store_extsd_path +
	    	     // "/a/b/".
	    	     String strStoreFILE = strStorePath.replace(",", "/");
	    	 
	    		      strFileURL = strFileURL.replace("SERVERIP2", AudioServer );
	    		
   	         // With no separator lastIndexOf gives -1, so the whole path is the file name and the
   	         // folder is store_extsd_path + "/".
   	         String strSTORE = strStoreFILE.substring(    strStoreFILE.lastIndexOf(  File.separatorChar  ) + 1  ,  strStoreFILE.length() ); 
   	         String strdn = store_extsd_path  + "/" + strStoreFILE.substring(    0 ,  strStoreFILE.lastIndexOf(  File.separatorChar  ) + 1  );
    	   
     	  System.out.println( "fileSTORE:  " + strSTORE    );
     	  System.out.println("storePATH:  " + strdn   );
     	  System.out.println("  urlFILE:  " +  strFileURL   );
     	  
     	    
     	       String toBx = "" , toPx ="";
     	  
     	       
            // After the last entry of a book the next position is entry 0 of the next book,
            // otherwise the next entry. Example: a book of 3 entries at Px 2 gives (Bx + 1, 0).
            if ( Px +1 == rootArray.count() )	{
            	
            	toBx = String.format("%d", Bx + 1 );
            	
            	toPx = String.format("%d", 0 );
	        	
		      }  else  {
			    	     
	           toBx = String.format("%d", Bx );
		    	  
		       toPx = String.format("%d", Px + 1 );
		       
			}
	    	  
     	  
               // Saved for DownContinue in the layout DownLoadFile reads.
               DownInfo_ARY = new NSArray( 5 );  
     	  
     	     DownInfo_ARY.setValue(  0  ,  new NSString(  strFileURL  ) ) ;
     	     DownInfo_ARY.setValue(  1  , new NSString( strSTORE  )  ) ;    
     	     DownInfo_ARY.setValue( 2  , new NSString( strdn  )  ) ;    
     	     
    	 
     	        DownInfo_ARY.setValue( 3  , new NSString( toBx )  ) ;   
     	        
     	        DownInfo_ARY.setValue( 4  , new NSString( toPx )  ) ;
     	        
     	   
     	          download_AsyncTask_str = "null" ;
 	        	   
 	        	   
				   // A new task is started without cancelling the previous one; when called from
				   // onPostExecute the previous task has already finished.
				   download_Asy = new download_AsyncTask() ; 
			        	     	    	   
				   download_Asy.execute( strFileURL  ,  strSTORE , strdn , toBx  , toPx );    	    
			     	    		        	    		        
	        	                         
			}
	
}
