/*
 * Pairs a change id, which may be null, with a map from key to a date string and a version.
 * putEntry creates a fresh DateEntry on each call, so a repeated key replaces its earlier entry.
 * getEntries returns the field itself, so edits to that map change the record.
 */
package selrilix.android.changelog;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a change-id together with a date and version per key.
 */
public class ChangeRecord {

    Long mChangeId;
    Map<String, DateEntry> mDateAndVersion = new HashMap<>();

    public ChangeRecord(Long changeId) {
        mChangeId = changeId;
    }

    public ChangeRecord() {
        this(null);
    }

    public Long getChangeId() {
        return(mChangeId);
    }

    public void setChangeId(Long changeId) {
        mChangeId = changeId;
    }

    public Map<String, DateEntry> getEntries() { return(mDateAndVersion); }

    public boolean hasEntries() {
        return(mDateAndVersion.size() > 0);
    }

    public void putEntry(String key, String date, Long version) {
        mDateAndVersion.put(key, new DateEntry(date, version));
    }

    public class DateEntry {

        /**
         * The constructor is private, so entries are made only through putEntry.
         */
        private DateEntry(String date, Long version) {
            mDate = date;
            mVersion = version;
        }

        String mDate;
        Long mVersion;

        public String getDate() {
            return(mDate);
        }

    }

}
