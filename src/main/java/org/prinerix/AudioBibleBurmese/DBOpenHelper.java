/*
 * Opens the configuration database shared by the activities and builds its tables the first time
 * the file is created. FIELDS uses FIELD_NAME as its primary key, which is what lets the callers'
 * INSERT OR REPLACE keep one value per name.
 */
package org.prinerix.AudioBibleBurmese;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
    public DBOpenHelper(Context context , String DBNAME ,
        SQLiteDatabase.CursorFactory factory , int VERSION)  {
        super(context , DBNAME , factory , VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db){
        // Called only when the database file is first created; the IF NOT EXISTS clauses also let
        // a repeated run pass without error.
        db.execSQL("CREATE TABLE IF NOT EXISTS FIELDS (FIELD_NAME TEXT PRIMARY KEY, FIELD_DATA TEXT)");
        System.out.println("建立資料表:" + "CREATE TABLE IF NOT EXISTS FIELDS (FIELD_NAME TEXT PRIMARY KEY, FIELD_DATA TEXT)");      //若不存在則建立
        db.execSQL("CREATE TABLE IF NOT EXISTS BOOKMARK (WEB_ADDR TEXT PRIMARY KEY, FIELD_DATA1 TEXT,FIELD_DATA2 TEXT, FIELD_DATA3 TEXT, FIELD_DATA4 TEXT )");      //若不存在則建立
        // Seeds saveToSDCard and spinner_PLAY_SPEED_var with "1" so readers find a value before
        // anything is saved.
        String strSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'saveToSDCard' ,  '1' )" ;
        db.execSQL(strSQL) ;
        strSQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'spinner_PLAY_SPEED_var' ,  '1' )" ;
        db.execSQL(strSQL) ;
        System.out.println("建立資料表:" + strSQL);
    }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  
  }
}
