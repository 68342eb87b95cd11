package com.welredor.android.event;

import java.util.Date;

public interface DateStore {
    /**
     * Stores one Date per string key, read back with get.
     */
    void set(String key, Date date);

    Date get(String key);
}
