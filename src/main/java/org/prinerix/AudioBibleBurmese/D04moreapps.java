/*
 * Shows a list of other apps read from a plist. It prefers a copy downloaded into private storage
 * and falls back to the bundled menu_apps.plist asset. When a connection is reported, onCreate
 * starts download_AsyncTask, which streams the file to disk and sends its progress as broadcasts
 * on a private action; broadcastBufferReceiver hands each one to showPD, which drives a progress
 * dialog. onStart builds the list from the asset while rootDict is still null, and onPostExecute
 * swaps in the downloaded copy and rebuilds the list through onCreate_Next. Tapping a row saves
 * d04position and opens the entry's link; each entry is an array of title, HTML page text and
 * link.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 其他應用程式列表。
 * 有網路時下載應用程式清單 plist 存到內部空間，否則使用內建的 menu_apps.plist。
 */
public class D04moreapps extends ListActivity
{
  private String[] TitleOfArray = null;               // 全域變數，用來當作列表的 Title
  private NSDictionary rootDict = null;               // 全域變數，抓取的 plist 放資料
  /**
   * Using unusePOSITION before its declaration compiles because it is a compile-time constant. The
   * value 9999 means no saved choice, until getConfig replaces it.
   */
  private int d04position = unusePOSITION;            // 記錄選到的位置
  private static final int unusePOSITION = 9999;      // 未選取時的位置值
  private static final String dbDBNAME = "b02config.db" ;                            
  private static final int dbVERSION = 1;                                   //資料庫版本
  private DBOpenHelper helper = null;                                       //設定檔資料庫   
  private SQLiteDatabase db = null;  
  
  /**
   * Written by the background thread and read when each progress broadcast is built.
   */
  private int download_status_int = 0;                                      // 背景下載百分比值
  private String download_AsyncTask_run = "Download" ;                      // 正在執行背景下載的工作，正在下載的檔名
  private ProgressDialog pdBuff = null;                                     // 進度提醒，下載階段
  private final Handler handler = new Handler();                            // 延遲卸除Dialogue
  private int var_FONT_SIZE = 15;                                           // 內容區字型大小，預設 15
  
  /**
   * Static, so it outlives this activity and is shared by every instance. It is set only after a
   * successful download.
   */
  private static long pre_lengthOfFile = 1;                                 // 上次下載的內容長度
  
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // The FIELD_NAME primary key makes this overwrite the earlier d04position row. Item 2 of the
    // entry is handed to ACTION_VIEW as a URI, and the system picks an app able to open it.
    String strDatas = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'd04position'" + " ,  " + "'" + String.valueOf(position) + "' )" ;
    db = helper.getWritableDatabase();
    db.execSQL(strDatas);
    System.out.println(strDatas);
    db.close();

    NSArray pAr = (NSArray)rootDict.objectForKey(TitleOfArray[position]);
    String a_url = pAr.objectAtIndex(2).toString();
    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(a_url));                 //Intent.ACTION_VIEW  = "android.intent.action.VIEW"
    startActivity(it); 
    
  }
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        // 設定自訂標題
    setContentView(R.layout.d04moreapps);                     // 設定框架檔
    // ---ListView layout 自訂標題 ---------------------------------------------------
    getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);    // 框架檔自訂標題

    helper = new DBOpenHelper(this , dbDBNAME , null , dbVERSION);                    //開啟資料庫 (物件,名稱,..,版本)
    // bufferIntent must exist before the download task runs, because both send methods fill and
    // reuse this one Intent. The receiver registered here is unregistered in onDestroy, so it
    // listens for the whole life of the activity.
    bufferIntent = new Intent("org.prinerix.AudioBibleBurmese.broadcastbuffer");   //廣播用的Intent
    registerReceiver(broadcastBufferReceiver, new IntentFilter("org.prinerix.AudioBibleBurmese.broadcastbuffer"));    //廣播的IntentFilter 要與傳送端一致
    
    // The cache name is "Cache_" plus the value DCSTools.getMD5 derives from the address bytes.
    // The same address therefore always maps to the same internal file, and each new download
    // overwrites it.
    String strFileMD5 = DCSTools.getMD5( "http://apps.example/xmlapps/android_apps.plist".getBytes() );
    String urlPath = "http://apps.example/xmlapps/android_apps.plist";
    
    String fileSTORE = "Cache_"  + strFileMD5 + ".plist" ;
    System.out.println("fileSTORE:  " + fileSTORE);
    System.out.println("storePATH:  ");
    
    ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    // When offline, onCreate_Next returns at once because rootDict is still null; onStart then
    // fills the list from the asset.
    if( DCSTools.haveInternet(connMgr) )
    {                                         //連上網路，下載檔案
      // The task reads its parameters by position: 0 is the address, 1 the file name, 3 the batch
      // flag.
      new download_AsyncTask().execute(urlPath,fileSTORE , "" , "1" ) ;
    }else{                                                          // 斷網
      onCreate_Next();
    }

  }
    @Override
    protected void onDestroy() {                                            //反註冊廣播器
        super.onDestroy();
        unregisterReceiver(broadcastBufferReceiver);
    }
  /**
   * Broadcasts registered without a handler are delivered on the main thread, so this method may
   * touch the dialog directly. A missing StatusValue counts as 0. Progress is set before the
   * switch, so the broadcast that first creates the dialog shows its value only from the next
   * broadcast on. Code 0 dismisses the dialog, 1 creates it once, and 3 shows the failure text and
   * dismisses the dialog six seconds later through Off_pdBuff.
   */
  private void showPD(Intent broadCastIntent){
    String iBuffer = broadCastIntent.getStringExtra("buffering" );
    String strValue = broadCastIntent.getStringExtra("StatusValue" );
    String strMp3SaveName = broadCastIntent.getStringExtra("Mp3SaveName" );
    int variBuffer = Integer.parseInt(iBuffer);                             //廣播狀態
    int variStatus = 0;                                                     //下載百分比
    if(strValue == null) {                                                  //沒有進度值時維持 0
    }else {
      variStatus = Integer.parseInt(strValue);
    }
    if(pdBuff != null){
      pdBuff.setProgress(variStatus);
    }
    switch ( variBuffer ){
      case 0: //表示下載完成
        if ( pdBuff != null){                       // 若已顯示窗，則卸除。
          pdBuff.dismiss();
          pdBuff = null;
        }
        break;
      case 1: //正在下載
        BufferDialogue(strMp3SaveName);
        break;
      case 3: //下載有問題
        if ( pdBuff != null){
          pdBuff.setMessage(getString(R.string.str_DownFail) ); 
          handler.postDelayed(Off_pdBuff, 6000L);     // 延遲6秒，再卸除
        }

        break;
      default:
        break;
    }
  }

  private void BufferDialogue(String bufNAME ){
    // A dialog is created only when none is showing, so repeated "1" broadcasts reuse it. It
    // cannot be cancelled by the user and stays until code 0 or 3 removes it.
    if (pdBuff == null){
      pdBuff = new ProgressDialog(this);
      pdBuff.setTitle("提示");
      pdBuff.setMessage("下載中，請等待！");
      pdBuff.setIndeterminate(false);
      pdBuff.setMax(100);
      pdBuff.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);             //長條
      pdBuff.setCancelable(false);
      pdBuff.show();
    }
  }
  private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver(){
    @Override
    public void onReceive(Context context, Intent bufferIntent){
      showPD(bufferIntent);
    }
  };
  /**
   * pdBuff is cleared after dismissing, so a later "1" broadcast can create a fresh dialog.
   */
  private Runnable Off_pdBuff = new Runnable(){
    public void run(){
      if ( pdBuff != null){
        pdBuff.dismiss();
        pdBuff = null;
      }
    }
  };
  Intent bufferIntent;                                      // 全域變數，宣告廣播下載訊息用。
  
  /**
   * Called once per chunk from the background thread. Because the same Intent is reused, each call
   * overwrites the extras of the previous send.
   */
  private void sendBufferingBroadcast(){                    //下載中
    bufferIntent.putExtra("buffering","1");
    bufferIntent.putExtra("StatusValue", String.format("%d", download_status_int));
    bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run );
    sendBroadcast(bufferIntent);
  }
  /**
   * Only the buffering extra changes here, so StatusValue and Mp3SaveName keep the values from the
   * last progress send.
   */
  private void sendBufferCompleteBroadcast(){               //下載完成
    bufferIntent.putExtra("buffering","0");
    sendBroadcast(bufferIntent);
  }
  
    class download_AsyncTask extends AsyncTask<String, Boolean,Integer> {   //從網路下載 plist 清單
        File exfile = null;
        long dow_lengthOfFile = 0;
        String fileSTORE = null;
        String batchDOWN = null;
        //onPreExecute() 和 onPostExecute() 在主執行緒執行
        protected Integer doInBackground(String... params) {       //下載網路資料，存到內部空間
          Integer regular = 0;
            int variURL = 0;
            int variSTOR = 1;
            int variBACT = 3;
            String DownLoadURL = params[variURL];
            fileSTORE = params[variSTOR];
            batchDOWN = params[variBACT];
            System.out.println("DownLoad: " + DownLoadURL);
            HttpURLConnection urlConnection = null;
            OutputStream bowout = null;
            try{
                // When the check fails, the toast is posted to the main thread, because
                // doInBackground runs on a worker thread.
                if ( DCSTools.check_Connect( DCSTools.WebAddressFormat( DownLoadURL ))) {           // 判斷伺服器是否可連線。
                    URL url = new URL(DownLoadURL);
                    urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setReadTimeout(6000);                                         //設定讀取逾時毫秒數
                    // getContentLength returns -1 when the server sends no length; the percentage
                    // computed below then stays at 0.
                    dow_lengthOfFile = urlConnection.getContentLength();                        //取得這次下載內容篇幅長度
                    long prev_lengthOfFile = pre_lengthOfFile;                                  //之前下載內容篇幅長度
                        InputStream stream=new BufferedInputStream(urlConnection.getInputStream());
                        long total = 0;
                        // Both branches write to the same private file in internal storage.
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){                 //下載與開啟使用內部空間
                            bowout = openFileOutput( fileSTORE, Context.MODE_PRIVATE );
                        }else{
                            bowout = openFileOutput( fileSTORE, Context.MODE_PRIVATE );
                        }
                        // The body is copied in chunks of up to 1024 bytes, with a broadcast after
                        // each one. The percentage uses long arithmetic: with 5000 bytes expected
                        // and 2048 read, 204800 / 5000 gives 40.
                        byte[] data = new byte[1024];
                        int variByte=0;
                        while ((variByte = stream.read(data)) != -1)
                        {
                            bowout.write(data, 0, variByte);
                            total += variByte;
                            download_status_int = dow_lengthOfFile > 0 ? (int) ((total*100)/dow_lengthOfFile) : 0;
                            sendBufferingBroadcast();                                           //廣播下載進度
                        }
                        stream.close();
                        bowout.flush();
                        bowout.close();
                        urlConnection.disconnect();
                }else{
                    runOnUiThread(new Runnable(){                                           // Toast 需在主執行緒顯示
                        public void run(){
                            Toast.makeText(D04moreapps.this, "伺服器異常，檔案存取失敗！", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return regular;
                }
            }catch (IOException e) {
                e.printStackTrace();
                if (urlConnection != null) urlConnection.disconnect();
                // Closes whatever was opened so far before reporting failure.
                try { if (bowout != null) bowout.close(); } catch (IOException e1) { e1.printStackTrace(); }
                return regular;
            }
            return 1;
        }

        protected void onPostExecute(Integer result)
        {
          // The completion broadcast is sent after success and failure alike, so the dialog is
          // always dismissed. On success the saved file is parsed into rootDict; if parsing
          // throws, the exception is printed and the list already shown stays in use.
          sendBufferCompleteBroadcast();

          if(result == 1){                                //下載成功更新存儲狀態
              pre_lengthOfFile = dow_lengthOfFile;
              try {
                  FileInputStream fi=openFileInput(fileSTORE);            // 開啟內部空間檔案
                  rootDict = (NSDictionary)PropertyListParser.parse(fi);  //讀取內容放入資料字典
                  fi.close();
              } catch (FileNotFoundException e) {
                  e.printStackTrace();
              } catch (Exception e) {            //捕捉所有例外狀況
                  e.printStackTrace();
              }
          }
            // The list is rebuilt in both cases, so it reflects whichever rootDict is current.
            onCreate_Next();
      }
    }
    /**
     * Returns when no list data exists yet. Otherwise it reloads the settings, copies the keys
     * into TitleOfArray and scrolls to the row above the saved one, so a saved 3 selects row 2.
     */
    public void onCreate_Next(){
        if ( rootDict == null){return; }
        getConfig();                                                            //取得設定
        String[] names1ST = rootDict.allKeys();
        //Resize the array data 經濾後的分段陣列
        TitleOfArray = new String[names1ST.length];
        for(int i =0; i <names1ST.length ; i++){
            TitleOfArray[i] = names1ST[i].toString();
        }
        MyCustomAdapter adapter = new MyCustomAdapter(this,R.layout.row01a, TitleOfArray); //提供給自訂內部類別
        setListAdapter(adapter);
        setSelection(d04position - 1);                                             // 選擇與捲動到指定的地方
    }
  protected void onStart() 
  {
    super.onStart();

    // Keeps a list that a finished download or an earlier start already loaded, so coming back to
    // the screen does not replace it with the asset copy.
    if( rootDict != null){ return; }                            //若已經有下載過或初始化就 Return 回去
    try              
    {
      AssetManager assetManager = getAssets();
      Locale currentLocale = Locale.getDefault();
      if( currentLocale.equals(Locale.SIMPLIFIED_CHINESE))
      {
        rootDict = (NSDictionary) PropertyListParser.parse(assetManager.open("menu_apps.plist")) ;
      }
      else
      {
        rootDict = (NSDictionary)PropertyListParser.parse(assetManager.open("menu_apps.plist")) ;
      }
    } 
    catch (Exception e)
    {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(),"讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
    }    
    String[] names1ST = rootDict.allKeys();                  //初始化連結
    //Resize the array data 經濾後的分段陣列
    TitleOfArray = new String[names1ST.length];
    for(int i =0; i <names1ST.length ; i++){
      TitleOfArray[i] = names1ST[i].toString();
    }  
    // getConfig runs after the titles exist and before the adapter is set, so the highlighted row
    // and the font size are known at the first draw.
    getConfig();                                                              //取得設定
    MyCustomAdapter adapter = new MyCustomAdapter(this,R.layout.row01a, TitleOfArray); //提供給自訂內部類別
    setListAdapter(adapter);
    System.out.println("onStart()，d04position" + String.valueOf(d04position));
    setSelection(d04position - 1);                                             // 選擇與捲動到指定的地方
  }
  /**
   * Reads the saved row and the font size in one query. A missing row keeps its default
   * (unusePOSITION or 15), and a non-integer value makes parseInt throw.
   */
  public void getConfig(){
    String strDatas = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + "( 'd04position' , 'var_FONT_SIZE' )" ;
    db = helper.getWritableDatabase();
    if(!db.isOpen()) {
      System.out.println("讀取失敗，getConfig");
      return ;
    }
    Cursor cursor = db.rawQuery(strDatas,null);
    while (cursor.moveToNext()){
      int FIELD_NAME_index = cursor.getColumnIndex("FIELD_NAME");     // 以欄位名稱取得欄位之索引值
      int FIELD_DATA_index = cursor.getColumnIndex("FIELD_DATA");     // 以欄位名稱取得欄位之索引值
      String field_name = cursor.getString(FIELD_NAME_index);     // 以資料取得欄位索引值裡之資料
      String field_data = cursor.getString(FIELD_DATA_index);     // 以資料取得欄位索引值裡之資料
      if(field_name.equals("d04position")) {
        d04position = Integer.parseInt(field_data);
        System.out.println("getConfig (d01) d04position: " + field_data);
      }
      if(field_name.equals("var_FONT_SIZE")){
        var_FONT_SIZE = Integer.parseInt(field_data);
      }
    }
    cursor.close();
    db.close();             
  }
  public void btn_back(View v)
    {
      this.finish();
    }
  /**
   * Child views of one app row, kept as the row view's tag so a recycled row skips the lookups.
   */
  public static class ViewHolder
    {
      TextView textView;
      TextView PageAddr;
      ImageView icon;
    }
  public class MyCustomAdapter extends ArrayAdapter<String>
    {
      public MyCustomAdapter(Context context, int textViewResourceId,String[] objects)
      {
        super(context, textViewResourceId, objects);
      }
      public boolean isEnabled(int position)
      {
        return true;
      }
      public View getView(final int position, View convertView, ViewGroup parent)
      {
        ViewHolder holder=null;                   // 可自訂資料型態名稱
      
        if (convertView == null)
        {
          convertView=getLayoutInflater().inflate(R.layout.row_apps,parent,false);
          holder  = new ViewHolder();
          holder.textView = (TextView)convertView.findViewById(R.id.textView);
          holder.PageAddr = (TextView)convertView.findViewById(R.id.PageAddr);
          holder.icon = (ImageView)convertView.findViewById(R.id.icon);      
          convertView.setTag(holder);
        }else {
          holder = (ViewHolder) convertView.getTag();
        }
        // The saved row gets a blue background and every other row a black one. Both branches set
        // every color, because a recycled view keeps the colors of the row it last showed.
        if( position == d04position)  // 依點選位置不同顯示顏色
        {
          holder.textView.setBackgroundColor(Color.parseColor("#0282EF"));    //設定編號背景顏色
          holder.textView.setTextColor(Color.parseColor("#FFFFFF"));          //設定編號字體顏色
          holder.PageAddr.setBackgroundColor(Color.parseColor("#0282EF"));    //設定網址背景顏色
          holder.PageAddr.setTextColor(Color.parseColor("#FFFF00"));          //設定網址字體顏色
          convertView.setBackgroundColor(Color.parseColor("#0282EF"));        //設定列背景顏色
          holder.icon.setBackgroundColor(Color.parseColor("#0282EF"));        //設定圖示背景顏色
        }else
        {
          holder.textView.setBackgroundColor(Color.parseColor("#000000"));    //設定編號背景顏色
          holder.textView.setTextColor(Color.parseColor("#FFFFFF"));          //設定編號字體顏色
          holder.PageAddr.setBackgroundColor(Color.parseColor("#000000"));    //設定網址背景顏色
          holder.PageAddr.setTextColor(Color.parseColor("#FFFF00"));          //設定網址字體顏色
          convertView.setBackgroundColor(Color.parseColor("#000000"));        //設定列背景顏色
          holder.icon.setBackgroundColor(Color.parseColor("#000000"));        //設定圖示背景顏色
        }
        NSArray pAr = (NSArray)rootDict.objectForKey(TitleOfArray[position]);
        
        float fsize = var_FONT_SIZE;
        holder.textView.setTextSize(fsize);
        // The number is one-based and padded to two digits, so position 0 with title "X" reads "01
        // X". Item 1 goes through Html.fromHtml, so markup in it is displayed as formatted text.
        String str_MenuNO = String.format("%02d  %s", position+1, pAr.objectAtIndex(0).toString());
        holder.textView.setText(str_MenuNO);
        
        holder.PageAddr.setTextSize(fsize);
        String str_PageAddr = pAr.objectAtIndex(1).toString();
        holder.PageAddr.setText(Html.fromHtml(str_PageAddr));   //以 HTML 格式顯示
        return(convertView);
          
      }   //public View getView 結束
    }     // public class MyCustomAdapter extends ArrayAdapter<String>
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    // The ids 0 and 1 given here are the ones onOptionsItemSelected matches: 0 opens b01about and
    // 1 opens b02config.
    menu.add(Menu.NONE, 0, 0, getText(R.string.str_about));
    menu.add(Menu.NONE, 1, 1, getText(R.string.str_setting));
    return super.onCreateOptionsMenu(menu);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    Intent it = new Intent();
    
    switch(item.getItemId())
    {   
      case 0: 
        it.setClass(this, b01about.class); 
        startActivity(it);
        break; 
   
      case 1:
        it.setClass(this, b02config.class); 
        startActivity(it);
        break;
    }
    return super.onOptionsItemSelected(item);
  }
}
