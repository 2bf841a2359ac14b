/*
 * Shows the twelve months as a list, each row pairing a month title with a label string, and opens
 * d02menu for the chosen month. The clicked position is saved as d01position in the FIELDS table
 * of b02config.db. On each onStart it is reloaded together with the font size, and the list is
 * rebuilt so the saved row is highlighted and scrolled into view.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

public class d01menu extends ListActivity {
    
    private static final int dbVERSION = 1;
    /**
     * Sentinel value meaning no month has been clicked yet; onStart skips setSelection while
     * d01position still equals it.
     */
    private static final int unusePOSITION = 9999;
    private static final String dbDBNAME="b02config.db";

    // 變數, 主選單
    private String[] TitleOfArray=null;
    private String[] MonthOfArray=null;

    /**
     * Zero-based position of the last clicked month, compared directly with each row's position in
     * getView.
     */
    private int d01position = unusePOSITION;


    // 變數, 放 / 取/ 設定
    private DBOpenHelper helper = null;
    private SQLiteDatabase db = null;


    private int var_FONT_SIZE=15;


    // 當 ListView 被點選
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        //設定點選標號
        String sql;
        // 放
        db = helper.getWritableDatabase();

        // The saved value is the zero-based position, so clicking the first month stores "0".
        sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"
                +"d01position" +"' ,  '" + String.valueOf(position) + "' )";

        db.execSQL(sql);
        
        System.out.println("保存頁面點選記錄:" + sql);

        db.close();

        //開始 月份選單
        Intent intent = new Intent();



        intent.setClass(d01menu.this, d02menu.class);

        Bundle bundle = new Bundle();
        // d02menu receives the month as a one-based string: clicking position 0 passes "1" and
        // position 11 passes "12".
        bundle.putString( "d01position", String.valueOf(position + 1));
        // TitleSTR is the month title built in onCreate, for example "03 月 " for position 2.
        bundle.putString( "TitleSTR", TitleOfArray[position].toString());



                
        intent.putExtras(bundle);

        //開啟新的 Activity
        startActivity(intent);


    }
    

    // 覆寫 onCreate (Activity 建立)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("d01menu.java");
        
        // The custom title feature must be requested before setContentView, and the title layout
        // set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // 指定 layout
        setContentView(R.layout.d01menu );
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);



        // 取得顯示用日期
        String monthDay = (String) DateFormat.format("MM-dd",Calendar.getInstance().getTime());

        // 代換 TextView 中的文字
        TextView txtTitle = (TextView)findViewById( R.id.title_txt);
        // The title bar shows the app name followed by today's "MM-dd" date, for example
        // "(03-15)".
        txtTitle.setText(getText( R.string.app_name) + " (" + monthDay +")");




        // 取得 資料儲存的 helper
        helper = new DBOpenHelper(d01menu.this, dbDBNAME, null, dbVERSION);




        // Month numbers that form the first part of each row title; temp3 holds the label shown
        // after each of them.
        String[] temp1={ "01" ,"02" ,"03" ,"04" ,"05" ,"06","07" ,"08" ,"09" ,"10" ,"11" ,"12"};



        // Twelve label strings, one per month, appended after the month title in each row.
        String[] temp3={ "創)1-出)26; 太)1-太)20" 
                        ,"出)27-民)19; 太)21-可)6"
                        ,"民)20-士)12; 可)7-路)6"
                        ,"士)13-王上)9; 路)6-路)21"
                        ,"王上)10-代下)14; 路)21-約)12"
                        ,"代下)15-伯)19; 約)12-徒)10"
                        ,"伯)20-詩)56; 徒)10-羅)3"
                        ,"詩)57-詩)134; 羅)4-林前)11"
                        ,"詩)135-賽)10; 林前)12-弗)3"
                        ,"賽)11-耶)23; 弗)4-提多)1"
                        ,"耶)24-結)39; 提多)2-彼後)2"
                        ,"結)40-瑪)4; 彼後)3-啟)22"
                                              };



        
        // Both arrays are indexed by row position 0 to 11, and getView reads them by the same
        // index.
        MonthOfArray= new String[12];
        TitleOfArray = new String[12];

        
        for (int i=0; i<12; i++){
            TitleOfArray[i]=temp1[i]  + " 月 " ;
            MonthOfArray[i]=temp3[i];
        }
        

        //顯示 List
        MyCustomAdapter adapter = new MyCustomAdapter( d01menu.this, R.layout.row01a, TitleOfArray );

        // 填入選單
        setListAdapter(adapter); 

    }


    // 選單資料
    public boolean onCreateOptionsMenu(Menu menu){
        // Item ids 0 and 1 are the ids switched on in onOptionsItemSelected.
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
                intent.setClass(d01menu.this, b01about.class);
                startActivity(intent);
                break;
            case 1:
                intent.setClass(d01menu.this, b02config.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }



    // 覆寫 onStart (Activity 開始)
    @Override
    protected void onStart() {
        // The adapter is built again after getConfig, because the highlight and text size depend
        // on the d01position and var_FONT_SIZE values loaded here.
        super.onStart();

        // 取得設定值
        getConfig();

 
        //顯示 List
        MyCustomAdapter adapter = new MyCustomAdapter( d01menu.this, R.layout.row01a, TitleOfArray );

        // 填入選單
        setListAdapter(adapter); 
        
        // 更新畫面
        System.out.println( "onStart()，d01position" + String.valueOf(d01position ));
        // Worked example: a saved position of 4 selects row 3, one above it, while 0 selects row 0
        // so the index never goes negative.
        if (d01position<unusePOSITION ){
            if (d01position>0){
                setSelection(d01position-1);  //回復時，移到第 position個 (0 base)
            }
            else{
                setSelection(d01position);
            }
        }


    }



    // 取得設定值
    public void getConfig(){

        // 搜尋語法
        String query="SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
                           "( 'd01position' , 'var_FONT_SIZE' )"               ;

        // 建立或開啟資料庫
        db = helper.getWritableDatabase();

        // 判斷是否開啟
        if(db.isOpen()){
            // 執行搜尋
            Cursor cursor = db.rawQuery( query , null );
            // Only the d01position and var_FONT_SIZE rows are read; if a name has no saved row,
            // its field keeps its default value.
            while(cursor.moveToNext()){

                // 取得資料 
                int idxName = cursor.getColumnIndex( "FIELD_NAME" );
                int idxData = cursor.getColumnIndex( "FIELD_DATA" );

                // 取得欄位內容 
                String name = cursor.getString( idxName );
                String data = cursor.getString( idxData );

                // 根據內容名稱套入資料
              
                if(name.equals("d01position")){
                    // Stored as text, so parseInt expects a decimal string such as "4".
                    d01position = Integer.parseInt(data);
                    System.out.println("getConfig (d01) d01position: " + data );
                }

                if(name.equals("var_FONT_SIZE"    )){
                    var_FONT_SIZE    = Integer.parseInt(data);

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
    public class MyCustomAdapter extends ArrayAdapter<String> {
        /**
         * The String array passed in is the same TitleOfArray that getView reads by position.
         */
        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }
     
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A row is inflated only when no recycled view is available; otherwise the cached
                // ViewHolder is taken from the tag.
                convertView = getLayoutInflater().inflate(R.layout.row01b, parent, false);
     
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.weekofday);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
     

            // Each row's text is the month title, a space, then that month's label from
            // MonthOfArray.
            holder.textView.setText(TitleOfArray[position] + " " + MonthOfArray[position]);
            // Text is 80% of the configured size, cut to an int: 15 gives 12, and 17 gives 13.6,
            // which becomes 13.
            holder.textView.setTextSize( (int)(0.8*var_FONT_SIZE) );


            // 依不同狀況，指定字 或背景顏色
               if( position == d01position){
                   
                       //更新列底色
                       holder.textView.setBackgroundColor( Color.parseColor("#0282EF") );
                       // Colours are set in both branches, so a recycled view never keeps another
                       // row's highlight.
                       holder.textView.setTextColor( Color.parseColor("#FFFFFF") );
                       holder.icon.setBackgroundColor( Color.parseColor("#0282EF") );
                       convertView.setBackgroundColor( Color.parseColor("#0282EF") );

               } else{


                   holder.textView.setBackgroundColor( Color.parseColor("#000000") );
                   holder.textView.setTextColor( Color.parseColor("#FFFFFF") );
                   holder.icon.setBackgroundColor( Color.parseColor("#000000") );
                   convertView.setBackgroundColor( Color.parseColor("#000000") );

               }


            return convertView;
        }

//設定所有item是沒有禁止狀態的，以達成變色及選取效果
      @Override
      public boolean isEnabled(int position) {
          // Every row stays enabled so that it can be clicked and highlighted.
          return true;
      }

     
 }
     
 /**
  * Caches one row's text and icon views as the row's tag.
  */
 public static class ViewHolder {
        TextView textView;
        ImageView icon;
    }


    // 觸發 (返回)
    public void btn_back(View view) {
        // 關閉 Activity
        finish();
    }

 
    //進入 b02config.java
    public void btn_config(View view) {

        // Opens the same settings screen as options item 1.
        Intent intent = new Intent();
        intent.setClass(d01menu.this, b02config.class);
        startActivity(intent);
    }


 
}
