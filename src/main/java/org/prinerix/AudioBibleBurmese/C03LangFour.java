/*
 * Shows a settings screen listing four version slots, each with its chosen language entry and font
 * style, and lets the user step a stored font size. onCreate parses two plists from assets: a
 * language config whose keys name the entries, and a style config whose entries hold foreground
 * and background colour strings. onStart loads saved settings from the FIELDS table through
 * getConfig. It then builds eight rows that alternate a header with an indented description, and
 * MyCustomAdapter draws each description in the colours of its slot's font style. Tapping a
 * description opens C04LanguageConf for that slot, and the size buttons change FONT_SIZE and write
 * it back to the same table.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.Locale;

/**
 * onStart and the adapter read rootDict, ColorDict and their key arrays, so both plists must have
 * parsed in onCreate before the activity starts.
 */
public class C03LangFour extends ListActivity {


    private NSDictionary rootDict = null ;
    private NSArray oneArray = null ;
    private NSDictionary ColorDict = null ;
    private String[] ColorArray = null ;
    private String names1ST[] = null ;
    private String TitleOfArray[] = null ;

    /**
     * 3000 is both the capacity of the position arrays and the "no font style" marker in getView,
     * so a font style index must never equal it.
     */
    private static final int NONEGRP = 3000 ;
    private String sectionOfposition[] = new String[NONEGRP];

    /**
     * Text size for the three buttons and every list row, loaded from the 'var_FONT_SIZE' row; the
     * size buttons do not change it.
     */
    private int var_FONT_SIZE = 15 ;


    private Button btn_sizeDEC = null;
    private Button btn_sizeMID = null;
    private Button btn_sizeADD = null;

    private int VAR_FONT     = 1 ;


    /**
     * Stored size stepped by the Press_size handlers; it defaults to 20 when no 'FONT_SIZE' row
     * exists.
     */
    private int FONT_SIZE = 20 ;
    /**
     * Each VERLANG_n is an index into names1ST, so it must lie between 0 and names1ST.length - 1.
     */
    private int VERLANG_1 = 1 ;
    private int VERLANG_2 = 0 ;
    private int VERLANG_3 = 0 ;
    private int VERLANG_4 = 0 ;

    /**
     * Each FONTSTYLE_n is an index into ColorArray and is shown 1-based, so style 0 appears as
     * F01.
     */
    private int FONTSTYLE_1 = 0 ;
    private int FONTSTYLE_2 = 0 ;
    private int FONTSTYLE_3 = 0 ;
    private int FONTSTYLE_4 = 0 ;


    private static final String dbDBNAME = "b02config.db";
    private static final int dbVERSION = 1 ;

    /**
     * The helper is built once in onCreate, but db is opened and closed again around every query
     * or write.
     */
    private DBOpenHelper DBhelper = null ;
    private SQLiteDatabase db = null ;

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows alternate header and description, so description positions 1, 3, 5 and 7 map to
        // slots 1 to 4; for example, position 5 gives 5 / 2 + 1 = 3. Even positions never reach
        // here because isEnabled rejects them.
        int goVER = position / 2  + 1 ;

        Intent intent = new Intent();
        intent.setClass(this, C04LanguageConf.class);

        Bundle bundle = new Bundle();
        bundle.putString("VERLANG_CONF", String.valueOf(goVER));
        intent.putExtras(bundle);

        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("C03LangFour.java");
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.c03langfour);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_back);

        DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

        btn_sizeDEC = (Button) findViewById(R.id.btn_sizeDEC);
        btn_sizeMID = (Button) findViewById(R.id.btn_sizeMID);
        btn_sizeADD = (Button) findViewById(R.id.btn_sizeADD);


        try {
            AssetManager am = this.getAssets();
            Locale locale = Locale.getDefault();
            String strlistPlist = "bibleLang_config.plist" ;

            if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            }

            InputStream ims = am.open("bibledb/" + strlistPlist) ;
            rootDict = (NSDictionary)PropertyListParser.parse(ims) ;
            ims.close();

            ims = am.open("bibledb/StyleConf.plist") ;
            ColorDict = (NSDictionary) PropertyListParser.parse(ims);
            ims.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure opening or parsing either plist lands here, including a root that is not
            // a dictionary, which makes the cast throw; the toast reports it and onCreate carries
            // on.
            Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
        }



        // Key order here fixes what each stored VERLANG_n and FONTSTYLE_n index refers to.
        names1ST = rootDict.allKeys() ;
        ColorArray = ColorDict.allKeys() ;

        // Setup lesson array
        String lessonOfArray[] = new String[NONEGRP] ;
        int idxLso = 0 ;

        // Copies each key into lessonOfArray and clears the matching sectionOfposition slot; more
        // than NONEGRP keys would run past both arrays.
        for (int idx0 = 0; idx0 < names1ST.length; idx0++) {

            sectionOfposition[idxLso] = null ;
            lessonOfArray[idxLso] = names1ST[idx0] ;
            idxLso++ ;
        }

    }


    @Override
    protected void onStart() {
        super.onStart();

        // Settings are loaded before any index or size is used, and this reload on every start
        // makes choices saved in C04LanguageConf appear on return.
        getConfig();
        btn_sizeMID.setTextSize(var_FONT_SIZE);
        btn_sizeADD.setTextSize(var_FONT_SIZE);
        btn_sizeDEC.setTextSize(var_FONT_SIZE);

        // Each slot text is element 0 of the array stored under its key, prefixed with the 1-based
        // style; for example, FONTSTYLE_1 = 2 gives "F03, " and then that element.
        oneArray = (NSArray)rootDict.objectForKey(names1ST[VERLANG_1]) ;
        String VERLANG_1_DESC = String.format("F%02d, ", (FONTSTYLE_1 + 1)) + oneArray.objectAtIndex(0).toString() ;
        oneArray = (NSArray)rootDict.objectForKey(names1ST[VERLANG_2]) ;
        String VERLANG_2_DESC = String.format("F%02d, ", (FONTSTYLE_2 + 1)) + oneArray.objectAtIndex(0).toString() ;
        oneArray = (NSArray)rootDict.objectForKey(names1ST[VERLANG_3]) ;
        String VERLANG_3_DESC = String.format("F%02d, ", (FONTSTYLE_3 + 1)) + oneArray.objectAtIndex(0).toString() ;
        oneArray = (NSArray)rootDict.objectForKey(names1ST[VERLANG_4]) ;
        String VERLANG_4_DESC = String.format("F%02d, ", (FONTSTYLE_4 + 1)) + oneArray.objectAtIndex(0).toString() ;

        // Even entries are headers from string resources and odd entries are the descriptions,
        // indented with two full-width spaces.
        String aPost[] = {
                getString(R.string.str_Ver1),
                "　　" + VERLANG_1_DESC,
                getString(R.string.str_Ver2),
                "　　" + VERLANG_2_DESC,
                getString(R.string.str_Ver3),
                "　　" + VERLANG_3_DESC,
                getString(R.string.str_Ver4),
                "　　" + VERLANG_4_DESC,
        };


        // The adapter's row count comes from this eight-element array, and getView reads
        // TitleOfArray directly, so filling it just after setListAdapter still shows the texts.
        setListAdapter(new MyCustomAdapter(C03LangFour.this, R.layout.row01a, TitleOfArray = new String[8]));
        for (int idy = 0; idy < TitleOfArray.length; idy++) {
            TitleOfArray[idy] = aPost[idy];
        }
    }

    /**
     * Draws each row itself from row01b and never uses the layout passed to the constructor.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.row01b, parent, false);

                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.weekofday);
                holder.labImage = (ImageView) convertView.findViewById(R.id.icon);

                // Store the holder with the view.
                convertView.setTag(holder);

            } else {

                // A recycled row already carries its holder, so findViewById runs only when a row
                // is first inflated.
                holder = (ViewHolder) convertView.getTag();

            }


            // Odd rows show a version entry in its configured font style; even rows are headers
            VAR_FONT = NONEGRP ;
            if (position == 1) {VAR_FONT = FONTSTYLE_1 ;}
            if (position == 3) {VAR_FONT = FONTSTYLE_2 ;}
            if (position == 5) {VAR_FONT = FONTSTYLE_3 ;}
            if (position == 7) {VAR_FONT = FONTSTYLE_4 ;}


            // These black and white defaults are the colours header rows keep.
            String FBGcolor = "#000000" ;
            String FRGcolor = "#FFFFFF" ;

            if (VAR_FONT != NONEGRP) {
                // Each style entry holds the foreground colour at index 0 and the background at
                // index 1, as strings Color.parseColor accepts, such as "#RRGGBB"; a malformed
                // string throws IllegalArgumentException.
                NSArray oneColorArray = (NSArray)ColorDict.objectForKey(ColorArray[VAR_FONT]) ;
                FRGcolor = oneColorArray.objectAtIndex(0).toString() ;
                FBGcolor = oneColorArray.objectAtIndex(1).toString() ;

                holder.textView.setBackgroundColor(Color.parseColor(FBGcolor));
                holder.textView.setTextColor(Color.parseColor(FRGcolor));

                holder.labImage.setBackgroundColor(Color.parseColor(FBGcolor));
                // The arrow icon marks the row as tappable, while header rows get the clear icon
                // instead.
                holder.labImage.setImageResource(R.mipmap.icon_right);
                holder.labImage.setVisibility(View.VISIBLE);

            } else {

                holder.textView.setBackgroundColor(Color.parseColor(FBGcolor));
                holder.textView.setTextColor(Color.parseColor(FRGcolor));

                holder.labImage.setBackgroundColor(Color.parseColor(FBGcolor));
                holder.labImage.setImageResource(R.mipmap.ic_clear);
                holder.labImage.setVisibility(View.VISIBLE);

            }

            holder.textView.setText(TitleOfArray[position].toString());
            holder.textView.setTextSize(var_FONT_SIZE);



            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Even positions are headers, so disabling them keeps them from being selected or
            // clicked.
            if (position % 2 == 0) {
                return false ;
            } else {
                return true ;
            }
        }


    }

    /**
     * Caches the two child views of a row so they are looked up once per inflated view.
     */
    public static class ViewHolder {
        public ImageView labImage;
        public TextView textView;
    }


    //自定义设置方法
    public void Press_sizeDEC(View view) {

        // FONT_SIZE steps down by 5 to a floor of 15: 20 becomes 15, and 15 stays 15.
        if (FONT_SIZE > 15) {
            FONT_SIZE = FONT_SIZE - 5 ;
        }

        // Only the middle button's label shows the current value.
        btn_sizeMID.setText(String.format("Size %02d", FONT_SIZE), null);
        Save_FontSize() ;

    }

    public void Press_sizeMID(View view) {

        // Resets the size to 30 whatever its current value.
        FONT_SIZE = 30 ;

        btn_sizeMID.setText(String.format("Size %02d", FONT_SIZE), null);
        Save_FontSize() ;

    }

    public void Press_sizeADD(View view) {

        // FONT_SIZE steps up by 5 while it is below 120, so 115 becomes 120 and then stops.
        if (FONT_SIZE < 120) {
            FONT_SIZE = FONT_SIZE + 5 ;
        }

        btn_sizeMID.setText(String.format("Size %02d", FONT_SIZE), null);
        Save_FontSize() ;

    }


    public void Save_FontSize() {

        // Writes a single row keyed 'FONT_SIZE' with the number as text; INSERT OR REPLACE
        // overwrites an existing row only when a key or unique constraint on the table matches.
        String sql = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( 'FONT_SIZE' ,  '" + Integer.toString(FONT_SIZE)  + "' )" ;
        db = DBhelper.getWritableDatabase();
        db.execSQL(sql);
        db.close();

        System.out.println(sql);
    }

    public void getConfig() {

        // Fetches all ten settings in one query, and any row that is missing leaves that field at
        // its default.
        String sql = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " +
                "( 'FONT_SIZE' , 'VERLANG_1' , 'VERLANG_2' , 'VERLANG_3'  , 'VERLANG_4' , " +
                "'FONTSTYLE_1' , 'FONTSTYLE_2' , 'FONTSTYLE_3' ,  'FONTSTYLE_4' , " +
                "'var_FONT_SIZE' )" ;
        Cursor c = null;
        db = DBhelper.getWritableDatabase();
        c = db.rawQuery(sql, null);

        // Column indices are looked up per row; a FIELD_DATA value that is not an integer makes
        // Integer.parseInt throw NumberFormatException.
        while (c.moveToNext()) {
            int idx_FIELD_NAME = c.getColumnIndex("FIELD_NAME");
            int idx_FIELD_DATA = c.getColumnIndex("FIELD_DATA");

            String field_name = c.getString(idx_FIELD_NAME);
            String field_cont = c.getString(idx_FIELD_DATA);

            if (field_name.equals("FONT_SIZE")) {
                FONT_SIZE = Integer.parseInt(field_cont) ;
                System.out.println("getConfig FONT_SIZE " + field_cont);
            }
            if (field_name.equals("VERLANG_1")) {
                VERLANG_1 = Integer.parseInt(field_cont) ;
                System.out.println("getConfig VERLANG_1 " + field_cont);
            }
            if (field_name.equals("VERLANG_2")) {
                VERLANG_2 = Integer.parseInt(field_cont) ;
                System.out.println("getConfig VERLANG_2 " + field_cont);
            }
            if (field_name.equals("VERLANG_3")) {
                VERLANG_3 = Integer.parseInt(field_cont) ;
                System.out.println("getConfig VERLANG_3 " + field_cont);
            }
            if (field_name.equals("VERLANG_4")) {
                VERLANG_4 = Integer.parseInt(field_cont) ;
                System.out.println("getConfig VERLANG_4 " + field_cont);
            }
            if (field_name.equals("FONTSTYLE_1")) {
                FONTSTYLE_1 = Integer.parseInt(field_cont) ;
                System.out.println("getConfig FONTSTYLE_1 " + field_cont);
            }
            if (field_name.equals("FONTSTYLE_2")) {
                FONTSTYLE_2 = Integer.parseInt(field_cont) ;
                System.out.println("getConfig FONTSTYLE_2 " + field_cont);
            }
            if (field_name.equals("FONTSTYLE_3")) {
                FONTSTYLE_3 = Integer.parseInt(field_cont) ;
                System.out.println("getConfig FONTSTYLE_3 " + field_cont);
            }
            if (field_name.equals("FONTSTYLE_4")) {
                FONTSTYLE_4 = Integer.parseInt(field_cont) ;
                System.out.println("getConfig FONTSTYLE_4 " + field_cont);
            }
            if (field_name.equals("var_FONT_SIZE")) {
                var_FONT_SIZE = Integer.parseInt(field_cont) ;
            }
        }
        c.close();
        db.close();

        // btn_sizeMID must already be bound, which holds because onStart, the only caller here,
        // runs after onCreate.
        btn_sizeMID.setText(String.format("Size %02d", FONT_SIZE), null);
    }


    /**
     * Finishing returns to whichever activity started this screen.
     */
    public void btn_back(View view) {
        this.finish() ;
    }


    public void btn_config(View view) {
        Intent intent = new Intent();
        intent.setClass(this, C04LanguageConf.class);
        // Opens the configuration for slot 1, the same as tapping the first description row.
        intent.putExtra("VERLANG_CONF", "1");
        startActivity(intent);
    }


}
