/*
 * Checks that AsyncTasks.submit runs a callable away from the calling thread and completes its
 * ResultTask with either the returned value or the thrown exception. It also checks that a
 * TaskHolder keeps only its first outcome, and that HexUtil converts in both directions. The
 * asynchronous tests go through await, which blocks on a completion listener before any result is
 * read.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTasksTest
{
    /**
     * Registers a completion listener that releases a one-count latch, then fails the test if the
     * task has not finished within ten seconds; it returns the same task so that calls can chain.
     */
    private static ResultTask await( ResultTask task ) throws InterruptedException
    {
        final CountDownLatch done = new CountDownLatch( 1 );
        task.addOnCompleteListener( t -> done.countDown() );
        assertTrue( done.await( 10, TimeUnit.SECONDS ) );
        return task;
    }

    @Test
    public void submitCompletesWithTheCallablesResultOnThePool() throws Exception
    {
        final AtomicReference<Thread> ranOn = new AtomicReference<>();
        ResultTask task = await( AsyncTasks.submit( (Callable) () -> {
            ranOn.set( Thread.currentThread() );
            return "done";
        } ) );
        assertEquals( "done", task.getResult() );
        assertNull( task.getException() );
        // Comparing thread identity shows that the callable did not run on the test's own thread.
        assertTrue( ranOn.get() != Thread.currentThread() );
    }

    @Test
    public void submitCompletesWithTheExceptionAFailingCallableThrows() throws Exception
    {
        final IOException failure = new IOException( "disk" );
        final AtomicReference<Exception> reported = new AtomicReference<>();
        ResultTask task = AsyncTasks.submit( (Callable) () -> {
            throw failure;
        } );
        // The failure listener must receive the very instance that was thrown, not a wrapper.
        task.addOnFailureListener( reported::set );
        await( task );
        assertSame( failure, task.getException() );
        assertNull( task.getResult() );
        assertSame( failure, reported.get() );
    }

    @Test
    public void taskHolderCompletesItsTaskOnce()
    {
        TaskHolder holder = new TaskHolder();
        holder.setResult( 1 );
        // This second completion must be ignored, so the result of 1 stays and no exception is
        // recorded.
        holder.setException( new IOException() );
        assertTrue( holder.getTask().isComplete() );
        assertEquals( 1, holder.getTask().getResult() );
        assertNull( holder.getTask().getException() );
    }

    @Test
    public void hexRoundTripsAndKeepsWhatItParsedBeforeABadDigit()
    {
        // 0xff is the signed byte -1 and must print as "ff", while 0 must print zero-padded as
        // "00".
        byte[] data = { 0x0a, (byte) 0xff, 0, 0x7f };
        assertEquals( "0aff007f", HexUtil.toHexString( data ) );
        assertArrayEquals( data, HexUtil.fromHexString( "0AfF007F" ) );
        // "12zz34" yields three bytes because it has six digits; 0x12 parses, the invalid "zz"
        // stops parsing, and the rest stays zero.
        assertArrayEquals( new byte[] { 0x12, 0, 0 }, HexUtil.fromHexString( "12zz34" ) );
    }
}
