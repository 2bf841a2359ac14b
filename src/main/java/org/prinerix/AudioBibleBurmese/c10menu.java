/*
 * Shows a list of song titles read from a bundled plist asset and opens a follow-on screen for the
 * chosen title. onCreate parses the plist once into rootDict and keeps its keys as the row titles.
 * Each onStart re-reads settings from the FIELDS key/value table, rebuilds the adapter, highlights
 * the last clicked row and scrolls near it. A row click serializes that title's plist value to a
 * private file, stores the position as a02position, and starts one of two screens chosen by
 * var_text_hymns. The toggle button and the long-press delete flow also write to FIELDS, and the
 * delete flow calls onStart again to refresh the list.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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

public class c10menu extends ListActivity {

    /**
     * Parsed root of the plist asset. Its keys become the row titles, and the value under a
     * clicked title is what gets written out.
     */
    private NSDictionary rootDict = null;
    private static String TitleSTR;
    private String[] names1ST = null;
    private NSArray rootArray = null;
    private String[] TitleOfArray = null;
    private int a01position=unusePOSITION;
    /**
     * Index of the last clicked row, loaded from FIELDS. It keeps the unusePOSITION value when
     * nothing is stored, so onStart skips scrolling and getView highlights no row unless the list
     * has that many rows.
     */
    private int a02position=unusePOSITION;
    /**
     * Row text size passed to setTextSize in getView. A stored var_FONT_SIZE setting replaces this
     * default.
     */
    private int var_FONT_SIZE=15;

    private final static int unusePOSITION = 9999;
    private static final int dbVERSION = 1;
    private static final String dbDBNAME = "b02config.db";
    private DBOpenHelper DBhelper = null;
    private SQLiteDatabase db = null;
    private ImageButton btn_text_play = null;
    /**
     * Static, so these values persist across instances of this activity. Only the exact value "1"
     * turns on the downloaded-file check in IsDownloaded.
     */
    private static String saveToSDCard = "0";
    private static String store_extsd_path = "0";
    /**
     * Holds 1 or 0. It picks the screen opened by a row click and the icon shown on the toggle
     * button.
     */
    private int var_text_hymns = 0;
    /**
     * Kept in a field because the dialog listeners run after onItemLongClick has returned and read
     * the position from here.
     */
    private int edit_position = 0;
    /**
     * Replaced by the MediaServer setting and substituted for the token SERVERIP2 in plist URLs.
     */
    private static String AudioServer = "media.example";
    ListView lstChpNode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("c10menu.java");
        // requestWindowFeature must run before setContentView, or Android throws; the custom title
        // layout is then installed after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a02menu);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.my_title_chap);

        //--主標題Title欄設定
        TextView titleTXT = (TextView) findViewById(R.id.title_txt);
        titleTXT.setText("台語歌詞");
        btn_text_play = (ImageButton) findViewById(R.id.btn_text_play);
        //-----------------------------------------------------------------------


        //--連線使用者資料及 position 資料
        DBhelper = new DBOpenHelper(c10menu.this, dbDBNAME,null, dbVERSION);

        //--讀取菜單 plist
        try {
            // Any failure here is only printed, which leaves rootDict and names1ST at whatever
            // they held before.
            InputStream inputStream = getAssets().open("taiyusong.plist");
            rootDict = (NSDictionary)PropertyListParser.parse(inputStream);
            inputStream.close();
            // The row order is the order that allKeys returns, so row positions index straight
            // into this array.
            names1ST = rootDict.allKeys();
            System.out.println("rootDict.allKeys().length"+names1ST.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(getApplicationContext(), titleTXT.getText(),Toast.LENGTH_SHORT).show();

        //--設定Title
        String[] TitleOfArray = new String[names1ST.length];
        for (int i = 0; i < TitleOfArray.length; i++) {
            TitleOfArray[i] = names1ST[i];
        }
        // The local array shadows the field, so this assignment is what makes the titles visible
        // to onStart, getView and onListItemClick.
        this.TitleOfArray = TitleOfArray;


    }


    //黨按住ListView item的功能 Menu
    public void LongPress(){
        lstChpNode = (ListView) findViewById(android.R.id.list);
        lstChpNode.setOnItemLongClickListener(new OnItemLongClickListener() {
                                                  @Override
                                                  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                                      // CheckDownLoad reports a missing file with the
                                                      // string "null", not a null reference, so the check
                                                      // compares with equals.
                                                      String tempPath = CheckDownLoad(position);
                                                      //--檢查是否有下載過，沒有則不跳出OptionMenu
                                                      if (tempPath.equals("null")){return true;}
                                                      System.out.println("onItemLongClick position --> "+position);
                                                      edit_position = position;
                                                      if(edit_position == position) {
                                                          // Opens the delete confirmation; its listener reads
                                                          // edit_position, which was set just above.
                                                          MSGBOX_DeleteFile();
                                                          return true;
                                                      }
                                                      else {
                                                          String[] contextMenu = getResources().getStringArray(R.array.str_row_delete);
                                                          final Dialog dialog = new Dialog(c10menu.this);
                                                          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                          dialog.setContentView(R.layout.b04showtext_diag);
                                                          ListView list = (ListView) dialog.findViewById(R.id.listExample);
                                                          dialog.setCancelable(true);
                                                          list.setAdapter(new ArrayAdapter<String>(c10menu.this, android.R.layout.simple_list_item_1, contextMenu));
                                                          dialog.show();
                                                          list.setOnItemClickListener(new OnItemClickListener() {
                                                              @Override
                                                              public void onItemClick(AdapterView<?> menuParent, View menuView, int which, long menuId) {
                                                                  System.out.println("list.setOnItemClickListener --->> "+edit_position);
                                                                  dialog.dismiss();
                                                                  if (which == 0) {
                                                                      // Only the first entry of the str_row_delete array
                                                                      // triggers the deletion.
                                                                      DeleteRowFile(edit_position);
                                                                  }
                                                              }
                                                          });
                                                          registerForContextMenu(list);
                                                      }
                                                      return true;
                                                  }
        });
        // Registers the list so Android can raise context menus for it; the long-press listener
        // above returns true, marking the event as handled.
        registerForContextMenu(lstChpNode);
    }

    private void MSGBOX_DeleteFile(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.str_prompt));
        // setCancelable(false) means the dialog closes only through one of its two buttons.
        builder.setMessage(getString(R.string.msg_DeleteFile))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_DeleteFile),new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // Recording the edited row as a02position first means the refreshed list
                        // highlights and scrolls back to it.
                        String strsql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + edit_position + "' )";
                        db = DBhelper.getWritableDatabase();
                        db.execSQL(strsql);
                        System.out.println("保存頁面點選記錄:"+ strsql);
                        DeleteRowFile(edit_position);
                        // onStart is called directly to re-read the settings and rebuild the
                        // adapter after the deletion.
                        onStart();
                    }
                }).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }});
        final AlertDialog alert = builder.create();
        alert.show();
    }

    //--刪除檔案功能
    public void DeleteRowFile(int position){
        //--plist entry: {file name, URL, relative path}
        NSArray tempArray = (NSArray)rootArray.objectAtIndex(position);
        // Index 2 of the entry holds the relative path with commas as separators. For example,
        // "abc,x.mp3" becomes "abc/x.mp3" under store_extsd_path.
        String pathSTR = (tempArray.objectAtIndex(2)).toString().replace(",", "/");
        File file = new File(store_extsd_path + "/" + pathSTR);
        if(file.exists()) {
            file.delete();
        }

        db = DBhelper.getWritableDatabase();
        // INSERT OR REPLACE keeps a single row per key as long as FIELD_NAME is unique in FIELDS.
        // The position goes into the SQL text as a quoted string.
        String strsql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + position + "' )";
        db.execSQL(strsql);
        onStart();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, getText(R.string.str_about)).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, 1, 1, getText(R.string.str_setting)).setIcon(android.R.drawable.ic_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent it = new Intent();

        // These ids match the ids that onCreateOptionsMenu gave to the about and setting items.
        switch (item.getItemId()) {
            case 0:
                it.setClass(c10menu.this, b01about.class);
                startActivity(it);
                break;
            case 1:
                it.setClass(c10menu.this, b02config.class);
                startActivity(it);
                break;
        }//switch
        return super.onOptionsItemSelected(item);
    }

    //--進入畫面
    @Override
    protected void onStart() {
        super.onStart();
        //--讀取相關設定檔
        getConfig();
        // The adapter is rebuilt on every start, so getView reads the newly loaded a02position and
        // var_FONT_SIZE.
        setListAdapter(new MyCustomAdapter(this, R.layout.row01b, TitleOfArray));
        //--點選LIST 自動跳到 a02position 的位置
        if (a02position < unusePOSITION) {
            // Selects one row above the stored one so the previous row stays in view. For example,
            // 5 selects 4, while 0 selects 0 to avoid -1.
            if (a02position > 0) {
                setSelection(a02position - 1);
            } else {
                setSelection(a02position);
            }
        }
        //--檢查是否為圖片模式
        if(var_text_hymns == 1){
            // The icon mirrors the stored mode; btn_text_play sets the same icons when the user
            // toggles.
            btn_text_play.setImageResource(R.mipmap.icon_sw_text);
        }else{
            btn_text_play.setImageResource(R.mipmap.icon_sw_photo);
        }

    }
    //--讀取相關設定檔
    public void getConfig() {
        //--讀出資料庫記錄
        String strsql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
                "( 'a02position' , 'saveToSDCard_bat' , 'MediaServer' ,  'store_extsd_path' , 'saveToSDCard'  , 'var_FONT_SIZE' , 'var_text_hymns' )";
        // The database is closed at the end of this method, so every later write reopens it
        // through getWritableDatabase.
        db = DBhelper.getWritableDatabase();
        if (db.isOpen()!=true)
        {
            System.out.println("讀取失敗，getConfig");
            return;
        }

        Cursor cur = db.rawQuery(strsql, null);

        // Rows are matched by name, and a key that is absent keeps its previous or default value.
        // Duplicate names would apply the last row returned.
        while (cur.moveToNext()) {
            int idx_NAME = cur.getColumnIndex("FIELD_NAME");
            int idx_SRC = cur.getColumnIndex("FIELD_DATA");
            String strFIELD_NAME = cur.getString(idx_NAME);
            String strFIELD_DATA = cur.getString(idx_SRC);

            if (strFIELD_NAME.equals("a02position") == true) {
                // parseInt throws NumberFormatException if the stored text is not an integer,
                // which would abort the loop.
                a02position = Integer.parseInt(strFIELD_DATA);
                System.out.println("getConfig (c02) a02position: " + strFIELD_DATA);
            }
            if (strFIELD_NAME.equals("saveToSDCard") == true) {
                saveToSDCard = strFIELD_DATA;
                System.out.println("getConfig (c02) saveToSDCard: " + strFIELD_DATA);
            }
            if (strFIELD_NAME.equals("MediaServer") == true) {
                AudioServer = strFIELD_DATA;
            }
            if (strFIELD_NAME.equals("store_extsd_path") == true) {
                store_extsd_path = strFIELD_DATA;
                System.out.println("getConfig (c02) store_extsd_path: " + strFIELD_DATA);
            }
            if (strFIELD_NAME.equals("var_FONT_SIZE") == true) {
                var_FONT_SIZE = Integer.parseInt(strFIELD_DATA);
            }
            if (strFIELD_NAME.equals("var_text_hymns") == true) {
                var_text_hymns = Integer.parseInt(strFIELD_DATA);
            }
        }
        cur.close();
        // Closing here also ends the handle that later writes reopen.
        db.close();

    }

    //--判斷是否有下載過
    public String CheckDownLoad(int position){
        NSArray tempArray = (NSArray)rootArray.objectAtIndex(position);
        // Index 1 of the entry is the URL and index 2 is the file path used for the local lookup.
        String mp3PATH = tempArray.objectAtIndex(1).toString();
        String mp3FILE = tempArray.objectAtIndex(2).toString();
        // The first four characters of the URL are dropped and SERVERIP2 is replaced with the
        // configured server. The string must be at least four characters long.
        return IsDownloaded(mp3PATH.subSequence(4,mp3PATH.length()).toString().replace("SERVERIP2",AudioServer),mp3FILE);
    }

    //--目前已經下載的檔案
    public String IsDownloaded(String fullmp3path, String mp3file) {
        //--check if downloaded model is selected
        if (!saveToSDCard.equals("1")) {
            // Downloaded files are looked up only when saveToSDCard is "1"; every other value
            // reports "null".
            System.out.println("saveToSDCard.equals(0)");
            return "null";
        }
        // The first three characters name the subdirectory, and the text from index 4 onward is
        // the file name, skipping the separator at index 3. For example, "abc,x.mp3" gives
        // abc/x.mp3. Names shorter than four characters throw.
        File root = new File(store_extsd_path+"/"+mp3file.substring(0,3));
        File gpxfile = new File(root, mp3file.substring(4, mp3file.length()));
        //---檔案存在
        if (gpxfile.exists()) {
            //--檔案長度必須大於10，否則視為無效檔案
            if (gpxfile.length() < 10) {
                // Files shorter than 10 bytes count as broken downloads, so they are removed and
                // reported as absent.
                try {
                    gpxfile.delete();
                } catch (Exception e) {
                    Toast.makeText(this, "Delete File Fail " + gpxfile.toString(), Toast.LENGTH_SHORT).show();
                }
                return "null";
            } else {
                // The absolute or relative path, as built from store_extsd_path, is returned as
                // the found file.
                return gpxfile.toString();
            }
        }
        return "null";
    }

    //--點選後打開下一個畫面
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The output file name comes from a string resource and is overwritten on each click in
        // MODE_PRIVATE.
        String strplist= getString(R.string.a01toa03_plist);
        try {
            OutputStream outputStream = null;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                outputStream = openFileOutput(strplist, MODE_PRIVATE);
            }else {
                outputStream = openFileOutput(strplist, MODE_PRIVATE);
            }
            // Writes the clicked title's plist value as an XML property list. A write failure is
            // printed, and the next screen is not started.
            outputStream.write((rootDict.objectForKey(TitleOfArray[position]).toXMLPropertyList()).getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        System.out.println(rootDict.objectForKey(TitleOfArray[position]).toXMLPropertyList().toString());
        db = DBhelper.getWritableDatabase();
        // Stores the clicked row so the list highlights it and scrolls near it on return.
        String strsql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'a02position' ,  '" + position + "' )";
        db.execSQL(strsql);
        System.out.println("保存頁面點選記錄:"+ strsql);
        db.close();
        Intent it = new Intent();
        // A value of 1 opens c11menu and any other value opens c12menu.
        if (var_text_hymns == 1){
            it.setClass(c10menu.this, c11menu.class);
        }else{
            it.setClass(c10menu.this, c12menu.class);
        }

        startActivity(it);
    }

    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId,
                               String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a row only when no recycled view is available; a recycled view already
            // carries its ViewHolder in the tag.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.row01b, parent, false);

                holder = new ViewHolder();
                holder.labTXT = (TextView) convertView
                        .findViewById(R.id.weekofday);
                holder.labImage = (ImageView) convertView
                        .findViewById(R.id.icon);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            //--check Last list item click
            if (position == a02position) {
                // The last clicked row gets inverted colours. The else branch must reset them,
                // because recycled views keep their old colours.
                holder.labTXT.setBackgroundColor(Color.parseColor("#87ceeb"));
                holder.labTXT.setTextColor(Color.parseColor("#000000"));
            } else {
                holder.labTXT.setBackgroundColor(Color.parseColor("#000000"));
                holder.labTXT.setTextColor(Color.parseColor("#FFFFFF"));
            }

            holder.labImage.setImageResource(R.mipmap.icon_right);
            if (position == a02position) {
                // The arrow icon's background follows the same highlight rule as the text.
                holder.labImage.setBackgroundColor(Color.parseColor("#87ceeb"));
            } else {
                holder.labImage.setBackgroundColor(Color.parseColor("#000000"));
            }
            holder.labTXT.setText(TitleOfArray[position].substring(0));
            // TextView.setTextSize(float) interprets the value in scaled pixels.
            holder.labTXT.setTextSize(var_FONT_SIZE);

            return convertView;
        }
        @Override
        public boolean isEnabled(int position) {
            // Every row stays clickable, including ones without downloaded files.
            return true;
        }
    }

    /**
     * Caches the row's child views so getView avoids calling findViewById on recycled rows.
     */
    public static class ViewHolder {
        public ImageView labImage;
        public TextView labTXT;
    }



    /**
     * Reads the stream to its end in 1024-byte chunks, closes it, and decodes the bytes with the
     * platform default charset.
     */
    public String read(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = is.read(buffer)) != -1)
            bos.write(buffer, 0, len);
        byte[] data = bos.toByteArray();
        bos.close();
        is.close();
        return new String(data);
    }


    /**
     * Bound as a click handler by method name, so its name and View parameter must stay as they
     * are.
     */
    public void btn_back(View v) {
        this.finish();
    }
    public void btn_config(View v) {
        Intent it = new Intent();
        it.setClass(c10menu.this, b02config.class);
        startActivity(it);
    }
    /**
     * Flips between 0 and 1 and updates the icon right away. The mode is then saved so getConfig
     * restores it on the next onStart.
     */
    public void btn_text_play(View v) {
        if (var_text_hymns == 0){
            btn_text_play.setImageResource(R.mipmap.icon_sw_text);
            var_text_hymns = 1;
        }else{
            btn_text_play.setImageResource(R.mipmap.icon_sw_photo);
            var_text_hymns = 0;
        }
        //--保存資料到資料庫
        db = DBhelper.getWritableDatabase();
        // Stores the mode under the key var_text_hymns, which is the same key that getConfig
        // queries.
        String strsql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'var_text_hymns' ,  '" + String.valueOf(var_text_hymns) + "' )";
        db.execSQL(strsql);
        System.out.println(strsql);
        db.close();
    }

}
