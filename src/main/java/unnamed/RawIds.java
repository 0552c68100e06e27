/*
 * Two named integer ids, held in reassignable public static fields.
 */
package unnamed;

public abstract class RawIds
{
    public static int keep = 2131361792;

    public static int silence = 2131361793;
}
