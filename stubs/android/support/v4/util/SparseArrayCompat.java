// Stand-in for support-v4's SparseArrayCompat (not in r7, the version served): int keys to objects, as
// android.util.SparseArray does on this API level.
package android.support.v4.util;

import android.util.SparseArray;

public class SparseArrayCompat<E> extends SparseArray<E> {
}
