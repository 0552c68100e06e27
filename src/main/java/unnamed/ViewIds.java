/*
 * Holds named integer ids as public static int fields of an abstract class with no methods. None
 * is final, so code anywhere may reassign a value at runtime, readers see the current value rather
 * than an inlined copy, and no field can be a switch case label. Values are unique within the
 * class and rise in declaration order, grouped by name prefix.
 */
package unnamed;

public abstract class ViewIds
{
    /**
     * These five button names also exist in DrawableIds with different values; the class qualifier
     * at each use decides which id is read, and on-demand static imports of both classes would
     * make the simple names ambiguous.
     */
    public static int button_cancel_ntf_mstyle = 2131165191;

    public static int button_next_ntf_mstyle = 2131165193;

    public static int button_play_ntf_mstyle = 2131165194;

    public static int button_prev_ntf_mstyle = 2131165195;

    public static int button_stop_ntf_mstyle = 2131165196;

    public static int layout_splash__logo = 2131165217;

    public static int layout_splash__main = 2131165218;

    public static int layout_splash__progress = 2131165219;

    public static int layout_splash__progress_layer = 2131165220;

    public static int layout_splash__progress_text = 2131165221;

    /**
     * The notification__, notification_full__ and notification_large__ groups follow one another
     * in a single consecutive run of values.
     */
    public static int notification__artist_album = 2131165225;

    public static int notification__frame = 2131165226;

    public static int notification__icon = 2131165227;

    public static int notification__icon_frame = 2131165228;

    public static int notification__info_frame = 2131165229;

    public static int notification__title = 2131165230;

    public static int notification_full__artist_album = 2131165231;

    public static int notification_full__frame = 2131165232;

    public static int notification_full__info_frame = 2131165233;

    public static int notification_full__title = 2131165234;

    public static int notification_large__album = 2131165235;

    public static int notification_large__artist = 2131165236;

    public static int notification_large__button_cancel = 2131165237;

    public static int notification_large__frame = 2131165238;

    public static int notification_large__title = 2131165239;

    /**
     * The widget__, widget_mini__ and widget_mini_dspl__ fields also form one consecutive run, so
     * each value from here to the end maps back to exactly one name.
     */
    public static int widget__button_next = 2131165264;

    public static int widget__button_pbmode = 2131165265;

    public static int widget__button_play = 2131165266;

    public static int widget__button_pnext = 2131165267;

    public static int widget__button_pprev = 2131165268;

    public static int widget__button_prev = 2131165269;

    public static int widget__button_record = 2131165270;

    public static int widget__button_shuffle = 2131165271;

    public static int widget__button_stop = 2131165272;

    public static int widget__button_stop_full = 2131165273;

    public static int widget__controls_frame = 2131165274;

    public static int widget__controls_layout_top = 2131165275;

    public static int widget__icon = 2131165276;

    public static int widget__icon_frame = 2131165277;

    public static int widget__large_album = 2131165278;

    public static int widget__large_artist = 2131165279;

    public static int widget__large_metadata_layout = 2131165280;

    public static int widget__large_progress = 2131165281;

    public static int widget__large_progress_bar = 2131165282;

    public static int widget__large_progress_time = 2131165283;

    public static int widget__large_title = 2131165284;

    public static int widget__layout_top = 2131165285;

    public static int widget__text_sub_0 = 2131165286;

    public static int widget__text_sub_0_frame = 2131165287;

    public static int widget__text_sub_1 = 2131165288;

    public static int widget__text_sub_1_frame = 2131165289;

    public static int widget__text_title = 2131165290;

    public static int widget__text_title_frame = 2131165291;

    public static int widget_mini__info_frame = 2131165292;

    public static int widget_mini__progress_bar = 2131165293;

    public static int widget_mini_dspl__info_frame = 2131165294;

    public static int widget_mini_dspl__progress_bar = 2131165295;

    public static int widget_mini_dspl__progress_time = 2131165296;
}
