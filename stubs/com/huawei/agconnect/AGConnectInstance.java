/* Stand-in for Huawei AGConnect core (not on any registry): only the members this project calls. */
package com.huawei.agconnect;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AGConnectInstance {

    /** Reads client.app_id and client.package_name from the builder's agconnect-services.json stream. */
    public static void initialize(Context context, AGConnectOptionsBuilder builder) {
        try (InputStream in = builder.inputStream) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject client = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())).getJSONObject("client");
            String packageName = client.getString("package_name");
            if (!packageName.equals(context.getPackageName())) {
                Log.w("AGConnect", "agconnect-services.json is for " + packageName + ", not " + context.getPackageName());
            }
            Log.i("AGConnect", "initialize app_id=" + client.getString("app_id") + " route=" + builder.routePolicy);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read agconnect-services.json", e);
        }
    }
}
