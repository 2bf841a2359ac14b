/*
 * Shows the bookmarks saved in KeyBookMark.plist and lets the user either open one or delete
 * several. onCreate parses the plist into markDict and snapshots its keys, and onStart reads the
 * font size from SQLite before binding the list. Each bookmark value is an NSArray: item 0 names a
 * saved range plist, and item 1 is a '#'-separated string holding the verse reference, mode and
 * keyword. Tapping a row in normal mode writes that bookmark's settings to the database, copies
 * its range file and finishes. In removal mode a tap marks the row in ListState, which the adapter
 * and btn_mark_pt read by list position.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class s02MarkSearch extends Activity {

    public ListView mainListView ;
    /**
     * Maps each bookmark key to its NSArray. Rows only read it; btn_mark_pt removes entries from
     * it and writes it back to KeyBookMark.plist.
     */
    private NSDictionary markDict = null ;
    /**
     * List positions and ListState indices refer to this array, so it must be re-read after
     * markDict changes, as btn_mark_pt does.
     */
    private String[] markKeys = null ;
    private ListAdapter listAdapter ;
    private int var_FONT_SIZE = 15 ;
    /**
     * 1 while removal mode is on (commit button shown), 0 otherwise; decides whether a row tap
     * marks the row or opens the bookmark.
     */
    private int var_remove = 0 ;

    private DBOpenHelper DBhelper = null ;
    private static final String dbDBNAME = "b02config.db" ;
    private static final int dbVERSION = 1 ;
    private SQLiteDatabase database = null;

    private int[] ListState = new int[1000]; // 每一列的勾選狀態，1 表示待刪除

    public ImageButton btn_remove ;
    public ImageButton btn_commit ;

    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState ) ;
        System.out.println("s02MarkSearch.java");
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.s02marksearch);

        // btn_bookmark is reused as the button that enters removal mode and btn_mark_pt as the
        // button that commits deletions.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_play);

        btn_remove = (ImageButton) findViewById(R.id.btn_bookmark) ;
        btn_remove.setImageResource(R.mipmap.icon_remove) ;

        btn_commit = (ImageButton) findViewById(R.id.btn_mark_pt) ;
        btn_commit.setImageResource(R.mipmap.ic_bookmark_add) ;
        // Commit stays hidden until btn_bookmark_add switches into removal mode.
        btn_commit.setVisibility(View.INVISIBLE);


        mainListView = (ListView) findViewById( R.id.list ) ;


        markDict = new NSDictionary() ;

        // Read KeyBookMark.plist from file Back to String
        String sceneXMLstring = DCSTools.read_file(s02MarkSearch.this, "KeyBookMark.plist");
        // If parsing throws, markDict keeps the empty dictionary created above, so the list simply
        // shows no rows.
        try {
            // 把 sceneXMLstring 存入 markDict object
            markDict = (NSDictionary) PropertyListParser.parse(sceneXMLstring.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PropertyListFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }


        // A null parser result is replaced with an empty dictionary so allKeys below has something
        // to read.
        if (markDict == null) {
            markDict = new NSDictionary() ;
            System.out.println("markDict != null");
        } else {
            System.out.println("markDict Is null");
        }

        markKeys = markDict.allKeys();


        // Only the helper is kept; getConfig and the row click each open the database and close it
        // when done.
        DBhelper = new DBOpenHelper( s02MarkSearch.this, dbDBNAME , null , dbVERSION ) ;

    } // public void onCreate( Bundl


    @Override
    protected void onStart() {
        super.onStart();

        // getConfig runs before the adapter is built so rows are drawn with the stored font size.
        getConfig();

        listAdapter  = new MyCustomAdapter ( s02MarkSearch.this , R.layout.row_c01b , markKeys );
        mainListView.setAdapter( listAdapter  );

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In removal mode a tap toggles the mark. A marked row goes back to icon_right and
                // 0. An unmarked row is marked (1, icon_remove_press) only while its icon is
                // visible.
                if (var_remove == 1) {
                    ImageView labImage = (ImageView) view.findViewById(R.id.icon);
                    if (ListState[position] == 1) {
                        labImage.setImageResource(R.mipmap.icon_right);
                        ListState[position] = 0;
                    } else {
                        if (labImage.getVisibility() == View.VISIBLE) {
                            ListState[position] = 1;
                            labImage.setImageResource(R.mipmap.icon_remove_press);
                        }
                    }
                } else {
                    System.out.println("s02MarkSearch.java: " + position);
                    // Item 1 split on '#' gives [0] the verse reference, whose first comma field
                    // goes to VERLANG_5, [1] the mode for modeSwitch and [2] the keyword for
                    // SearchKeyWord; for "a,b,c,d#0#word" those are "a", "0" and "word".
                    NSArray markArray          = ( NSArray ) markDict.objectForKey ( markKeys[position]  );
                    NSString BibleScene        = ( NSString) markArray.objectAtIndex( 0 );
                    NSString BibleKEYandSCREEN = ( NSString) markArray.objectAtIndex( 1 );
                    String[] BibleKEYandSCREEN2= BibleKEYandSCREEN.toString().split( "#");

                    database = DBhelper.getWritableDatabase();
                    DCSTools.update_database(database, "modeSwitch", BibleKEYandSCREEN2[1]) ;
                    DCSTools.update_database(database, "SearchKeyWord", BibleKEYandSCREEN2[2]) ;
                    String[] temp = BibleKEYandSCREEN2[0].split( "," );
                    DCSTools.update_database(database , "VERLANG_5" , temp[0] ) ;
                    database.close();


                    String groupPListFilename = "BooksInfo.plist";
                    // Mode "0" restores the range into BooksInfo.plist and any other mode into
                    // GroupInfo.plist. The file named by item 0 is copied under that name before
                    // the activity finishes.
                    if (BibleKEYandSCREEN2[1].equals ("0") ) {
                        groupPListFilename = "BooksInfo.plist" ;
                    } else {
                        groupPListFilename = "GroupInfo.plist" ;
                    }
                    String GroupInfoXMLstring = DCSTools.read_file(s02MarkSearch.this, BibleScene.toString() );
                    DCSTools.write_file(s02MarkSearch.this, groupPListFilename, GroupInfoXMLstring);

                    // 關閉此 activity
                    finish() ;

                }

            }
        });




    }


    /**
     * Joins characters 1–2 of every key with commas in allKeys order; for keys "a01" and "a40" the
     * result is "01,40". A null dictionary gives "".
     */
    public String ShowRangeText00( NSDictionary BookSelectDict ) {
        System.out.println("ShowRangeText00");
        if ( BookSelectDict == null ) return( "" ) ;

        String ShowRangeText = "" ;
        String[] BookID = BookSelectDict.allKeys();
        if ( BookID.length > 0 ) {
            for( int i = 0; i < BookID.length ; i++ ) {
                String TrueID = BookID[i].substring( 1 , 3 ) ;
                if ( i==0) {
                    ShowRangeText = ShowRangeText + TrueID ;
                } else {
                    ShowRangeText = ShowRangeText + "," + TrueID ;
                }
            }
        }

        return( ShowRangeText ) ;
    }


    /**
     * Binds each markKeys entry to a row. It looks the bookmark up in markDict and re-reads and
     * parses its range file every time the row is drawn.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {


        public MyCustomAdapter(Context context, int textViewResourceId,
                               String[] objects) {
            super(context, textViewResourceId, objects);

        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

// assign the view we are converting to a local variable
            View v = convertView;
            ViewHolder holder;

            // A fresh row is inflated from row_marksearch, not the layout id passed to the
            // constructor, and its views are cached in a ViewHolder tag for reuse.
            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.row_marksearch, parent, false);
                holder = new ViewHolder();
                holder.labTXT  = (TextView) v.findViewById(R.id.weekofday);
                holder.labCHT  = (TextView) v.findViewById(R.id.textChina);
                holder.labBOOK  = (TextView) v.findViewById(R.id.booklist);
                holder.labImage = (ImageView) v.findViewById(R.id.icon);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            // The icon is set from ListState on every bind because a recycled view still shows the
            // previous row's image.
            holder.labImage.setImageResource(ListState[position] == 1 ? R.mipmap.icon_remove_press : R.mipmap.icon_right);
            NSArray pointMARKArray = (NSArray) markDict.objectForKey ( markKeys[position]  );
            NSString point2String  = (NSString ) pointMARKArray.objectAtIndex( 1 );
            NSString point1String  = (NSString ) pointMARKArray.objectAtIndex( 0 );
            String[] group         = point2String.toString().split( "#" );
            String GroupInfoXMLstring = DCSTools.read_file(s02MarkSearch.this, point1String.toString() );

            // Cleared first so that a failed parse leaves the line empty instead of showing a
            // recycled row's text.
            holder.labBOOK.setText("");
            try {
                String GroupType = "Books";
                if (group[1].equals ("0") ) {
                    GroupType = "Books" ;
                } else {
                    GroupType = "Group" ;
                }
                // The label reads "Books: " or "Group: " followed by the joined key digits, e.g.
                // "Books: 01,40".
                NSDictionary dict = (NSDictionary) PropertyListParser.parse( GroupInfoXMLstring.getBytes() );
                holder.labBOOK.setText( GroupType + ": "  + ShowRangeText00(dict));

                holder.labBOOK.setTextColor(Color.parseColor("#3cb371")) ;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (PropertyListFormatException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }

            holder.labCHT.setText(group[2]);
            holder.labCHT.setTextColor(Color.parseColor("#FFFFFF"));
            // The row title is the fourth comma field of the verse reference.
            String[] temp = group[0].split( "," ) ; // 00,00,ปฐมกาล,1,1
            holder.labTXT.setText(temp[3]);
            holder.labTXT.setTextColor(Color.parseColor("#228b22"));


            // All three labels share the font size loaded by getConfig.
            float B_FONT_SIZE = var_FONT_SIZE * 1.0f ;
            holder.labCHT.setTextSize (B_FONT_SIZE);
            holder.labTXT.setTextSize (B_FONT_SIZE);
            holder.labBOOK.setTextSize(B_FONT_SIZE);


            // the view must be returned to our activity

            return v;
        }


    } // public class MyCustomAdapter extends ArrayAdapter<String> {

    /**
     * Only var_FONT_SIZE is applied. The modeSwitch and SearchRange rows are read and ignored, and
     * if no font row exists the default of 15 stays.
     */
    public void getConfig ( ) {

        String sql = "SELECT FIELD_NAME , " + "FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + "( 'modeSwitch' , 'SearchRange' , 'var_FONT_SIZE' )" ;

        database = DBhelper.getWritableDatabase();
        System.out.println ( sql );
        Cursor cursor = database.rawQuery( sql , null ) ;
        while ( cursor.moveToNext() ) {

            int nameIDX = cursor.getColumnIndex("FIELD_NAME");
            int dataIDX = cursor.getColumnIndex("FIELD_DATA");

            String FIELD_NAME =  cursor.getString( nameIDX);
            String FIELD_DATA =  cursor.getString( dataIDX);

            if ( FIELD_NAME.equals ( "var_FONT_SIZE" ) ) {
                var_FONT_SIZE = Integer.parseInt( FIELD_DATA );
                System.out.println("getConfig var_FONT_SIZE: " + FIELD_DATA ) ;
            }


        } // while ( cursor.moveToNext() ) {

        // 關閉資料庫物件
        cursor.close();
        database.close();

    } // public void getConfig ( ) {


    public void btn_back( View v ) {
        // 關閉此 activity
        finish();
    }


    /**
     * Commit leaves removal mode, then for each marked position deletes that bookmark's range file
     * and its entry. The loop runs over the old markKeys, so indices still match the marks; each
     * handled mark is reset to 0, so no mark carries over to the shifted rows.
     */
    public void btn_mark_pt ( View v ) {
        if (btn_commit.getVisibility() == View.VISIBLE) {
            btn_commit.setVisibility(View.INVISIBLE);
            btn_remove.setVisibility(View.VISIBLE);
            var_remove = 0;
        }

        // 如果收藏書籤列表被勾選了，就刪除它被勾選的收藏書籤
        for (int i=0; i < markKeys.length; i++) {
            if (ListState[i] == 1) {
                // 先刪除此收藏書籤的描述檔案
                NSArray markArray          = ( NSArray ) markDict.objectForKey ( markKeys[i]  );
                NSString BibleScene        = ( NSString) markArray.objectAtIndex( 0 );
                DCSTools.remove_file (s02MarkSearch.this, BibleScene.toString() );

                // 刪除收藏書籤
                markDict.remove ( markKeys[i] );
                ListState[i] = 0;
            }
        }
        // Keys are re-read after the deletions and a new adapter is set so positions line up
        // again.
        markKeys = markDict.allKeys();
        listAdapter  = new MyCustomAdapter ( s02MarkSearch.this , R.layout.row_c01b , markKeys  );
        mainListView.setAdapter( listAdapter  );

        // save markDict
        String sceneXMLString = markDict.toXMLPropertyList().toString();
        DCSTools.write_file(s02MarkSearch.this, "KeyBookMark.plist", sceneXMLString );

    } // public void btn_mark_pt ( View v ) {


    /**
     * Only acts while the remove button is visible, so repeated taps don't change state.
     * Afterwards row taps mark rows until btn_mark_pt commits.
     */
    public void btn_bookmark_add ( View v ) {

        if ( btn_remove.getVisibility() == View.VISIBLE ) {
            btn_remove.setVisibility(View.INVISIBLE);
            btn_commit.setVisibility( View.VISIBLE);
            var_remove = 1;
        }

    } // public void btn_bookmark_add ( View v ) {

    /**
     * Caches the three labels and the icon of one inflated row so getView skips repeated lookups.
     */
    public static class ViewHolder {
        public TextView labTXT;
        public TextView labCHT;
        public TextView labBOOK ;
        public ImageView labImage;
    }

}
