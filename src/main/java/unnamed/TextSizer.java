/*
 * refresh reads the text size of the platform's notification title and body styles and converts it
 * from pixels to sp. It keeps the previous value when the style gives none.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Text sizes, in sp, of the platform's notification title and detail lines, for the custom
 * notification views.
 */
public abstract class TextSizer
{
    public static float titleTextSize = 14f;
    public static float detailTextSize = 12f;

    public static void refresh( Context context )
    {
        titleTextSize = textSize( context, android.R.style.TextAppearance_Material_Notification_Title, titleTextSize );
        detailTextSize = textSize( context, android.R.style.TextAppearance_Material_Notification, detailTextSize );
    }

    private static float textSize( Context context, int style, float fallback )
    {
        TypedArray a = context.obtainStyledAttributes( style, new int[] { android.R.attr.textSize } );
        try
        {
            float px = a.getDimension( 0, 0f );
            float scale = context.getResources().getDisplayMetrics().scaledDensity;
            // getDimension returns pixels: 42 px at a scaled density of 3 gives 14 sp. A zero size
            // or zero scale keeps the fallback.
            return px > 0f && scale > 0f ? px / scale : fallback;
        }
        finally
        {
            a.recycle();
        }
    }
}
