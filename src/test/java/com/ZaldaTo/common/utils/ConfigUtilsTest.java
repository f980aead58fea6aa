/*
 * Checks that recorder settings and plugin settings come from two separate properties files in the
 * app's files folder. It also checks that saving recorder settings rewrites only the recorder
 * file. Each test writes the files itself before building a ConfigUtils. Values are read back
 * either through a new ConfigUtils or straight from the saved file.
 */
package com.ZaldaTo.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File write(String name, String text) throws IOException {
        File f = new File(context.getFilesDir(), name);
        // ISO-8859-1 is the encoding Properties.load uses for byte streams, so the text written
        // here is read back unchanged.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    @Test
    public void settingsAreReadFromTheFilesFolder() throws IOException {
        // The recorder file does not exist yet, so a lookup yields null.
        assertNull(new ConfigUtils(context).getValueFromKeyWithRecord("videoQuality"));
        write("recorder_config.properties", "videoQuality=hd\n");
        write("plugin_config.properties", "recplay_share=a.B\n");
        // This instance is built only after both files exist, so it sees their values.
        ConfigUtils config = new ConfigUtils(context);
        assertEquals("hd", config.getValueFromKeyWithRecord("videoQuality"));
        assertEquals("a.B", config.getValueWithKeyFromPlugin("recplay_share"));
        assertNull(config.getValueWithKeyFromPlugin("absent"));
    }

    @Test
    public void firstSaveCreatesTheRecorderFileWithoutPluginKeys() throws IOException {
        write("plugin_config.properties", "recplay_share=a.B\n");
        ConfigUtils config = new ConfigUtils(context);
        // The first save happens while no recorder file exists yet, and the plugin file is already
        // loaded.
        config.setAudioEnable(true);
        assertEquals("a.B", config.getValueWithKeyFromPlugin("recplay_share"));
        // Plugin keys stay apart from recorder keys, so a plugin key is not visible through the
        // recorder lookup.
        assertNull(config.getValueFromKeyWithRecord("recplay_share"));
        config.setVideoQuality("hd");
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(context.getFilesDir(), "recorder_config.properties"))) {
            saved.load(in);
        }
        // A true flag is stored as "1".
        assertEquals("1", saved.getProperty("audioEnable"));
        assertEquals("hd", saved.getProperty("videoQuality"));
        // The recorder file written by setVideoQuality holds only recorder keys, never the plugin
        // ones.
        assertNull(saved.getProperty("recplay_share"));
    }

    @Test
    public void videoQualityFallsBackToSdAndSavingKeepsOtherKeys() throws IOException {
        File file = write("recorder_config.properties", "videoQuality=hd\naudioEnable=1\n");
        // Each pair is an input quality and the value expected on disk. Null and the empty string
        // both fall back to "sd".
        String[][] cases = { { "ld", "ld" }, { null, "sd" }, { "hd", "hd" }, { "", "sd" } };
        for (String[] c : cases) {
            // A fresh instance for every case re-reads what the previous round saved.
            new ConfigUtils(context).setVideoQuality(c[0]);
            Properties saved = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                saved.load(in);
            }
            assertEquals(c[1], saved.getProperty("videoQuality"));
            // Saving the quality rewrites the file but keeps the unrelated audioEnable entry.
            assertEquals("1", saved.getProperty("audioEnable"));
            assertEquals(c[1], new ConfigUtils(context).getValueFromKeyWithRecord("videoQuality"));
        }
    }
}
