/*
 * Static helpers shared by the screens and tests: a name/value store over any database that holds
 * a FIELDS table, UTF-8 text files in the app's private directory, connectivity checks and
 * timestamp names. update_database and read_database expect the caller to have created FIELDS with
 * FIELD_NAME as primary key. INSERT OR REPLACE makes a second write under the same name overwrite
 * the first, and a name never written reads back as "". The file helpers catch their errors, print
 * them to standard output and return "" from reads.
 */
package org.prinerix.AudioBibleBurmese;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/*
 * 共用工具：MD5、網路狀態、FIELDS 設定讀寫、內部檔案讀寫。
 */
public class DCSTools {

    public static final String SKU_PREMIUM = "org.prinerix.audiobibleburmese.premium";   // 商品代號
    public static String faceTYPE_this = "";                                               // 選單字型 (assets 路徑)，"" 為系統字型

    public DCSTools() {
    }

    public static String getMD5(byte[] source) {
        return b02config.getMD5(source);
    }

    /**
     * Only the active network counts; with none, getActiveNetworkInfo gives null and the result is
     * false.
     */
    public static boolean haveInternet(ConnectivityManager connMgr) {
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // 判斷伺服器是否可連線 (需在背景執行緒呼叫)
    public static boolean check_Connect(String address) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(6000);
            conn.setRequestMethod("HEAD");
            int code = conn.getResponseCode();
            conn.disconnect();
            // Any status below 400 counts as reachable, so 2xx and 3xx answers pass. A timeout,
            // refused connection or bad address ends in the catch and gives false.
            return code < 400;
        } catch (Exception e) {
            System.out.println("check_Connect: " + e);
            return false;
        }
    }

    public static String WebAddressFormat(String address) {
        // Trims first and then escapes spaces only, so " a b.mp3 " becomes "a%20b.mp3"; no other
        // character is encoded.
        return address.trim().replace(" ", "%20");
    }

    public static void update_database(SQLiteDatabase db, String name, String value) {
        db.execSQL("INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( ? , ? )", new Object[]{name, value});
    }

    public static String read_database(SQLiteDatabase db, String name) {
        String value = "";
        Cursor cursor = db.rawQuery("SELECT FIELD_DATA FROM FIELDS WHERE FIELD_NAME = ?", new String[]{name});
        // Only the first row is read, and FIELD_NAME being the primary key leaves at most one row
        // anyway.
        if (cursor.moveToNext()) value = cursor.getString(0);
        cursor.close();
        return value;
    }

    public static void write_file(Context context, String name, String data) {
        try {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            System.out.println("write_file: " + e);
        }
    }

    public static String read_file(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) return "";
        try {
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            int n = 0;
            while (n < data.length) n += in.read(data, n, data.length - n);
            in.close();
            return new String(data, "UTF-8");
        } catch (Exception e) {
            System.out.println("read_file: " + e);
            return "";
        }
    }

    public static void remove_file(Context context, String name) {
        new File(context.getFilesDir(), name).delete();
    }

    // 以時間為檔名 (加 days 天)，每次儲存不同
    public static String getToday(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        // The name has 17 digits: year, month, day, hour, minute, second and milliseconds of now
        // shifted by days; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(cal.getTime());
    }
}
