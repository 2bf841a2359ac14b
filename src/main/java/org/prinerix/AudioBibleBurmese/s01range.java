/*
 * Lets the user choose a search range, either single books or groups of books, from a list built
 * from bundled plist assets, and saves that choice. On start, getConfig reads the mode and font
 * size from the FIELDS table in SQLite, one of the two loaders fills TitleOfArray, TitleOfLocal
 * and sectionOfposition, which share the same index, and initSearchMode restores the saved
 * selection from a plist file in app storage. Tapping a row flips its check icon and adds or
 * removes its title in BookSelectDict, then rewrites the whole dictionary to BooksInfo.plist or
 * GroupInfo.plist, depending on the mode. The mode button flips modeSwitchInt, stores it in the
 * database and rebuilds the list.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class s01range extends Activity {

	/**
	 * Database file opened through DBOpenHelper; settings live in its FIELDS table as name/value
	 * rows.
	 */
	private static final String dbDBNAME = "b02config.db"; 
	
	private static final int dbVERSION = 1;
	private DBOpenHelper DBhelper;
	private SQLiteDatabase database;
		
	//GUI
	public  ListView mainListView;	
	private ListAdapter listAdapter;
	private ImageButton btn_modeSwitch;
	private TextView str_SeleVars;


	
	//var
	private	final int	NONEGRP				= 300;

	private String[] TitleOfArray			= null;
	private String[] TitleOfLocal			= null;
	/**
	 * Parallel to TitleOfArray by index: a non-null entry marks a selectable row, and a null entry
	 * makes the adapter draw the row as a header.
	 */
	private String[] sectionOfposition		= new String[NONEGRP];
	/**
	 * Keys are row titles. Values are the book number (index+1) in book mode or element 1 of the
	 * group's array in group mode.
	 */
	private NSDictionary BookSelectDict		= null;
	private NSDictionary rootDict			= null;
	
	private static String modeSwitch		= "0";
	private static String SearchRange		= "0";
	
    private String[] names1ST				= null;
	private String[] names2nd				= null;

	
	private int var_FONT_SIZE				= 15;

	/**
	 * 0 means book mode and 1 means group mode; it picks the asset, the save file and the label
	 * function.
	 */
	private int modeSwitchInt				= 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("s01range.java");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.s01range );
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);


		DBhelper = new DBOpenHelper(this, dbDBNAME , null, dbVERSION);

		
		mainListView	 		= (ListView)findViewById(R.id.list);
		btn_modeSwitch			= (ImageButton)findViewById(R.id.modeSwitch);
		str_SeleVars 			= (TextView)findViewById(R.id.str_SeleVars);
		str_SeleVars.setText("");

		//var
		BookSelectDict			= new NSDictionary();
	
	}
	
	
	
	
	
	/**
	 * CREATE IF NOT EXISTS lets this run before the table exists; INSERT OR REPLACE keyed on
	 * FIELD_NAME keeps only the latest value for each name.
	 */
	public void writetoDB(SQLiteDatabase database , String FieldName , String FieldValue){
		database.execSQL("CREATE TABLE IF NOT EXISTS FIELDS (FIELD_NAME TEXT PRIMARY KEY, FIELD_DATA TEXT);");
		database.execSQL("INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( ? , ? );", new Object[]{ FieldName , FieldValue });
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();

		// getConfig must run first so that modeSwitchInt is known before initSearchMode picks a
		// loader; initSearchMode also sets an adapter, which the one built below replaces.
		getConfig();
		get_BookArray();
		initSearchMode();

		//show list
		listAdapter = new MyCustomAdapter(this, R.layout.row_c01b, TitleOfArray);
		mainListView.setAdapter(listAdapter);

		mainListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {  
				ImageView Imgicon	= (ImageView)view.findViewById(R.id.icon);
				String Local        = "";
				// A visible icon means the row is selected, so this tap deselects it and drops its
				// key.
				if(Imgicon.getVisibility()==View.VISIBLE){//hide
					Imgicon.setVisibility(View.INVISIBLE);
					BookSelectDict.remove(TitleOfArray[index].toString());
				}else{//show
					Imgicon.setVisibility(View.VISIBLE);

					// For example, in book mode tapping the third row stores "3" under that row's
					// title.
					if(modeSwitchInt==1){//GRP
						NSArray gvalue = (NSArray)rootDict.objectForKey(TitleOfArray[index]);
						Local = gvalue.objectAtIndex(1).toString();
						BookSelectDict.put(TitleOfArray[index].toString(),Local);	
					}else{//BOOK
						//BOOKNO
						int BookNo=index+1;
						BookSelectDict.put(TitleOfArray[index].toString(),String.valueOf(BookNo));	
					}
					
				}
				
				System.out.println("BookSelectDict: " + BookSelectDict.toXMLPropertyList().toString());
				 
				
				String filePath="";
				
				
				// The whole dictionary is written after every tap, so the file always matches the
				// current selection.
				if(modeSwitchInt==1){
					ShowRangeText01();
					filePath="GroupInfo.plist"; 
				}else{
					ShowRangeText00();
					filePath="BooksInfo.plist"; 
				}
				
				write_file( filePath , BookSelectDict.toXMLPropertyList().toString());
								
				
			}
		});		

		
	}
	
	/**
	 * Overwrites the file in the app's private files directory with the string's bytes in the
	 * platform default charset; an IOException is only printed, so callers cannot tell that the
	 * write failed.
	 */
	public void write_file(String FileName,String data_String)
	{
			
		File file = new File(getFilesDir(), FileName);
		System.out.println(file.toString());
		byte[] data = data_String.getBytes();	
		
		try {			
			FileOutputStream output = new FileOutputStream( file );	
			if ( !file.exists() ) {
					file.createNewFile();
			}
			output.write( data );
			output.flush();
    		output.close();			
		} catch ( IOException e ) {
			e.printStackTrace();
		}

		
	}

	/**
	 * Reads the whole file with a single read sized by available(); a missing or unreadable file
	 * gives "" instead of an exception.
	 */
	public String read_file(String FileName){
		
		String filePath      = FileName;
		File file 		 	 = new File(getFilesDir(), filePath );
		System.out.println(file.toString());
		
		String getstr		 = "";
		
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] arrayOfByte	= new byte[in.available()];
			in.read(arrayOfByte);
			in.close();
			getstr	= new String (arrayOfByte);
		} catch (IOException e) {
			getstr	= "";
		}  		
		
		return getstr;
	}	
	  
	
	
	/**
	 * Parses the group asset as key to array, where element 0 is the local title. Every group row
	 * gets a non-null sectionOfposition, so all of them can be selected. If parsing fails, a toast
	 * is shown and rootDict stays null.
	 */
	public void get_GroupArray(){
		System.out.println("get_GroupArray");

		rootDict 	= null;
		names1ST	= null;
		names2nd	= null;
		
		
		try {
			rootDict= (NSDictionary) PropertyListParser.parse(getAssets().open("tra_books_grp.plist"));
		} catch (Exception e1) {
			e1.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
			
		} 
		
		names1ST = rootDict.allKeys();
		TitleOfArray= new String[names1ST.length];
		TitleOfLocal= new String[names1ST.length];
				
		for (int i = 0; i < names1ST.length; i++) {	
			
			NSArray gvalue 	= (NSArray)rootDict.objectForKey(names1ST[i]);
			
			TitleOfLocal[i]		= gvalue.objectAtIndex(0).toString();			
			TitleOfArray[i]		= names1ST[i];
			// The "###" suffix only needs to be non-null; the adapter checks nothing but nullness.
			sectionOfposition[i]	= String.valueOf(i)+"###";
			
		}
	
	}
	
	
    //取得書籍名稱清單
  	public void get_BookArray(){
  		// Flattens a two-level asset (outer key to a dictionary of title to array, element 0 being
  		// the local name) into consecutive rows. Rows are collected in NONEGRP-sized arrays, so
  		// more than 300 titles would raise ArrayIndexOutOfBoundsException.
  		System.out.println("get_BookArray");

  		rootDict 	= null;
  		names1ST	= null;
  		names2nd	= null;

  		try {
  			rootDict= (NSDictionary) PropertyListParser.parse(getAssets().open("tra_books_66_zh.plist"));
  		} catch (Exception e1) {
  			e1.printStackTrace();
  			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
  			
  		} 
  		
  		names1ST = rootDict.allKeys();
  		
  		String[] TT = new String[NONEGRP];
  		TitleOfLocal= new String[NONEGRP];
  		sectionOfposition = new String[NONEGRP];
  		
  		// inum counts the rows across all outer keys; for example, outer dictionaries with 39 and
  		// 27 titles give 66 rows.
  		int inum = 0;
  		for (int i = 0; i < names1ST.length; i++) {	
  			
  			NSDictionary bindexdic = (NSDictionary)rootDict.objectForKey(names1ST[i]);
  			names2nd		 = bindexdic.allKeys();

  			for (int j = 0; j < names2nd.length; j++) {
  				sectionOfposition[inum] = String.valueOf(i)+"###";
  				
  				NSArray gvalue = (NSArray)bindexdic.objectForKey(names2nd[j]);
  				 
  				TitleOfLocal[inum]		= gvalue.objectAtIndex(0).toString();
  				TT[inum]				= names2nd[j].toString();
  				
  				inum++;
  			}//j
  		}//i
  		
  		// Trims the oversized TT to exactly inum entries so the adapter count matches the rows
  		// that were filled.
  		TitleOfArray= new String[inum];
  		for (int i = 0; i < inum; i++) {
			TitleOfArray[i] = TT[i];
		}

  	}
	
	
	
	//目前的設定項
	public void getConfig(){		
		// Rows that are absent leave the fields at their defaults (mode 0, font 15); a non-numeric
		// value for modeSwitch or var_FONT_SIZE throws NumberFormatException.
		String sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN ( 'modeSwitch' , 'SearchRange' , 'var_FONT_SIZE' )";
		database = DBhelper.getWritableDatabase();
		System.out.println( sql );
		Cursor cursor = database.rawQuery( sql , null );

		while( cursor.moveToNext() ){
			int nameColumn = cursor.getColumnIndex("FIELD_NAME");
			int dataColumn = cursor.getColumnIndex("FIELD_DATA");

			String FIELD_NAME = cursor.getString(nameColumn);
			String FIELD_DATA = cursor.getString(dataColumn);

			if( FIELD_NAME.equals( "modeSwitch" )){
				modeSwitch = FIELD_DATA;
				System.out.println("getConfig modeSwitch: " + FIELD_DATA);
				
				modeSwitchInt=Integer.valueOf(modeSwitch);				
			}						

			if( FIELD_NAME.equals( "SearchRange" )){
				SearchRange = FIELD_DATA;
				System.out.println("getConfig SearchRange: " + FIELD_DATA);
			}		
		
			if( FIELD_NAME.equals( "var_FONT_SIZE" )){
				var_FONT_SIZE= Integer.parseInt( FIELD_DATA  );
				System.out.println("getConfig var_FONT_SIZE: " + FIELD_DATA);
			}
			
			
		}		

		cursor.close();
		database.close();
		
	}
 		
	
	
	
	/**
	 * Writes an empty dictionary to the current mode's file; setting the adapter again redraws the
	 * rows, so every check icon is hidden.
	 */
	public void btn_reset(View view){
		
		BookSelectDict = new NSDictionary();

		String filePath="";
		if(modeSwitchInt==0){//BOOK
			filePath="BooksInfo.plist";
		}else{//GRP
			filePath="GroupInfo.plist";
		}		
		
		write_file( filePath , BookSelectDict.toXMLPropertyList().toString());

		str_SeleVars.setText("");
		mainListView.setAdapter(listAdapter);
	}
	
	
	/**
	 * Toggles between 0 and 1, stores the new mode, then reloads the list and the saved selection
	 * for that mode.
	 */
	public void modeSwitchClick(View view) throws ParserConfigurationException, ParseException, SAXException, PropertyListFormatException, IOException {
	
		
		if(modeSwitchInt==1){
			modeSwitchInt=0;		
		}else{
			modeSwitchInt=1;		
		}
		
		database = DBhelper.getWritableDatabase();
		writetoDB( database , "modeSwitch" , String.valueOf(modeSwitchInt) );
		

		
		initSearchMode();
		
		System.out.println("modeSwitchClick modeSwitchInt:" + modeSwitchInt);

	}
	
	
	public void initSearchMode(){
		
		// Clearing the selection first makes the mode's label show empty until the saved file is
		// read.
		BookSelectDict = new NSDictionary();
		
		String filePath="";
		
		if(modeSwitchInt==0){//BOOK
			btn_modeSwitch.setImageResource(R.mipmap.icon_book);
		
			this.get_BookArray();
			ShowRangeText00();
			filePath="BooksInfo.plist";
			
			
		}else{//GRP
			btn_modeSwitch.setImageResource(R.mipmap.icon_group);
		
			this.get_GroupArray();
			ShowRangeText01();
			filePath="GroupInfo.plist";
		}

		
		// Each mode keeps its own file, so switching back restores that mode's earlier selection.
		String strSearchRange=read_file( filePath );


		// If parsing throws, the empty dictionary set above is kept; if it returns null, the check
		// below replaces it.
		try {
			BookSelectDict = (NSDictionary)PropertyListParser.parse(strSearchRange.getBytes());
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
		
		

		if(modeSwitchInt==0){
			ShowRangeText00();
		}else{
			ShowRangeText01();
		}
		
		if(BookSelectDict==null){
			BookSelectDict = new NSDictionary();		   
		}
		//show list
		listAdapter = new MyCustomAdapter(this, R.layout.row_c01b, TitleOfArray);
		mainListView.setAdapter(listAdapter);

		
		
	}

	
	/**
	 * Joins characters 1 and 2 (substring(1,3)) of each selected key with commas, in allKeys
	 * order; for example, keys "X12a" and "Y07b" give "12,07". A key shorter than 3 characters
	 * would throw StringIndexOutOfBoundsException, and an empty selection gives "".
	 */
	public void ShowRangeText00(){		
		System.out.println("ShowRangeText00");
		
		if( BookSelectDict == null ) return ;
		
		String chin      ="";
		String [] intgrp = BookSelectDict.allKeys();
		if(intgrp.length>0){
			for (int i = 0; i < intgrp.length; i++) {
				if( i == 0 ){
					chin =  intgrp[i].substring(1,3);
				}else{	
					chin = chin + "," + intgrp[i].substring(1,3);
				}
							
			}
			
		}
		 
		str_SeleVars.setText( chin);
	}



	/**
	 * Same labelling as ShowRangeText00, used in group mode.
	 */
	public void ShowRangeText01(){		
		System.out.println("ShowRangeText01");
		if( BookSelectDict == null ) return ;
		
		String chin      ="";
		String [] intgrp = BookSelectDict.allKeys();
		if(intgrp.length>0){
			for (int i = 0; i < intgrp.length; i++) {
				if( i == 0 ){
					chin =  intgrp[i].substring(1,3);
				}else{	
					chin = chin + "," + intgrp[i].substring(1,3);
				}			
				
			}
			
		}
		 
		str_SeleVars.setText( chin);
	}
	
	
	
	
	public void btn_back(View view){
		finish();		
	}
	
	
	/**
	 * Opens C04LanguageConf with VERLANG_CONF set to "5" in its extras.
	 */
	public void btn_config(View view){
		Intent intent = new Intent();

		//參數
		Bundle bundle = new Bundle();
		bundle.putString("VERLANG_CONF", "5");
		
		//呼叫
		intent.setClass(s01range.this, C04LanguageConf.class);
		intent.putExtras(bundle);

		startActivity(intent);	
		
	}
	
	
	/**
	 * Rows are backed by TitleOfArray, and the outer activity's arrays decide each row's text and
	 * whether it can be selected.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }   

        @Override
        public boolean isEnabled(int position) {
        	// Rows whose section entry is null are headers and ignore taps.
        	return ( sectionOfposition[position] != null );
        }   
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Views are reused through the holder, so every branch below must set each property
            // again, or a recycled row keeps stale colours or icons.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.row_c01b, parent, false);
                
                holder = new ViewHolder();
                holder.labTXT= (TextView) convertView.findViewById(R.id.weekofday);
                holder.labCHT= (TextView) convertView.findViewById(R.id.textChina);
                holder.labImage = (ImageView) convertView.findViewById(R.id.icon);              
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }   
            
            // Header row: the text after the first four characters is split on " ### ", part 0
            // going to labCHT and part 1 to labTXT; for example, "abcdA ### B" shows A and B.
            if( sectionOfposition[position] == null ){
            
    
            	String [] TL = TitleOfArray[position].substring(4).split(" ### ");
            	
                holder.labTXT.setText(TL[1]);
                holder.labCHT.setText(TL[0]);
                
                holder.labTXT.setBackgroundColor(Color.parseColor("#c0c0c0"));
                holder.labCHT.setBackgroundColor(Color.parseColor("#c0c0c0"));
                
                holder.labTXT.setTextColor(Color.parseColor("#4169e1"));
                holder.labCHT.setTextColor(Color.parseColor("#4169e1"));
                
                
                holder.labImage.setVisibility(View.GONE);

            }else {
            	holder.labTXT.setText( TitleOfLocal[position] );
            	
            	// The first three characters are the number and index 3 is skipped; for example,
            	// "007 Name" shows "7.Name". Non-digits there throw NumberFormatException.
            	int iNum = Integer.parseInt( (String) TitleOfArray[position].subSequence(0,3) ); 
            	
            	holder.labCHT.setText( String.format("%d.",iNum ) + TitleOfArray[position].substring(4) );
            	
                holder.labCHT.setBackgroundColor(Color.parseColor("#000000"));
                holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));

                holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));
                
            }
            
            
            // For every selectable row, the colours are set again and the icon is visible only
            // when the row's title is a key in BookSelectDict, which keeps recycled views in step
            // with the selection.
            if( sectionOfposition[position] != null ){
            
            	holder.labCHT.setBackgroundColor(Color.parseColor("#000000"));
                holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
                holder.labImage.setBackgroundColor(Color.parseColor("#000000"));
                 
                holder.labCHT.setTextColor(Color.parseColor("#FFFFFF"));
                holder.labTXT.setTextColor(Color.parseColor("#FFFF00"));
                
                
                holder.labImage .setImageResource(R.mipmap.btn_book_add);
            	
            	if( BookSelectDict != null ){
            		if( BookSelectDict.objectForKey(TitleOfArray[position])!= null ){
            			holder.labImage.setVisibility(View.VISIBLE);
            		}else{
            			holder.labImage.setVisibility(View.INVISIBLE);
            		}
            	}else{
            		holder.labImage.setVisibility(View.INVISIBLE);
            	}
                
            	
            }// if( sectionOfposition[position] != null ){
            
            

            
            // setTextSize(float) takes scaled pixels, so the stored size 15 becomes 15sp for both
            // labels.
            float ffs  = var_FONT_SIZE * (float)(1.0);
            holder.labCHT.setTextSize(ffs);
            holder.labTXT.setTextSize(ffs);
            	
            return convertView;
        }//public View getView(int position, View convertView, ViewGroup parent) {
 
        
        
		
    }
        
    /**
     * Caches a row's three child views in the row's tag, so getView avoids findViewById on reused
     * rows.
     */
    public static class ViewHolder {
        public TextView labTXT;
        public TextView labCHT;
        public ImageView labImage;
    }
	


}//public class s01range extends Activity {
