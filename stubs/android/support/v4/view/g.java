// A small stand-in for the Android support library's menu item helper (its obfuscated name g),
// written for this project: shows and removes a spinning progress bar on a menu item.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {

    // Starts: the item shows an indeterminate progress bar in place of its icon.
    public static void b(MenuItem item) {
        if (item.getActionView() == null) {
            // A menu item gives no Context, so the menu inflates a plain view for one.
            item.setActionView(android.R.layout.simple_list_item_1);
            ProgressBar progressBar = new ProgressBar(item.getActionView().getContext());
            progressBar.setIndeterminate(true);
            item.setActionView(progressBar);
        }
    }

    // Stops: the item shows its icon again.
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
