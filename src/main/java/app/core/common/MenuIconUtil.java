/*
 * Exposes MenuTint's icon tinting under another name: tintMenuItem passes its arguments straight
 * to tintIcon.
 */
package app.core.common;

import android.content.Context;
import android.view.MenuItem;

import app.core.util.MenuTint;

public class MenuIconUtil extends MenuTint {

    public static void tintMenuItem(Context context, MenuItem item, int colorRes) {
        tintIcon(context, item, colorRes);
    }
}
