// Stand-in for Firebase Remote Config: serves the console's values from the classpath resource remote_config.properties.
package com.google.firebase.remoteconfig;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Properties values = new Properties();

    private FirebaseRemoteConfig() {
        try (InputStream in = FirebaseRemoteConfig.class.getClassLoader().getResourceAsStream("remote_config.properties")) {
            if (in != null) values.load(in);
            else Log.w("FirebaseRemoteConfig", "remote_config.properties not on the classpath; all keys are absent");
        } catch (IOException e) {
            Log.e("FirebaseRemoteConfig", "reading remote_config.properties failed", e);
        }
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public String getString(String key) {
        return values.getProperty(key, "").trim();
    }

    public boolean getBoolean(String key) {
        // Only the text "true", in any case, gives true here. Firebase's getBoolean also takes
        // values such as "1", "yes" or "on" as true.
        return Boolean.parseBoolean(getString(key));
    }
}
