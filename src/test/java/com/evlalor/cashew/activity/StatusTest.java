package com.evlalor.cashew.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.tool.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

import host.Host;
import server.WebService;

/**
 * The launcher registers the device and checks the status on its first resume: an update required
 * closes it. A session token the server no longer knows (it restarted) logs the user out and shows
 * the login tab again.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registersAndHandlesErrorCodes() throws Exception {
        Host host = new Host(false);
        try {
            WebService.stop();
            WebService.start(WebService.DEFAULT_PORT, dataRequiring("99").toString(), false);
            host.start();
            Map<String, String> device = WebService.data().devices().get(DeviceManager.getDeviceId(app));
            assertEquals("320", device.get("screenWidth"));
            assertEquals("470", device.get("screenHeight"));
            assertEquals(app.getString(R.string.start_update_required), message(host));
            host.tap("OK");
            assertNull(host.front());

            WebService.stop();
            WebService.start();
            host.tap(host.label());
            host.tap("No");
            host.type("EditText_username", "demo@example.com");
            host.type("EditText_password", "secret");
            host.tap("login");
            WebService.stop();
            WebService.start();
            host.swipe("list_app", -1);
            assertEquals(app.getString(R.string.oauth_token_error), host.toasts().get(0));
            assertFalse(DataManager.isLoggedIn());
            assertNotNull(host.find("EditText_password"));
        } finally {
            host.stop();
        }
    }

    /** A copy of the server's data asking for at least this app version. */
    private static Path dataRequiring(String version) throws Exception {
        Path from = Paths.get(WebService.DEFAULT_DATA);
        Path to = Files.createTempDirectory("data");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path settings = to.resolve("server.json");
        Files.writeString(settings, Files.readString(settings).replace("\"min_app_version\": \"0\"", "\"min_app_version\": \"" + version + "\""));
        return to;
    }

    private static String message(Host host) {
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }
}
