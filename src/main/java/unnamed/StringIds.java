/*
 * Holds the resource ids of the app's strings in mutable static ints, one per string name. The
 * values rise by one in the order listed, which is the alphabetical order of the names.
 */
package unnamed;

/**
 * Integer ids of string resources.
 */
public abstract class StringIds
{
    /**
     * Because these fields are not final, each use reads them at run time rather than having them
     * inlined into callers at compile time.
     */
    public static int app_name = 2131427328;

    public static int cancel = 2131427329;

    public static int fail_assets = 2131427330;

    public static int fail_file = 2131427331;

    public static int fail_format = 2131427332;

    public static int fail_service = 2131427333;

    public static int fail_sys_error = 2131427334;

    public static int label_idle = 2131427335;

    public static int label_ongoing_task = 2131427336;

    public static int label_working_now = 2131427337;

    public static int msg_record_permission_fail = 2131427338;

    public static int msg_ringtone_fail = 2131427339;

    public static int none = 2131427340;

    public static int ok = 2131427341;

    public static int privacy_policy_dialog_title = 2131427342;

    public static int service_name = 2131427343;

    public static int time_zero = 2131427344;

    public static int time_zero_pl = 2131427345;
}
