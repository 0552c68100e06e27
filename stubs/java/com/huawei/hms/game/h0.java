package com.huawei.hms.game;

import android.content.Context;

/**
 * Stand-in for the game SDK's dimension helper (the SDK isn't served here): converts
 * density-independent pixels to pixels for the given context.
 */
public class h0
{
    public static int a( Context context, int dp )
    {
        return (int) ( dp * context.getResources().getDisplayMetrics().density + 0.5f );
    }
}
