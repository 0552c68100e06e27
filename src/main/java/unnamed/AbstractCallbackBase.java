/*
 * Empty abstract base that lets subclasses implement Callback without adding any members.
 */
package unnamed;

public abstract class AbstractCallbackBase implements Callback {
}
