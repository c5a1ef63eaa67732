/*
 * With room for one instance, acquire on an empty pool gives null. release accepts a, then refuses
 * a second object because the pool is full. Releasing a again throws IllegalStateException, and a
 * is handed out once.
 */
package fragment.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SynchronizedPoolTest {
    @Test
    public void acquiresReleasedInstancesUpToItsSize() {
        SynchronizedPool<Object> pool = new SynchronizedPool<>(1);
        Object a = new Object();
        assertNull(pool.acquire());
        assertTrue(pool.release(a));
        assertFalse(pool.release(new Object()));
        assertThrows(IllegalStateException.class, () -> pool.release(a));
        assertSame(a, pool.acquire());
        assertNull(pool.acquire());
    }
}
