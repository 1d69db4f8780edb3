package com.nearme.game.sdk.common.util;

/**
 * 以long为键的稀疏数组，即平台的{@link android.util.LongSparseArray}；请求的回调在工作线程写入、
 * 在主线程读取和移除，所以各操作都同步进行
 */
public class LongSparseArray<E> extends android.util.LongSparseArray<E> {

    /**
     * Only put, get, remove and clear are synchronized. Other inherited methods, such as size or
     * valueAt, are not locked.
     */
    @Override
    public synchronized void put(long key, E value) {
        super.put(key, value);
    }

    @Override
    public synchronized E get(long key) {
        return super.get(key);
    }

    @Override
    public synchronized void remove(long key) {
        super.remove(key);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
}
