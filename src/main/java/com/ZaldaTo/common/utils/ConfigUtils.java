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
    private Properties mProperties = new Properties();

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
        mProperties.clear();
        try (FileInputStream is = new FileInputStream(mPluginConfigPath)) {
            mProperties.load(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mProperties;
    }

    private Properties loadRecordConfig() {
        mProperties.clear();
        try (FileInputStream is = new FileInputStream(mRecorderConfigPath)) {
            mProperties.load(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mProperties;
    }

    /**
     * The file is read first so the rewrite keeps the other keys; a missing file is created with
     * this key alone. Opening the output stream empties the file before store() writes the merged
     * set.
     */
    private void saveConfig(String key, String value) {
        mProperties.clear();
        try {
            if (new File(mRecorderConfigPath).exists()) {
                try (FileInputStream is = new FileInputStream(mRecorderConfigPath)) {
                    mProperties.load(is);
                }
            }

            try (FileOutputStream out = new FileOutputStream(mRecorderConfigPath)) {
                mProperties.setProperty(key, value);
                mProperties.store(out, mProperties.toString());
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
        String value = "0";
        if (enable) {
            value = "1";
        }

        saveConfig("audioEnable", value);
    }

}
