/*
 * Lets the user pick a text color scheme from a plist of style entries and saves the chosen row in
 * the FIELDS table of the configuration database. onCreate parses the bundled StyleConf.plist into
 * rootDict and copies its keys into TitleOfArray. onStart reloads the saved position and font size
 * through getConfig and binds the adapter. Each row is painted from the two colors of its entry. A
 * row tap writes the choice under a language-specific key and as c05position, then closes the
 * screen.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.util.Locale;

/*  挑選字型樣式。
*/
public class C05StyleConf extends ListActivity {
    /**
     * Size of sectionOfposition and also the "nothing chosen" marker. c05position starts at this
     * value, so no row shows the bookmark icon and onStart does not scroll until getConfig finds a
     * stored value.
     */
    private static final int NONEGRP = 3000;                    // 分段陣列大小，亦為未選取時的位置值
    // ******************************************************************
    private static final String dbDBNAME = "b02config.db" ;     // 使用資料庫 b02config.db
    private static final int dbVERSION = 1;                     // 資料庫版本
    private DBOpenHelper DBhelper = null;                       // 設定檔資料庫
    private SQLiteDatabase db = null;                           // 設定檔資料庫
    // ******************************************************************
    private NSDictionary rootDict = null;                       // 全域變數，plist 文字檔資料到這 Dictionary 裡。
    /**
     * Reused by getView for whichever row it is drawing, so it only ever holds the entry of the
     * last row painted.
     */
    private NSArray oneArray = null;                            // 全域變數，字典中的一個陣列
    private String[] names1ST = null;                           // 全域變數，一維陣列
    private String[] TitleOfArray = null;                       // 全域變數，用來當作列表的 Title
    private String[] sectionOfposition = new String[NONEGRP];   // 分段位置陣列
    private int c05position = NONEGRP;                          // 紀錄上次c05執行的位置 。

    private int var_FONT_SIZE = 15;                             // 預設字型大小
    /**
     * Replaced in onCreate by the VERLANG_CONF intent extra; it forms the FONTSTYLE_ key under
     * which the choice is saved and read back.
     */
    private String VERLANG_CONF = "1";                          // 語系版本代碼。預設1
    // This class encapsulates the views for a row in the list.
    public static class ViewHolder {
        public TextView textView;
        public ImageView labImage;
    }
    // This is an Adapter being used in this example.
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }
        /**
         * Rows are recycled: a view is inflated and given a holder only when convertView is null.
         * The entry for the row's key must be an array whose item 0 is the text color and item 1
         * the background, both in a form Color.parseColor accepts. The label is the one-based
         * number padded to two digits, followed by the demo string, so position 4 reads "05." and
         * then the demo text.
         */
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
        
            ViewHolder holder=null;         // 可自訂資料型態名稱
            if (convertView == null) {
                convertView=getLayoutInflater().inflate(R.layout.row01b,parent,false);
                holder = new ViewHolder();                  //可自訂資料型態名稱
                holder.textView = (TextView)convertView.findViewById(R.id.weekofday);
                holder.labImage = (ImageView)convertView.findViewById(R.id.icon);
                
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setSingleLine(true);                //設定顯示一列，再顯示文字為...
            oneArray = (NSArray)rootDict.objectForKey(TitleOfArray[position]);
            // 陣列第0項為字體顏色，第1項為背景顏色
            String strFontLetter = oneArray.objectAtIndex(0).toString();
            String strBackLetter = oneArray.objectAtIndex(1).toString();
            holder.textView.setTextSize(var_FONT_SIZE);
            holder.textView.setBackgroundColor(Color.parseColor(strBackLetter));     //設定背景顏色
            holder.textView.setTextColor(Color.parseColor(strFontLetter));           //設定字體顏色
            
            holder.labImage.setBackgroundColor(Color.parseColor(strBackLetter));     //設定圖示背景顏色
            // Only the row equal to c05position shows the bookmark icon. Every other row hides it,
            // and both branches are needed because a recycled view keeps its last image and
            // visibility.
            if(c05position == position){                                    //依點選狀態，設定圖片
                holder.labImage.setImageResource(R.mipmap.btn_bookmark_add);
                holder.labImage.setVisibility(View.VISIBLE);
            }else{
                holder.labImage.setImageResource(R.mipmap.btn_none);
                holder.labImage.setVisibility(View.INVISIBLE);
            }
            String strMenuNO = String.format("%02d.", position+1 );
            holder.textView.setText(strMenuNO + C05StyleConf.this.getString(R.string.str_font_demo));
            return(convertView);
        }
        public boolean isEnabled(int position) {
            return true;
        }
    }
    // 儲存選取的樣式位置後結束
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        // Both writes rely on FIELD_NAME being the table's primary key, so INSERT OR REPLACE
        // overwrites the earlier value instead of adding a row. With VERLANG_CONF "1", the first
        // write stores FONTSTYLE_1 = position; the second stores the same position as c05position.
        String VERLANG_CODE = "FONTSTYLE_" + VERLANG_CONF;         // FONTSTYLE_1
        String strSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( ?" + " ,  " + "'" + String.valueOf(position) + "' )" ;
        System.out.println(strSQL);
        // The database opened here is closed before finish, so nothing stays open after the screen
        // goes away.
        db = DBhelper.getWritableDatabase();                                    //開啟讀寫資料庫
        db.execSQL(strSQL, new Object[]{VERLANG_CODE});
        // ******************************************************************
        strSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'c05position'" + " ,  " + "'" + String.valueOf(position) + "' )" ;
        System.out.println(strSQL);
        db.execSQL(strSQL);
        db.close();
        this.finish();
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("C05StyleConf.java");
        // The custom title feature has to be requested before setContentView; Android refuses the
        // request once content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        // 設定自訂標題
        setContentView(R.layout.c05styleconf);                     // 設定框架檔
        // ---ListView layout 自訂標題 ---------------------------------------------------
        getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);    // 框架檔自訂標題
        // ---database helper -----------------------------------------------------
        DBhelper = new DBOpenHelper(this , dbDBNAME , null , dbVERSION);        // 開啟資料庫 (物件,名稱,..,版本)
        Intent ptintent = getIntent();
        Bundle bundle = ptintent.getExtras();
        // The caller must start this screen with extras holding VERLANG_CONF; getExtras returns
        // null when there are none, and this line then throws.
        VERLANG_CONF = bundle.getString("VERLANG_CONF") ;
        try {
            AssetManager assetManager = getAssets();
            
            Locale currentLocale = Locale.getDefault();
            if( currentLocale.equals(Locale.SIMPLIFIED_CHINESE) ){
                rootDict = (NSDictionary)PropertyListParser.parse(assetManager.open("bibledb/" + "StyleConf.plist"  ));
            }else{
                rootDict = (NSDictionary)PropertyListParser.parse(assetManager.open("bibledb/" + "StyleConf.plist"  ));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),"讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
        }
        // Every key is copied, because hIndex advances together with rIndex. TitleOfArray
        // therefore has the same length and order as the array from allKeys. sectionOfposition has
        // only NONEGRP slots, so the loop assumes there are no more keys than that.
        names1ST = rootDict.allKeys();
        String[] strs = new String[names1ST.length];
        int hIndex = 0;
        int rIndex = 0;
        while (rIndex < names1ST.length){
            sectionOfposition[rIndex] = null;                   // 先清空 sectionOfposition 陣列
            strs[hIndex] = names1ST[rIndex];
            rIndex += 1;
            hIndex += 1;
        }
        //Resize the array data 經濾後的分段陣列
        TitleOfArray = new String[hIndex];
        for(int i =0; i <hIndex ; i++){
            TitleOfArray[i] = strs[i];
        }
    }
    
    protected void onStart() {                                    //重新捲動設定
        super.onStart();
        getConfig();
        MyCustomAdapter adapter = new MyCustomAdapter(this,R.layout.row01a,TitleOfArray) ; //提供給自訂內部類別
        setListAdapter(adapter); 
        // getConfig runs on every start, so a font size changed on another screen shows on return.
        // Scrolling targets the row above the saved one so the chosen row is not pinned to the top
        // edge: a saved 5 calls setSelection(4), a saved 0 stays at 0, and NONEGRP skips
        // scrolling.
        if (c05position < NONEGRP){                             //選擇位置
            if (c05position > 0){
                setSelection( c05position - 1);           // 選擇與捲動到指定的地方
            }else{
                setSelection(c05position);                // 選擇與捲動到指定的地方
            }
        }
    }
    /**
     * Reads both settings in one query; the style key is bound as a parameter and the font-size
     * name is written inline. A missing row leaves the default (15 or NONEGRP) unchanged. A stored
     * value that is not an integer makes parseInt throw.
     */
    public void getConfig(){
        String VERLANG_CODE = "FONTSTYLE_" + VERLANG_CONF;         // FONTSTYLE_1
        String strGetField = "var_FONT_SIZE";
        String strSQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
            "( ? , '" + strGetField + "' )" ;
        db = DBhelper.getWritableDatabase();                                    //開啟讀寫資料庫
        if(!db.isOpen()) {
            System.out.println("讀取失敗，getConfig");
            return ;
        }
        Cursor cursor = db.rawQuery(strSQL, new String[]{VERLANG_CODE});
        while (cursor.moveToNext()){
            int FIELD_NAME_index = cursor.getColumnIndex("FIELD_NAME");     // 以欄位名稱取得欄位之索引值
            int FIELD_DATA_index = cursor.getColumnIndex("FIELD_DATA");     // 以欄位名稱取得欄位之索引值
            String field_name = cursor.getString(FIELD_NAME_index);     // 以資料取得欄位索引值裡之資料
            String field_data = cursor.getString(FIELD_DATA_index);     // 以資料取得欄位索引值裡之資料
            if(field_name.equals(VERLANG_CODE)){
                c05position = Integer.parseInt(field_data);
            }
            if(field_name.equals(strGetField)){
                var_FONT_SIZE = Integer.parseInt(field_data);
            }
        }
        cursor.close();
        db.close();
    }
    /**
     * Closes the screen without writing anything, so the stored style stays as it was.
     */
    public void btn_back(View v){
        finish();
    }
};
