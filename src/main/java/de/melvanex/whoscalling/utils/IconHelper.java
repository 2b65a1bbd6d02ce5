/*
 * Recolours a drawable to the app's icon colour using SRC_IN, which keeps the shape's alpha and
 * replaces its colour.
 */
package de.melvanex.whoscalling.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import de.melvanex.whoscalling.R;

/**
 * Tints icons with the app's icon colour.
 */
public class IconHelper {
    @SuppressWarnings("deprecation")
    public static Drawable colorIcon(Context context, Drawable drawable) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable icon = drawable.mutate();
        icon.setColorFilter(ContextCompat.getColor(context, R.color.icon_color), PorterDuff.Mode.SRC_IN);
        return icon;
    }
}
