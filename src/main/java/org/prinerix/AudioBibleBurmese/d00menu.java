/*
 * Shows the app's main menu as a list built from the bundled plist tra_menu_01.plist and opens a
 * different screen for each row position. The row last clicked, the font size and the text/audio
 * mode are kept as name/value rows in the FIELDS table of b02config.db, and getConfig reads them
 * back each time the list is shown. The daily reading row picks the day's entry from a monthly
 * plist and copies it to a private file for the player. It also saves the playback title and
 * index, then opens either the text screen or the player. The date buttons move the acc_date
 * offset, and showList redraws the dated rows from it.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class d00menu extends ListActivity {
    
    private static final int dbVERSION = 1;
    /**
     * Sentinel position that no list row can have, so no row is highlighted until a click has been
     * saved.
     */
    private static final int unusePOSITION = 9999;
    private static final String dbDBNAME="b02config.db";

    // 變數, 主選單
    private String[] TitleOfArray=null;
    /**
     * Zero-based position of the last clicked row, loaded from FIELDS by getConfig; the adapter
     * compares it with each row's position to pick the highlight colours.
     */
    private int d00position = unusePOSITION;


    // 變數, 放 / 取/ 設定
    private DBOpenHelper helper = null;
    private SQLiteDatabase db = null;

    // 日期回推天數, 今天 - acc_date 天為月日
    private int acc_date=0;
    /**
     * Both paths point to the app's internal files directory; store_extsd_path read from the
     * database is only printed and never overrides this value.
     */
    private String MEDIA_PATH;
    private String store_extsd_path;

    private int var_FONT_SIZE=15;
    private ImageButton btn_text_play=null;
    /**
     * 1 sends the daily reading to the text screen and 0 sends it to the player; it is toggled by
     * btn_text_play, reloaded by getConfig and forced back to 0 by purchase_check.
     */
    private int var_text_play=0;

    // 當 ListView 被點選
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        //設定點選標號
        String sql;
        // 放
        db = helper.getWritableDatabase();

        // INSERT OR REPLACE keeps a single row per FIELD_NAME, so each click overwrites the
        // previous saved position rather than adding a new row.
        sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"
                +"d00position" +"' ,  '" + String.valueOf(position) + "' )";

        db.execSQL(sql);
        
        System.out.println( sql);


        // The database is closed after every write, and each method reopens it through helper
        // before use.
        db.close();

        //開始 主選單
        Intent intent = new Intent();
        //聖經章節
        if (position==0){
            intent.setClass(d00menu.this, c01menu.class);

        }

        if (position==1){
            intent.setClass(d00menu.this, d01menu.class);

        }

        if (position==20001){
            intent.setClass(d00menu.this, E01menu.class);

        }

        //每天一讀
        if (position==2){

            // Worked example: with acc_date 0 on the 15th of March, todayDM is "03-15", so DM1 is
            // "03", DM2 is "15", the file is tra_daily_03.plist, and the 15th key of the root
            // dictionary's allKeys() selects that day's array.
            String todayDM= getToday(acc_date);

            String DM1=todayDM.substring(0, 2);
            String DM2=todayDM.substring(3, 5);
            String fileName = "tra_daily_"+  String.format("%02d",Integer.parseInt(DM1)) + ".plist";
            System.out.println(fileName);

            NSDictionary root = null;
            try {
                // The monthly plist's root is a dictionary whose keys are indexed by day of month;
                // each value is the array of entries for that day.
                root = (NSDictionary) PropertyListParser.parse(getAssets().open(fileName));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext() ,"讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
            }

            // dict中的Key名稱
            String[] keys = root.allKeys();

            // 取出節點的內容
            NSArray bookInfo = (NSArray) root.objectForKey(keys[Integer.parseInt(DM2)-1]);

            //創 A01toA02.plist, 給 b03player 使用
            String A01toA02_plist=getString( R.string.a01toa02_plist );

            // The selected day's array is written as an XML property list to the private file
            // named by R.string.a01toa02_plist, replacing whatever the previous selection left
            // there.
            try {
                OutputStream os1;
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
                    os1 = openFileOutput( A01toA02_plist, Context.MODE_PRIVATE);
                }
                else{
                    os1 = openFileOutput( A01toA02_plist, MODE_PRIVATE);
                }
                os1.write( bookInfo.toXMLPropertyList().getBytes());
                os1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            db = helper.getWritableDatabase();

            // PlayTitleSTR records the day's dictionary key, and PlayIndexID is reset to 0 so
            // playback of the new selection starts with its first entry.
            sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"
                    +"PlayTitleSTR" +"' ,  '" +  keys[Integer.parseInt(DM2)-1] + "' )";
            db.execSQL(sql);
            
	        System.out.println( sql);

            String n1 = "PlayIndexID";
            String s1 = "0";

            sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"
                    + n1 +"' ,  '" + s1 + "' )";
            db.execSQL(sql);
	        System.out.println( sql);

            db.close();

            // 停止 播放
            stopService( new Intent(d00menu.this, b05PlayService.class));



            // In text mode the first entry's fields go straight to b04ShowText. Element 0 loses
            // its first four characters to form CHAP_NAME, element 3 becomes CHAP_VERS, and the
            // whole day array travels as XML under the key PlayIndexID inside OutDict.
            if(var_text_play==1){
                Intent intent1 = new Intent();
                intent1.setClass(d00menu.this, b04ShowText.class);


                NSArray CHAP_inf = (NSArray) bookInfo.objectAtIndex(0);
                NSDictionary CHAPnv = new NSDictionary();
                CHAPnv.put("PlayIndexID", bookInfo);
                String CHAP_NAME=CHAP_inf.objectAtIndex(0).toString().substring(4);
                String CHAP_VERS=CHAP_inf.objectAtIndex(3).toString();

                Bundle bundle = new Bundle();

                bundle.putString("CHAP_NAME", CHAP_NAME);
                bundle.putString("CHAP_VERS", CHAP_VERS);
                bundle.putInt("PlayIndexID", Integer.valueOf(0));
                bundle.putString("OutDict", CHAPnv.toXMLPropertyList().toString());
                intent1.putExtras(bundle);

                startActivity(intent1);
                // Returning here skips the shared startActivity at the end, which would otherwise
                // launch the intent a second time.
                return;
            }

            else{

                // In audio mode the shared intent is pointed at the player, which reads the file
                // and FIELDS values written above.
                intent.setClass(d00menu.this, b03player.class);
            }


        }


        //搜尋經文
        if (position==3){
            intent.setClass(d00menu.this, s00search.class);
        }

        //經文書籤
        if (position==4){
            intent.setClass(d00menu.this, a04book.class);
        }

        //記事本
        if (position==5){
            intent.setClass(d00menu.this, B10note.class);
        }


        if (position==70){
            intent.setClass(d00menu.this, c10menu.class);
        }

        
         // 觀看 YouTube
        if (position==80){
            // This row replaces the intent with an ACTION_VIEW intent for a web address, so the
            // system chooses which app opens it.
            intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.youtube.com/watch?v=tfkyweLr4G0") );
        }

        //更多應用程式
        if (position==6){

        
            intent.setClass(d00menu.this, D04moreapps.class);
        }


         // 觀看 YouTube
        if (position==7){

            // Same as the row at position 80: a VIEW intent on a web address handled by whatever
            // app the system selects.
            intent = new Intent("android.intent.action.VIEW", Uri.parse("https://youtu.be/0mWFLxITxe4") );
        }

        if (position==100){
			   intent.setClass(d00menu.this, d03webpage.class);  

        }
        



        //開始新的 Activity
        startActivity(intent);


    }

    /**
     * Returns the "MM-dd" date that lies the given number of days before now; a negative argument
     * gives a future date.
     */
    public String getToday(int days)
    {
        SimpleDateFormat formatter = new SimpleDateFormat( "MM-dd" );
        // One day is 86,400,000 ms, so with an argument of 2 the value subtracted is 172,800,000
        // ms and the result is the date two days ago.
        long i=1000L*60*60*24*days; //  i=1000ms*60s*60m*24h==1days
        long now = System.currentTimeMillis();
        now = now - i;
        Date date=new Date(now);
        return formatter.format(date);
    }
    

    // 覆寫 onCreate (Activity 建立)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // 應用程式內部儲存空間
        MEDIA_PATH  = this.getFilesDir().getPath();
        store_extsd_path  = MEDIA_PATH;    

        System.out.println("d00menu.java");
        
        // The custom title feature must be requested before setContentView, and setFeatureInt must
        // come after it, or the custom title layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // 指定 layout
        setContentView(R.layout.d00menu );

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_date);



        btn_text_play = (ImageButton) findViewById(R.id.btn_text_play);





        // 取得 資料儲存的 helper
        helper = new DBOpenHelper(d00menu.this, dbDBNAME, null, dbVERSION);

    }


    // 選單資料
    public boolean onCreateOptionsMenu(Menu menu){
        // Item ids 0 and 1 here are the ids switched on in onOptionsItemSelected.
        menu.add(0, 0,  0, getText( R.string.str_about ) );
        menu.add(0, 1,  1, getText( R.string.str_setting ) );
        return super.onCreateOptionsMenu(menu);
    }

    // 選單事件
    public boolean onOptionsItemSelected(MenuItem item) {
        //開啟新的  Activity
        Intent intent = new Intent();

        switch (item.getItemId()) {
            case 0:
                intent.setClass(d00menu.this, b01about.class);
                startActivity(intent);
                break;
            case 1:
                intent.setClass(d00menu.this, b02config.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }



    // 覆寫 onStart (Activity 開始)
    @Override
    protected void onStart() {
        // getConfig runs first so that var_text_play is loaded before the button icon is chosen;
        // showList reloads it anyway before building the adapter.
        super.onStart();

        // 取得設定值
        getConfig();


        // 顯示選單
        showList();

        if(var_text_play==1){
            btn_text_play.setImageResource(R.mipmap.icon_sw_text);
        }
        else{
            btn_text_play.setImageResource(R.mipmap.icon_sw_play);
        }




        // Runs last, so a missing purchase can still reset var_text_play after the icon above has
        // been set.
        purchase_check();

    }


    /**
     * Builds an MD5 signature from the device's ANDROID_ID plus DCSTools.SKU_PREMIUM and compares
     * it with b03player.isBuyTEXT, after b03player.purchase_info has been given the files
     * directory. A mismatch forces text mode off and saves var_text_play as 0 in FIELDS.
     */
    public void purchase_check(){
        //確認是否已購買 
        b03player.purchase_info(getFilesDir().getPath());
        String signature = DCSTools.getMD5(( Settings.Secure.getString(d00menu.this.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID) + DCSTools.SKU_PREMIUM).getBytes());            

        if (!b03player.isBuyTEXT.equals(signature)){
            //沒有購買
            btn_text_play.setVisibility(View.INVISIBLE);
            var_text_play=0;
            //經文播放設定

                String sql;
                db = helper.getWritableDatabase();
                sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"
                +"var_text_play" +"' ,  '" +  "0" + "' )";
                db.execSQL(sql);    
                System.out.println("保存頁面點選記錄:" + sql);
                db.close();   





        }
        else{
            //已購買
            btn_text_play.setVisibility(View.VISIBLE);
        }   

        
    }


    // 顯示選單
    public void showList() {



        // monthDay is always the real current date, while todayDM moves with acc_date; row 1 shows
        // the former and row 2 the latter.
        String monthDay = (String) DateFormat.format("MM-dd",Calendar.getInstance().getTime());
        String todayDM= getToday(acc_date);


        NSArray bookInfo = null;

        try {
            String fileName = "tra_menu_01.plist";

            if(Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)){
                // 簡體中文仍使用同一檔案
            }
            // The menu plist is an array of arrays; each inner array's element 0 is the row title
            // and element 1 is its secondary text.
            bookInfo = (NSArray) PropertyListParser.parse(getAssets().open(fileName));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext() ,"讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
        }

        //創 ListView
        ArrayList<rowdata> rowitem= new ArrayList<rowdata>();



        //讀章名
        for (int i=0; i<bookInfo.count(); i++){
            NSArray BookDic = (NSArray) bookInfo.objectAtIndex(i);

            String line = BookDic.objectAtIndex(0).toString();




            // Worked example: with acc_date 1 on 03-15, row 1 reads "<title> 03-15" and row 2
            // reads "<title> 03-14".
            if (i==1 ) {
                line = line + " " + monthDay;
            }
            if (i==2) {
                line = line + " " + todayDM;
            }



            rowitem.add( new rowdata(
                    line
                    , BookDic.objectAtIndex(1).toString()
                ) );
        }

            

        // 取得標題並輸出
        TitleOfArray = new String[bookInfo.count() ];
        // For rows 1 and 2, the whole inner array's string form is used as the format pattern,
        // with the date as the argument.
        for (int i=0; i<bookInfo.count(); i++){
            if (i==1 || i==2) {
                    if (i==1) {
                        TitleOfArray[i] = String.format(bookInfo.objectAtIndex(i).toString() , monthDay);
                    }
                    if (i==2) {
                        TitleOfArray[i] = String.format(bookInfo.objectAtIndex(i).toString() , todayDM);
                    }
                
            }else{
                TitleOfArray[i] = bookInfo.objectAtIndex(i).toString();
            }

        }
 

        // 填入選單
        getConfig();
        // getConfig is called again here so that d00position and var_FONT_SIZE are current when
        // the adapter draws its rows.
        MyCustomAdapter adapter = new MyCustomAdapter( d00menu.this, R.layout.row01a, rowitem);
        // After the adapter is set, the list is positioned at d00position-1, one row above the
        // saved click.
        setListAdapter( adapter );
        
        // 更新畫面
        System.out.println( "onStart()，d00position" + String.valueOf(d00position ));


        // 回復位置
        setSelection(d00position-1);
        
        
    }


    // 取得設定值
    public void getConfig(){


        // 搜尋語法
        String query="SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
                           "( 'd00position' , 'var_FONT_SIZE' , " +
                                "'var_text_play' , 'store_extsd_path' )"               ;

        // 建立或開啟資料庫
        db = helper.getWritableDatabase();

        // 判斷是否開啟
        if(db.isOpen()){
            // 執行搜尋
            Cursor cursor = db.rawQuery( query , null );
            // Each FIELDS row is a name/value pair. Only the four names in the IN list are
            // returned, and names with no saved row leave their field at its default value.
            while(cursor.moveToNext()){

                // 取得資料 
                int idxName = cursor.getColumnIndex( "FIELD_NAME" );
                int idxData = cursor.getColumnIndex( "FIELD_DATA" );

                // 取得欄位內容 
                String name = cursor.getString( idxName );
                String data = cursor.getString( idxData );

                // 根據內容名稱套入資料

                if(name.equals("d00position")){
                    // Values are stored as text and parsed with Integer.parseInt, so each must
                    // hold a decimal integer.
                    d00position = Integer.parseInt(data);
                    System.out.println("getConfig (d01) d00position: " + data );
                }

                if(name.equals("var_FONT_SIZE"    )){
                    var_FONT_SIZE    = Integer.parseInt(data);

                }

                if(name.equals("var_text_play"    )){
                    var_text_play    = Integer.parseInt(data);
                }

                // store_extsd_path is only printed; the field of the same name keeps the value set
                // in onCreate.
                if(name.equals("store_extsd_path" )){
                    System.out.println("getConfig (b03) store_extsd_path: " + data );
                }

            }
            // 關閉 cursor
            cursor.close();
            // 關閉資料庫
            db.close();
        } else {
            System.out.println( "讀取失敗，getConfig");
        }
    }


    // ListView 的 CustomAdapter
    public class MyCustomAdapter extends ArrayAdapter<rowdata> {


        /**
         * mResource and mContext are stored, but getView inflates R.layout.row_c01b and uses the
         * activity's inflater instead.
         */
        private int mResource;
        private Context mContext;

        public MyCustomAdapter(Context contextIn , int resourceIn , ArrayList<rowdata> objects){
            super(contextIn , resourceIn , objects);       	
            this.mContext = contextIn;
            this.mResource = resourceIn;
        }

        /**
         * Rows are recycled through convertView: a ViewHolder is created once per inflated row and
         * stored as its tag, so later calls skip findViewById.
         */
        @Override
        public View getView(int position , View convertView , ViewGroup parent) {
            
            // 取出 一列資料
            String WeekofDayDate = getItem(position).getTitle();
            String CHTstr = getItem(position).getInfotext();

            ViewHolder holder = null;

            //取得一列的 row
            if( convertView == null ){
                // 從 XML 中 inflate() 一個 row
                convertView = getLayoutInflater().inflate(R.layout.row_c01b, parent, false );

                //設定 ViewHolder 內容
                holder = new ViewHolder();
                holder.labTXT = (TextView) convertView.findViewById(R.id.weekofday);
                holder.labCHT = (TextView) convertView.findViewById(R.id.textChina); 

                holder.labImage = (ImageView) convertView.findViewById(R.id.icon); 

                convertView.setTag(holder);
            } else {
                // 直接從 convertView 中取出 ViewHolder
                holder = (ViewHolder) convertView.getTag();
            }

  
           // Every row sets both colour sets explicitly, because a recycled view may still carry
           // the highlight colours from another position.
           if( position == d00position){

               // 依不同狀況，指定字 或背景顏色
               holder.labTXT.setBackgroundColor( Color.parseColor("#0282EF") );

               holder.labTXT.setTextColor( Color.parseColor("#FFFFFF") );
               convertView.setBackgroundColor( Color.parseColor("#0282EF") );
               holder.labImage.setBackgroundColor( Color.parseColor("#0282EF") );

           } else {

               // 依不同狀況，指定字 或背景顏色
               holder.labTXT.setBackgroundColor( Color.parseColor("#000000") );
               holder.labTXT.setTextColor( Color.parseColor("#FFFFFF") );
               convertView.setBackgroundColor( Color.parseColor("#000000") );
               holder.labImage.setBackgroundColor( Color.parseColor("#000000") );


           }



            
            // The title goes into labCHT and the secondary text into labTXT; both use the
            // configured font size.
            holder.labTXT.setTextSize( var_FONT_SIZE );
            holder.labTXT.setText( CHTstr );



            holder.labCHT.setTextSize( var_FONT_SIZE);
            holder.labCHT.setText( WeekofDayDate );
            // Set after the colour branch, so labTXT always ends up yellow, overriding the white
            // set above.
            holder.labTXT.setTextColor( Color.parseColor("#FFFF00") );

            return convertView;          
        }

            /**
             * Every row stays enabled so that clicks reach onListItemClick.
             */
            @Override
            public boolean isEnabled(int position) {
                        return true;
            }
    }


    // item 資料結構內容
    public class rowdata {
        /**
         * One list row: title is element 0 of a menu entry, with any date appended, and infotext
         * is element 1.
         */
        private String title;
        private String infotext;

        public rowdata(String title , String infotext){
            this.title = title;
            this.infotext = infotext;
        }

        public void setTitle( String Title ){
            this.title = Title;
        }

        public void setInfotext( String infotext ){
            this.infotext = infotext;
        }

        public String getTitle() {
            return this.title;
        }

        public String getInfotext() {
            return this.infotext;
        }
    }




    // ViewHolder 初始化
    public static class ViewHolder {
        /**
         * Views of one inflated row, cached as the row's tag by MyCustomAdapter.getView.
         */
        public TextView labTXT;
        public TextView labCHT;
        public ImageView labImage;

    }


    // 觸發 (返回)
    public void btn_back(View view) {
        // 關閉 Activity
        finish();
    }

 

    // 觸發 (前一天)
    public void btn_date_pre(View view) {
        // Raising acc_date moves the dated rows one day back, because getToday subtracts acc_date
        // days.
        System.out.println("btn_date_pre");
        // 當 pre 被點擊

        acc_date++;
        showList();
 
    }

    // 觸發 (後一天)
    public void btn_date_nex(View view) {
        // Lowering acc_date moves the dated rows one day forward; below zero it shows future
        // dates.
        System.out.println("btn_date_nex");
        // 當 next 被點擊
        
        acc_date = acc_date - 1; 

        showList();


    }

    // 觸發 (回到今天)
    public void btn_date_rst(View view) {
        // Zero makes getToday return the current date again.
        System.out.println("btn_date_rst");
        // 當 reset 被點擊
        
        acc_date=0;
        showList();


    }


    //進入 b02config.java
    public void btn_config(View view) {

        // Opens the same settings screen as options item 1.
        Intent intent = new Intent();
        intent.setClass(d00menu.this, b02config.class);
        startActivity(intent);
    }



    // 經文文字播放
    public void btn_text_play(View view) {

        // Switching to text mode also stops the playback service, so audio does not keep running.
        if(var_text_play==0){
            btn_text_play.setImageResource(R.mipmap.icon_sw_text);
            var_text_play=1;

            stopService( new Intent(d00menu.this, b05PlayService.class));

        }
        else{
            btn_text_play.setImageResource(R.mipmap.icon_sw_play);
            var_text_play=0;
        }



        //經文文字播放設定 var_text_play
        String sql;

        // 放
        db = helper.getWritableDatabase();

        // The new mode is saved so that getConfig restores it on the next onStart and the daily
        // reading row follows it.
        sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"
                +"var_text_play" +"' ,  '" + String.valueOf(var_text_play) + "' )";
        db.execSQL(sql);


         System.out.println( sql);



        db.close();
        
        

 
    }


 
}
