/*
 * A SimplePool whose acquire and release both run while holding a private lock, so several threads
 * can share one pool.
 */
package fragment.support;

import androidx.core.util.Pools;

public final class SynchronizedPool<T> extends Pools.SimplePool<T>
{
  /**
   * A dedicated object rather than this, so outside code synchronizing on the pool cannot block
   * it.
   */
  public final Object lock = new Object();
  
  public SynchronizedPool(int size)
  {
    super(size);
  }
  
  @Override
  public final T acquire()
  {
    synchronized (this.lock)
    {
      return super.acquire();
    }
  }
  
  @Override
  public final boolean release(T instance)
  {
    synchronized (this.lock)
    {
      return super.release(instance);
    }
  }
}
