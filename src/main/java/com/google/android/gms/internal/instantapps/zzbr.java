/*
 * Orders zzbp byte sequences lexicographically, walking both with their zzbu iterators.
 */
package com.google.android.gms.internal.instantapps;

import java.util.Comparator;

final class zzbr implements Comparator {
    // Compares byte by byte; on a common prefix the shorter sequence comes first.
    @Override
    public final int compare(Object obj, Object obj2) {
        zzbp first = (zzbp) obj;
        zzbp second = (zzbp) obj2;
        zzbu firstIterator = (zzbu) first.iterator();
        zzbu secondIterator = (zzbu) second.iterator();
        while (firstIterator.hasNext() && secondIterator.hasNext()) {
            // Each byte goes through zzbp.access$4900 first, so the order follows the ints it
            // returns. The first pair that differs decides the result.
            int compare = Integer.compare(zzbp.access$4900(firstIterator.nextByte()), zzbp.access$4900(secondIterator.nextByte()));
            if (compare != 0) {
                return compare;
            }
        }
        return Integer.compare(first.size(), second.size());
    }
}
