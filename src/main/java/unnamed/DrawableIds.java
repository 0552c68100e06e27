/*
 * Names integer ids as public static int fields of an abstract class with no methods. None is
 * final, so any code may reassign one at runtime. For the same reason none is a constant
 * expression: they cannot serve as switch case labels, and callers read the current value rather
 * than an inlined copy.
 */
package unnamed;

public abstract class DrawableIds
{
    public static int c_buoycircle_hide_float_eye_off_gray = 2131099691;

    public static int c_buoycircle_hide_float_top = 2131099692;

    public static int c_buoycircle_hide_guide = 2131099693;

    public static int c_buoycircle_hide_shape = 2131099694;

    public static int c_buoycircle_hide_shape_red = 2131099695;

    public static int c_buoycircle_icon = 2131099696;

    public static int c_buoycircle_icon_normal = 2131099697;

    public static int c_buoycircle_red_dot = 2131099698;

    public static int hms_game_achievement_bg_shape = 2131099702;

    public static int hms_game_achievement_finish = 2131099703;

    public static int jos_alertdialog_bg = 2131099718;

    public static int upsdk_cancel_bg = 2131099729;

    public static int upsdk_cancel_normal = 2131099730;

    public static int upsdk_cancel_pressed_bg = 2131099731;

    public static int upsdk_third_download_bg = 2131099732;

    /**
     * The five button_*_ntf_mstyle names recur in ViewIds with other values, so the class named at
     * each use decides which id is read; from here on, values no longer follow declaration order.
     */
    public static int button_cancel_ntf_mstyle = 2131099655;

    public static int button_next_ntf_mstyle = 2131099657;

    public static int button_play_ntf_mstyle = 2131099658;

    public static int button_prev_ntf_mstyle = 2131099659;

    public static int button_stop_ntf_mstyle = 2131099660;

    public static int icon_timer_wake = 2131099704;

    public static int logo = 2131099719;

    public static int logo_100x100 = 2131099720;

    public static int notification_play = 2131099721;

    public static int button_loop_on_ntf_mstyle = 2131099722;

    public static int button_loop_off_ntf_mstyle = 2131099723;

    public static int button_shuffle_on_ntf_mstyle = 2131099724;

    public static int button_shuffle_off_ntf_mstyle = 2131099725;
}
