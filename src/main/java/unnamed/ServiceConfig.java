/*
 * Holds static service identity values with built-in defaults. loadResourceNames overwrites the
 * two names with strings from the given context's resources.
 */
package unnamed;

import android.content.Context;

public abstract class ServiceConfig {
    public static int serviceId=0x1dbc;
    public static String packageName="com.ralbenex.mp";
    public static String serviceName="Neutron";
    public static String appName="Neutron";
    public static void loadResourceNames(Context context){
        serviceName=context.getString(StringIds.service_name);
        appName=context.getString(StringIds.app_name);
    }
}
