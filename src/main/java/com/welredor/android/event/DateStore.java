package com.welredor.android.event;

import java.util.Date;

public interface DateStore {
    /**
     * Stores one Date per string key, read back with getDate.
     */
    void setDate(String key, Date date);

    Date getDate(String key);
}
