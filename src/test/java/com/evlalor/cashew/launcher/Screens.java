package com.evlalor.cashew.launcher;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import host.Host;
import server.WebService;

/** What the launcher tests read off the screens, and the web service changed under the app. */
public final class Screens {

    private Screens() {
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The message of the dialog in front. */
    public static String message(Host host) {
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The text of the view with this id. */
    static String text(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /** The launcher's tab titles, joined by "|". */
    static String tabs(Host host) {
        PagerAdapter adapter = ((ViewPager) host.find("pager")).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.append(i == 0 ? "" : "|").append(adapter.getPageTitle(i));
        }
        return out.toString();
    }

    public static void logIn(Host host, String email) {
        host.type("EditText_username", email);
        host.type("EditText_password", "secret");
        host.tap("login");
    }

    /** Starts the web service anew (state lost) on a copy of its data, server.json's text replaced pairwise. */
    static void restartServer(String... replacements) throws IOException {
        WebService.stop();
        Path source = Paths.get(WebService.DEFAULT_DATA);
        Path copy = Files.createTempDirectory("server").resolve("data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(source.relativize(file).toString()));
            }
        }
        Path settings = copy.resolve("server.json");
        String json = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(settings, json.getBytes(StandardCharsets.UTF_8));
        WebService.start(WebService.DEFAULT_PORT, copy.toString(), false);
    }

    /** A call of another device to the web service: name/value pairs posted, the resultSet answered. */
    static JSONObject post(String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(WebService.baseUrl() + "webservice/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("resultSet");
        }
    }
}
