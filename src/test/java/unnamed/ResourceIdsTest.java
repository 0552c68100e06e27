/*
 * Checks that the pinned constants in LayoutIds, ViewIds, DrawableIds, RawIds and StringIds
 * resolve to the expected entries in the test application's resources.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest
{
    @Test
    public void pinnedIdsResolveToTheirResources()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals( "main", context.getResources().getResourceEntryName( LayoutIds.main ) );
        // The type name is checked as well, because an entry name alone could match a resource of
        // another type.
        assertEquals( "layout", context.getResources().getResourceTypeName( LayoutIds.main ) );
        assertEquals( "layout_splash__progress", context.getResources().getResourceEntryName( ViewIds.layout_splash__progress ) );
        assertEquals( "logo", context.getResources().getResourceEntryName( DrawableIds.logo ) );
        assertEquals( "silence", context.getResources().getResourceEntryName( RawIds.silence ) );
        // The "none" string is looked up by name in the app package, and its text is compared with
        // what StringIds.none returns.
        assertEquals( context.getString( StringIds.none ), context.getResources().getString( context.getResources().getIdentifier( "none", "string", "com.ralbenex.mp" ) ) );
    }
}
