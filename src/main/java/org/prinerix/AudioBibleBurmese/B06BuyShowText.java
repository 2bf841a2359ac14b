/*
 * Runs the purchase of SKU_PREMIUM as soon as the screen is created, then closes it. On a paid
 * answer it stores the MD5 of the device's ANDROID_ID followed by the SKU under the name isBuyTEXT
 * in purchase_info.sqlite; on any other answer it writes nothing and shows the demo message.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

/*
 * 購買畫面：向商店購買 SKU_PREMIUM；付款成功則把 isBuyTEXT 存入 purchase_info.sqlite。
 */
public class B06BuyShowText extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BillingStandIn.store.purchase(this, DCSTools.SKU_PREMIUM)) {
            String buystr = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + DCSTools.SKU_PREMIUM;
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().getPath() + "/purchase_info.sqlite", null);
            // The table is created before the write because this may be the first time the file is
            // opened, and update_database expects FIELDS to exist.
            db.execSQL("CREATE TABLE IF NOT EXISTS FIELDS (FIELD_NAME TEXT PRIMARY KEY, FIELD_DATA TEXT)");
            DCSTools.update_database(db, "isBuyTEXT", DCSTools.getMD5(buystr.getBytes()));
            db.close();
        } else {
            Toast.makeText(this, getText(R.string.str_b03_demo), Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
