/*
 * Shows the user's saved verse notes as a list, and lets the user copy them, open a note's chapter
 * for playback, or delete one note or all notes. Each note is a row in the SQLite table
 * VERSE_NOTE: a VERSE_KEY plus a plist string with CHAP, VERS, FACE, SIDE, STYLE and an optional
 * CHAP_VERS. onStart loads every row into rootDict, and rootKeys then fixes the order in which
 * rows appear. MyCustomAdapter parses one note's plist per visible row and styles it using
 * StyleConf.plist and any optional font files. The long-press dialog and the delete methods find
 * their note through the row index into rootKeys and ChapKeys. The last tapped row is kept in the
 * FIELDS table as b10position.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * 顯示筆記
 */
public class B10note extends ListActivity {

    /**
     * Config database. Its FIELDS table holds FONT_SIZE and b10position, and it is always reached
     * through DBhelper, even when the notes themselves live in user_note.db.
     */
    private static final String dbDBNAME = "b02config.db";
    private static final int dbVERSION = 1;

    private String MEDIA_PATH;
    /**
     * Maps each VERSE_KEY to its raw plist text. It is rebuilt from scratch in every onStart, so a
     * deleted note disappears only after that reload.
     */
    private NSDictionary rootDict = null;
    /**
     * Scratch result of the latest plist parse, shared by getView and the copy methods. Its
     * contents are only meaningful right after the parse that set it.
     */
    private NSDictionary versDict = null;
    private NSDictionary StyleDict = null;

    private DBOpenHelper DBhelper = null;
    /**
     * Non-null once onStart found the files directory writable; from then on notes are read from
     * and deleted in user_note.db instead of the config database.
     */
    private DBOpenHelper DBhelper_EXT = null;
    private SQLiteDatabase database = null;
    private String store_extsd_path = "0";

    /**
     * Row to scroll to when the list is rebuilt. It starts at the unusePOSITION sentinel, which
     * means no saved row.
     */
    private int b10position = unusePOSITION;
    private static final int unusePOSITION = 9999;
    /**
     * Text size used until getConfig loads FONT_SIZE.
     */
    private int var_FONT_SIZE = 15;
    /**
     * Each of these stays null unless its font file exists; a note whose FACE is "n" uses
     * faceTYPE_n.
     */
    private Typeface faceTYPE_1 = null;
    private Typeface faceTYPE_2 = null;
    private Typeface faceTYPE_3 = null;
    private Typeface faceTYPE_4 = null;
    private Typeface faceTYPE_5 = null;
    private Typeface faceTYPE_6 = null;
    private Typeface faceTYPE_7 = null;
    private Typeface faceTYPE_8 = null;

    private String[] rootKeys;
    /**
     * Indexed like rootKeys. getView overwrites each entry with that note's CHAP_VERS (or null)
     * when the row is drawn, and OpenThisChap reads it.
     */
    private String[] ChapKeys;
    private String[] ChapVERS;
    private String[] StyleNames;

    /**
     * Row that was long-pressed, kept in a field because the dialog's item listener runs later and
     * needs it.
     */
    private int edit_position = 0;
    ListView lstChpNode = null;

    //定義 長按彈出框
    public void LongPress() {

        // android.R.id.list is the ListView that ListActivity fills, so the long-press handler
        // applies to every note row.
        lstChpNode = (ListView) findViewById(android.R.id.list);
        lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long id) {

                System.out.println("onItemLongClick position --> " + position);
                edit_position = position;

                // The switch below acts on the index of the chosen entry, so the order of this
                // string array must stay: copy one, copy all, open chapter, delete one, delete
                // all.
                String[] items = getResources().getStringArray(R.array.str_verse_note);

                final Dialog dialog = new Dialog(B10note.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.b04showtext_diag);

                ListView list = (ListView) dialog.findViewById(R.id.listExample);
                dialog.setCancelable(true);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(B10note.this
                        , android.R.layout.simple_list_item_1, items);
                list.setAdapter(adapter);
                dialog.show();

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {
                        /* 根據按鍵來決定動作 */

                        System.out.println("list.setOnItemClickListener --->> " + edit_position);

                        dialog.dismiss();

                        // Dismissal happens first, so an action such as RemoveVerseALL can show
                        // its own dialog, and RemoveVerseALL_Run can finish the activity.
                        switch (position) {

                            case 0:
                                CopyRowText(edit_position);
                                break;

                            case 1:
                                CopyRowChap(edit_position);
                                break;

                            case 2:
                                OpenThisChap(edit_position);
                                break;

                            case 3:
                                RemoveVerseOne(edit_position);
                                break;

                            case 4:
                                RemoveVerseALL(edit_position);
                                break;
                        }

                    }
                });

                registerForContextMenu(list); //在ListView中显示创建的context menu

                // Returning true consumes the long press, so it does not also count as a normal
                // tap.
                return true;
            }
        });

        registerForContextMenu(lstChpNode); //在ListView中显示创建的context menu

    }

    //---------------// 複製此筆記劃線文字 //---------------//

    public void CopyRowText(final int position) {

        // Uses the row's key to get the note's plist text and parses it, then puts the CHAP line
        // and the VERS text, joined by a newline, on the clipboard.
        final String PlistString = rootDict.objectForKey(rootKeys[position].toString()).toString();
        try {
            versDict = (NSDictionary) PropertyListParser.parse(PlistString.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String strClipBoard = versDict.objectForKey("CHAP").toString() + "\n"
                + versDict.objectForKey("VERS").toString();

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        //クリップボードにコピー
        ClipData textCd = ClipData.newPlainText("row", strClipBoard);
        clipboard.setPrimaryClip(textCd);

    }

    //---------------// 複製此章所有筆記記錄 //---------------//

    public void CopyRowChap(final int position) {

        String strClipBoard = "";

        // Walks every stored note in rootKeys order, appending CHAP, newline, VERS, newline for
        // each, so the clipboard gets all notes rather than only those of one chapter.
        for (int i = 0; i < rootKeys.length; i++) {
            final String PlistString = rootDict.objectForKey(rootKeys[i].toString()).toString();
            try {
                versDict = (NSDictionary) PropertyListParser.parse(PlistString.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }

            strClipBoard += versDict.objectForKey("CHAP").toString() + "\n"
                    + versDict.objectForKey("VERS").toString() + "\n";

        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        //クリップボードにコピー
        ClipData textCd = ClipData.newPlainText("row", strClipBoard);
        clipboard.setPrimaryClip(textCd);

    }

    //---------------// 開啟筆記 章 //---------------//

    public void OpenThisChap(final int edit_position) {

        // -- 如果筆記沒有預設資料  > 不支持 -- //

        if (ChapKeys[edit_position] == null) {
            // Reached for notes whose plist had no CHAP_VERS when getView drew them; those notes
            // cannot be opened.
            Toast.makeText(getApplicationContext(), "新的記錄才支持，THIS NOTE NOT SUPPORT",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // CHAP_VERS holds "book,chapter". For "3,5", PlayKEY_0 is "3" and PlayKEY__ is "5".
        String str02CHAPTER = ChapKeys[edit_position].toString();
        String[] CHAP_1 = str02CHAPTER.split(",");
        String PlayKEY_0 = CHAP_1[0];
        String PlayKEY__ = CHAP_1[1];

        NSArray list = null;
        // Book number padded to two digits: book 3 reads asset tra_book_03.plist. If the asset
        // fails to load, list stays null.
        String myplist = String.format("tra_book_%02d.plist", Integer.valueOf(PlayKEY_0));
        try {
            InputStream fs = getAssets().open(myplist);
            list = (NSArray) PropertyListParser.parse(fs);
            fs.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
        }

        //------------------------//
        //		--內部儲存的方法--	//
        //------------------------//

        String FILENAME = getString(R.string.a01toa02_plist);
        FileOutputStream fos = null;

        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
            } else {
                fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
            }

            // Overwrites the private file named by a01toa02_plist with the whole book's chapter
            // list in XML plist form.
            fos.write(list.toXMLPropertyList().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Converts the 1-based chapter to an array index: chapter 5 gives index 4.
        int i02Play = Integer.valueOf(PlayKEY__) - 1;
        NSArray NodeList = (NSArray) list.objectAtIndex(i02Play);

        // --Dict to plist-STR 新版本 -- //
        NSDictionary TmpDict = new NSDictionary();
        // The chosen chapter's array is wrapped under PlayIndexID, then sent as XML text in the
        // OutDict extra.
        TmpDict.put("PlayIndexID", NodeList);

        // 停止 背景服務
        stopService(new Intent(B10note.this, b05PlayService.class));

        // 準備跳轉頁面傳值
        Intent call_Showtext = new Intent();
        // The playback service is stopped just before this, so b04ShowText starts without the old
        // audio running.
        call_Showtext.setClass(this, b04ShowText.class); // 設定要跳轉至哪個CLASS

        Bundle bundle = new Bundle();
        // The title is element 0 of the chapter array with its first four characters removed.
        bundle.putString("CHAP_NAME", NodeList.objectAtIndex(0).toString().substring(4));
        bundle.putString("CHAP_VERS", str02CHAPTER);
        bundle.putInt("PlayIndexID", Integer.valueOf(PlayKEY__) - 1);
        bundle.putString("OutDict", TmpDict.toXMLPropertyList().toString());

        call_Showtext.putExtras(bundle);

        startActivity(call_Showtext); // 開啟跳轉頁面

    }

    //---------------// 移除此則訊息 (僅一個)  //---------------//

    public void RemoveVerseOne(final int position) {

        // Deletes by the row's VERSE_KEY, passed as a bound argument.
        String strSQL = " DELETE FROM VERSE_NOTE WHERE VERSE_KEY = ? ";
        System.out.println(strSQL);

        // Same database choice as onStart, so the delete hits the table the list was read from.
        if (DBhelper_EXT != null) {
            database = DBhelper_EXT.getWritableDatabase();
        } else {
            database = DBhelper.getWritableDatabase();
        }
        database.execSQL(strSQL, new Object[]{rootKeys[position]});
        database.close();

        // -- 取代原先記錄 FIELDS -- //

        if (position > 0) {
            // Moves the saved selection up one row: deleting row 3 stores 2. Deleting row 0 leaves
            // the stored value as it was.
            strSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'b10position' ,  '"
                    + String.valueOf(position - 1) + "' )";
            database = DBhelper.getWritableDatabase();
            database.execSQL(strSQL);
            System.out.println("保存頁面點選記錄:" + strSQL);
        }
        database.close();

        // Calling onStart directly re-reads VERSE_NOTE and rebuilds the adapter, so the deleted
        // row vanishes at once.
        onStart(); // 刷新資料

    }

    //---------------// 移除此則訊息 (全部) //---------------//

    private void RemoveVerseALL(final int position) {

        // Non-cancelable confirmation; only the positive button wipes the notes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.str_Confirm));
        builder.setMessage(getString(R.string.str_remove_all_note))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_action), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        RemoveVerseALL_Run(0);
                    }
                })
                .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();

    }

    /**
     * Empties VERSE_NOTE, resets the saved row to 0 and closes the screen, because there is
     * nothing left to list.
     */
    public void RemoveVerseALL_Run(final int position) {

        // --移除所有記錄 -- //

        String strSQL = " DELETE FROM VERSE_NOTE ";
        System.out.println(strSQL);
        if (DBhelper_EXT != null) {
            database = DBhelper_EXT.getWritableDatabase();
        } else {
            database = DBhelper.getWritableDatabase();
        }
        database.execSQL(strSQL);
        database.close();

        // -- 取代原先記錄 FIELDS -- //

        strSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'b10position' ,  '"
                + String.valueOf(0) + "' )";
        // FIELDS is written through DBhelper because the config always stays in b02config.db.
        database = DBhelper.getWritableDatabase();
        database.execSQL(strSQL);
        System.out.println("保存頁面點選記錄:" + strSQL);
        database.close();

        B10note.this.finish(); // -- 關閉離開此程序 -- //
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app's files directory serves as the base for both user_note.db and the bibledb font
        // files.
        store_extsd_path = getFilesDir().getPath();
        MEDIA_PATH = store_extsd_path;
        System.out.println("B10note  onCreate");

        // Android requires the custom-title feature to be requested before setContentView, and
        // setFeatureInt to follow it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.b10note);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.my_title_back);

        ((TextView) findViewById(R.id.title_txt)).setText(getText(R.string.str_b10note));

        //---------------// 準備呼叫長按彈出框 //---------------//
        System.out.println("b04ShowText ---- LongPress ();");
        // Attaches the long-press handler to the list before any adapter is set; onStart later
        // supplies the rows.
        LongPress();

        //---------------------//
        // --讀取記憶 config --//
        //---------------------//
        DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
        // DBhelper must be created first, since getConfig opens it.
        getConfig();

        //read StyleConf.plist
        try {

            AssetManager assetManager = getAssets();

            InputStream ins = null;

            if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
                //「簡體」
            } else {
                //「繁體」
            }

            // StyleConf.plist maps style names to arrays whose element 0 is the foreground colour
            // and element 1 the background colour.
            ins = assetManager.open("bibledb/" + "StyleConf.plist");
            StyleDict = (NSDictionary) PropertyListParser.parse(ins);
            ins.close();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();

        }
        // A note's integer STYLE is used as an index into this key array, so notes depend on the
        // order of these keys.
        StyleNames = StyleDict.allKeys();

        // -- 判斷是否 讀取外部 TTF 字型 -- //
        if (store_extsd_path.equals("0")) {
            return;
        }

        // Optional fonts are looked up under bibledb in the files directory. Any file that is
        // missing leaves its Typeface null, and rows using it then show the default face.
        File mingliu_ttf = new File(store_extsd_path, "/" + "bibledb" + "/" + "mingliu.ttc");
        if (mingliu_ttf.exists()) {
            faceTYPE_1 = Typeface.createFromFile(store_extsd_path + "/" + "bibledb" + "/" + "mingliu.ttc");
        }

        File LucidaGr_ttf = new File(store_extsd_path, "/" + "bibledb" + "/" + "LucidaGrande.ttc");
        if (LucidaGr_ttf.exists()) {
            faceTYPE_2 = Typeface.createFromFile(store_extsd_path + "/" + "bibledb" + "/" + "LucidaGrande.ttc");
        }

        // zawgyi
        File zawgyi_ttf = new File(store_extsd_path, "/" + "bibledb" + "/" + "ZawgyiOne.ttf");
        if (zawgyi_ttf.exists()) {
            faceTYPE_3 = Typeface.createFromFile(store_extsd_path + "/" + "bibledb" + "/" + "ZawgyiOne.ttf");
        }

        // defadroid
        File defadroid_ttf = new File(store_extsd_path, "/" + "bibledb" + "/" + "Defadroid.ttf");
        if (defadroid_ttf.exists()) {
            faceTYPE_4 = Typeface.createFromFile(store_extsd_path + "/" + "bibledb" + "/" + "Defadroid.ttf");
        }

        // mylai
        File mylai_ttf = new File(store_extsd_path, "/" + "bibledb" + "/" + "mylai.ttf");
        if (mylai_ttf.exists()) {
            faceTYPE_5 = Typeface.createFromFile(store_extsd_path + "/" + "bibledb" + "/" + "mylai.ttf");
        }

        // inaimathi
        File inaim_ttf = new File(store_extsd_path, "/" + "bibledb" + "/" + "InaiMathi.ttf");
        if (inaim_ttf.exists()) {
            faceTYPE_6 = Typeface.createFromFile(store_extsd_path + "/" + "bibledb" + "/" + "InaiMathi.ttf");
        }

        // hanuman
        File hanuman_ttf = new File(store_extsd_path, "/" + "bibledb" + "/" + "Hanuman.ttf");
        if (hanuman_ttf.exists()) {
            faceTYPE_7 = Typeface.createFromFile(store_extsd_path + "/" + "bibledb" + "/" + "Hanuman.ttf");
        }

        // twu
        File twu_ttf = new File(store_extsd_path, "/" + "bibledb" + "/" + "twu.ttf");
        if (twu_ttf.exists()) {
            faceTYPE_8 = Typeface.createFromFile(store_extsd_path + "/" + "bibledb" + "/" + "twu.ttf");
        }

    }

    //讀取 config
    public void getConfig() {

        // Only FONT_SIZE and b10position are copied into fields below; any other row returned is
        // ignored.
        String strSQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "
                + "( 'FONT_SIZE' , 'store_extsd_path' , 'b10position' )";

        database = DBhelper.getWritableDatabase();
        // If the database is not open, the defaults stay in place: size 15 and the sentinel
        // position.
        if (!database.isOpen()) {
            System.out.println("讀取失敗，getConfig");
            return;
        }

        Cursor c01 = database.rawQuery(strSQL, null);
        while (c01.moveToNext()) {

            int nameColumnIndex = c01.getColumnIndex("FIELD_NAME");
            int dataColumnIndex = c01.getColumnIndex("FIELD_DATA");

            String name = c01.getString(nameColumnIndex);
            String data = c01.getString(dataColumnIndex);

            // -- 裝入 memory -- //
            if (name.equals("FONT_SIZE"))
                var_FONT_SIZE = Integer.parseInt(data);

            // Stored as text and parsed here; a non-numeric value would throw
            // NumberFormatException.
            if (name.equals("b10position"))
                b10position = Integer.parseInt(data);

        }

        c01.close();
        database.close();

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Remembers the tapped row so the next onStart scrolls back to it.
        String strSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'b10position' ,  '"
                + String.valueOf(position) + "' )";
        database = DBhelper.getWritableDatabase();
        database.execSQL(strSQL);
        System.out.println("保存頁面點選記錄:" + strSQL);
        database.close();

    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("B10note.java  onStart()");

        getConfig();

        // -- 沒有外部儲存卡 或 APK 其他設備 > 關閉此功能 -- //
        if (store_extsd_path.equals("0")) {
            return;
        }

        // -- 建立外部設備SQLite 資料庫 user_note.db -- //

        File EXT_SD_dir = new File(store_extsd_path);
        // user_note.db is opened only in a writable directory; otherwise DBhelper_EXT keeps its
        // earlier value.
        if (EXT_SD_dir.canWrite()) {
            EXT_SD_dir.mkdirs();
            String str_ALL_path = store_extsd_path + "/" + "user_note.db";
            // A full path is passed as the database name, so the file is created at that location.
            DBhelper_EXT = new DBOpenHelper(this, str_ALL_path, null, dbVERSION);
        }

        // ----- //
        // 讀取資料 //
        // ----- //

        if (DBhelper_EXT != null) {
            database = DBhelper_EXT.getWritableDatabase();
        } else {
            database = DBhelper.getWritableDatabase();
        }

        // Creates the table on first use, so the SELECT below works on a fresh database.
        database.execSQL("CREATE TABLE IF NOT EXISTS VERSE_NOTE (VERSE_KEY TEXT PRIMARY KEY, PLIST_INFO TEXT )");

        Cursor c01 = database.rawQuery("SELECT * FROM VERSE_NOTE", null);

        // --Dict to plist-STR --   新版本
        rootDict = new NSDictionary();

        // Rows go into rootDict keyed by VERSE_KEY; a repeated key would replace the earlier
        // entry, but VERSE_KEY is the primary key.
        while (c01.moveToNext()) {

            int nameColumnIndex = c01.getColumnIndex("VERSE_KEY");
            int dataColumnIndex = c01.getColumnIndex("PLIST_INFO");

            String name = c01.getString(nameColumnIndex);
            String data = c01.getString(dataColumnIndex);

            //	store to Dict  新版本
            rootDict.put(name, data);
        }
        c01.close();
        database.close();

        // Three separate allKeys() calls. rootKeys gives the row order; ChapKeys and ChapVERS are
        // later overwritten per row by getView.
        rootKeys = rootDict.allKeys();
        ChapKeys = rootDict.allKeys();
        ChapVERS = rootDict.allKeys();

        // A new adapter on every onStart replaces the old one, so the list reflects the current
        // table.
        MyCustomAdapter adapter = new MyCustomAdapter(this, R.layout.row_c01b, rootKeys);
        B10note.this.setListAdapter(adapter);

        // Restores the scroll only for a real saved row above 0; 0 is already the top, and 9999
        // means nothing was saved.
        if ((b10position > 0) && (b10position != unusePOSITION)) {
            setSelection(b10position);
        }

    }

    /**
     * Each adapter item is a VERSE_KEY; the visible content comes from parsing that key's plist
     * from rootDict.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId, String strings[]) {

            super(context, textViewResourceId, strings);

        }

        //set the view for the Nth row
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Inflates and caches the three child views only for new rows; recycled rows reuse the
            // ViewHolder stored in the tag.
            if (convertView == null) {
                LayoutInflater inflater;
                inflater = getLayoutInflater();

                convertView = inflater.inflate(R.layout.row_c01b, parent, false);
                holder = new ViewHolder();

                holder.labDATE = (TextView) convertView.findViewById(R.id.textChina);
                holder.labVERS = (TextView) convertView.findViewById(R.id.weekofday);
                holder.labImage = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // -- 還原 row 元件內容 -- //

            final String PlistString = rootDict.objectForKey(rootKeys[position].toString()).toString();
            // A parse failure is only printed, and versDict keeps the previous note, so that
            // note's fields would be shown.
            try {
                versDict = (NSDictionary) PropertyListParser.parse(PlistString.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }

            //			CHAP	--> String
            //			VERS	--> String
            //			FACE	--> Integer
            //			SIDE    --> Integer
            //			STYLE	--> Integer

            String CHAP = versDict.objectForKey("CHAP").toString();
            String VERS = versDict.objectForKey("VERS").toString();
            String FACE = versDict.objectForKey("FACE").toString();
            String SIDE = versDict.objectForKey("SIDE").toString();
            String STYLE = versDict.objectForKey("STYLE").toString();

            // -- 設定 首列 CHAPTER -- //

            if (versDict.objectForKey("CHAP_VERS") != null) {
                // Records CHAP_VERS per row, so OpenThisChap only works for rows that getView has
                // already drawn.
                ChapKeys[position] = versDict.objectForKey("CHAP_VERS").toString();
            } else {
                ChapKeys[position] = null;
            }

            // 設定 描述 VERS
            ChapVERS[position] = VERS;

            // Shows CHAP followed by characters 2 to 15 of the key; a key shorter than 16
            // characters makes substring throw.
            holder.labDATE.setText(CHAP + "  " + rootKeys[position].substring(2, 16));
            holder.labVERS.setSingleLine(true);
            // The final state is multi-line, so long note text wraps.
            holder.labVERS.setSingleLine(false);
            holder.labVERS.setText(VERS);

            // STYLE "2" selects StyleNames[2], whose array gives the colour strings parsed below.
            NSArray STYLE_ARRAY_List = (NSArray) StyleDict.objectForKey(StyleNames[Integer.valueOf(STYLE)]);
            String fgColor = STYLE_ARRAY_List.objectAtIndex(0).toString();
            String bgColor = STYLE_ARRAY_List.objectAtIndex(1).toString();

            holder.labVERS.setBackgroundColor(Color.parseColor(bgColor)); //for the background
            holder.labVERS.setTextColor(Color.parseColor(fgColor));
            // Resets the face first so a recycled row does not keep another note's font; a FACE
            // outside "1"–"8" keeps the default.
            holder.labVERS.setTypeface(null);

            if (FACE.equals("1")) holder.labVERS.setTypeface(faceTYPE_1);
            if (FACE.equals("2")) holder.labVERS.setTypeface(faceTYPE_2);
            if (FACE.equals("3")) holder.labVERS.setTypeface(faceTYPE_3);
            if (FACE.equals("4")) holder.labVERS.setTypeface(faceTYPE_4);
            if (FACE.equals("5")) holder.labVERS.setTypeface(faceTYPE_5);
            if (FACE.equals("6")) holder.labVERS.setTypeface(faceTYPE_6);
            if (FACE.equals("7")) holder.labVERS.setTypeface(faceTYPE_7);
            if (FACE.equals("8")) holder.labVERS.setTypeface(faceTYPE_8);

            // SIDE "1" right-aligns the text; any other value left-aligns it.
            if (SIDE.equals("1")) {
                holder.labVERS.setGravity(Gravity.RIGHT);
            } else {
                holder.labVERS.setGravity(Gravity.LEFT);
            }

            // The icon slot in row_c01b is never used for notes.
            holder.labImage.setVisibility(View.GONE);

            // 設定文章大小

            float iText_size = var_FONT_SIZE;

            holder.labVERS.setTextSize(iText_size * 1);
            // The header is 0.8 times the note size: a font size of 15 gives 12.
            holder.labDATE.setTextSize(Float.valueOf((float) (iText_size * 0.8)));

            return convertView;
        }

        /**
         * Every row counts as enabled, so taps and long presses reach all of them.
         */
        public boolean isEnabled(int position) {
            return true;
        }
    }

    // --------------- 其他按鍵 --------------- //

    public void btn_back(View v) {
        // Back button handler bound from the layout; it only closes this screen.
        finish(); // -- 關閉離開此程序 -- //
    }

    public void btn_config(View v) {
        // -- 啟動 設定頁面 -- //
        Intent call_config = new Intent();
        // Opens the settings screen; on return, onStart re-reads FONT_SIZE through getConfig.
        call_config.setClass(this, b02config.class);
        startActivity(call_config); // 開啟跳轉頁面
    }

    /**
     * Holds the three child views of a row so getView avoids calling findViewById again on
     * recycled rows.
     */
    public static class ViewHolder {
        public TextView labDATE;
        public TextView labVERS;
        public ImageView labImage;
    }

}
