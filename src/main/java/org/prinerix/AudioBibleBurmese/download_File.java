/*
 * Bound service that downloads one file at a time into a folder, resuming a partial ".down" file
 * with an HTTP Range request. Clients get the instance through MyBinder and call DownLoadFile with
 * a four-element NSArray (URL, file name, folder, batch flag), or Download_Batch_Next, which
 * builds that array from the "user" SharedPreferences. The AsyncTask appends to name + ".down" (or
 * writes it anew when the server ignores the range) and
 * broadcasts progress on the action "org.prinerix.AudioBibleBurmese.broadcastbuffer". onPostExecute
 * renames the finished file to its final name and broadcasts buffering "0", or "3" on failure;
 * progress broadcasts carry "1".
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dd.plist.NSArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class download_File extends Service {
    private static final String TAG = "download_File";

    /**
     * Full path of the last finished file.
     */
    private String download_AsyncTask_str = "0";
    /**
     * Folder plus file name of the current download, sent as Mp3SaveName in progress and failure
     * broadcasts.
     */
    private String download_AsyncTask_run = "Download";
    private downloadClass_AsyncTask download_Asy = null;
    private NSArray rootArray = null;
    private NSArray DownInfo_ARY = null;

    //毫秒計時器Handler
    private final Handler handler = new Handler();

    private ContextWrapper intentFrom = null;
    /**
     * One Intent is reused for every broadcast, so extras put earlier stay attached, e.g. a
     * completion broadcast still carries the last StatusValue and Mp3SaveName.
     */
    Intent bufferIntent = new Intent("org.prinerix.AudioBibleBurmese.broadcastbuffer");

    public MyBinder myBinder = new MyBinder();

    public class MyBinder extends Binder {
        /**
         * 获取当前Service的实例
         */
        download_File getService(){
            // Lets a bound client call DownLoadFile and Download_Batch_Next on this running
            // instance.
            return download_File.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "download_File-->onCreate");
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "download_File onStartCommand");
        // Adds no handling of its own; downloads start only through the public methods.
        return super.onStartCommand(intent, flags, startId);
    }

    //沒用
    private Runnable DownContinue = new Runnable() {
        public void run() {
        }
    };

    //繼續下載
    public void Download_Batch_Next() {
        //SharedPreferences 資料共享
        SharedPreferences settings_playlist_default = getSharedPreferences("user", MODE_PRIVATE);
        //資料結構整理成NSArray
        String AudioLink_str = settings_playlist_default.getString("AudioLink", "");
        // Keys "AudioLink", "fileSTORE" and "sotrePATH" default to "" when missing, and the batch
        // flag is always "0"; unlike DownLoadFile, this starts a new task without cancelling
        // download_Asy.
        String File_Store_str = settings_playlist_default.getString("fileSTORE", "");
        String storePATH_str = settings_playlist_default.getString("sotrePATH", "");

        DownInfo_ARY = new NSArray(4);
        DownInfo_ARY.setValue(0, AudioLink_str);
        DownInfo_ARY.setValue(1, File_Store_str);
        DownInfo_ARY.setValue(2, storePATH_str);
        DownInfo_ARY.setValue(3, "0");
        System.out.println(DownInfo_ARY.toXMLPropertyList().toString());

        download_Asy = new downloadClass_AsyncTask();
        download_Asy.execute(DownInfo_ARY.objectAtIndex(0).toString(),
                DownInfo_ARY.objectAtIndex(1).toString(),
                DownInfo_ARY.objectAtIndex(2).toString(),
                DownInfo_ARY.objectAtIndex(3).toString());

    }

    //啟動下載
    public void DownLoadFile(NSArray DownInfo) {
        // Cancels any running task with interruption before starting the new one; bytes already
        // written to its ".down" file stay on disk for a later resume.
        if (download_Asy != null) {
            download_Asy.cancel(true);
            download_Asy = null;
        }

        String url_str = DownInfo.objectAtIndex(0).toString();
        String filename_str = DownInfo.objectAtIndex(1).toString();
        String save_str = DownInfo.objectAtIndex(2).toString();
        String batchDOWN = DownInfo.objectAtIndex(3).toString();

        download_Asy = new downloadClass_AsyncTask();
        download_Asy.execute(url_str, filename_str, save_str, batchDOWN);
    }

    //下載進度廣播
    private void sendBufferingBroadcast() {
        bufferIntent.putExtra("buffering","1"); 		// running
        // StatusValue is the whole percent of the current download as text.
        bufferIntent.putExtra("StatusValue",String.format("%d", download_status_int));
        bufferIntent.putExtra("Mp3SaveName",download_AsyncTask_run);

        sendBroadcast(bufferIntent);
    }

    private void sendBufferCompleteBroadcast() {
        bufferIntent.putExtra("buffering","0"); 		// stopped

        sendBroadcast(bufferIntent);
    }

    private void sendBufferFailBroadcast() {
        bufferIntent.putExtra("Mp3SaveName",download_AsyncTask_run);
        bufferIntent.putExtra("buffering","3"); 		// failed
        sendBroadcast(bufferIntent);
    }


    /**
     * Percent done of the current download, computed in doInBackground and read by
     * sendBufferingBroadcast.
     */
    private int download_status_int = 0;
    private String strAudioLink = "0";

    private int download_batch_int = 0;

    //以續傳方式下載mp3檔案
    class downloadClass_AsyncTask extends AsyncTask<String, Boolean, Integer> {


        /**
         * Runs one download per execute with parameters URL, file name, folder and batch flag;
         * returns 1 when the file is complete and 0 on a non-200 response or an I/O error.
         */
        String CACHE_NAME = "";
        String batchDOWN;
        RandomAccessFile outStream = null;

        @Override
        protected Integer doInBackground(String... params) {
            //導入參數
            String AudioURL = params[0];
            String Mp3SaveName = params[1];
            String CACHE_DIR = params[2];
            batchDOWN = params[3];
            // Plain concatenation with no separator, e.g. "/x/" and "a.mp3" give "/x/a.mp3".
            download_AsyncTask_run = CACHE_DIR + Mp3SaveName;

            final int TOTAL_ERROR = 0;
            final int TOTAL_COMPLETE = 1;

            File DownPATH = new File(CACHE_DIR);
            DownPATH.mkdirs();
            File DownNAME = new File(CACHE_DIR, Mp3SaveName);
            CACHE_NAME = DownNAME.toString();

            // A file already at the final name counts as done without any network use;
            // onPostExecute's rename then finds no ".down" file and changes nothing.
            if (DownNAME.exists()) {
                download_AsyncTask_str = DownNAME.toString();
                return TOTAL_COMPLETE;
            }

            // 檔案下載位置
            String targetUrl = AudioURL;
            // 檔案儲存名稱
            String fileName = Mp3SaveName + ".down";

            int bytesRead = 0;
            int bufferSIZE = 1024;
            byte buffer[] = new byte[bufferSIZE];
            java.io.File NewFILE = new java.io.File(CACHE_DIR, fileName);

            // 本機端已有之檔案長度
            long localFileLength = 0;
            // 伺服器端的檔案長度
            long serverFileLength = 0;
            // 伺服器的URLConnection物件
            HttpURLConnection serverUrlConnection = null;

            // Bytes already in the ".down" file become the resume offset.
            if (NewFILE.exists()) {
                localFileLength = NewFILE.length();
            }

            try {
                final URL url = new URL(targetUrl);
                // 取得伺服端URLConnection物件
                serverUrlConnection = (HttpURLConnection) url.openConnection();
                // 伺服器端回應(response code)
                int responseStatus = serverUrlConnection.getResponseCode();

                // The first connection is only used for the status check and Content-Length, then
                // closed; the second one carries the Range header.
                if (HttpURLConnection.HTTP_OK != responseStatus) {
                    serverUrlConnection.disconnect();
                    return TOTAL_ERROR;
                }

                // 取得伺服端檔案長度
                serverFileLength = serverUrlConnection.getContentLength();

                serverUrlConnection.disconnect();

                serverUrlConnection = (HttpURLConnection) url.openConnection();

                //下載的TimeOut
                serverUrlConnection.setReadTimeout(5000);
                // 設定 User-Agent
                serverUrlConnection.setRequestProperty("User-Agent", "NetFox");
                // 設定續傳
                serverUrlConnection.setRequestProperty("RANGE", String.format("bytes=%d-", localFileLength));
                java.io.InputStream inputStream = new BufferedInputStream(serverUrlConnection.getInputStream());
                // a server that ignores the range sends the whole file: it is written from the start
                if (serverUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) localFileLength = 0;

                outStream = new RandomAccessFile(NewFILE, "rw");
                outStream.setLength(localFileLength);
                outStream.seek(localFileLength);
                // 計算目前已下載的百分比

                // a task cancelled by DownLoadFile stops here, leaving its ".down" file to resume
                while ( !isCancelled() && (bytesRead = inputStream.read(buffer)) != -1 ) {
                    outStream.write(buffer, 0, bytesRead);
                    localFileLength += bytesRead;

                    // localFileLength includes bytes from earlier runs, while serverFileLength is
                    // the full size from the first request; e.g. 300000 old plus 200000 new of
                    // 1000000 gives 50.
                    download_status_int = (int) (localFileLength * 100 / serverFileLength);
                    sendBufferingBroadcast();
                }

                inputStream.close();
                outStream.close();
                serverUrlConnection.disconnect();
            }
            catch (IOException e) {
                // On an I/O error the partial ".down" file is closed but kept, so the next run
                // resumes from its length; the connection and its stream are closed.
                if (serverUrlConnection != null) {
                    serverUrlConnection.disconnect();
                }
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
                return TOTAL_ERROR;
            }

            download_AsyncTask_str = CACHE_NAME;
            return TOTAL_COMPLETE;
        }

        /**
         * Runs on the main thread after doInBackground; on success the ".down" file is renamed to
         * its final name before the completion broadcast goes out.
         */
        @Override
        protected void onPostExecute(Integer result) {
            //下載完整,設定Console
            if (result == 1) {
                System.out.println("DownLoad: OK....");

                new File(CACHE_NAME + ".down").renameTo(new File(CACHE_NAME));

                // Clears the array Download_Batch_Next built, since that download is finished.
                DownInfo_ARY = null;

                sendBufferCompleteBroadcast();

            } else {
                System.out.println("DownLoad: FAIL..");

                sendBufferFailBroadcast();
            }
        }
    }

}
