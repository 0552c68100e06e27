/*
 * Offers one static method that takes nothing, returns nothing and does nothing.
 */
package unnamed;

public abstract class EmptyHelper
{
    public static void doNothing() {}
}
