package com.android.thinkive.framework.config;

import android.content.Context;

import com.android.thinkive.framework.ThinkiveInitializer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the outside framework's settings: system values come from
 * assets/config/system.properties, item values from assets/config/item.properties.
 */
public class ConfigManager {

    private static ConfigManager sInstance;

    private Context mContext;
    private Properties mSystem;
    private Properties mItem;

    public static synchronized ConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigManager();
        }
        Context context = ThinkiveInitializer.getInstance().getContext();
        if (sInstance.mContext != context) {
            sInstance.mContext = context;
            sInstance.mSystem = load(context, "config/system.properties");
            sInstance.mItem = load(context, "config/item.properties");
        }
        return sInstance;
    }

    /**
     * Reads one properties file of the assets; a missing file gives no values.
     */
    public static Properties load(Context context, String path) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(path)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    public String getSystemConfigValue(String name) {
        return mSystem.getProperty(name);
    }

    public String getItemConfigValue(String name) {
        return mItem.getProperty(name);
    }
}
