package com.ZaldaTo.common.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Description: 录制相关配置
 *
 */
public class ConfigUtils {

    private String mRecorderConfigPath;
    private String mPluginConfigPath;

    /**
     * One Properties instance serves every load and save. It is cleared before each load, so it
     * holds the keys of the one file just read.
     */
    private Properties sProperties = new Properties();

    /**
     * Both files live in the app-private files directory and are read on every lookup, not at
     * construction.
     */
    public ConfigUtils(Context context) {
        mRecorderConfigPath = context.getFilesDir() + File.separator + "recorder_config.properties";

        mPluginConfigPath = context.getFilesDir() + File.separator + "plugin_config.properties";
    }


    /**
     * Returns null when the key is absent or the file cannot be read.
     */
    public String getValueFromKeyWithRecord(String key) {
        Properties properties = loadRecordConfig();
        return properties.getProperty(key);
    }

    public String getValueWithKeyFromPlugin(String key) {
        Properties properties = loadPluginConfig();

        return properties.getProperty(key);
    }

    private Properties loadPluginConfig() {
        sProperties.clear();
        try (FileInputStream is = new FileInputStream(mPluginConfigPath)) {
            sProperties.load(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sProperties;
    }

    private Properties loadRecordConfig() {
        sProperties.clear();
        try (FileInputStream is = new FileInputStream(mRecorderConfigPath)) {
            sProperties.load(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sProperties;
    }

    /**
     * The file is read first so the rewrite keeps the other keys; a missing file is created with
     * this key alone. Opening the output stream empties the file before store() writes the merged
     * set.
     */
    private void saveConfig(String key, String value) {
        sProperties.clear();
        try {
            if (new File(mRecorderConfigPath).exists()) {
                try (FileInputStream is = new FileInputStream(mRecorderConfigPath)) {
                    sProperties.load(is);
                }
            }

            try (FileOutputStream out = new FileOutputStream(mRecorderConfigPath)) {
                sProperties.setProperty(key, value);
                sProperties.store(out, sProperties.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A null or empty quality falls back to "sd".
     */
    public void setVideoQuality(String quality){
        if (TextUtils.isEmpty(quality)) {
            quality = "sd";
        }
        saveConfig("videoQuality", quality);
    }

    /**
     * Stored as "1" or "0", since Properties holds only strings.
     */
    public void setAudioEnable(boolean enable) {
        String seg = "0";
        if (enable) {
            seg = "1";
        }

        saveConfig("audioEnable", seg);
    }

}
