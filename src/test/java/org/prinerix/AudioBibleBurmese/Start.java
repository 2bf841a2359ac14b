/*
 * One Robolectric test calls Host.up before building d00menu, then walks the window's decor view
 * depth first through show. That walk appends the text of each visible, non-empty TextView to one
 * buffer and prints each ListView row on its own numbered line.
 */
package org.prinerix.AudioBibleBurmese;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/*
 * The start (README): runs the launcher screen d00menu under Robolectric with the stand-ins up
 * and prints what the screen shows, the title bar and every list row.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.up();
        d00menu activity = Robolectric.buildActivity(d00menu.class).setup().get();
        StringBuilder out = new StringBuilder("\n===== " + activity.getTitle() + " =====\n");
        show(activity.getWindow().getDecorView(), out);
        System.out.println(out + "=====");
    }

    static void show(View view, StringBuilder out) {
        // A hidden view drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                // Rows come from the adapter, not from the list's children, so off-screen rows
                // print too.
                show(list.getAdapter().getView(i, null, list), row);
                // Example: a row showing "A" and "B" prints as "[0] A | B".
                out.append("[").append(i).append("] ").append(row.toString().trim().replace("\n", " | ")).append("\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i), out);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append("\n");
        }
    }
}
