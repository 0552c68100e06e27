/*
 * Stores a badge's width, height and four margins as plain ints. It turns them into FrameLayout
 * parameters anchored to the top-right corner. Each value passes through the same context-based
 * conversion before use.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Badge size and margins.
 */
public class FloatWindowBadgeParams {
    public int width;
    public int height;
    public int rightMargin;
    public int leftMargin;
    public int topMargin;
    public int bottomMargin;

    public int getBottomMargin() {
        return bottomMargin;
    }

    public int getHeight() {
        return height;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getWidth() {
        return width;
    }

    /**
     * The parameters take rightMargin before leftMargin, so callers must pass the right margin in
     * the third position.
     */
    public void setValues(int width, int height, int rightMargin, int leftMargin, int topMargin, int bottomMargin) {
        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;

    }

    /**
     * The badge is anchored top and right, so rightMargin and topMargin set its offset from that
     * corner. Every dimension, margins included, goes through h0.a with the same context.
     */
    public FrameLayout.LayoutParams toLayoutParams(Context context) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(com.huawei.hms.game.h0.a(context, getWidth()), com.huawei.hms.game.h0.a(context, getHeight()), Gravity.TOP|Gravity.RIGHT);
        params.rightMargin = com.huawei.hms.game.h0.a(context, getRightMargin());
        params.leftMargin = com.huawei.hms.game.h0.a(context, getLeftMargin());
        params.topMargin = com.huawei.hms.game.h0.a(context, getTopMargin());
        params.bottomMargin = com.huawei.hms.game.h0.a(context, getBottomMargin());
        return params;
    }

    @Override
    public String toString() {
        return "FloatWindowBadgeParams[" + "width=" + width + "," + "height=" + height + "," + "rightMargin=" + rightMargin + "," + "leftMargin=" + leftMargin + "," + "topMargin=" + topMargin + "," + "bottomMargin=" + bottomMargin;
    }
}
