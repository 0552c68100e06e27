package unnamed;

import android.content.Intent;

import com.ralbenex.mp.NeutronMPCore;

/**
 * Stand-in for the store's in-app billing client (billing can't be had here); the app creates it
 * on first use (NeutronMP.getCallback). Its purchase flow always answers unpaid; only a test's own
 * call to setPaid may make it answer paid.
 */
public class NeutronCallback
{
    private boolean paid;

    public void setPaid( boolean paid )
    {
        this.paid = paid;
    }

    public ActivityResultHandler createHandler()
    {
        return new ActivityResultHandler()
        {
            private BooleanCallback pending;

            @Override
            public boolean attach( NeutronMPCore core, String storageRoot )
            {
                return core != null;
            }

            @Override
            public void request( BooleanCallback callback, int requestCode )
            {
                pending = callback;
            }

            @Override
            public void prepare( BooleanCallback callback )
            {
                callback.onResult( paid );
            }

            @Override
            public boolean tryStart( BooleanCallback callback )
            {
                callback.onResult( true );
                return true;
            }

            @Override
            public void onActivityResult( NeutronMPCore core, Intent data )
            {
                if ( pending != null )
                {
                    pending.onResult( paid );
                    pending = null;
                }
            }
        };
    }
}
