package unnamed;

import android.content.Intent;

import com.ralbenex.mp.NeutronMPCore;

/**
 * The in-app purchase flow, created by the NeutronCallback that the store's client plugs in.
 */
public interface ActivityResultHandler
{
    /**
     * Binds the flow to the activity; false when it can't run there.
     */
    boolean attach( NeutronMPCore core, String storageRoot );

    /**
     * Starts a purchase; the activity's result for requestCode comes back through onActivityResult
     * and the outcome through the callback.
     */
    void request( BooleanCallback callback, int requestCode );

    /**
     * Checks the purchase state; the callback hears whether it is paid.
     */
    void prepare( BooleanCallback callback );

    /**
     * Starts the flow's connection; false when it can't start, else the callback hears when it has.
     */
    boolean tryStart( BooleanCallback callback );

    /**
     * Hands the activity's result for the purchase request back to the flow; the outcome reaches
     * the request's callback.
     */
    void onActivityResult( NeutronMPCore core, Intent data );
}
