// Stand-in for the support library's LongSparseArray, which no registry reached here serves: the framework class does the work.
package android.support.v4.util;

public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
