package com.android.thinkive.framework.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside framework's memory storage: values shared by all instances for the
 * life of the process.
 */
public class MemoryStorage {

    private static final Map<String, Object> DATA = new HashMap<>();

    public Object loadData(String key) {
        synchronized (DATA) {
            return DATA.get(key);
        }
    }

    public void saveData(String key, Object value) {
        synchronized (DATA) {
            DATA.put(key, value);
        }
    }
}
