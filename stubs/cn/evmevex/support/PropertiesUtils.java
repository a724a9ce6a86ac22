/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PropertiesUtils {

    /**
     * A value of the properties file in assets; the group is the assets folder the file lies in ("" for the
     * top). Null when the file or the key is missing.
     */
    public static String getValue4Properties(Context context, String file, String group, String key) {
        String path = TextUtils.isEmpty(group) ? file : group + "/" + file;
        try (InputStream in = context.getAssets().open(path)) {
            Properties properties = new Properties();
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return properties.getProperty(key);
        } catch (IOException e) {
            return null;
        }
    }
}
