/*
 * Recolours a menu item's icon in place with a colour resource.
 */
package app.core.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

public class MenuTint {

    /**
     * Tints the item's icon with a colour resource.
     */
    public static void tintIcon(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        // Items without an icon are left alone.
        if (icon != null) {
            // mutate gives this icon its own state, so the filter does not recolour other
            // drawables loaded from the same resource.
            icon = icon.mutate();
            icon.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }
}
