/*
 * Part of the stand-ins for outside SDKs (not an SDK class): reads the one data file the sign-in
 * and location stand-ins answer from, stand-ins.json in the directory named by the system property
 * "dealio.stubs", else in stubs/ under the working directory.
 */
package dealio.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StandInData {

    private StandInData() {
    }

    /**
     * Returns one section of the data file ("facebook", "twitter", "google", "location"). The file
     * is read on every call, so a changed file is seen at the next sign-in or location fix.
     */
    public static JSONObject get(String section) {
        File file = new File(System.getProperty("dealio.stubs", "stubs"), "stand-ins.json");
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return new JSONObject(text).getJSONObject(section);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read \"" + section + "\" from " + file.getAbsolutePath(), e);
        }
    }
}
