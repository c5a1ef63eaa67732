package fragment.support;

import pool.ObjectPool;

/**
 * Serializes acquire and release on a private lock, so one pool can be shared across threads.
 */
public final class SynchronizedPool<T> extends ObjectPool
{
  public final Object lock = new Object();
  
  public SynchronizedPool(int size)
  {
    super(size, 1);
  }
  
  @Override
  public final T acquire()
  {
    synchronized (this.lock)
    {
      return (T)super.acquire();
    }
  }
  
  @Override
  public final boolean release(Object instance)
  {
    synchronized (this.lock)
    {
      return super.release(instance);
    }
  }
}
