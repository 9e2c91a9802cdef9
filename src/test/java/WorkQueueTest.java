/*
 * Checks WorkQueue: each item runs exactly once with a worker id below the thread count. Wait
 * returns only after all items end, and IsFinished turns true only once a submitted item has run.
 * clear drops queued items but not one already running.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import org.junit.jupiter.api.Test;

public class WorkQueueTest
{
	@Test
	void runsEveryItemOnceOnAWorkerAndWaitsForThemAll()
	{
		WorkQueue queue = new WorkQueue(3);
		AtomicIntegerArray runs = new AtomicIntegerArray(100);
		AtomicInteger ended = new AtomicInteger();
		for(int i = 0; i < 100; ++i)
		{
			int item = i;
			queue.execute(threadId -> {
				try { Thread.sleep(2); } catch(InterruptedException ignored) {}
				// Runs are counted only for ids from 0 to 2, so an out-of-range id leaves a zero
				// count.
				if(threadId >= 0 && threadId < 3) runs.incrementAndGet(item);
				ended.incrementAndGet();
			});
		}
		queue.Wait();
		assertEquals(100, ended.get());
		for(int i = 0; i < 100; ++i) assertEquals(1, runs.get(i));
	}

	@Test
	void isFinishedOnlyOnceTheItemHasRun()
	{
		// Many workers make it more likely that IsFinished is asked while the item is still
		// running.
		WorkQueue queue = new WorkQueue(256);
		AtomicInteger ended = new AtomicInteger();
		for(int i = 1; i <= 2000; ++i)
		{
			queue.execute(threadId -> ended.incrementAndGet());
			while(!queue.IsFinished()) Thread.onSpinWait();
			assertEquals(i, ended.get());
		}
	}

	@Test
	void clearDropsTheItemsNotYetTaken() throws Exception
	{
		WorkQueue queue = new WorkQueue(1);
		CountDownLatch taken = new CountDownLatch(1), release = new CountDownLatch(1);
		AtomicInteger ran = new AtomicInteger();
		queue.execute(threadId -> {
			taken.countDown();
			try { release.await(); } catch(InterruptedException ignored) {}
			ran.incrementAndGet();
		});
		for(int i = 0; i < 5; ++i) queue.execute(threadId -> ran.incrementAndGet());
		taken.await();
		// The single worker is held inside the first item, so the five others are still queued
		// when cleared.
		queue.clear();
		release.countDown();
		// Wait still waits for the held item, which runs to its end after release.
		queue.Wait();
		assertEquals(1, ran.get());
	}

} // end of class WorkQueueTest
