/*
 * Robolectric tests of small helpers: the pooled buffer, the flag test, the repeating task on the
 * main looper and the Glide setup reached from the application context.
 */
package com.mivorio.dev476632.app493617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void objectPoolHandsBackAClearedBuffer() {
		ObjectPool pool = new ObjectPool();
		PoolBuffer buffer = (PoolBuffer) pool.acquire();
		Object item = new Object();
		buffer.add(item);
		buffer.add(item);
		pool.release(buffer);

		PoolBuffer again = (PoolBuffer) pool.acquire();
		// Release followed by acquire hands back the same buffer, with its count reset and both
		// used slots nulled.
		assertSame(buffer, again);
		assertEquals(0, again.size);
		assertNull(again.items[0]);
		assertNull(again.items[1]);
	}

	@Test
	public void bitFlagsTestsBitThreeOnly() {
		// 12 is binary 1100, which has the 8 bit set; 7 is 0111, which does not.
		assertTrue(BitFlags.hasFlag8(12));
		assertFalse(BitFlags.hasFlag8(7));
	}

	@Test
	public void repeatingTaskRunsAtItsIntervalUntilStopped() {
		AtomicInteger runs = new AtomicInteger();
		RepeatingTask task = new RepeatingTask(runs::incrementAndGet);
		task.start();
		// A second start must not add a second schedule, or the count below would double.
		task.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertEquals(0, runs.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		// Adding 499 and 1001 gives 1500 ms, and the task has run at 500, 1000 and 1500 ms.
		assertEquals(3, runs.get());
		task.stop();
		// After stop, no run happens over five more seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(3, runs.get());
	}

	@Test
	public void glideFromTheAppContextUsesGlideConfiguration() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Glide has no public getter for the decode format, so its private method is called by
		// reflection.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
	}
}
