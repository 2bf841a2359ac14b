/*
 * Shows the bundled God.html asset in a WebView with JavaScript and zoom enabled. onCreate first
 * loads store_extsd_path from the FIELDS table through getConfig, then decodes the asset as UTF-8
 * with convertStreamToString and renders it with a null base URL. The decoded page is kept in the
 * static HTML_STYLE_01. copyZipFont copies a named entry from the APK's assets folder into
 * store_extsd_path.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.ZipFile;

public class d03webpage extends Activity {
    //html檔案
    private static String store_HTML_01 = "God.html";
    /**
     * Static, so it keeps the last page read even across instances of this screen.
     */
    public static String HTML_STYLE_01 = "";
    public static String HTML_STYLE_02 = "";
    public static String HTML_STYLE_03 = "";
    private WebView wv = null;
    private DBOpenHelper helper = null;
    private SQLiteDatabase db = null;
    private static final int dbVERSION = 1;
    private static final String dbDBNAME = "b02config.db";
    /**
     * Public and static; getConfig overwrites it, and copyZipFont writes its copy into this
     * folder.
     */
    public static String store_extsd_path = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.d03webpage);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);

        //讀取設定檔 DBOpenHelper資料庫初始化
        helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
        // Must follow the helper's creation, since getConfig opens the database through it.
        getConfig();

        wv = (WebView) findViewById(R.id.WebView01);
        //支援JavaScript
        WebSettings webSettings = wv.getSettings();
        // JavaScript and zoom are turned on before the page is loaded so the settings apply to it.
        webSettings.setJavaScriptEnabled(true);
        //可縮放焦
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        //讀取html檔
        String htmlName = store_HTML_01;
        // A failed open or read is only printed, so HTML_STYLE_01 keeps its earlier value, which
        // is "" if nothing was read yet.
        AssetManager assetMgr = getAssets();
        try {
        InputStream stream = assetMgr.open(htmlName);
            HTML_STYLE_01 = convertStreamToString(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Passing the page as data with a null base URL means any relative links in it have no
        // base to resolve against.
        wv.loadDataWithBaseURL(null, HTML_STYLE_01, "text/html", "utf-8", null);

        //顯示標題
        TextView view = (TextView) findViewById(R.id.title_txt);
        view.setText(getText(R.string.app_name));

    }

    //讀取設定檔
    public void getConfig() {
        // Reads only store_extsd_path; if no such row exists the field keeps its current value.
        String sql_side1 = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN ";
        String sql_side2 = "( 'store_extsd_path' )";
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

            if (field_name.equals("store_extsd_path")) {
                store_extsd_path = field_data;
                System.out.println("getConfig (b04) store_extsd_path: " + field_data);
            }
        }
        cursor.close();
        // 關閉資料庫物件
        db.close();
    }

    //複製apk內assets的檔案到儲存路徑
    private void copyZipFont(String DB_NAME) throws IOException {
        // Reads the entry "assets/" + DB_NAME straight from the APK zip at sourceDir, deletes any
        // existing file of that name in store_extsd_path and rewrites it in 1 KB chunks; an empty
        // name returns before anything is opened.
        if (DB_NAME.equals("")) {
            return;
        }
        PackageManager pm = this.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ZipFile jar = new ZipFile(ai.sourceDir);
        InputStream is = jar.getInputStream(jar.getEntry("assets/" + DB_NAME));
        //是否存在Path位置
        File path_store = new File(d03webpage.store_extsd_path + "/", DB_NAME);
        System.out.println("----- copyFile " + path_store.toString());
        //存在則先刪除
        if (path_store.exists()) {
            path_store.delete();
        }

        OutputStream os = new FileOutputStream(path_store.toString());

        //讀取 .apk -> 寫入檔案
        int fileSize;
        byte[] buffer = new byte[1024];

        // InputStream.read returns -1 at end of stream, which ends the loop.
        while ((fileSize = is.read(buffer)) > 0) { // 寫入檔案
            os.write(buffer, 0, fileSize);
        }

        os.flush();
        // 關閉檔案
        os.close();
        is.close();
        jar.close();
    }

    /**
     * Decodes the whole stream as UTF-8 into one string; a null stream gives "", and the stream is
     * closed in finally even when reading fails.
     */
    public String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    //返回
    public void btn_back(View view) {
        finish();
    }


}
