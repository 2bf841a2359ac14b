/*
 * Shows one chapter list screen built from a property-list file in the app's private storage, and
 * launches either a text view or the audio player for the tapped row. onCreate parses that list
 * into rootArray, whose item 0 is the screen title and later items are row entries, and onStart
 * reloads settings from the FIELDS table in b02config.db before rebuilding the list. Row entries
 * hold a name, a remote address, a local file path and, for text, a verse field. Clicks, long
 * presses and the mode button write their choices back to FIELDS so the next onStart restores the
 * selected row.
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
import android.text.Html;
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
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class c11menu extends ListActivity{
	/**
	 * Parsed property list, shared by every method that reads a row; item 0 is the title and each
	 * later item is one entry.
	 */
	private NSArray rootArray = null;
	/**
	 * Placeholder host substituted into remote addresses; getConfig replaces it with the stored
	 * MediaServer value.
	 */
	private static String AudioServer = "audio.example";
	
	private String[] TitleOfArray = null;
	private static String TitleSTR = null;
	
	/**
	 * Both positions start at unusePOSITION, so onStart applies no selection until getConfig finds
	 * a stored a02position.
	 */
	private int a01position = 9999;
	private int a02position = unusePOSITION;
	private final static int unusePOSITION = 9999;
	private int var_FONT_SIZE = 15;
	
	private final static int dbVERSION = 1;
	private final static String dbDBNAME = "b02config.db";
	private DBOpenHelper DBhelper = null;
	private SQLiteDatabase db = null;

	/**
	 * Static, so values read by getConfig stay shared across instances; "1" turns on the
	 * local-file check, and a path of "0" means no storage folder is set.
	 */
	private static String saveToSDCard = "0";
	private static String store_extsd_path  = "0";
	private ImageButton btn_text_play = null;
	/**
	 * Viewing mode stored under var_text_play: 1 opens the text view on a row click, 0 opens the
	 * audio player.
	 */
	private int var_text_play = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("c11menu.java");

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a02menu);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_chap);

        TextView chap_title = (TextView) findViewById(R.id.title_txt);
        btn_text_play = (ImageButton) findViewById(R.id.btn_text_play);
        btn_text_play.setVisibility(View.GONE);
		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION); 
		
    	try (InputStream is = openFileInput(getString(R.string.a01toa03_plist))) {
			rootArray = (NSArray) PropertyListParser.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Only one title is built, taken from rootArray item 1, so the adapter shows a single row
        // (none when the file could not be read).
        TitleOfArray = new String[rootArray == null ? 0 : 1];
    	for (int i = 0; i < TitleOfArray.length; i++) {
    		TitleOfArray[i] = rootArray.objectAtIndex(i+1).toString();
		}
    	// Item 0 of the list fills the custom title bar.
    	if (rootArray != null) chap_title.setText(rootArray.objectAtIndex(0).toString());

	}
	
	
	ListView lstChpNode = null;
	private int edit_position = 0;
	
	/**
	 * Attaches the long-press handler that offers to delete a row's local audio file.
	 */
	public void LongPress(){
		lstChpNode = (ListView) findViewById(android.R.id.list);
		
        lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	 
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        		// CheckDownLoad returns the string "null" when there is no local copy, so the
        		// press is consumed and nothing else happens.
        		if(CheckDownLoad(position).equals("null")) {
        			return true;
        		} else {
        			System.out.println("onItemLongClick position --> " + position);

        			// Remembered in a field so the dialog callbacks, which run later, know which
        			// row to act on.
        			edit_position = position;
        	        if(edit_position == position){
        	        	MSGBOX_DeleteFile();
        	        	return true;
        	        }
        			
            		final String[] Example = getResources().getStringArray(R.array.str_row_delete);
            		final Dialog dialog = new Dialog(c11menu.this);
                    
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉標題
                    dialog.setContentView(R.layout.b04showtext_diag);
                    ListView list = (ListView) dialog.findViewById(R.id.listExample);
                    dialog.setCancelable(true);
                    
                    list.setAdapter(new ArrayAdapter(c11menu.this, android.R.layout.simple_list_item_1, Example));
                    dialog.show();
                    
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        				@Override
        				public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
        					System.out.println("list.setOnItemClickListener --->> "+edit_position);
        					dialog.dismiss();
        					if(position == 0) {
        						DeleteRowFile(edit_position);
        					}
        				}
        			});
                    registerForContextMenu(list);
                    return true;
        		}
            }
        });
		registerForContextMenu(lstChpNode);
    }
	
	
	/**
	 * Confirmation dialog for deleting the file of the row in edit_position; it cannot be
	 * dismissed by tapping outside it.
	 */
	private void MSGBOX_DeleteFile(){
		AlertDialog.Builder builder = new AlertDialog.Builder(c11menu.this);
        builder.setTitle(getString(R.string.str_prompt));
		builder.setMessage(getString(R.string.msg_DeleteFile))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.str_DeleteFile), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog,final int id) {
				dialog.cancel();
					// save a02position to b02config.db.
					String INSERTSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + String.valueOf(edit_position) + "' )";
					// Records the row as the last position so the list scrolls back to it after
					// the rebuild.
					db = DBhelper.getWritableDatabase();
					db.execSQL(INSERTSQL);
					System.out.println("保存頁面點選記錄:"+INSERTSQL);
					DeleteRowFile(edit_position);
					// Calling onStart directly reloads settings and rebuilds the adapter so the
					// list reflects the deleted file.
					onStart();
			}
		})
		.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Builds the file path from item 2 of the row entry: for example "A01,001.mp3" becomes
	 * "<store_extsd_path>/A01/001.mp3", the same location IsDownloaded checks.
	 */
	public void DeleteRowFile(int position) {
		String tmp = ((NSArray) rootArray.objectAtIndex(position)).objectAtIndex(2).toString();
		tmp = tmp.replace(",", "/");
		File mp3File = new File(c11menu.store_extsd_path + "/" + tmp);
		// A missing file is not an error; the row position is still saved.
		if(mp3File.exists()) mp3File.delete();
		// save a02position to b02config.db.
		db = DBhelper.getWritableDatabase();
		String INSERTSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + String.valueOf(position) + "' )";
		db.execSQL(INSERTSQL);
		onStart();
	}
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 must match the cases handled in onOptionsItemSelected.
		menu.add(
				0, //only one group in this example
				0,
				0,
				getText(R.string.str_about)
				).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(
				0, //only one group in this example
				1,
				1,
				getText(R.string.str_setting)
				).setIcon(android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch(item.getItemId()) {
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
	
	
	@Override
    protected void onStart() {
        super.onStart();
        getConfig();
        setListAdapter(new MyCustomAdapter(this, R.layout.row01b, TitleOfArray));
        // A stored value of 5 selects row 4, a stored 0 selects row 0, and the 9999 default skips
        // selection entirely.
        int selPosition = a02position;
        if(selPosition<unusePOSITION) {
        	if(selPosition>0) {
        		--selPosition;
        		setSelection(selPosition);
        	} else {
        		setSelection(selPosition);
        	}
        }
    }

    /**
     * Ignores the layout id passed in and always inflates row01text, reusing recycled rows through
     * ViewHolder.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {
          public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
                  super(context, textViewResourceId, objects);
          }

          @Override
          public boolean isEnabled(int position)    // Item 是否可點擊
          {
               return true;
             }

          @Override
          public View getView(int position, View convertView, ViewGroup parent) {

                  ViewHolder holder;
                  if (convertView == null) {
                          LayoutInflater inflater = getLayoutInflater();

                          convertView = inflater.inflate(R.layout.row01text, parent, false);
                          holder = new ViewHolder();
                          
                          holder.labTXT = (TextView) convertView.findViewById(R.id.weekofday);
                          convertView.setTag(holder);
                  } else {
                          holder = (ViewHolder) convertView.getTag();
                  }
                  
                  holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
                  holder.labTXT.setTextColor(Color.parseColor("#FFFFFF"));
          	         
                  // Titles are parsed as HTML, so markup in the property list is rendered rather
                  // than shown literally.
                  holder.labTXT.setText(Html.fromHtml(TitleOfArray[position])); 
                  // Size comes from var_FONT_SIZE, which getConfig refreshes on each onStart.
                  holder.labTXT.setTextSize(var_FONT_SIZE);
                  
                  return convertView;
          }

      }
      public static class ViewHolder {                
              public ImageView labImage;
              public TextView labTXT;
      }

      /**
       * Hides the mode button and forces audio mode when no storage path is set.
       */
      public void purchase_check(){
    	  if(c11menu.store_extsd_path.equals("0")) {
    		  btn_text_play.setVisibility(View.INVISIBLE);
    	  	  var_text_play = 0;
    		  return;
    	  }
    	  b03player.purchase_info(getFilesDir().getPath());
    	  
      	  // Builds an MD5 of the device's ANDROID_ID joined with DCSTools.SKU_PREMIUM and compares
      	  // it with b03player.isBuyTEXT, which is read after b03player.purchase_info is given the
      	  // files directory.
      	  String		subedit = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID)+DCSTools.SKU_PREMIUM;
      	  String 		mParam  = DCSTools.getMD5(subedit.getBytes());
      	  if(!b03player.isBuyTEXT.equals(mParam)) {
        	  // Without a match, the button stays visible only when a01position is 1 or 40.
        	  if(a01position!=1 && a01position!=40) {
        		  btn_text_play.setVisibility(View.INVISIBLE);
        		  var_text_play = 0;
        		  return;
        	  }
      	  }
      	  btn_text_play.setVisibility(View.VISIBLE);
      }
      
    /**
     * Loads the listed FIELDS keys into fields; keys not present leave their current values
     * unchanged.
     */
    public void getConfig(){
    	Cursor cursor = null;
   	 	 String GETSQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "
			+ "( 'a02position' , 'saveToSDCard_bat' , 'MediaServer' ,  'store_extsd_path' , 'saveToSDCard'  , 'var_FONT_SIZE' , 'var_text_play' )";
    	 
    	 // Opening the database again here is why later writers call getWritableDatabase again
    	 // after getConfig closes it.
    	 if(false == (db = DBhelper.getWritableDatabase()).isOpen())  {
    		 System.out.println("讀取失敗，getConfig");
    		 return;
    	 }
    	 cursor = db.rawQuery(GETSQL, null);

    	 while(cursor.moveToNext())
         {
             int columnIndexNAME = cursor.getColumnIndex("FIELD_NAME");
             int columnIndexDATA = cursor.getColumnIndex("FIELD_DATA");
             String result1 = cursor.getString(columnIndexNAME);
             String result2 = cursor.getString(columnIndexDATA);  
             if(result1.equals("a02position")) {
            	 // Integer.parseInt throws on non-numeric stored text, so these keys must hold
            	 // plain integers.
            	 a02position = Integer.parseInt(result2);
            	 System.out.println("getConfig (c02) a02position: " + result2);
             }
             if(result1.equals("saveToSDCard")) {
            	 saveToSDCard = result2;
            	 System.out.println("getConfig (c02) saveToSDCard: " + result2);
             } 
             if(result1.equals("MediaServer")) {
            	 AudioServer = result2;
             }
             if(result1.equals("store_extsd_path")) {
            	 store_extsd_path = result2;
            	 System.out.println("getConfig (c02) store_extsd_path: " + result2);
             } 
             if(result1.equals("var_FONT_SIZE")) {
            	 var_FONT_SIZE = Integer.parseInt(result2);
             } 
             if(result1.equals("var_text_play")) {
            	 var_text_play = Integer.parseInt(result2);
             }
         }
         cursor.close();
         // Closes the shared db handle, so every later writer reopens it first.
         db.close();
    }
    
    /**
     * Reads item 1 of the row entry as the remote address, drops its first four characters and
     * swaps SERVERIP2 for AudioServer, then asks IsDownloaded about the item-2 local path.
     */
    public String CheckDownLoad(int position) {
    	NSArray songArray = (NSArray) rootArray.objectAtIndex(position);
    	
    	String fileMP3 = songArray.objectAtIndex(2).toString();
    	String RemoteMP3 = songArray.objectAtIndex(1).toString();
    	RemoteMP3 = (String) RemoteMP3.subSequence(4, RemoteMP3.length());
    	
    	RemoteMP3 = RemoteMP3.replace("SERVERIP2", AudioServer);
    	
    	return IsDownloaded(RemoteMP3,fileMP3);
    }
    
    /**
     * Returns the full local path when a usable file exists, otherwise the string "null", which
     * callers compare with equals.
     */
    public String IsDownloaded(String RemoteFILE, String fileMP3) {
        // When saving to storage is off, every row counts as not downloaded.
        if(!saveToSDCard.equals("1")) {
    		System.out.println("saveToSDCard.equals(0)");
    		return "null";
    	}
    	// The first three characters name the folder and everything from index 4 is the file name,
    	// with the character at index 3 skipped as a separator.
    	final String a1_a2_end = fileMP3.substring(0, 3);
    	File dirfile = new File(store_extsd_path+"/"+a1_a2_end);
		fileMP3 = fileMP3.substring(4, fileMP3.length());
		File mp3file = new File(dirfile, fileMP3);
    	if(mp3file.exists())
		{
	    	long mp3FileLength = mp3file.length();
	    	// Files under 10 bytes are deleted and reported as missing so they are not treated as
	    	// valid audio.
	    	if(mp3FileLength<10) {
	    		try{
	    			mp3file.delete();
	    		} catch (Exception e) {
	    			Toast.makeText(this, "Delete File Fail " +mp3file.toString(), Toast.LENGTH_SHORT).show();
	    		}
	    		
	    		return "null";
	    	}
	    	
            return mp3file.toString();
        }
        return "null";
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if(position<900) return;

		String plistName = getString(R.string.a01toa03_plist);
		try {
			OutputStream stream =
					(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
							? openFileOutput(plistName, Context.MODE_PRIVATE)
							: openFileOutput(plistName, Context.MODE_PRIVATE);
			// Rewrites the property list to private storage before leaving, so the next screen
			// reads the same data.
			stream.write(rootArray.toXMLPropertyList().getBytes());
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		db = DBhelper.getWritableDatabase();
		String INSERTSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'PlayTitleSTR' ,  '" + TitleSTR + "' )";
		db.execSQL(INSERTSQL);
		System.out.println(INSERTSQL);
		// PlayIndexID and a02position both store the tapped position: one is read by playback, the
		// other restores the selection here.
		INSERTSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'PlayIndexID' ,  '" + String.valueOf(position).toString() + "' )";
		db.execSQL(INSERTSQL);
		System.out.println(INSERTSQL);
		
		// save a02position to b02config.db.
		INSERTSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + String.valueOf(position) + "' )";
		db.execSQL(INSERTSQL);
		System.out.println("保存頁面點選記錄:"+INSERTSQL);
		db.close();
		
		// Stops any running playback service before opening either the text view or the player.
		c11menu.this.stopService(new Intent(c11menu.this, b05PlayService.class)); 
		
		if(var_text_play==1) { // text
			Intent intent = new Intent();
			intent.setClass(this, b04ShowText.class);
			
			NSArray songArray = (NSArray) rootArray.objectAtIndex(position);
			NSDictionary OutDict = new NSDictionary();

			OutDict.put("PlayIndexID", songArray);
			
			String CHAP_NAME = songArray.objectAtIndex(0).toString();
			// Drops the first four characters of the entry's name before passing it as CHAP_NAME.
			CHAP_NAME = CHAP_NAME.substring(4);
			String CHAP_VERS = songArray.objectAtIndex(3).toString();
			
			Bundle bundle = new Bundle();
			bundle.putString("CHAP_NAME", CHAP_NAME);
			bundle.putString("CHAP_VERS", CHAP_VERS);
			bundle.putInt("PlayIndexID", position);
			// The whole row entry is serialised as XML under the key PlayIndexID so the receiving
			// activity can rebuild it.
			bundle.putString("OutDict",OutDict.toXMLPropertyList().toString());

			intent.putExtras(bundle);
			startActivity(intent);
		} else {  // music
			Intent intent = new Intent();
			intent.setClass(c11menu.this, b03player.class);
			startActivity(intent);
		}
			
	}
	
	// 讀取檔案的InputStream
	public String read(InputStream inStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length = -1;
		while ((length = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, length);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return new String(data);
	}
	
	public void btn_back(View v){
		finish();
	}
	
	public void btn_config(View v) {
		Intent intent = new Intent();
		intent.setClass(this, b02config.class);
		startActivity(intent);
	}
	
	/**
	 * Toggles between text and audio mode; switching to text also stops the playback service, and
	 * the new mode is saved so getConfig restores it on the next onStart.
	 */
	public void btn_text_play(View v) {
		if(var_text_play==0) { // play
			btn_text_play.setImageResource(R.mipmap.icon_sw_text);
			var_text_play = 1;
			c11menu.this.stopService(new Intent(c11menu.this, b05PlayService.class)); 
		} else { // text
			btn_text_play.setImageResource(R.mipmap.icon_sw_play);
			var_text_play = 0;
		}
		
		// save var_text_play to b02config.db.
		db = DBhelper.getWritableDatabase();
		String INSERTSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'var_text_play' ,  '" + String.valueOf(var_text_play) + "' )";
		db.execSQL(INSERTSQL);
		System.out.println(INSERTSQL);
		db.close();
	}
}
