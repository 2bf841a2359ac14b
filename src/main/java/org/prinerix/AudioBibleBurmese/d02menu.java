/*
 * Lists the entries of a daily plist asset chosen by the "d01position" extra. A tap records the
 * choice and opens either a text screen or a player. onCreate parses the asset into rootDict and
 * copies its keys into TitleOfArray. onStart then reloads settings from the FIELDS table of
 * b02config.db through getConfig, rebuilds the adapter and scrolls to the saved row. A click
 * writes that entry's array to a private plist file, stores title, play index and row in FIELDS,
 * stops b05PlayService and starts b04ShowText or b03player depending on var_text_play.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class d02menu extends ListActivity {
    /**
     * Parsed daily plist: each key maps to an NSArray whose element 0 is itself an NSArray
     * describing the entry.
     */
    private NSDictionary rootDict = null;
    /**
     * Keys of rootDict in the order allKeys returns them; list positions index this array, so it
     * and TitleOfArray must keep the same order and length.
     */
    private String[] names1ST = null;
    private String[] TitleOfArray = null;
    /**
     * Row stored under d02position in FIELDS; while it equals unusePOSITION no row is highlighted
     * and onStart does not scroll.
     */
    private int d02position = unusePOSITION;
    /**
     * Replaced by var_FONT_SIZE from the settings table; rows are drawn at 60% of it, e.g. 15
     * gives (int) 9.0 = 9.
     */
    private int var_FONT_SIZE = 15;
    private DBOpenHelper helper = null;
    private SQLiteDatabase db = null;
    private static final int dbVERSION = 1;
    private static final String dbDBNAME = "b02config.db";
    /**
     * Sentinel compared with < in onStart, so any real row below 9999 counts as a saved position.
     */
    private static final int unusePOSITION = 9999;
    /**
     * Static, so a value loaded by getConfig outlives this activity; "0" makes purchase_check hide
     * the text-play button.
     */
    private static String store_extsd_path = "0";
    private ImageButton btn_text_play = null;
    /**
     * 1 sends a click to b04ShowText, 0 to b03player; loaded and saved as var_text_play.
     */
    private int var_text_play = 0;

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView textView;
        ImageView icon;
    }

    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Row text is the row key minus its first four characters, a space, then element 4 of the
         * entry's inner array minus its first four characters; e.g. key "0012Title" and element
         * "0034Name" show "Title Name".
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row01b, parent, false);

                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.weekofday);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //標題顯示
            NSArray Arr_CONST = (NSArray) rootDict.objectForKey(names1ST[position]);
            NSArray arr = (NSArray) Arr_CONST.objectAtIndex(0);
            String chapName = arr.objectAtIndex(4).toString().substring(4);

            String arrName = TitleOfArray[position].substring(4) + " " + chapName;

            holder.textView.setText(arrName);
            holder.textView.setTextSize((int) (var_FONT_SIZE * 0.6));

            //顯示目前選擇
            if (position == d02position) {
                holder.textView.setBackgroundColor(Color.parseColor("#0282EF"));
                holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.icon.setBackgroundColor(Color.parseColor("#0282EF"));
                convertView.setBackgroundColor(Color.parseColor("#0282EF"));
            } else {
                holder.textView.setBackgroundColor(Color.parseColor("#000000"));
                holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.icon.setBackgroundColor(Color.parseColor("#000000"));
                convertView.setBackgroundColor(Color.parseColor("#000000"));
            }
            return convertView;
        }

        /**
         * Every row stays clickable, including the highlighted one.
         */
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Persists the tapped entry before leaving: its array goes to a file, and its title, a reset
     * play index and the row go to FIELDS, so the next screen and a later onStart can read them
     * back.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        NSArray Arr_CONST = (NSArray) rootDict.objectForKey(names1ST[position]);
        // The file name comes from a string resource; MODE_PRIVATE replaces any
        // earlier contents.
        String out_FileStr = getString(R.string.a01toa02_plist);
        try {
            OutputStream outStream = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 )
                    outStream = openFileOutput(out_FileStr, Context.MODE_PRIVATE);
            else
                outStream = openFileOutput(out_FileStr, Context.MODE_PRIVATE);
            // Writes the entry's array as an XML plist; a write failure is only printed and the
            // rest of the click still runs.
            outStream.write(Arr_CONST.toXMLPropertyList().getBytes());
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //儲存播放標題到設定檔
        db = helper.getWritableDatabase();
        // The title is passed as a bound argument for the "?" placeholder, so quotes in a key
        // cannot break the statement.
        String sql_ser1 = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '";
        String sql_ser2 = "PlayTitleSTR";
        String sql_ser3 = "' ,  ";
        String sql_ser4 = TitleOfArray[position];
        String sql_ser5 = " )";
        String sql_Data = sql_ser1 + sql_ser2 + sql_ser3 + "?" + sql_ser5;
        db.execSQL(sql_Data, new Object[]{sql_ser4});
        System.out.println(sql_Data);

        // Play index is reset to "0" so the chosen entry starts from its first item.
        String keyStr7 = "PlayIndexID";
        String putstr7 = "0";
        String sql_keyin7 = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '" + keyStr7 + "' ,  '" + putstr7 + "' )";
        db.execSQL(sql_keyin7);
        System.out.println(sql_keyin7);

        //儲存選擇內容
        String sql_put = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'd02position' ,  '" + String.valueOf(position) + "' )";
        // Saved row is what getConfig reads back into d02position for highlighting and scrolling.
        db.execSQL(sql_put);
        System.out.println("儲存頁面點選記錄:" + sql_put);
        // 關閉資料庫物件
        db.close();

        //停止播放
        stopService(new Intent(d02menu.this, b05PlayService.class));

        //分辨是 純文字背景播放 or 迷你播放器
        if (var_text_play == 1) {
            //純文字背景
            Intent intent = new Intent();
            intent.setClass(d02menu.this, b04ShowText.class);

            // Text mode passes element 0 of the inner array minus its first four characters,
            // element 3 as is, index 0, and the whole entry wrapped under "PlayIndexID" as an XML
            // dictionary string.
            NSArray StTit_CONST = (NSArray) rootDict.objectForKey(names1ST[position]);
            NSArray StArrRak = (NSArray) StTit_CONST.objectAtIndex(0);
            NSDictionary TmpODi = new NSDictionary();
            TmpODi.put("PlayIndexID", StTit_CONST);

            String c_Title_Str = StArrRak.objectAtIndex(0).toString().substring(4);
            String v_Title_Str = StArrRak.objectAtIndex(3).toString();

            Bundle extras = new Bundle();
            extras.putString("CHAP_NAME", c_Title_Str);
            extras.putString("CHAP_VERS", v_Title_Str);
            extras.putInt("PlayIndexID", 0);
            extras.putString("OutDict", TmpODi.toXMLPropertyList().toString());
            intent.putExtras(extras);
            startActivity(intent);
        } else {
            //迷你播放器
            Intent i = new Intent();
            // The player is started with no extras.
            i.setClass(d02menu.this, b03player.class);
            startActivity(i);
        }

    }

    /**
     * Expects extras "d01position" (a numeric string) and "TitleSTR"; e.g. "7" selects asset
     * "tra_daily_07.plist", and the title reads TitleSTR plus today's month and day.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("d02menu.java");
        // A custom title must be requested before setContentView, and its layout set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.d02menu);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_chap);

        btn_text_play = (ImageButton) findViewById(R.id.btn_text_play);

        //讀取設定檔 DBOpenHelper資料庫初始化
        helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

        //讀取intent過來值
        Bundle bundle = this.getIntent().getExtras();
        String d01position = bundle.getString("d01position");
        String TitleSTR = bundle.getString("TitleSTR");

        System.out.println("169,d01position " + d01position);

        //顯示月日
        //取得目前日期
        Calendar c = Calendar.getInstance();
        String NoYEA_str;
        // Only month and day, e.g. "03-15"; the year is left out.
        NoYEA_str = (String) DateFormat.format("MM-dd", c.getTime());

        TextView view = (TextView) findViewById(R.id.title_txt);
        view.setText(TitleSTR + " (" + NoYEA_str + ")");

        String PlayClass = "tra_daily_" + String.format("%02d", Integer.parseInt(d01position)) + ".plist";
        System.out.println(PlayClass);

        try {
            InputStream ins = getAssets().open(PlayClass);
            // On a read or parse failure a toast is shown instead.
            rootDict = (NSDictionary) PropertyListParser.parse(ins);
            ins.close();
        } catch (Exception e) {
            e.printStackTrace();
            //在讀取失敗時顯示的訊息如下
            Toast myToast = Toast.makeText(this.getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG);
            myToast.show();
        }

        // Titles are a straight copy of the keys; the adapter is not built here but in onStart.
        names1ST = rootDict.allKeys();
        int NoMAX = names1ST.length;
        TitleOfArray = new String[NoMAX];
        for (int i = 0; i < NoMAX; i++) {
            //顯示標題用
            TitleOfArray[i] = names1ST[i];
        }

    }

    //建立選單,選單上的item都是用java code
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 and 1 are the values matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, 0, getText(R.string.str_about));
        menu.add(Menu.NONE, 1, 1, getText(R.string.str_setting));
        return super.onCreateOptionsMenu(menu);
    }

    //當按下選單內容的處理動作
    public boolean onOptionsItemSelected(MenuItem menu) {
        // Id 0 opens b01about and id 1 opens b02config; other ids just fall through to the
        // superclass.
        Intent intent = new Intent();
        switch (menu.getItemId()) {
            case 0:
                //關於
                intent.setClass(d02menu.this, b01about.class);
                startActivity(intent);
                break;
            case 1:
                //設定
                intent.setClass(d02menu.this, b02config.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(menu);
    }

    /**
     * Runs on every return to this screen, so changes made in b02config or by a click appear here;
     * getConfig has to come first because the adapter reads var_FONT_SIZE and d02position.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getConfig();
        setListAdapter(new MyCustomAdapter(d02menu.this, R.layout.row01b, TitleOfArray));
        if (d02position < unusePOSITION) {
            //為了視覺美觀往前移位
            if (d02position > 0) {
                // Scrolls to one row above the saved one so it is not at the very top, e.g. saved
                // 5 gives setSelection(4); row 0 stays 0.
                setSelection(d02position - 1);
            } else {
                setSelection(d02position);
            }
        }

        // The icon follows the loaded var_text_play; purchase_check runs after and may force
        // var_text_play back to 0.
        if (var_text_play == 1) {
            btn_text_play.setImageResource(R.mipmap.icon_sw_text);
        } else {
            btn_text_play.setImageResource(R.mipmap.icon_sw_play);
        }
        //付費依據檢查
        purchase_check();
    }

    //判斷付費
    public void purchase_check() {
        // Hides the toggle and forces var_text_play to 0 when no storage path is set, or when
        // b03player.isBuyTEXT differs from the MD5 of this device's ANDROID_ID joined with
        // DCSTools.SKU_PREMIUM; only when both checks pass is the toggle shown.
        if (store_extsd_path.equals("0")) {
            btn_text_play.setVisibility(View.INVISIBLE);
            var_text_play = 0;
            return;
        }
        //付費訊息預處理
        b03player.purchase_info(getFilesDir().getPath());
        //判斷文字背景播放付費
        String md5 = DCSTools.getMD5((Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID) + DCSTools.SKU_PREMIUM).getBytes());
        if (!b03player.isBuyTEXT.equals(md5)) {
            btn_text_play.setVisibility(View.INVISIBLE);
            var_text_play = 0;
            return;
        }
        btn_text_play.setVisibility(View.VISIBLE);
    }

    //讀取設定檔
    public void getConfig() {
        // Reads four named settings; a name absent from the table leaves its field unchanged, and
        // Integer.parseInt throws on non-numeric data for the three numeric ones.
        String sql_side1 = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN ";
        String sql_side2 = "( 'd02position' , 'var_FONT_SIZE' , 'store_extsd_path' , 'var_text_play' )";
        String sql_show = sql_side1 + sql_side2;
        db = helper.getWritableDatabase();
        if (!db.isOpen()) {
            System.out.println("讀取失敗，getConfig");
            return;
        }
        Cursor cursor = db.rawQuery(sql_show, null);
        while (cursor.moveToNext()) {
            int n_name = cursor.getColumnIndex("FIELD_NAME");
            int n_data = cursor.getColumnIndex("FIELD_DATA");
            String field_name = cursor.getString(n_name);
            String field_data = cursor.getString(n_data);

            if (field_name.equals("d02position")) {
                d02position = Integer.parseInt(field_data);
                System.out.println("getConfig (a02) d02position: " + field_data);
            }

            if (field_name.equals("var_FONT_SIZE")) {
                var_FONT_SIZE = Integer.parseInt(field_data);
            }

            if (field_name.equals("store_extsd_path")) {
                store_extsd_path = field_data;
                System.out.println("getConfig (c02) store_extsd_path: " + field_data);
            }

            if (field_name.equals("var_text_play")) {
                var_text_play = Integer.parseInt(field_data);
            }
        }
        cursor.close();
        // 關閉資料庫物件
        db.close();
    }

    //返回
    public void btn_back(View view) {
        // Closes this screen and returns to the one that opened it.
        finish();
    }

    //btn_config 設定
    public void btn_config(View view) {
        // Opens the settings screen; onStart reloads its results on return.
        Intent inConfig = new Intent();
        inConfig.setClass(d02menu.this, b02config.class);
        startActivity(inConfig);
    }

    //btn_text_play 文字背景播放設定
    public void btn_text_play(View view) {
        // Toggles between text and player mode; entering text mode stops b05PlayService, and the
        // new value is written to FIELDS at once so getConfig restores it next time.
        if (var_text_play == 0) {
            btn_text_play.setImageResource(R.mipmap.icon_sw_text);
            var_text_play = 1;
            stopService(new Intent(d02menu.this, b05PlayService.class));
        } else {
            btn_text_play.setImageResource(R.mipmap.icon_sw_play);
            var_text_play = 0;
        }
        //儲存文字背景播放設定
        db = helper.getWritableDatabase();
        String sql_put = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'var_text_play' ,  '" + String.valueOf(var_text_play) + "' )";
        db.execSQL(sql_put);
        System.out.println(sql_put);
        db.close();
    }

}
