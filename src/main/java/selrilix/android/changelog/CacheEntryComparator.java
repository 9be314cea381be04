package selrilix.android.changelog;

import java.util.Comparator;

/**
 * Comparator for sorting entries, first by a().g(), then by b().
 *
 * Note: null entries and null values sort first.
 */
public class CacheEntryComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareEntries((com.google.a.b.a.a.a)lhs, (com.google.a.b.a.a.a)rhs);
    }

    public int compareEntries(com.google.a.b.a.a.a lhs, com.google.a.b.a.a.a rhs) {
        if(lhs == null) {
            if(rhs == null) {
                return 0;
            }
            else {
                return -1;
            }
        }
        else if(rhs == null) {
            return 1;
        }
        else if(lhs.a() == null) {
            if(rhs.a() == null) {
                return 0;
            }
            else {
                return -1;
            }
        }
        else if(rhs.a() == null) {
            return 1;
        }
        else if(lhs.a().g() == null) {
            if(rhs.a().g() == null) {
                return 0;
            }
            else {
                return -1;
            }
        }
        else if(rhs.a().g() == null) {
            return 1;
        }
        else {
            int stringCompareResult = lhs.a().g().compareTo(rhs.a().g());
            if(stringCompareResult < 0) {
                return -1;
            }
            else if(stringCompareResult > 0) {
                return 1;
            }
            else {
                if (lhs.b() == null) {
                    if (rhs.b() == null) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
                else if(rhs.b() == null) {
                    return 1;
                }
                else {
                    stringCompareResult = lhs.b().compareTo(rhs.b());
                    if(stringCompareResult < 0) {
                        return -1;
                    }
                    else if(stringCompareResult > 0) {
                        return 1;
                    }
                    return 0;
                }
            }
        }
    }

}
