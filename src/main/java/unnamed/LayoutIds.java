/*
 * Holds named integer ids in non-final public static int fields, so each can be reassigned at
 * runtime and none is a constant usable as a switch case label. Values are unique here and rise in
 * declaration order; the abstract class has no methods and acts only as a namespace.
 */
package unnamed;

public abstract class LayoutIds
{
    public static int blank = 2131230721;

    public static int main = 2131230735;

    public static int notification = 2131230736;

    public static int notification_full = 2131230737;

    public static int notification_large = 2131230738;

    public static int widget_item__controls = 2131230741;

    public static int widget_item__controls_mode = 2131230742;

    public static int widget_item__icon_large = 2131230743;

    public static int widget_item__icon_notification = 2131230744;

    public static int widget_item__icon_small = 2131230745;

    public static int widget_item__metadata_large = 2131230746;

    public static int widget_item__text_sub_0 = 2131230747;

    public static int widget_item__text_sub_1 = 2131230748;

    public static int widget_item__text_title = 2131230749;

    public static int widget_maxi = 2131230750;

    public static int widget_maxi_display = 2131230751;

    public static int widget_mini = 2131230752;

    public static int widget_mini_ctrl = 2131230753;

    public static int widget_mini_display = 2131230754;
}
