/*
 * Shows one Bible chapter as a list that interleaves up to four translations verse by verse, with
 * audio controls that talk to a playback service through broadcasts. onCreate reads the play list,
 * the language, style and font property lists and the saved settings, then builds TaskALL, the
 * list of database and font files the screen needs. onStart runs a chain of download_AsyncTask
 * copies, one TaskALL item after another, and reports progress by broadcasting to itself so the
 * progress dialog is updated on the main thread. When the last copy ends, AsyncTask_Next loads
 * fonts, queries each enabled translation and fills the parallel row arrays that MyCustomAdapter
 * draws. Prev, next and service progress broadcasts change PlayIndexID and reload the text, and a
 * long press offers clipboard copies or saves verse notes into a VERSE_NOTE table.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class b04ShowText extends ListActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * App files directory; dbQuery opens each translation database under its bibledb folder.
     */
    private String MEDIA_PATH;
    /**
     * Shorter side of the screen in pixels, so FixIcon sizes the buttons the same in portrait and
     * landscape.
     */
    private int sp_width;
    Intent bufferIntent;
    Intent ctrlIntent;
    /**
     * Static so onProgressChanged can read the maximum through b04ShowText.seekBar; updateUI sets
     * its range and position from service broadcasts.
     */
    static private SeekBar seekBar = null;
    private static TextView str_timeStart = null;
    private static TextView str_timeLeft = null;
    Intent seekBar_intent;

    //
    private static final String dbDBNAME = "b02config.db";
    private static final int dbVERSION = 1;
    /**
     * Capacity of the scratch arrays filled by dbQuery, so one translation of a chapter must
     * return at most 3000 rows; it also marks "no style chosen" in VAR_FONT.
     */
    static private final int NONEGRP = 3000;

    /**
     * Sentinel meaning "not set" for b04position, and the PlayIndexID extra value that hides the
     * info bar, note and mark buttons.
     */
    static private final int unusePOSITION = 9999;
    /**
     * Scratch buffers reused by every dbQuery call; they are cleared and refilled, then copied
     * into the per-translation arrays sized to the real row count.
     */
    private String[] TMPofArray = new String[NONEGRP];
    private String[] VERofArray = new String[NONEGRP];

    /**
     * For each display row, the 1-based position of its verse inside its own translation's list,
     * so rows of the same verse in different translations share a value; AddREFVersSet matches on
     * it.
     */
    private int[] POSofArray = new int[NONEGRP];

    /**
     * Set to the files directory in onCreate and never changed afterwards, since getConfig only
     * logs the stored value; copies, downloads and user_note.db all live under it.
     */
    private String store_extsd_path;
    // 播放/暫停 鍵
    private ImageButton btn_Play = null;
    private ImageButton btn_mark_pt = null;
    // 記錄的列表點選位置, unusePOSITION 表示未設定
    private int b04position = unusePOSITION;
    static private String AudioServer = "media-server.example";

    /**
     * Progress percent, 0 to 100, written by the background tasks and sent out by
     * sendBufferingBroadcast.
     */
    private int download_status_int = 0;
    /**
     * Name of the file currently copied or downloaded; sent as the Mp3SaveName extra for the
     * progress dialog message.
     */
    private String download_AsyncTask_run = "Download";
    /**
     * The single progress dialog; null means none is shown, and BufferDialogue creates one only
     * when it is null.
     */
    private ProgressDialog pdBuff = null;
    private final Handler handler = new Handler();
    //閱讀器用 ----------------------------------
    //主選單 PLIST資料清單
    static private NSArray rootArray;
    /**
     * Five download arguments (address, file name, folder, length, last flag) that DownContinue
     * hands to AsyncTask_DownLoad; cleared after a successful download.
     */
    private NSArray GRL_ARY = null;
    /**
     * Each holds the rootDict entry of one translation slot: index 2 is "1" for right-to-left
     * layout, index 3 is the font number, index 4 the expected file size.
     */
    private NSArray Ver01_Array = null; // 第一種語言(設定值)
    private NSArray Ver02_Array = null; // 第二種語言(設定值)
    private NSArray Ver03_Array = null; // 第三種語言(設定值)
    private NSArray Ver04_Array = null; // 第四種語言(設定值)
    /**
     * Font list from the assets; each entry has the file name at index 1, its size at index 2 and
     * an optional third field at index 3.
     */
    private NSDictionary FontsDict = null;
    private String[] FontsArray = null;
    /**
     * Style list from the assets; FONTSTYLE values index its key array, and each entry holds the
     * text color at index 0 and the background color at index 1 in Color.parseColor form.
     */
    private NSDictionary ColorDict = null;
    private String[] ColorArray = null;
    /**
     * Keys of rootDict; VERLANG_1 to VERLANG_4 are indexes into this array, and each key also
     * names the translation's database file and table after its 4-character prefix.
     */
    private String[] names1ST = null;
    //
    private String faceRIGHT = null;
    /**
     * CHAP_NAME is the title text; CHAP_VERS is the "book,chapter" string AsyncTask_Next splits to
     * query the databases.
     */
    private String CHAP_NAME = null;
    private String CHAP_VERS = null;
    //設定 資料庫
    private DBOpenHelper DBhelper = null;
    //使用者筆記 資料庫
    private DBOpenHelper DBhelper_EXT = null;
    /**
     * One handle reused by several methods; each opens it, runs its statements and closes it
     * before returning.
     */
    private SQLiteDatabase database = null;
    //字型
    private Typeface faceTYPE_1 = null;
    private Typeface faceTYPE_2 = null;
    private Typeface faceTYPE_3 = null;
    private Typeface faceTYPE_4 = null;
    private Typeface faceTYPE_5 = null;
    private Typeface faceTYPE_6 = null;
    private Typeface faceTYPE_7 = null;
    private Typeface faceTYPE_8 = null;
    //字型大小
    private int FONT_SIZE = 20;
    //
    private int VAR_FONT = 1;
    /**
     * Translation slots as indexes into names1ST; slot 1 is always queried, slots 2 to 4 are off
     * while their value is 0.
     */
    private int VERLANG_1 = 1;
    private int VERLANG_2 = 0;
    private int VERLANG_3 = 0;
    private int VERLANG_4 = 0;
    /**
     * Index within a play list entry of the chapter name.
     */
    static private final int TEXTLANG = 0;


    //
    private int FONTSTYLE_1 = 0;
    private int FONTSTYLE_2 = 0;
    private int FONTSTYLE_3 = 0;
    private int FONTSTYLE_4 = 0;
    private String[] BODYARY_1 = null;   // 第一種版本(內容)陣列
    private String[] BODYARY_2 = null;   // 第二種版本(內容)陣列
    private String[] BODYARY_3 = null;   // 第三種版本(內容)陣列
    private String[] BODYARY_4 = null;   // 第四種版本(內容)陣列
    private String[] VERSARY_1 = null;   // 第一種版本(節次)陣列
    private String[] VERSARY_2 = null;   // 第二種版本(節次)陣列
    private String[] VERSARY_3 = null;   // 第三種版本(節次)陣列
    private String[] VERSARY_4 = null;   // 第四種版本(節次)陣列
    /**
     * Row counts returned by dbQuery for each slot; a disabled slot keeps 0, which keeps it out of
     * the interleaving loops.
     */
    private int NUMofARY_1 = 0;
    private int NUMofARY_2 = 0;
    private int NUMofARY_3 = 0;
    private int NUMofARY_4 = 0;
    //先處理內容陳列.
    private String[] TextsOfArray = null;
    private String[] VERNmOfArray = null;
    private int[] LanguOfArray = null;

    //主選單選取章節
    private int PlayIndexID = 999;
    //長按選取列號.
    private int edit_position = 0;
    //
    ListView lstChpNode = null;
    //
    private int var_text_play = 0;
    //
    private download_AsyncTask download_Asy = null;
    private download_AsyncOnline download_Online = null;
    /**
     * Position in TaskALL of the file being copied; reset to 0 in onStart and advanced by each
     * finished task.
     */
    private int download_AsyncTask_idx = 0;
    /**
     * Files to copy before the text can show; each item is [file name, expected size] plus an
     * optional third field.
     */
    NSArray TaskALL = null;
    //


    private Runnable DownContinue = new Runnable() {
        public void run() {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (!DCSTools.haveInternet(connectivity)) {
                return;
            }
            AsyncTask_DownLoad(GRL_ARY);
        }
    };
    /**
     * Receives the broadcasts this activity sends from its own copy task, so showPD touches the
     * dialog on the main thread instead of the background thread.
     */
    private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent bufferIntent) {
            showPD(bufferIntent);
        }
    };
    /**
     * Receives download progress on a separate action and hands it to showPD_Down, which also
     * handles the play icon and failure cases.
     */
    private BroadcastReceiver broadcast_Down_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent bufferIntent) {
            showPD_Down(bufferIntent);
        }
    };
    /**
     * Receives playback position from the service; registered in onStart and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            updateUI(serviceIntent);
        }
    };
    /**
     * Closes the progress dialog; posted with a delay after a download failure so the failure
     * message stays visible first.
     */
    private Runnable Off_pdBuff = new Runnable() {
        public void run() {
            if (pdBuff != null) {
                pdBuff.dismiss();
                pdBuff = null;
            }
        }
    };
    //
    private String strOutDict = null;
    private NSDictionary rootDict = null;
    /**
     * Scratch reference to the Ver0x_Array of the row being handled.
     */
    private NSArray oneArray = null;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both paths point to the app files directory, so text databases, copied files and user
        // notes share one base folder.
        super.onCreate(savedInstanceState);
        MEDIA_PATH = getFilesDir().getPath();
        store_extsd_path = MEDIA_PATH;

        // A window feature must be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        //==================================================================================
        setContentView(R.layout.b04showtextc);

        // The custom title layout can only be installed after the content view exists.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_text);
        //UI元件參考
        btn_Play = (ImageButton) findViewById(R.id.btn_Play);
        btn_mark_pt = (ImageButton) findViewById(R.id.btn_mark_pt);

        //長按
        System.out.println("b04ShowText ---- LongPress ();");
        // Needs the list view from the layout, so it runs after setContentView.
        LongPress();

        //主選單
        try {
            // On a read or parse failure the exception is only printed, and rootArray keeps its
            // previous static value or null, which the fallback below handles.
            rootArray = (NSArray) PropertyListParser.parse(openFileInput(getString(R.string.a01toa02_plist)));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //-----------------------------------------------------------------
        bufferIntent = new Intent("org.prinerix.AudioBibleBurmese.b04_broadcastbuffer");
        DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
        // The activity must be started with extras; the reads below would fail on a null bundle.
        Bundle b = this.getIntent().getExtras();
        CHAP_NAME = b.getString("CHAP_NAME");
        CHAP_VERS = b.getString("CHAP_VERS");
        // The "0000" prefix pads the name so substring(4) in the other methods gives back
        // CHAP_NAME.
        if (rootArray == null)      // 還沒有播放清單 (例如新安裝後由搜尋開啟)：以這一章為清單
            rootArray = new NSArray(new NSArray(new NSString("0000" + CHAP_NAME), new NSString(""), new NSString(""), new NSString(CHAP_VERS)));

        strOutDict = b.getString("OutDict");
        PlayIndexID = b.getInt("PlayIndexID");
        // The "not set" index shows the chapter on its own: info bar, note and mark buttons are
        // hidden and index 0 of the play list is used.
        if (PlayIndexID == unusePOSITION) {
            LinearLayout Layout_info = (LinearLayout) findViewById(R.id.Layout_info);
            Layout_info.setVisibility(View.GONE);
            ImageButton btn_verse_note = (ImageButton) findViewById(R.id.btn_verse_note);
            btn_verse_note.setVisibility(View.GONE);
            btn_verse_note = (ImageButton) findViewById(R.id.btn_mark_pt);
            btn_verse_note.setVisibility(View.GONE);
            btn_verse_note = (ImageButton) findViewById(R.id.btn_config);
            PlayIndexID = 0;
        }

        //
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        //
        str_timeStart = (TextView) findViewById(R.id.str_timeStart);
        str_timeLeft = (TextView) findViewById(R.id.str_timeLeft);
        seekBar_intent = new Intent("org.prinerix.AudioBibleBurmese.sendseekbar");
        ctrlIntent = new Intent("org.prinerix.AudioBibleBurmese.controlevent");
        //重置 圖示大小
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Takes the shorter side of the screen so the button size does not change with
        // orientation.
        if (metrics.widthPixels < metrics.heightPixels) {
            sp_width = metrics.widthPixels;
        } else {
            sp_width = metrics.heightPixels;
        }
        // Scales each button to one eighth of the shorter side; on a 720-pixel side each icon
        // becomes 90 pixels wide.
        FixIcon(sp_width, 8.0f, R.id.btn_Prev, R.mipmap.btn_prev);
        FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_play);
        FixIcon(sp_width, 8.0f, R.id.btn_Next, R.mipmap.btn_next);

        //主標題
        TextView title_txt = (TextView) findViewById(R.id.title_txt);
        title_txt.setText(CHAP_NAME);


        //讀取 語言、樣式、字型 設定檔
        try {
            //
            final AssetManager assetManager = getAssets();
            //
            final boolean isSimplifiedChinese = Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE);
            // Loads the language, style and font lists from the bundled assets; the key arrays
            // taken below depend on all three having parsed.
            String fNAME = "bibledb/" + "bibleLang_config.plist";
            InputStream is_xx = assetManager.open(fNAME);
            rootDict = (NSDictionary) PropertyListParser.parse(is_xx);
            is_xx.close();
            //
            is_xx = assetManager.open("bibledb/StyleConf.plist");
            ColorDict = (NSDictionary) PropertyListParser.parse(is_xx);
            is_xx.close();
            //
            is_xx = assetManager.open("bibledb/bible_Font_config.plist");
            FontsDict = (NSDictionary) PropertyListParser.parse(is_xx);
            is_xx.close();
            //
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
        }
        // The saved VERLANG and FONTSTYLE settings index these key arrays.
        names1ST = rootDict.allKeys();
        ColorArray = ColorDict.allKeys();
        FontsArray = FontsDict.allKeys();
        //
        getConfig();
        //
        if (!store_extsd_path.equals("0")) {
            File mfile = new File(store_extsd_path);
            if (mfile.canWrite()) {
                mfile.mkdirs();
                String extsdPATH = store_extsd_path + "/user_note.db";
                DBhelper_EXT = new DBOpenHelper(this, extsdPATH, null, dbVERSION);
            }
        }
        //純文字模式：隱藏播放控制
        if (var_text_play == 1) {
            btn_Play.setVisibility(View.GONE);
            btn_mark_pt.setVisibility(View.GONE);
            //
            seekBar.setVisibility(View.INVISIBLE);
            str_timeStart.setVisibility(View.INVISIBLE);
            str_timeLeft.setVisibility(View.INVISIBLE);
            if (rootArray.count() < 2) {
                LinearLayout Layout_info = (LinearLayout) findViewById(R.id.Layout_info);
                Layout_info.setVisibility(View.GONE);
            }
        }
        // With fewer than two chapters there is nothing to step to, so prev and next are hidden.
        if (rootArray.count() < 2) {
            ImageButton btn_Next = (ImageButton) findViewById(R.id.btn_Next);
            btn_Next.setVisibility(View.GONE);
            ImageButton btn_Prev = (ImageButton) findViewById(R.id.btn_Prev);
            btn_Prev.setVisibility(View.GONE);
        }
        //廣播
        registerReceiver(broadcastBufferReceiver, new IntentFilter("org.prinerix.AudioBibleBurmese.b04_broadcastbuffer"));
        //
        registerReceiver(broadcast_Down_Receiver, new IntentFilter("org.prinerix.AudioBibleBurmese.broadcastbuffer"));
        //
        TaskALL = new NSArray(names1ST.length + FontsArray.length - 2);
        int j = 0;
        for (int i = 1; i < names1ST.length; i++) {
            // The "000,None" entry names no translation and has no file to copy.
            if (names1ST[i].equals("000,None")) {
                continue;
            }
            NSArray subARY = (NSArray) rootDict.objectForKey(names1ST[i]);
            String subNAME = names1ST[i].toString().substring(4);
            NSArray tmpARY = null;
            // A language entry longer than five items carries a third field at index 5; otherwise
            // the task item holds only the file name and the size from index 4.
            if (subARY.count() != 5) {
                tmpARY = new NSArray(3);
                String strVers = subARY.objectAtIndex(5).toString();
                tmpARY.setValue(2, new NSString(strVers));
            } else {
                tmpARY = new NSArray(2);
            }
            // The database file name is the key without its 4-character prefix plus ".sqlite", the
            // same name dbQuery opens.
            tmpARY.setValue(0, new NSString(subNAME + ".sqlite"));
            tmpARY.setValue(1, new NSString(subARY.objectAtIndex(4).toString()));

            TaskALL.setValue(j, tmpARY);
            j = j + 1;
        }
        for (int m = 0; m < FontsArray.length; m++) {
            if (FontsArray[m].equals("0")) {
                continue;
            }
            NSArray subARY = (NSArray) FontsDict.objectForKey(FontsArray[m]);
            NSArray tmpARY = null;
            // A font entry longer than three items carries a third field at index 3; index 1 is
            // the file name and index 2 its size.
            if (subARY.count() != 3) {
                tmpARY = new NSArray(3);
                String strVers = subARY.objectAtIndex(3).toString();
                tmpARY.setValue(2, new NSString(strVers));
            } else {
                tmpARY = new NSArray(2);
            }
            tmpARY.setValue(0, new NSString(subARY.objectAtIndex(1).toString()));
            tmpARY.setValue(1, new NSString(subARY.objectAtIndex(2).toString()));

            TaskALL.setValue(j, tmpARY);
            j = j + 1;
        }
        //
        System.out.println("TaskALL.count():" + TaskALL.count());
        // Logs each task's file name and size.
        for (int m = 0; m < TaskALL.count(); m++) {
            System.out.println("TaskALL: " + String.format("%d", m));
            NSArray subTask = (NSArray) TaskALL.objectAtIndex(m);
            System.out.println(subTask.objectAtIndex(0).toString());
            System.out.println(subTask.objectAtIndex(1).toString());
        }
    }

    /**
     * Opens the mark screen with the OutDict string from the launching extras, which must be
     * present here.
     */
    public void btn_mark_pt(View vv) {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("PlayTitleSTR", "");
        b.putString("OutDict", strOutDict.toString());
        intent.setClass(b04ShowText.this, B09mark.class);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Saves, in one step, every row within four positions of Vx that shows the same verse (same
     * POSofArray value) as Vx, including Vx itself. For Vx = 10 it checks rows 6 to 14; for Vx = 2
     * it starts at row 0. Rows whose POSofArray is 0 are skipped.
     */
    public void AddREFVersSet(int Vx) {
        //
        int Qx = 0;
        int Sx = Vx + 5;
        if (Vx > 4)
            Qx = Vx - 4;
        System.out.println("加入經文集 Qx" + Qx);
        System.out.println("加入經文集 (position+5)" + Sx);
        // 將鄰近列中同一節的各版本經文一併加入
        for (int Ex = Qx; Ex < Sx; Ex++) {
            if (POSofArray[Ex] != 0) {
                System.out.println("加入經文集 POSofArray[Ex]" + POSofArray[Ex]);
                if (POSofArray[Vx] == POSofArray[Ex])
                    AddVersSet(Ex);
            }
        }

    }

    /**
     * Saves one row as a note: picks the row's translation slot for style and settings, builds a
     * property list of chapter, text, font, side, style and CHAP_VERS, and writes it under a
     * time-based key.
     */
    public void AddVersSet(int Vx) {

        VAR_FONT = NONEGRP;
        if (LanguOfArray[Vx] == 1) {
            VAR_FONT = FONTSTYLE_1;
            oneArray = Ver01_Array;
        }
        if (LanguOfArray[Vx] == 2) {
            VAR_FONT = FONTSTYLE_2;
            oneArray = Ver02_Array;
        }
        if (LanguOfArray[Vx] == 3) {
            VAR_FONT = FONTSTYLE_3;
            oneArray = Ver03_Array;
        }
        if (LanguOfArray[Vx] == 4) {
            VAR_FONT = FONTSTYLE_4;
            oneArray = Ver04_Array;
        }
        faceRIGHT = oneArray.objectAtIndex(2).toString();
        String VER_LANG = oneArray.objectAtIndex(3).toString();

        // Heading is the play list name without its prefix, then the verse number and "節".
        String CHAP_NP = ((NSArray) rootArray.objectAtIndex(PlayIndexID)).objectAtIndex(TEXTLANG).toString().substring(4) + VERNmOfArray[Vx].toString() + "節";

        // 經文筆記內容, 以 plist 格式存入資料庫
        NSDictionary noteDict = new NSDictionary();
        noteDict.put("CHAP", new NSString(CHAP_NP));
        noteDict.put("VERS", new NSString(TextsOfArray[Vx].toString()));
        noteDict.put("FACE", new NSString(VER_LANG));
        noteDict.put("SIDE", new NSString(faceRIGHT));
        noteDict.put("STYLE", new NSString(String.valueOf(VAR_FONT)));
        noteDict.put("CHAP_VERS", new NSString(CHAP_VERS));

        // Notes go into the storage-folder database when it was opened in onCreate, otherwise into
        // the settings database.
        if (DBhelper_EXT != null) {
            database = DBhelper_EXT.getWritableDatabase();
            System.out.println("------- DBhelper_EXT");
        } else {
            database = DBhelper.getWritableDatabase();
            System.out.println("------- DBhelper");
        }

        // Creates the notes table on first use so the insert below cannot fail on a fresh
        // database.
        String strSQL = "CREATE TABLE IF NOT EXISTS VERSE_NOTE (VERSE_KEY TEXT PRIMARY KEY, PLIST_INFO TEXT )";
        database.execSQL(strSQL);
        System.out.println(strSQL);
        //
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis()); // 獲取當前時間
        // Key is the current time to the second plus the row number padded to three digits, so
        // "yyyy-MM-dd HH:mm:ss_007" for row 7; the same row saved twice within one second replaces
        // the earlier note.
        String note_time = sdf.format(curDate) + String.format("_%03d", Vx);
        //
        strSQL = "INSERT OR REPLACE INTO VERSE_NOTE (VERSE_KEY, PLIST_INFO) VALUES ( '"
                + note_time + "' , '"
                + noteDict.toXMLPropertyList().toString().replace("'", "''")
                + "' )";
        //
        database.execSQL(strSQL);
        database.close();
    }

    /**
     * Copies the whole chapter to the clipboard, walking the slots in the same verse-by-verse
     * order as AsyncTask_Next. Each verse starts with a heading of title and slot 1's verse number
     * when slot 1 has that row, followed by each enabled translation's text; rowi counts added
     * rows so the loop stops once all NUMofARY rows are used.
     */
    public void CopyRowChap(int Vx) {

        int row_sum = NUMofARY_1 + NUMofARY_2 + NUMofARY_3 + NUMofARY_4;
        int rowi = 0;
        int j = 0;

        NSArray CHAP_NP = (NSArray) rootArray.objectAtIndex(PlayIndexID);
        String strTITLE = CHAP_NP.objectAtIndex(0).toString().substring(4);
        String strBODY = "";

        while (rowi < row_sum) {

            if (j < NUMofARY_1) {
                strBODY += "\r\n";
                strBODY += strTITLE;
                strBODY += VERSARY_1[j] + "節";
                strBODY += "\r\n";
                strBODY += BODYARY_1[j];
                strBODY += "\r\n";
                rowi++;
            }

            if (VERLANG_2 > 0 && j < NUMofARY_2) {
                strBODY += BODYARY_2[j];
                strBODY += "\r\n";
                rowi++;
            }
            if (VERLANG_3 > 0 && j < NUMofARY_3) {
                strBODY += BODYARY_3[j];
                strBODY += "\r\n";
                rowi++;
            }
            if (VERLANG_4 > 0 && j < NUMofARY_4) {
                strBODY += BODYARY_4[j];
                strBODY += "\r\n";
                rowi++;
            }

            j++;
        }

        ClipboardManager clp = (ClipboardManager) b04ShowText.this.getSystemService(Context.CLIPBOARD_SERVICE);
        clp.setPrimaryClip(ClipData.newPlainText("row", strBODY));

    }

    /**
     * Copies one verse in every enabled translation; it treats verse number n as row n-1 in each
     * translation, so each list must start at verse 1 with no gaps for the rows to line up.
     */
    public void CopyRowVers(int Vx) {
        String strBODY = "";
        String tmpBODY_1 = "";
        String tmpBODY_2 = "";
        String tmpBODY_3 = "";
        String tmpBODY_4 = "";
        //-----------------
        int j = Integer.valueOf(VERNmOfArray[Vx].toString()) - 1;

        if (j < NUMofARY_1) {
            System.out.println("1" + BODYARY_1[j]);
            tmpBODY_1 = BODYARY_1[j] + "\r\n";
        }
        //加入第二翻譯
        if (VERLANG_2 > 0 && j < NUMofARY_2) {
            System.out.println("2" + BODYARY_2[j]);
            tmpBODY_2 = BODYARY_2[j] + "\r\n";
        }
        //加入第三翻譯
        if (VERLANG_3 > 0 && j < NUMofARY_3) {
            System.out.println("3" + BODYARY_3[j]);
            tmpBODY_3 = BODYARY_3[j] + "\r\n";
        }
        //加入第四翻譯
        if (VERLANG_4 > 0 && j < NUMofARY_4) {
            System.out.println("4" + BODYARY_4[j]);
            tmpBODY_4 = BODYARY_4[j];
        }
        NSArray CHAP_NP = (NSArray) rootArray.objectAtIndex(PlayIndexID);
        strBODY = CHAP_NP.objectAtIndex(0).toString().substring(4);
        strBODY += VERNmOfArray[Vx].toString() + "節\n";
        strBODY += tmpBODY_1;
        strBODY += tmpBODY_2;
        strBODY += tmpBODY_3;
        strBODY += tmpBODY_4;
        System.out.println(strBODY);
        ClipboardManager clp = (ClipboardManager) b04ShowText.this.getSystemService(Context.CLIPBOARD_SERVICE);
        clp.setPrimaryClip(ClipData.newPlainText("row", strBODY));

    }

    /**
     * Copies only the pressed row: heading of chapter name and verse number, then that row's text.
     */
    public void CopyRowText(int Vx) {

        VAR_FONT = NONEGRP;
        if (LanguOfArray[Vx] == 1)
            oneArray = Ver01_Array;
        if (LanguOfArray[Vx] == 2)
            oneArray = Ver02_Array;
        if (LanguOfArray[Vx] == 3)
            oneArray = Ver03_Array;
        if (LanguOfArray[Vx] == 4)
            oneArray = Ver04_Array;
        //
        faceRIGHT = oneArray.objectAtIndex(2).toString();
        //
        NSArray CHAP_NP = (NSArray) rootArray.objectAtIndex(PlayIndexID);
        String strBODY = CHAP_NP.objectAtIndex(TEXTLANG).toString().substring(4);
        strBODY += VERNmOfArray[Vx].toString() + "節\r\n";
        strBODY += TextsOfArray[Vx].toString();
        System.out.println(strBODY);
        ClipboardManager clp = (ClipboardManager) b04ShowText.this.getSystemService(Context.CLIPBOARD_SERVICE);
        clp.setPrimaryClip(ClipData.newPlainText("row", strBODY));
    }

    /**
     * A long press records the row and shows a dialog whose five entries come from the
     * str_mark_copy array; entry order must match the switch below (row copy, verse copy, chapter
     * copy, save note, save neighbouring verse rows). Returning true marks the press as handled.
     */
    public void LongPress() {
        lstChpNode = (ListView) findViewById(android.R.id.list);
        lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                System.out.println("onItemLongClick position --> " + position);
                // Stored in a field because the dialog click arrives later and its own position
                // argument is the dialog entry, not the list row.
                edit_position = position;
                final String[] str_mark_copy = getResources().getStringArray(R.array.str_mark_copy);

                final Dialog dialog = new Dialog(b04ShowText.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.b04showtext_diag);
                ListView list = (ListView) dialog.findViewById(R.id.listExample);
                dialog.setCancelable(true);
                list.setAdapter(
                        new ArrayAdapter<String>(
                                b04ShowText.this,
                                android.R.layout.simple_list_item_1,
                                str_mark_copy
                        )
                );
                dialog.show();
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {

                        System.out.println("list.setOnItemClickListener --->> " + edit_position);
                        dialog.dismiss();
                        //
                        switch (position) {
                            case 0:
                                CopyRowText(edit_position);
                                break;
                            case 1:
                                CopyRowVers(edit_position);
                                break;
                            case 2:
                                CopyRowChap(edit_position);
                                break;
                            case 3:
                                AddVersSet(edit_position);
                                break;
                            case 4:
                                AddREFVersSet(edit_position);
                                break;
                        }

                    }
                });
                registerForContextMenu(list);
                return true;
            }
        });
        registerForContextMenu(lstChpNode);

    }

    /**
     * Resizes an icon so its width is sp_width / RowScale, applying the same factor to both axes
     * to keep its shape. With sp_width 720, RowScale 8 and a 120-pixel bitmap the factor is 90 /
     * 120 = 0.75, giving 90 by 90 for a square icon.
     */
    public void FixIcon(int sp_width, float RowScale, int pIconID, int pIconSRC) {
        Bitmap b_btn = BitmapFactory.decodeResource(this.getResources(), pIconSRC);
        int width = b_btn.getWidth();
        int height = b_btn.getHeight();
        float scaleWidth = ((float) sp_width / RowScale) / width;
        // 產生 resize 的 Matrix 物件
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        // 建立新的 bitmap ，其內容是對原 bitmap 的縮放後的圖
        Bitmap resizedBitmap = Bitmap.createBitmap(b_btn, 0, 0, width, height, matrix, true);
        ImageButton iconButton = (ImageButton) findViewById(pIconID);
        iconButton.setImageBitmap(resizedBitmap);
    }

    /**
     * Starts the copy of TaskALL item Tx, passing "1" as the last-item flag when Tx is the final
     * index so the chain stops there; onStart starts at index 0, so TaskALL needs at least one
     * item.
     */
    private void AsyncTask_Run(int Tx) {
        NSArray subTask = (NSArray) TaskALL.objectAtIndex(Tx);
        download_Asy = new download_AsyncTask();
        download_Asy.execute(subTask.objectAtIndex(0).toString(), subTask.objectAtIndex(1).toString(), Tx == TaskALL.count() - 1 ? "1" : "0");
    }

    /**
     * Cancels any running online download first so at most one writes the partial file; the array
     * must hold the five arguments download_AsyncOnline expects.
     */
    private void AsyncTask_DownLoad(NSArray ARY_ONLINE) {
        if (download_Online != null) {
            download_Online.cancel(true);
            download_Online = null;
        }
        download_Online = new download_AsyncOnline();
        download_Online.execute(
                ARY_ONLINE.objectAtIndex(0).toString(),
                ARY_ONLINE.objectAtIndex(1).toString(),
                ARY_ONLINE.objectAtIndex(2).toString(),
                ARY_ONLINE.objectAtIndex(3).toString(),
                ARY_ONLINE.objectAtIndex(4).toString()
        );
    }

    /**
     * Rebuilds the screen text after all files are copied or after a chapter change: loads each
     * font file present, rereads the settings (they may have changed on the settings screen),
     * queries each enabled translation for the chapter and interleaves the rows.
     */
    private void AsyncTask_Next() {
        //載入已存在的字型檔
        if ((new File(store_extsd_path, "/bibledb/HKSCSM3U.ttf")).exists()) {
            faceTYPE_1 = Typeface.createFromFile(store_extsd_path + "/bibledb/HKSCSM3U.ttf");
        }
        if ((new File(store_extsd_path, "/bibledb/LucidaGrande.ttc")).exists()) {
            faceTYPE_2 = Typeface.createFromFile(store_extsd_path + "/bibledb/LucidaGrande.ttc");
        }
        if ((new File(store_extsd_path, "/bibledb/ZawgyiOne.ttf")).exists()) {
            faceTYPE_3 = Typeface.createFromFile(store_extsd_path + "/bibledb/ZawgyiOne.ttf");
        }
        if ((new File(store_extsd_path, "/bibledb/Defadroid.ttf")).exists()) {
            faceTYPE_4 = Typeface.createFromFile(store_extsd_path + "/bibledb/Defadroid.ttf");
        }
        //
        if ((new File(store_extsd_path, "/bibledb/mylai.ttf")).exists()) {
            faceTYPE_5 = Typeface.createFromFile(store_extsd_path + "/bibledb/mylai.ttf");
        }
        if ((new File(store_extsd_path, "/bibledb/InaiMathi.ttf")).exists()) {
            faceTYPE_6 = Typeface.createFromFile(store_extsd_path + "/bibledb/InaiMathi.ttf");
        }
        if ((new File(store_extsd_path, "/bibledb/Hanuman.ttf")).exists()) {
            faceTYPE_7 = Typeface.createFromFile(store_extsd_path + "/bibledb/Hanuman.ttf");
        }
        if ((new File(store_extsd_path, "/bibledb/twu.ttf")).exists()) {
            faceTYPE_8 = Typeface.createFromFile(store_extsd_path + "/bibledb/twu.ttf");
        }

        // Rereading here picks up new translation and style choices made while this screen was
        // hidden.
        getConfig();
        //
        NUMofARY_1 = 0;
        NUMofARY_2 = 0;
        NUMofARY_3 = 0;
        NUMofARY_4 = 0;
        System.out.println("names1ST[VERLANG_1] " + names1ST[VERLANG_1].toString().substring(4));
        // CHAP_VERS must hold at least two comma-separated integers, book first and chapter
        // second; otherwise the parsing throws.
        String[] VERNN = CHAP_VERS.split(",");
        int c4book_no = Integer.parseInt(VERNN[0]);
        int c5chapter_no = Integer.parseInt(VERNN[1]);
        //
        NUMofARY_1 = dbQuery(1, names1ST[VERLANG_1].toString().substring(4), c4book_no, c5chapter_no);
        System.out.println("NUMofARY_1: " + String.valueOf(NUMofARY_1));
        if (VERLANG_2 > 0) {
            NUMofARY_2 = dbQuery(2, names1ST[VERLANG_2].toString().substring(4), c4book_no, c5chapter_no);
            System.out.println("NUMofARY_2: " + String.valueOf(NUMofARY_2));
        }
        if (VERLANG_3 > 0) {
            NUMofARY_3 = dbQuery(3, names1ST[VERLANG_3].toString().substring(4), c4book_no, c5chapter_no);
            System.out.println("NUMofARY_3: " + String.valueOf(NUMofARY_3));
        }
        if (VERLANG_4 > 0) {
            NUMofARY_4 = dbQuery(4, names1ST[VERLANG_4].toString().substring(4), c4book_no, c5chapter_no);
            System.out.println("NUMofARY_4: " + String.valueOf(NUMofARY_4));
        }

        int SUMofARY = NUMofARY_1 + NUMofARY_2 + NUMofARY_3 + NUMofARY_4;
        System.out.println("SUMofARY: " + String.valueOf(SUMofARY));
        //先處理內容陳列.
        TextsOfArray = new String[SUMofARY];
        VERNmOfArray = new String[SUMofARY];
        LanguOfArray = new int[SUMofARY];
        //各版本經文逐節交錯排列
        int i = 0;
        int j = 0;
        while (i < SUMofARY) {
            if (j < NUMofARY_1) {
                TextsOfArray[i] = BODYARY_1[j];
                VERNmOfArray[i] = VERSARY_1[j];
                LanguOfArray[i] = 1;
                POSofArray[i] = j + 1;
                i++;
            }
            if (VERLANG_2 > 0 && j < NUMofARY_2) {
                TextsOfArray[i] = BODYARY_2[j];
                VERNmOfArray[i] = VERSARY_2[j];
                LanguOfArray[i] = 2;
                POSofArray[i] = j + 1;
                i++;
            }
            if (VERLANG_3 > 0 && j < NUMofARY_3) {
                TextsOfArray[i] = BODYARY_3[j];
                VERNmOfArray[i] = VERSARY_3[j];
                LanguOfArray[i] = 3;
                POSofArray[i] = j + 1;
                i++;
            }
            if (VERLANG_4 > 0 && j < NUMofARY_4) {
                TextsOfArray[i] = BODYARY_4[j];
                VERNmOfArray[i] = VERSARY_4[j];
                LanguOfArray[i] = 4;
                POSofArray[i] = j + 1;
                i++;
            }
            //
            j++;
        }
        //設定翻譯版本
        Ver01_Array = (NSArray) rootDict.objectForKey(names1ST[VERLANG_1]);
        Ver02_Array = (NSArray) rootDict.objectForKey(names1ST[VERLANG_2]);
        Ver03_Array = (NSArray) rootDict.objectForKey(names1ST[VERLANG_3]);
        Ver04_Array = (NSArray) rootDict.objectForKey(names1ST[VERLANG_4]);
        //
        setListAdapter(new MyCustomAdapter(this, R.layout.row01text, TextsOfArray));
        if (b04position > 0) {
            if (b04position != unusePOSITION) {
                int Tx = TextsOfArray.length;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 建立選單選項
        menu.add(0, 0, 0, getText(R.string.str_setting)).setIcon(android.R.drawable.ic_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    //每列顯示一段經文.
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder stored in a recycled row so findViewById runs only when a row view
            // is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.row01text, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.weekofday);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setTextSize(FONT_SIZE);
            //
            VAR_FONT = NONEGRP;
            if (LanguOfArray[position] == 1) {
                VAR_FONT = FONTSTYLE_1;
                oneArray = Ver01_Array;
            }
            if (LanguOfArray[position] == 2) {
                VAR_FONT = FONTSTYLE_2;
                oneArray = Ver02_Array;
            }
            if (LanguOfArray[position] == 3) {
                VAR_FONT = FONTSTYLE_3;
                oneArray = Ver03_Array;
            }
            if (LanguOfArray[position] == 4) {
                VAR_FONT = FONTSTYLE_4;
                oneArray = Ver04_Array;
            }
            //
            faceRIGHT = oneArray.objectAtIndex(2).toString();
            String FACETYPE = oneArray.objectAtIndex(3).toString();
            //
            if (VAR_FONT != NONEGRP) {
                // The style index picks a ColorArray key, and its entry gives the text and
                // background colors.
                NSArray FontSub = (NSArray) ColorDict.objectForKey(ColorArray[VAR_FONT]);
                String fcolor = FontSub.objectAtIndex(0).toString();
                String bcolor = FontSub.objectAtIndex(1).toString();
                holder.textView.setBackgroundColor(Color.parseColor(bcolor));
                holder.textView.setTextColor(Color.parseColor(fcolor));
            }
            // Resets the typeface first so a recycled row does not keep an earlier font; a font
            // number outside 1 to 8, or a font file that was not found, leaves the default.
            holder.textView.setTypeface(null);
            //
            if (FACETYPE.equals("1")) holder.textView.setTypeface(faceTYPE_1);
            if (FACETYPE.equals("2")) holder.textView.setTypeface(faceTYPE_2);
            if (FACETYPE.equals("3")) holder.textView.setTypeface(faceTYPE_3);
            if (FACETYPE.equals("4")) holder.textView.setTypeface(faceTYPE_4);
            //
            if (FACETYPE.equals("5")) holder.textView.setTypeface(faceTYPE_5);
            if (FACETYPE.equals("6")) holder.textView.setTypeface(faceTYPE_6);
            if (FACETYPE.equals("7")) holder.textView.setTypeface(faceTYPE_7);
            if (FACETYPE.equals("8")) holder.textView.setTypeface(faceTYPE_8);
            //

            // 由右至左的語言, 節次放在右側
            boolean shownRIGHT = faceRIGHT.equals("1");
            if (shownRIGHT) {
                holder.textView.setGravity(Gravity.RIGHT);
                holder.textView.setText(String.format("%s  %s", TextsOfArray[position].toString(), VERNmOfArray[position].toString()));
            } else {
                holder.textView.setGravity(Gravity.LEFT);
                holder.textView.setText(String.format("%s  %s", VERNmOfArray[position].toString(), TextsOfArray[position].toString()));
            }
            //
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            //是否允許使用
            return true;
        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        PosItionUPD(position);
    }

    /**
     * Saves the clicked row under the name b04position with INSERT OR REPLACE, so the row is
     * rewritten and not duplicated as long as FIELD_NAME carries a unique constraint.
     */
    public void PosItionUPD(int position) {
        // 選取項目
        String strSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'b04position' ,  '" + String.valueOf(position) + "' )";
        //
        database = DBhelper.getWritableDatabase();
        database.execSQL(strSQL);
        System.out.println("保存頁面點選記錄:" + strSQL);
        //
        database.close();
    }

    // 選單功能
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                Intent intent = new Intent();
                intent.setClass(b04ShowText.this, C03LangFour.class);
                startActivity(intent);
                break;
            default:
                ;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ViewHolder {
        public TextView textView;
    }

    @Override
    protected void onDestroy() {
        // All three receivers are unregistered here: two were registered in onCreate and the
        // progress receiver in onStart.
        super.onDestroy();
        unregisterReceiver(broadcastBufferReceiver);
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(broadcast_Down_Receiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The copy chain restarts each time the screen becomes visible; files already at full size
        // are skipped by the size check, so a repeat mostly just reloads the text at the end.
        download_AsyncTask_idx = 0;
        //-------------------------------
        AsyncTask_Run(0);
        //-------------------------------
        // 廣播
        registerReceiver(broadcastReceiver, new IntentFilter("org.prinerix.AudioBibleBurmese.seekprogress"));
        // The play button shows pause while the shared player flag says audio is playing.
        if (!b03player.boolPlayIsPause) {
            FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_pause);
        } else {
            FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_play);
        }

    }

    /**
     * Reads one chapter of one translation: opens its database under the files directory, selects
     * verse number and text for the book and chapter in verse order, copies the rows into the
     * slot's arrays and returns the row count. VERLANG here is the slot number 1 to 4, not a
     * names1ST index.
     */
    private int dbQuery(int VERLANG, String DB_NAME, int c4book_no, int c5chapter_no) {
        //資料庫設定-->> c4book_no 書編號, c5chapter_no 章編號
        database = SQLiteDatabase.openOrCreateDatabase(MEDIA_PATH + "/bibledb/" + DB_NAME + ".sqlite", null);
        String strSQL = " select  c6verse_no , c1content from " + DB_NAME
                + " where     c4book_no = '" + String.valueOf(c4book_no) + "'"
                + " and  c5chapter_no = '" + String.valueOf(c5chapter_no) + "'"
                + "  order by c6verse_no";

        System.out.println(strSQL);
        //
        int SjQuery = 0;
        // Clears the shared scratch arrays so no rows from an earlier query remain.
        for (int i = 0; i < NONEGRP; i++) {
            TMPofArray[i] = null;
            VERofArray[i] = null;
        }

        Cursor cursor = database.rawQuery(strSQL, null);
        while (cursor.moveToNext()) {
            String verse_no = cursor.getString(cursor.getColumnIndex("c6verse_no"));
            String content = cursor.getString(cursor.getColumnIndex("c1content"));

            TMPofArray[SjQuery] = content;
            VERofArray[SjQuery] = verse_no;
            SjQuery += 1;
        }
        cursor.close();
        database.close();
        if (VERLANG == 1) {
            BODYARY_1 = new String[SjQuery];
            VERSARY_1 = new String[SjQuery];
            for (int i = 0; i < SjQuery; i++) {
                BODYARY_1[i] = TMPofArray[i];
                VERSARY_1[i] = VERofArray[i];
            }
        }
        if (VERLANG == 2) {
            BODYARY_2 = new String[SjQuery];
            VERSARY_2 = new String[SjQuery];
            for (int i = 0; i < SjQuery; i++) {
                BODYARY_2[i] = TMPofArray[i];
                VERSARY_2[i] = VERofArray[i];
            }
        }
        if (VERLANG == 3) {
            BODYARY_3 = new String[SjQuery];
            VERSARY_3 = new String[SjQuery];
            for (int i = 0; i < SjQuery; i++) {
                BODYARY_3[i] = TMPofArray[i];
                VERSARY_3[i] = VERofArray[i];
            }
        }
        if (VERLANG == 4) {
            BODYARY_4 = new String[SjQuery];
            VERSARY_4 = new String[SjQuery];
            for (int i = 0; i < SjQuery; i++) {
                BODYARY_4[i] = TMPofArray[i];
                VERSARY_4[i] = VERofArray[i];
            }
        }
        return SjQuery;
    }


    /**
     * Copies one entry under assets/bibledb of the installed APK, read as a zip file, into the
     * files directory's bibledb folder. An existing file at least needSize bytes long is kept; a
     * shorter one is deleted and written again.
     */
    static void copyZipFile(Context c, String db_File, long needSize) throws IOException {
        InputStream is = null;
        OutputStream os;
        byte[] buffer = new byte[1024];
        int read;
        android.content.pm.PackageManager pm = c.getPackageManager();
        String apkPath = null;
        try {
            android.content.pm.ApplicationInfo appInfo = pm.getApplicationInfo(c.getPackageName(), 0);
            apkPath = appInfo.sourceDir;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ZipFile zf = new ZipFile(apkPath);
        ZipEntry ze = zf.getEntry("assets/bibledb/" + db_File);
        is = zf.getInputStream(ze);
        //
        File dbDir = new File(c.getFilesDir() + "/bibledb/");
        dbDir.mkdirs();
        //
        File exfile = new File(c.getFilesDir() + "/bibledb/", db_File);
        System.out.println("----- copyFile " + exfile.toString());
        //
        long size = needSize;
        System.out.println("----- file_Leng " + String.format("%d", size));
        //
        long exsize = exfile.length();
        //
        if ((exfile.exists()) && (exsize >= size)) {
            return;
        }
        if ((exfile.exists()) && (exsize < size)) {
            System.out.println("----- exfile.delete() " + String.format("%d", exsize));
            exfile.delete();
        }
        os = new FileOutputStream(exfile.toString());
        //
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
        os.flush();
        os.close();
        is.close();

    }

    /**
     * Copies an asset from bibledb into the root of the files directory unless a file of that name
     * already exists; there is no size check, and available() is only logged.
     */
    private void copyFontFile(String db_File) throws IOException {
        InputStream is = null;
        OutputStream os;
        byte[] buffer = new byte[1024];
        int read;
        AssetManager assetManager = getResources().getAssets();
        is = assetManager.open("bibledb/" + db_File);
        int size = is.available();
        if (size > 0) {
            System.out.println("----- (size > 0) " + String.valueOf(size));
        } else {
            System.out.println("***** (size < 0) ");
        }
        //
        if ((new File(getFilesDir().getAbsolutePath() + "/", db_File)).exists()) {
            return;
        }
        os = new FileOutputStream(getFilesDir().getAbsolutePath() + "/" + db_File);
        System.out.println("----- copyFile " + getFilesDir().getAbsolutePath() + "/" + db_File);
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
        os.flush();
        os.close();
        is.close();
    }


    /**
     * Loads the saved settings from the FIELDS table; each recognised name overwrites its field,
     * and names with no row keep their current values. Numeric fields must hold integer text, or
     * Integer.parseInt throws.
     */
    public void getConfig() {
        String strSQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "
                + "( 'FONT_SIZE' , 'VERLANG_1' , 'VERLANG_2' , 'VERLANG_3' , 'VERLANG_4' ,  "
                + "'FONTSTYLE_1' , 'FONTSTYLE_2' , 'FONTSTYLE_3' , 'FONTSTYLE_4' , 'store_extsd_path' , 'var_text_play' , 'b04position' )";

        database = DBhelper.getWritableDatabase();
        System.out.println(strSQL);
        Cursor cursor = database.rawQuery(strSQL, null);
        while (cursor.moveToNext()) {
            int index_field_name = cursor.getColumnIndex("FIELD_NAME");
            int index_field_data = cursor.getColumnIndex("FIELD_DATA");
            String field_name = cursor.getString(index_field_name);
            String field_data = cursor.getString(index_field_data);

            if (field_name.equals("FONT_SIZE")) {
                FONT_SIZE = Integer.parseInt(field_data);
                System.out.println("getConfig FONT_SIZE " + field_data);
            }
            //--------------------------------------------
            if (field_name.equals("VERLANG_1")) {
                VERLANG_1 = Integer.parseInt(field_data);
                System.out.println("getConfig VERLANG_1 " + field_data);
            }
            if (field_name.equals("VERLANG_2")) {
                VERLANG_2 = Integer.parseInt(field_data);
                System.out.println("getConfig VERLANG_2 " + field_data);
            }
            if (field_name.equals("VERLANG_3")) {
                VERLANG_3 = Integer.parseInt(field_data);
                System.out.println("getConfig VERLANG_3 " + field_data);
            }
            if (field_name.equals("VERLANG_4")) {
                VERLANG_4 = Integer.parseInt(field_data);
                System.out.println("getConfig VERLANG_4 " + field_data);
            }
            /////////////////////////////////////////////
            if (field_name.equals("FONTSTYLE_1")) {
                FONTSTYLE_1 = Integer.parseInt(field_data);
                System.out.println("getConfig FONTSTYLE_1 " + field_data);
            }
            if (field_name.equals("FONTSTYLE_2")) {
                FONTSTYLE_2 = Integer.parseInt(field_data);
                System.out.println("getConfig FONTSTYLE_2 " + field_data);
            }
            if (field_name.equals("FONTSTYLE_3")) {
                FONTSTYLE_3 = Integer.parseInt(field_data);
                System.out.println("getConfig FONTSTYLE_3 " + field_data);
            }
            if (field_name.equals("FONTSTYLE_4")) {
                FONTSTYLE_4 = Integer.parseInt(field_data);
                System.out.println("getConfig FONTSTYLE_4 " + field_data);
            }
            if (field_name.equals("b04position")) {
                b04position = Integer.parseInt(field_data);
                System.out.println("getConfig b04position " + field_data);

            }
            //
            if (field_name.equals("store_extsd_path")) {
                System.out.println("getConfig (b04) store_extsd_path: " + field_data);
            }
            if (field_name.equals("var_text_play")) {
                var_text_play = Integer.parseInt(field_data);
            }
        }
        cursor.close();
        database.close();
    }

    /**
     * Called from the copy task's background thread after every chunk of up to 1024 bytes, so a 1
     * MB file sends about 1024 broadcasts; the extras ride on the shared bufferIntent.
     */
    private void sendBufferingBroadcast() {
        bufferIntent.putExtra("buffering", "1");
        bufferIntent.putExtra("StatusValue", String.format("%d", download_status_int));
        bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run);
        sendBroadcast(bufferIntent);
    }

    /**
     * Sent once the last copy finishes; buffering "0" makes showPD close the dialog.
     */
    private void sendBufferCompleteBroadcast() {
        bufferIntent.putExtra("buffering", "0");
        sendBroadcast(bufferIntent);
    }

    /**
     * Applies a progress broadcast: updates the open dialog, then "1" opens it and "0" closes it.
     * The dialog is opened after the update step, so the first broadcast only opens it and later
     * ones fill in progress and file name.
     */
    private void showPD(Intent bufferIntent) {
        String buffering = bufferIntent.getStringExtra("buffering");
        String StatusValue = bufferIntent.getStringExtra("StatusValue");
        String Mp3SaveName = bufferIntent.getStringExtra("Mp3SaveName");
        int bufferValue = Integer.parseInt(buffering);
        //
        int StatusInt = 0;
        if (StatusValue != null) {
            StatusInt = Integer.parseInt(StatusValue);
        }
        //==========================================================================================
        if (pdBuff != null) {
            pdBuff.setProgress(StatusInt);
            pdBuff.setMessage(
                    Html.fromHtml(getText(R.string.str_b04filePrep) + "<br>"
                            + Mp3SaveName
                    )
            );
        }

        //
        switch (bufferValue) {
            case 0:
                //
                if (pdBuff != null) {
                    pdBuff.dismiss();
                    pdBuff = null;
                }
                break;

            case 1:
                //準備中.
                BufferDialogue(Mp3SaveName);
                break;
        }

    }

    //===================================================================

    private void BufferDialogue(String Mp3SaveName) {
        // Created once and reused until closed; it cannot be cancelled, and its maximum of 100
        // matches the percent the copy tasks send.
        if (pdBuff == null) {
            pdBuff = new ProgressDialog(this);
            pdBuff.setTitle(getText(R.string.str_prompt));
            pdBuff.setMessage(getText(R.string.str_b04filePrep));
            pdBuff.setIndeterminate(false);
            pdBuff.setMax(100);
            pdBuff.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdBuff.setCancelable(false);
            pdBuff.show();
        }
    }

    //返回按鈕
    public void btn_back(View v) {
        finish();
    }

    public void btn_config(View v) {
        Intent intent = new Intent();
        intent.setClass(b04ShowText.this, C03LangFour.class);
        startActivity(intent);
    }

    /**
     * Only drags by the user are handled: the time labels move with the thumb, the position goes
     * to the service in the seekpos extra, and the shared player flag is set to paused.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            int seekbar_pos = seekBar.getProgress();
            str_timeStart.setText(sectoTimeStr(seekbar_pos));
            str_timeLeft.setText("-" + sectoTimeStr(b04ShowText.seekBar.getMax() - seekbar_pos));
            //
            seekBar_intent.putExtra("seekpos", seekbar_pos);
            sendBroadcast(seekBar_intent);
            // 播放狀態 暫停時.
            if (!b03player.boolPlayIsPause) {
                b03player.boolPlayIsPause = true;
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Takes milliseconds and returns minutes and seconds: 125000 gives 125 seconds, so "02:05".
     * Negative input comes out as "00:00" for small values such as -1500, because the negative
     * seconds are clamped to 0.
     */
    public String sectoTimeStr(int sec_int) {
        String timeStr = "00:00";
        int mm = sec_int / 1000;
        int ss = mm % 60;
        mm = mm / 60;
        if (ss < 0) ss = 0;
        timeStr = String.format("%02d:%02d", mm, ss);
        return timeStr;
    }

    //===================================================================
    private void updateUI(Intent serviceIntent) {
        int mediamax = Integer.parseInt(serviceIntent.getStringExtra("mediamax"));
        seekBar.setMax(mediamax);
        //
        int seekprogress = Integer.parseInt(serviceIntent.getStringExtra("counter"));
        seekBar.setProgress(seekprogress);
        str_timeStart.setText(sectoTimeStr(seekprogress));
        str_timeLeft.setText("-" + sectoTimeStr(seekBar.getMax() - seekprogress));
        int servicePlayIndexID = Integer.parseInt(serviceIntent.getStringExtra("PlayIndexID"));
        if (servicePlayIndexID != PlayIndexID) {
            PlayIndexID = servicePlayIndexID;
            ShowText_next();
            AsyncTask_Next();
        }

    }

    //控制事件

    public void act_play(View v) {
        if (b03player.boolPlayIsPause) {
            b03player.boolPlayIsPause = false;
            // Start Service
            if (!isMyServiceRunning()) {
                Intent i = new Intent(this, b05PlayService.class);
                System.out.println("StartService");
                i.putExtra("PlayIndexID", String.valueOf(PlayIndexID));
                startService(i);
            }
            //
            ctrlIntent.putExtra("userCTRL", "play");
            FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_pause);
        } else {
            b03player.boolPlayIsPause = true;
            ctrlIntent.putExtra("userCTRL", "pause");
            FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_play);
        }
        sendBroadcast(ctrlIntent);
    }

    //---------------------------------------------------------------------------------
    boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("org.prinerix.AudioBibleBurmese.b05PlayService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the saved row to 0, tells the service to step back, and moves the local index back
     * with wrap-around: index 0 in a list of 5 becomes 4. The text reloads only when ShowText_next
     * accepts the new chapter.
     */
    public void act_prev(View v) {
        PosItionUPD(0);
        ctrlIntent.putExtra("userCTRL", "prev");
        sendBroadcast(ctrlIntent);
        //
        b03player.boolPlayIsPause = false;
        FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_pause);
        //
        if (PlayIndexID > 0) {
            PlayIndexID = PlayIndexID - 1;
        } else {
            PlayIndexID = rootArray.count() - 1;
        }

        // Start Service
        if (!isMyServiceRunning() && var_text_play != 1) {
            Intent i = new Intent(this, b05PlayService.class);
            System.out.println("StartService");
            i.putExtra("PlayIndexID", String.valueOf(PlayIndexID));
            startService(i);
        }

        if (!ShowText_next()) {
            return;
        }
        AsyncTask_Next();

    }

    /**
     * Same as act_prev but forward, wrapping from the last index to 0: index 4 in a list of 5
     * becomes 0.
     */
    public void act_next(View v) {

        PosItionUPD(0);
        ctrlIntent.putExtra("userCTRL", "next");
        sendBroadcast(ctrlIntent);
        b03player.boolPlayIsPause = false;
        FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_pause);
        if (PlayIndexID < rootArray.count() - 1) {
            PlayIndexID = PlayIndexID + 1;
        } else {
            PlayIndexID = 0;
        }

        // Start Service
        if (!isMyServiceRunning() && var_text_play != 1) {
            Intent i = new Intent(this, b05PlayService.class);
            System.out.println("StartService");
            i.putExtra("PlayIndexID", String.valueOf(PlayIndexID));
            startService(i);
        }


        if (!ShowText_next()) {
            return;
        }
        AsyncTask_Next();


    }


    /**
     * Decides whether the chapter at PlayIndexID can show text and, if so, stores its
     * "book,chapter" string in CHAP_VERS and updates the title for AsyncTask_Next. Entries with
     * three items or an empty index 3 have no text.
     */
    public boolean ShowText_next() {
        NSArray CHAP_NP = (NSArray) rootArray.objectAtIndex(PlayIndexID); //章節
        if (CHAP_NP.count() == 3) {
            Toast.makeText(b04ShowText.this, getString(R.string.str_b03_no_text), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (CHAP_NP.objectAtIndex(3).toString().length() < 1) {
            Toast.makeText(b04ShowText.this, getString(R.string.str_b03_no_text), Toast.LENGTH_SHORT).show();
            return false;
        }
        //
        String MY_MAC = DCSTools.getMD5((getLocalMacAddress() + DCSTools.SKU_PREMIUM).getBytes());
        b03player.purchase_info(getFilesDir().getPath());
        String CHAP_NAME = CHAP_NP.objectAtIndex(TEXTLANG).toString().substring(4);
        String CHAP_VERB = CHAP_NP.objectAtIndex(3).toString();
        String[] CHAP_NN = CHAP_VERB.split(",");
        // Taken from the first comma-separated field, the same field AsyncTask_Next uses as
        // c4book_no.
        int c5chapter_no = Integer.parseInt(CHAP_NN[0]);
        //
        System.out.println("CHAP_VERB  --- " + CHAP_VERB);
        // 未購買時只開放試用章節
        if (!b03player.isBuyTEXT.equals(MY_MAC)) {
            Toast.makeText(b04ShowText.this, getString(R.string.str_b03_demo), Toast.LENGTH_LONG).show();
            // Without a match the demo notice is shown every time, and only entries whose first
            // field is 1 or 40 go on to load.
            if (c5chapter_no != 1 && c5chapter_no != 40) return false;
        }
        CHAP_VERS = CHAP_VERB;
        TextView title_txt = (TextView) findViewById(R.id.title_txt);
        title_txt.setText(CHAP_NAME);
        return true;
    }

    /**
     * Like showPD but for downloads: case 2 resets the play icon, and case 3 shows a failure
     * message and closes the dialog six seconds later.
     */
    private void showPD_Down(Intent bufferIntent) {
        String buffering = bufferIntent.getStringExtra("buffering");
        String StatusValue = bufferIntent.getStringExtra("StatusValue");
        String Mp3SaveName = bufferIntent.getStringExtra("Mp3SaveName");
        int bufferValue = Integer.parseInt(buffering);
        //
        int StatusInt = 0;
        if (StatusValue != null) {
            StatusInt = Integer.parseInt(StatusValue);
        }
        // 只顯示儲存路徑之後的檔名
        if (Mp3SaveName != null && Mp3SaveName.length() > store_extsd_path.length()) {
            Mp3SaveName = Mp3SaveName.substring(store_extsd_path.length() + 1);
        }
        if (pdBuff != null) {
            pdBuff.setProgress(StatusInt);
            pdBuff.setMessage(
                    Html.fromHtml(getString(R.string.str_b02_download) + "<br>"
                            + Mp3SaveName
                    )
            );
        }

        //
        switch (bufferValue) {
            case 0:
                //
                if (pdBuff != null) {
                    pdBuff.dismiss();
                    pdBuff = null;
                }
                break;

            case 1:
                //準備中.
                BufferDialogue(Mp3SaveName);
                break;

            case 2:
                FixIcon(sp_width, 8.0f, R.id.btn_Play, R.mipmap.btn_play);
                break;

            case 3:
                //下載失敗, 稍後關閉對話框
                if (pdBuff != null) {
                    pdBuff.setMessage(getString(R.string.str_DownFail));
                    handler.postDelayed(Off_pdBuff, 6000L);
                }
                break;
        }

    }

    /**
     * Returns the Settings.Secure ANDROID_ID value.
     */
    protected String getLocalMacAddress() {
        return Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void btn_verse_note(View v) {
        Intent intent = new Intent();
        intent.setClass(b04ShowText.this, B10note.class);
        startActivity(intent);
    }

    /**
     * Copies one file from the APK's assets/bibledb entries into the storage folder's bibledb,
     * broadcasting progress, and then starts the next TaskALL item or, for the last one, closes
     * the dialog and loads the text. onPostExecute continues the chain whatever the result.
     */
    class download_AsyncTask extends AsyncTask<String, Boolean, Integer> {
        String IS_LAST = "0";

        @Override
        protected Integer doInBackground(String... arg0) {
            String db_File = arg0[0];
            long needSize = Long.parseLong(arg0[1]);
            IS_LAST = arg0[2];
            // Sets the shared name that sendBufferingBroadcast puts in the dialog message.
            download_AsyncTask_run = arg0[0];
            //
            android.content.pm.PackageManager pm = getPackageManager();
            String apkPath = null;
            try {
                android.content.pm.ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), 0);
                apkPath = appInfo.sourceDir;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            InputStream is = null;
            Log.v("ola_log", "1912-- assets/bibledb/" + db_File);
            ZipFile zf;
            try {
                zf = new ZipFile(apkPath);
                ZipEntry ze = zf.getEntry("assets/bibledb/" + db_File);
                is = zf.getInputStream(ze);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            File dbDir = new File(store_extsd_path + "/bibledb/");
            dbDir.mkdirs();
            //

            File exfile = new File(store_extsd_path + "/bibledb/", db_File);
            //
            long size = needSize;
            //
            long exsize = exfile.length();
            //

            if ((exfile.exists()) && (exsize >= size)) {
                return 1;
            }
            if ((exfile.exists()) && (exsize < size)) {
                System.out.println("----- exfile.delete() " + String.format("%d", exsize));
                exfile.delete();
            }
            //
            OutputStream os;
            try {
                os = new FileOutputStream(exfile.toString());
                byte[] buffer = new byte[1024];
                int readCount = 0;
                long sizeCount = 0;
                while ((readCount = is.read(buffer)) != -1) {
                    os.write(buffer, 0, readCount);
                    sizeCount = sizeCount + readCount;
                    // Percent of the expected size copied so far: 51200 of 204800 bytes gives 25.
                    // The expected size must be positive, or this long division by zero throws.
                    download_status_int = (int) ((sizeCount * 100) / size);
                    sendBufferingBroadcast();
                }
                os.flush();
                os.close();
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // "0" means more items follow, so the index advances to the next TaskALL item.
            if (IS_LAST.equals("0")) {
                download_AsyncTask_idx++;
                AsyncTask_Run(download_AsyncTask_idx);
            } else {
                sendBufferCompleteBroadcast();
                AsyncTask_Next();
            }
        }
    }

    /**
     * Downloads a file over HTTP into a ".down" partial file, resuming from its current length,
     * and renames it to the final name when done. onPostExecute continues the same chain as
     * download_AsyncTask or schedules a retry.
     */
    class download_AsyncOnline extends AsyncTask<String, Boolean, Integer> {
        String download_AsyncTask_str;
        String IS_LAST = "0";
        String CACHE_NAME = "";
        String STORE_NAME = "";
        RandomAccessFile outStream = null;

        @Override
        protected Integer doInBackground(String... arg0) {
            // 參數: 下載網址, 儲存檔名, 儲存路徑, 檔案大小, 是否為最後一筆
            String urlFILE = arg0[0];
            String fileSTORE = arg0[1];
            String storePATH = arg0[2];
            String fileLength = arg0[3];
            IS_LAST = arg0[4];
            //
            long storeSTAT = 0;
            Log.v("ola_log", "897--urlFILE     " + urlFILE);
            Log.v("ola_log", "897--fileSTORE   " + fileSTORE);
            Log.v("ola_log", "897--storePATH   " + storePATH);
            Log.v("ola_log", "897--fileLength  " + fileLength);
            Log.v("ola_log", "897--IS_LAST     " + IS_LAST);

            download_AsyncTask_run = arg0[1];
            download_AsyncTask_str = storePATH + fileSTORE;
            new File(storePATH).mkdirs();
            File exfile = new File(storePATH, fileSTORE);
            STORE_NAME = exfile.toString();
            //
            long exsize = exfile.length();
            //
            //若已經存在，檔案大小＞記錄劃大小，必為下載完成之 完整檔案.
            if ((exfile.exists()) && (exsize >= Integer.valueOf(fileLength).intValue())) {
                return 1;
            }

            if ((exfile.exists()) && (exsize < Integer.valueOf(fileLength).intValue())) {
                Log.v("ola_log", "897--刪除原有檔案  exfile.length()   " + exfile.length());
                exfile.delete();
            }
            //暫存檔, 可續傳
            File tempFile = new File(storePATH, fileSTORE + ".down");
            //
            CACHE_NAME = tempFile.toString();
            //
            if (tempFile.exists()) {
                storeSTAT = tempFile.length();
            }


            try {
                // A first connection only reads the server's content length; if the partial file
                // already holds that many bytes the download is treated as finished.
                URL url = new URL(urlFILE);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                int lengthOfFile = conn.getContentLength();
                //
                conn.disconnect();
                Log.v("ola_log", "897--lengthOfFile " + lengthOfFile);
                Log.v("ola_log", "897--storeSTAT    " + storeSTAT);
                //若已經下載了，就不要重覆下載

                if (storeSTAT >= lengthOfFile) {
                    Log.v("ola_log", "897--if ( storeSTAT >= lengthOfFile )");
                    Log.v("ola_log", "897--若已經下載了，就不要重覆下載");
                    return 1;
                }

                //
                conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(lengthOfFile);
                conn.setRequestProperty("User-Agent", "NetFox");
                // Asks the server for the bytes from the resume offset onward and seeks the file
                // to the same offset: with 300000 bytes saved, the request is "bytes=300000-" and
                // writing starts at byte 300000.
                conn.setRequestProperty("RANGE", String.format("bytes=%d-", storeSTAT));
                InputStream in = new BufferedInputStream(conn.getInputStream());
                outStream = new RandomAccessFile(tempFile, "rw");
                outStream.seek(storeSTAT);
                byte data[] = new byte[1024];
                int count;

                while ((count = in.read(data)) != -1) {
                    outStream.write(data, 0, count);
                    storeSTAT = storeSTAT + count;
                    // Percent counts the earlier partial bytes too, so a resume at 300000 of
                    // 1000000 starts at 30.
                    download_status_int = (int) (((storeSTAT) * 100) / lengthOfFile);
                    sendBufferingBroadcast();

                }
                in.close();
                outStream.close();
                conn.disconnect();
            } catch (IOException e) {
                // Closing the file on failure keeps the partial bytes on disk for the next resume.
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
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On success the partial file, if present, is renamed to the final name and the chain
            // continues. On failure with a partial file, DownContinue is posted 5 ms later to
            // retry when the network is up.
            File tempFile = new File(CACHE_NAME);
            File exfile = new File(STORE_NAME);
            if (result == 1) {
                GRL_ARY = null;
                System.out.println("DownLoad: OK....");
                if (tempFile.exists()) {
                    tempFile.renameTo(exfile);
                }
                //
                if (IS_LAST.equals("0")) {
                    download_AsyncTask_idx++;
                    AsyncTask_Run(download_AsyncTask_idx);
                } else {
                    sendBufferCompleteBroadcast();
                    AsyncTask_Next();
                }
            } else {
                System.out.println("DownLoad: FAIL..");
                // 暫存檔存在時稍後續傳
                if (tempFile.exists()) {
                    handler.postDelayed(DownContinue, 5L);
                }
            }
        }
    }
}
