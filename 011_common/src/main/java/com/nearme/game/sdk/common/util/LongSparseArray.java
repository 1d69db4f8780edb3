package com.nearme.game.sdk.common.util;

/**
 * 以long为键的稀疏数组，即平台的{@link android.util.LongSparseArray}
 */
public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
