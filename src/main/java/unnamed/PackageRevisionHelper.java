/*
 * Writes the given revision code into a PackageInfo's baseRevisionCode field in place.
 */
package unnamed;

import android.content.pm.PackageInfo;

public abstract class PackageRevisionHelper {
    public static void setBaseRevisionCode(PackageInfo packageInfo, int revisionCode) {
        packageInfo.baseRevisionCode = revisionCode;
    }
}
