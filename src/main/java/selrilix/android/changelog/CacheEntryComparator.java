/*
 * Orders Drive Change objects by the title of their file, then by change id, with a null change,
 * file, title or id sorting before any non-null one. The raw compare casts both arguments to
 * Change, so passing any other type throws ClassCastException. compareEntries holds the whole null
 * ladder and returns only -1, 0 or 1.
 */
package selrilix.android.changelog;

import java.util.Comparator;

/**
 * Comparator for sorting entries, first by getFile().getTitle(), then by getId().
 *
 * Note: null entries and null values sort first.
 */
public class CacheEntryComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareEntries((com.google.api.services.drive.model.Change)lhs, (com.google.api.services.drive.model.Change)rhs);
    }

    /**
     * Each null check is paired: two nulls at the same level count as equal and end the comparison
     * there, so two changes that both lack a file compare 0 even if their ids differ.
     */
    public int compareEntries(com.google.api.services.drive.model.Change lhs, com.google.api.services.drive.model.Change rhs) {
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
        else if(lhs.getFile() == null) {
            if(rhs.getFile() == null) {
                return 0;
            }
            else {
                return -1;
            }
        }
        else if(rhs.getFile() == null) {
            return 1;
        }
        else if(lhs.getFile().getTitle() == null) {
            if(rhs.getFile().getTitle() == null) {
                return 0;
            }
            else {
                return -1;
            }
        }
        else if(rhs.getFile().getTitle() == null) {
            return 1;
        }
        else {
            // String.compareTo may return any magnitude, e.g. "a" against "c" gives -2, so the
            // result is clamped to -1 or 1 here.
            int stringCompareResult = lhs.getFile().getTitle().compareTo(rhs.getFile().getTitle());
            if(stringCompareResult < 0) {
                return -1;
            }
            else if(stringCompareResult > 0) {
                return 1;
            }
            else {
                // The titles tie, so the id breaks the tie with the same null-first rule.
                if (lhs.getId() == null) {
                    if (rhs.getId() == null) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
                else if(rhs.getId() == null) {
                    return 1;
                }
                else {
                    stringCompareResult = lhs.getId().compareTo(rhs.getId());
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
