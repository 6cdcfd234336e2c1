package dravedor.erp.framework.cache;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * 基于内存的全局缓存实现
 */
public class GlobalCacheManagerMemoryImpl implements GlobalCacheManager {

    private static Logger log = Logger.getLogger(GlobalCacheManagerMemoryImpl.class);

  /*
  缓存分离，全局缓存使用缓存空间进行隔离，默认使用defaultSpace
   */

    private static final Object defaultSpace = GlobalCacheManagerMemoryImpl.class.getName();

    /*
    是否使用弱引用，用来回收缓存对象
     */
    private boolean useWeakReference = false;

    //缓存对象，key-value值
    private Map<Object, Map<Object, Object>> spaceValues = new ConcurrentHashMap<Object, Map<Object, Object>>();

    //缓存Future值
    private Map<Object, Map<Object, Future<?>>> spaceFutures = new ConcurrentHashMap<Object, Map<Object, Future<?>>>();

    //缓存过期时间
    private Map<Object, Map<Object, Long>> spaceExpireTimes = new ConcurrentHashMap<Object, Map<Object, Long>>();

    //定时执行器
    private Timer expireTimer = new Timer("Global Cache Expire  Check Timer", true);

    /**
     * The daemon timer checks expiries immediately and then every 1000 ms, so an entry can outlive
     * its expiry by up to about a second.
     */
    public GlobalCacheManagerMemoryImpl() {
        // 定时执行删除过期缓存
        expireTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // An uncaught exception would kill the Timer thread and cancel all future
                    // checks, so everything is caught here.
                    removeExpiredEntries();
                } catch (Throwable e) {
                    log.warn("全局缓存过期检查错误", e);
                }
            }
        }, 0, 1000L);
    }

    @SuppressWarnings("rawtypes")
    private void removeExpiredEntries() {
        long timeMills = System.currentTimeMillis();
        Iterator iterator = spaceExpireTimes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Iterator spaceIterator = ((Map<?, ?>) entry.getValue()).entrySet()
                    .iterator();
            while (spaceIterator.hasNext()) {
                Map.Entry spaceEntry = (Map.Entry) spaceIterator.next();
                // Strict comparison: an entry expires only after its deadline has passed.
                if ((Long) spaceEntry.getValue() < timeMills) {
                    log.debug(String.format("Remove Expire Global Cache 【%s  %s】",
                            entry.getKey(), spaceEntry.getKey()));
                    // remove() also deletes this key from the same expiry map being iterated.
                    // ConcurrentHashMap iterators are weakly consistent, so this does not throw,
                    // and the following iterator remove is harmless.
                    remove(entry.getKey(), spaceEntry.getKey());
                    spaceIterator.remove();
                }
            }
            if (spaceExpireTimes.get(entry.getKey()).isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * defaultSpace空间添加缓存
     */
    @Override
    public void put(Object key, Object value) {
        put(defaultSpace, key, value);
    }

    @Override
    public void put(Object key, Object value, int expire) {
        put(defaultSpace, key, value, expire);
    }

    /*
     * 在空间space里面添加key键值value的对象
     */
    @Override
    public void put(Object space, Object key, Object value) {
        // -1 means no expiry. Any expire <= 0 also drops an expiry previously set for this key.
        put(space, key, value, -1);
    }

    //在空间space里面添加key键值value的对象,expire缓存过期时间
    @Override
    @SuppressWarnings("unchecked")
    public void put(Object space, Object key, Object value, int expire) {
        // The lock is the space object itself, so only callers passing the same instance are
        // serialized. For the default space, every caller shares the defaultSpace string.
        synchronized (space) {

            //空间不存在，创建space空间缓存集合
            if (!spaceValues.containsKey(space)) {
                spaceValues.put(space, new ConcurrentHashMap<Object, Object>());
            }
            //获取space空间的集合
            Map spaceMap = (Map) spaceValues.get(space);

            //是否需要启用弱引用
            if (useWeakReference) {
                spaceMap.put(key, new WeakReference<Object>(value));
            } else {
                spaceMap.put(key, value);
            }

            //有设置时间以时间为准
            if (expire > 0) {
                //不存在key键过期时间集合
                if (!spaceExpireTimes.containsKey(space)) {
                    //创建key键过期时间
                    spaceExpireTimes.put(space, new ConcurrentHashMap<Object, Long>());
                }
                //获取space空间的key键过期时间
                Map spaceExpireKeys = spaceExpireTimes.get(space);
                //创建缓存过期时间
                spaceExpireKeys.put(key, System.currentTimeMillis() + expire * 1000L);
            } else if (spaceExpireTimes.containsKey(space)) {
                //未设置时间，删除原有的过期时间
                spaceExpireTimes.get(space).remove(key);
            }
        }
    }

    //在空间space里面添加key键的Future缓存
    @Override
    public void put(Object space, Object key, Future<?> future) {
        put(space, key, future, -1);
    }

    //在空间space里面添加key键值value的Future,expire缓存过期时间
    @Override
    @SuppressWarnings("unchecked")
    public void put(Object space, Object key, Future<?> future, int expire) {
        synchronized (space) {
            //空间不存在，创建space空间缓存集合
            if (!spaceFutures.containsKey(space)) {
                spaceFutures.put(space, new ConcurrentHashMap<Object, Future<?>>());
            }
            //获取space空间的集合
            Map spaceFutureMap = spaceFutures.get(space);
            try {
                //获取缓存的值
                Future _future = (Future) spaceFutureMap.get(key);

                //尽最大努力取消正在执行的线程
                if (_future != null && !_future.isDone()) {
                    // The previous future is cancelled only if it has not finished. Failures
                    // during cancellation are ignored so the new future is still stored.
                    _future.cancel(true);
                }
            } catch (Exception e) {
            }
            //添加值
            spaceFutureMap.put(key, future);

            //有设置时间以时间为准
            if (expire > 0) {
                //不存在key键过期时间集合
                if (!spaceExpireTimes.containsKey(space)) {
                    //创建key键过期时间
                    spaceExpireTimes.put(space, new ConcurrentHashMap<Object, Long>());
                }
                //获取space空间的key键过期时间
                Map spaceExpireKeys = spaceExpireTimes.get(space);
                //创建缓存过期时间
                spaceExpireKeys.put(key, System.currentTimeMillis() + expire * 1000L);
            } else if (spaceExpireTimes.containsKey(space)) {
                //未设置时间，删除原有的过期时间
                spaceExpireTimes.get(space).remove(key);
            }
        }
    }

    @Override
    public Object get(Object key) {
        return get(defaultSpace, key);
    }

    //获取space空间key键对应的值
    @Override
    @SuppressWarnings("unchecked")
    public Object get(Object space, Object key) {
        synchronized (space) {
            //存在space空间缓存
            if (spaceFutures.containsKey(space)) {
                //获取space空间的Future集合
                Map spaceFutureMap = spaceFutures.get(space);
                //space是否存在key键值
                if (spaceFutureMap.containsKey(key)) {
                    //异步获取缓存的值
                    Object value;
                    try {
                        // The future is taken out of the map before get(), so each future is
                        // resolved once and later reads go to spaceValues. get() blocks while the
                        // space lock is held, so other put and get calls on that space wait for
                        // the result.
                        value = ((Future<?>) spaceFutureMap.remove(key)).get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("%s.%s缓存错误",
                                space, key), e);
                    }
                    //缓存值不允许为空
                    if (value == null || value instanceof Void) {
                        throw new ERPException(ERPExceptionType.WARN, String.format("缓存%s.%s值错误，值不允许为空",
                                space, key));
                    }
                    //把值添加到space空间中（不经put，保留Future的过期时间）
                    spaceValues.computeIfAbsent(space, s -> new ConcurrentHashMap<Object, Object>()).put(key, useWeakReference ? new WeakReference<Object>(value) : value);

                    //Future集合为空，删除
                    if (spaceFutureMap.isEmpty()) {
                        spaceFutures.remove(space);
                    }
                }
            }
        }


        // This read runs outside the space lock. It returns whatever value or reference is in
        // spaceMap at that moment, or null if the space or key is absent.
        Map spaceMap = spaceValues.get(space);
        if (spaceMap != null) {
            Object object = spaceMap.get(key);
            // A weak reference may already be cleared by the garbage collector, in which case null
            // is returned even though the key is present.
            if (useWeakReference && object instanceof WeakReference) {
                return ((WeakReference<?>) object).get();
            } else {
                return object;
            }
        } else {
            return null;
        }
    }

    @Override
    public Object remove(Object key) {
        return remove(defaultSpace, key);
    }

    //移除space空间中的key
    @Override
    public synchronized Object remove(Object space, Object key) {
        if (spaceFutures.containsKey(space)) {
            Map spaceFutureMap = spaceFutures.get(space);
            // A null key means the whole space: all its futures are cancelled and, below, all its
            // values are cleared. Expiry entries are removed only for a non-null key.
            if (key != null) {
                //判断是否存在key值
                if (spaceFutureMap.containsKey(key)) {
                    try {
                        //取消Future
                        ((Future<?>) spaceFutureMap.remove(key)).cancel(true);
                    } catch (Exception e) {
                    }
                }
            } else {
                Iterator iterator = spaceFutureMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    try {
                        ((Future<?>) entry.getValue()).cancel(true);
                    } catch (Exception e) {
                    }
                    iterator.remove();
                }
            }

            if (spaceFutureMap.isEmpty()) {
                spaceFutures.remove(space);
            }
        }
        //删除key的过期时间
        Map spaceExpireKeys = spaceExpireTimes.get(space);
        if (spaceExpireKeys != null && key != null) {
            spaceExpireKeys.remove(key);
        }
        Map spaceMap = spaceValues.get(space);
        //key为空时清空整个space空间的值
        if (spaceMap != null && key == null) {
            spaceMap.clear();
            return null;
        }
        //判断是否存在key值
        if (spaceMap != null && spaceMap.containsKey(key)) {
            return spaceMap.remove(key);
        } else {
            return null;
        }
    }


    /**
     * Cancels every future in every space and clears all values. Expiry entries stay in place;
     * when they fire, remove finds nothing and returns null.
     */
    @Override
    public synchronized void removeAll() {
        Iterator iterator = spaceFutures.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Map spaceFutureMap = (Map) entry.getValue();
            Iterator spaceIterator = spaceFutureMap.entrySet()
                    .iterator();
            while (spaceIterator.hasNext()) {
                Map.Entry spaceEntry = (Map.Entry) spaceIterator.next();
                try {
                    ((Future<?>) spaceEntry.getValue()).cancel(true);
                } catch (Exception e) {
                }
                spaceIterator.remove();
            }
            iterator.remove();
        }

        spaceValues.clear();
    }
}
