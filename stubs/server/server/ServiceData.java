/*
 * Part of the replacement of the app's web service (test scope): the data it ships
 * (stubs/server/data: server.json, apps/*.json, pages/*.html, files/*) and the state the calls
 * build (accounts, sessions, shares, stored form instances and files, devices, tracking flags,
 * push registrations, uploads), and the answer of each call. State lives in memory for the
 * process; uploaded files go to a temp dir.
 */
package server;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import server.WebService.Part;
import server.WebService.Request;
import server.WebService.Response;

public final class ServiceData {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+$");
    private static final int[] FILE_FIELD_TYPES = {7, 8, 13};

    private final ObjectMapper mapper = new ObjectMapper();
    private final File dataDir;
    private final File tempDir;
    private final String host;
    private final boolean standalone;

    private Map<String, Object> settings;
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Set<String>> invitations = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> instances = new LinkedHashMap<>();
    private final Map<String, StoredFile> formFiles = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> tracking = new LinkedHashMap<>();
    private final Map<String, String> pushRegistrations = new LinkedHashMap<>();
    private final List<Map<String, Object>> sentEmails = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final List<Map<String, Object>> contestUploads = new ArrayList<>();
    private int nextUserId = 1;
    private int nextInstanceId = 1;
    private int nextSubId = 1;

    /** An app of the data: its catalogue entry, members, config and contents. */
    private static final class App {
        String id;
        boolean isPublic;
        Map<String, Object> file;
        Map<String, Object> catalog;
        Map<String, Object> config;
        List<Map<String, Object>> members;
    }

    /** A form file, shipped in the data or uploaded. */
    private static final class StoredFile {
        String uuid;
        String filename;
        File file;
        Map<String, String> meta = new LinkedHashMap<>();
    }

    /** An error answered as {"resultSet":{"errorCode":code}}. */
    private static final class ApiError extends Exception {
        final int code;

        ApiError(int code) {
            super("errorCode " + code);
            this.code = code;
        }
    }

    ServiceData(File dataDir, String host, boolean standalone) throws IOException {
        this.dataDir = dataDir.getAbsoluteFile();
        this.host = host;
        this.standalone = standalone;
        if (!new File(this.dataDir, "server.json").isFile()) {
            throw new IOException("no server.json in data dir " + this.dataDir);
        }
        this.tempDir = Files.createTempDirectory("webservice").toFile();
        load();
    }

    // ------------------------------------------------------------------ loading

    private void load() throws IOException {
        settings = readJson(new File(dataDir, "server.json"));
        for (Map<String, Object> u : listOfMaps(settings.get("users"))) {
            Map<String, Object> user = new LinkedHashMap<>(u);
            int id = toInt(user.get("user_id"));
            users.put(id, user);
            nextUserId = Math.max(nextUserId, id + 1);
        }
        File[] files = new File(dataDir, "apps").listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                loadApp(readJson(f));
            }
        }
        for (App app : apps.values()) {
            for (Map<String, Object> f : listOfMaps(app.file.get("files"))) {
                StoredFile sf = new StoredFile();
                sf.uuid = str(f.get("uuid"));
                sf.filename = str(f.get("filename"));
                sf.file = new File(new File(dataDir, "files"), str(f.get("file")));
                sf.meta.put("app_id", app.id);
                formFiles.put(sf.uuid, sf);
            }
        }
        // source instances first, so that seeds naming them find their labels
        for (App app : apps.values()) {
            for (Map<String, Object> seed : listOfMaps(app.file.get("instances"))) {
                Map<String, Object> inst = buildSeedInstance(app, seed);
                instances.put(str(inst.get("uuid")), inst);
            }
        }
    }

    private void loadApp(Map<String, Object> file) {
        App app = new App();
        app.id = str(file.get("app_id"));
        app.isPublic = Boolean.TRUE.equals(file.get("public"));
        app.file = file;
        app.catalog = map(file.get("catalog"));
        app.members = new ArrayList<>();
        for (Map<String, Object> m : listOfMaps(file.get("members"))) {
            app.members.add(new LinkedHashMap<>(m));
        }
        Map<String, Object> config = new LinkedHashMap<>(map(file.get("config")));
        Map<String, Object> tabs = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map(config.get("tabs")).entrySet()) {
            tabs.put(e.getKey(), styledTab(map(e.getValue())));
        }
        config.put("tabs", tabs);
        app.config = config;
        apps.put(app.id, app);
    }

    /** A tab of the data names a style of server.json (tab_styles, each may name a "base"); the tab's own keys win. */
    private Map<String, Object> styledTab(Map<String, Object> tab) {
        Map<String, Object> result = new LinkedHashMap<>();
        Object style = tab.get("style");
        if (style != null) {
            result = resolveStyle(str(style));
        }
        Map<String, Object> own = new LinkedHashMap<>(tab);
        own.remove("style");
        return merge(result, own);
    }

    private Map<String, Object> resolveStyle(String name) {
        Map<String, Object> style = map(map(settings.get("tab_styles")).get(name));
        Map<String, Object> base = style.containsKey("base") ? resolveStyle(str(style.get("base"))) : new LinkedHashMap<>();
        Map<String, Object> own = new LinkedHashMap<>(style);
        own.remove("base");
        return merge(base, own);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> merge(Map<String, Object> base, Map<String, Object> over) {
        Map<String, Object> result = (Map<String, Object>) copy(base);
        for (Map.Entry<String, Object> e : over.entrySet()) {
            Object old = result.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                result.put(e.getKey(), merge((Map<String, Object>) old, (Map<String, Object>) e.getValue()));
            } else {
                result.put(e.getKey(), copy(e.getValue()));
            }
        }
        return result;
    }

    /** Reads a data file, naming the service's own address where it says {host} (and {host_enc}, URL-encoded). */
    private Map<String, Object> readJson(File f) throws IOException {
        return map(mapper.readValue(substitute(Files.readString(f.toPath(), StandardCharsets.UTF_8)), Map.class));
    }

    private String substitute(String text) {
        return text.replace("{host_enc}", URLEncoder.encode(host, StandardCharsets.UTF_8)).replace("{host}", host);
    }

    /** A seed of the data ({uuid, form_id, user_id, modified_date, values{fieldId: [..]}}) made a full instance. */
    private Map<String, Object> buildSeedInstance(App app, Map<String, Object> seed) {
        String formId = str(seed.get("form_id"));
        Map<String, Object> form = map(map(app.file.get("forms")).get(formId));
        Map<String, Object> values = map(seed.get("values"));
        Map<String, Object> inst = new LinkedHashMap<>();
        inst.put("uuid", str(seed.get("uuid")));
        inst.put("id", nextInstanceId++);
        inst.put("app_id", app.id);
        inst.put("form_id", formId);
        Object userId = seed.get("user_id");
        inst.put("user_id", userId == null ? null : str(userId));
        inst.put("user_name", userId == null ? null : str(users.get(toInt(userId)).get("fullname")));
        inst.put("modified_date", seed.get("modified_date"));
        inst.put("server_modified_date", seed.get("modified_date"));
        inst.put("completion_date", seed.containsKey("completion_date") ? seed.get("completion_date") : seed.get("modified_date"));
        if (seed.containsKey("lat")) {
            inst.put("lat", seed.get("lat"));
            inst.put("lng", seed.get("lng"));
        }
        inst.put("parent", seed.containsKey("parent") ? seed.get("parent") : "");
        List<Object> sectionInstances = new ArrayList<>();
        for (Map<String, Object> page : listOfMaps(form.get("pages"))) {
            for (Map<String, Object> section : listOfMaps(page.get("sections"))) {
                List<Object> fieldInstances = new ArrayList<>();
                for (Map<String, Object> field : listOfMaps(section.get("fields"))) {
                    Object given = values.get(str(field.get("id")));
                    if (given == null) {
                        continue;
                    }
                    List<Object> valueInstances = new ArrayList<>();
                    List<?> list = given instanceof List ? (List<?>) given : Collections.singletonList(given);
                    for (int i = 0; i < list.size(); i++) {
                        Map<String, Object> v = new LinkedHashMap<>();
                        v.put("id", String.valueOf(nextSubId++));
                        if (list.get(i) instanceof Map) {
                            Map<String, Object> m = map(list.get(i));
                            v.put("value", str(m.get("value")));
                            if (m.containsKey("label")) {
                                v.put("label", str(m.get("label")));
                                Map<String, Object> source = instances.get(str(m.get("value")));
                                v.put("label_version", source != null ? str(source.get("modified_date")) : "");
                            }
                            if (m.containsKey("filename")) {
                                v.put("filename", str(m.get("filename")));
                            }
                        } else {
                            v.put("value", str(list.get(i)));
                        }
                        v.put("ordering", String.valueOf(i));
                        valueInstances.add(v);
                    }
                    Map<String, Object> fi = new LinkedHashMap<>();
                    fi.put("id", String.valueOf(nextSubId++));
                    fi.put("form_field_id", str(field.get("id")));
                    fi.put("text_short", field.get("text_short"));
                    fi.put("form_field_type_id", str(field.get("form_field_type_id")));
                    fi.put("valueInstances", valueInstances);
                    fieldInstances.add(fi);
                }
                if (!fieldInstances.isEmpty()) {
                    Map<String, Object> si = new LinkedHashMap<>();
                    si.put("id", String.valueOf(nextSubId++));
                    si.put("form_section_id", str(section.get("id")));
                    si.put("ordering", "0");
                    si.put("fieldInstances", fieldInstances);
                    sectionInstances.add(si);
                }
            }
        }
        inst.put("sectionInstances", sectionInstances);
        return inst;
    }

    void close() {
        deleteTree(tempDir);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    // ------------------------------------------------------------------ dispatch

    String host() {
        return host;
    }

    File dataDir() {
        return dataDir;
    }

    String packageName() {
        return str(settings.get("package_name"));
    }

    Response call(Request req, String path) throws IOException {
        Object result;
        try {
            synchronized (this) {
                result = route(req, path);
            }
        } catch (ApiError e) {
            result = resultSet(errorCode(e.code));
        }
        if (result instanceof Response) {
            return (Response) result;
        }
        return json(result);
    }

    private Object route(Request req, String path) throws ApiError, IOException {
        boolean post = !"GET".equals(req.method);
        switch (path) {
            case "package": return resultSet(packageInfo(req));
            case "status": return resultSet(status(req));
            case "app": return resultSet(appConfig(req));
            case "hierarchy": return resultSet(hierarchy(req));
            case "form": return resultSet(form(req));
            case "form_item": return resultSet(formItem(req));
            case "form_instances": return resultSet(formInstances(req));
            case "form_instance": return resultSet(post ? uploadForm(req) : formInstance(req));
            case "form_file": return post ? resultSet(uploadFormFile(req)) : downloadFormFile(req);
            case "form_files/missing": return resultSet(missingFiles(req));
            case "form_instance/email": return resultSet(sendFormEmail(req));
            case "contest": return resultSet(contest(req));
            case "content": return content(req);
            case "login": return resultSet(login(req));
            case "logout": return resultSet(logout(req));
            case "signup": return resultSet(signup(req));
            case "password": return resultSet(changePassword(req));
            case "email": return resultSet(changeEmail(req));
            case "password/reset": return resultSet(passwordReset(req));
            case "user_apps": return resultSet(userApps(req));
            case "demo_apps": return resultSet(demoApps(req));
            case "app/share": return resultSet(share(req));
            case "app/unshare": return resultSet(unshare(req));
            case "app/remove_user": return resultSet(removeUser(req));
            case "device": return resultSet(device(req));
            case "tracking": return resultSet(tracking(req));
            case "push/enable": return resultSet(push(req, true));
            case "push/disable": return resultSet(push(req, false));
            case "push/send": return resultSet(results(pushSend(req)));
            default: return Response.notFound();
        }
    }

    // ------------------------------------------------------------------ package, status, app config

    private Map<String, Object> packageInfo(Request req) throws ApiError {
        checkPackage(req);
        String id = standalone ? str(settings.get("standalone_app_id")) : str(settings.get("launcher_id"));
        return single(id, packageObject(id));
    }

    /** Error 6 without package_name (or package), 10 when it names another package than this one. */
    private void checkPackage(Request req) throws ApiError {
        String name = req.get("package_name") != null ? req.get("package_name") : req.get("package");
        if (name == null) {
            throw new ApiError(6);
        }
        if (!name.equals(packageName())) {
            throw new ApiError(10);
        }
    }

    /** The package's own object: launcher 1 with the launcher config, or launcher 0 with the standalone app's config. */
    private Map<String, Object> packageObject(String id) {
        if (!standalone) {
            return launcherObject();
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("launcher", 0);
        o.putAll(map(copy(settings.get("package"))));
        o.putAll(map(copy(apps.get(id).config)));
        return o;
    }

    private Map<String, Object> launcherObject() {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("launcher", 1);
        o.putAll(map(copy(settings.get("package"))));
        o.putAll(map(copy(settings.get("launcher"))));
        return o;
    }

    private Map<String, Object> status(Request req) throws ApiError {
        String version = req.get("app_version");
        String min = str(settings.get("min_app_version"));
        if (version != null && min != null && compareVersions(version, min) < 0) {
            throw new ApiError(2);
        }
        return success();
    }

    private Map<String, Object> appConfig(Request req) throws ApiError {
        String id = required(req, "app_id");
        if (id.equals(str(settings.get("launcher_id")))) {
            return single(id, launcherObject());
        }
        App app = accessibleApp(req, id);
        if (standalone && id.equals(str(settings.get("standalone_app_id")))) {
            return single(id, packageObject(id));
        }
        return single(id, map(copy(app.config)));
    }

    private Map<String, Object> hierarchy(Request req) throws ApiError {
        App app = accessibleApp(req, required(req, "app_id"));
        Map<String, Object> details = map(app.file.get("details"));
        Map<String, Object> results = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : details.entrySet()) {
            results.put("tt://details/" + e.getKey(), resultSet(results(copy(e.getValue()))));
        }
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("total", details.size());
        List<Object> formIds = list(app.config.get("form_ids"));
        if (!formIds.isEmpty()) {
            Map<String, Object> forms = new LinkedHashMap<>();
            forms.put("form_ids", copy(formIds));
            forms.put("sync_form_ids", copy(list(app.file.get("sync_form_ids"))));
            forms.put("item_ids", new ArrayList<>(map(app.file.get("form_items")).keySet()));
            // changes with every stored instance of the app, so that a dump is offered again
            String last = "";
            for (Map<String, Object> inst : instances.values()) {
                String d = str(inst.get("server_modified_date"));
                if (app.id.equals(inst.get("app_id")) && d != null && d.compareTo(last) > 0) {
                    last = d;
                }
            }
            forms.put("last_modified", last);
            rs.put("forms", forms);
        }
        rs.put("results", results);
        return rs;
    }

    // ------------------------------------------------------------------ content of tt:// links

    private Object content(Request req) throws ApiError, IOException {
        String appId = required(req, "app_id");
        String link = required(req, "link");
        App app = apps.get(appId);
        if (app == null) {
            throw new ApiError(7);
        }
        if (!link.startsWith("tt://")) {
            throw new ApiError(5);
        }
        String rest = link.substring(5);
        int slash = rest.indexOf('/');
        String type = slash < 0 ? rest : rest.substring(0, slash);
        String tail = slash < 0 ? "" : rest.substring(slash + 1);
        String id = tail.contains("/") ? tail.substring(0, tail.indexOf('/')) : tail;
        if (type.equals("web") || type.equals("webView") || type.equals("RSSWebView")) {
            // a web view loads the page without the session, so pages are open to all
            Object page = map(app.file.get("pages")).get(id);
            if (page == null) {
                return Response.notFound();
            }
            return page(str(page));
        }
        checkAccess(req, app);
        switch (type) {
            case "details": {
                Object rows = map(app.file.get("details")).get(id);
                if (rows == null) {
                    throw new ApiError(7);
                }
                return resultSet(results(copy(rows)));
            }
            case "twitter": {
                Object rows = map(app.file.get("twitter")).get(id);
                if (rows == null) {
                    throw new ApiError(7);
                }
                Map<String, Object> answer = results(copy(rows));
                answer.put("resultSet", new LinkedHashMap<String, Object>());
                return answer;
            }
            case "mapMultiple": {
                Map<String, Object> m = map(map(app.file.get("maps")).get(id));
                if (m.isEmpty()) {
                    throw new ApiError(7);
                }
                return resultSet(map(copy(m)));
            }
            case "photos": {
                Object rows = map(app.file.get("photos")).get(id);
                if (rows == null) {
                    throw new ApiError(7);
                }
                return resultSet(results(copy(rows)));
            }
            case "tabBar":
                return resultSet(track(app, tail));
            default:
                throw new ApiError(7);
        }
    }

    /** "#<parentId>-<trackId>": the track of the playlist, with the id of the one after it (the first after the last). */
    private Map<String, Object> track(App app, String tail) throws ApiError {
        String ref = tail.startsWith("#") ? tail.substring(1) : tail;
        int dash = ref.lastIndexOf('-');
        if (dash <= 0) {
            throw new ApiError(7);
        }
        String parentId = ref.substring(0, dash);
        String trackId = ref.substring(dash + 1);
        List<Map<String, Object>> tracks = listOfMaps(map(app.file.get("playlists")).get(parentId));
        for (int i = 0; i < tracks.size(); i++) {
            Map<String, Object> t = tracks.get(i);
            if (trackId.equals(str(t.get("id")))) {
                Map<String, Object> rs = new LinkedHashMap<>();
                rs.put("mp3Url", t.get("mp3Url"));
                rs.put("mp3Title", t.get("mp3Title"));
                rs.put("nextMp3", str(tracks.get((i + 1) % tracks.size()).get("id")));
                rs.put("parentId", parentId);
                return rs;
            }
        }
        throw new ApiError(7);
    }

    // ------------------------------------------------------------------ forms

    private Map<String, Object> form(Request req) throws ApiError {
        App app = accessibleApp(req, required(req, "app_id"));
        Object form = map(app.file.get("forms")).get(required(req, "form_id"));
        if (form == null) {
            throw new ApiError(7);
        }
        return map(copy(form));
    }

    private Map<String, Object> formItem(Request req) throws ApiError {
        App app = accessibleApp(req, required(req, "app_id"));
        Object item = map(app.file.get("form_items")).get(required(req, "item_id"));
        if (item == null) {
            throw new ApiError(7);
        }
        return map(copy(item));
    }

    private Map<String, Object> formInstances(Request req) throws ApiError {
        App app = accessibleApp(req, required(req, "app_id"));
        String formId = required(req, "form_id");
        if (!map(app.file.get("forms")).containsKey(formId)) {
            throw new ApiError(7);
        }
        String owner = null;
        if ("1".equals(req.get("owner_only"))) {
            owner = String.valueOf(toInt(sessionUser(req).get("user_id")));
        }
        String parent = req.get("parent");
        String parentField = req.get("parent_field");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> inst : instances.values()) {
            if (!app.id.equals(inst.get("app_id")) || !formId.equals(inst.get("form_id"))) {
                continue;
            }
            if (owner != null && !owner.equals(inst.get("user_id"))) {
                continue;
            }
            String p = inst.get("parent") == null ? "" : str(inst.get("parent"));
            if (parent != null) {
                boolean match = parentField != null ? p.equals(parent + "/" + parentField)
                        : p.equals(parent) || p.startsWith(parent + "/");
                if (!match) {
                    continue;
                }
            }
            found.add(inst);
        }
        found.sort(Comparator.comparing((Map<String, Object> i) -> String.valueOf(i.get("modified_date"))).reversed());
        int offset = Math.max(0, parseInt(req.get("offset"), 0));
        int limit = parseInt(req.get("limit"), found.size());
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < found.size() && page.size() < limit; i++) {
            page.add(copy(found.get(i)));
        }
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("instances", page);
        rs.put("total", found.size());
        return rs;
    }

    private Map<String, Object> formInstance(Request req) throws ApiError {
        App app = accessibleApp(req, required(req, "app_id"));
        Map<String, Object> inst = instances.get(required(req, "uuid"));
        if (inst == null || !app.id.equals(inst.get("app_id"))) {
            throw new ApiError(7);
        }
        return map(copy(inst));
    }

    /** Stores an instance sent as JSON; a sent modified_date older than the stored one is a conflict (107). */
    private Map<String, Object> uploadForm(Request req) throws ApiError {
        Map<String, Object> sent;
        try {
            sent = map(mapper.readValue(req.bodyText(), Map.class));
        } catch (IOException e) {
            throw new ApiError(5);
        }
        String formId = str(sent.get("form_id"));
        App app = null;
        for (App a : apps.values()) {
            if (formId != null && map(a.file.get("forms")).containsKey(formId)
                    && (sent.get("app_id") == null || a.id.equals(str(sent.get("app_id"))))) {
                app = a;
            }
        }
        if (app == null) {
            throw new ApiError(7);
        }
        checkAccess(req, app);
        Map<String, Object> user = req.get("access_token") != null ? sessionUser(req) : null;
        String uuid = str(sent.get("uuid"));
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
        }
        Map<String, Object> stored = instances.get(uuid);
        Instant sentDate = parseDate(str(sent.get("modified_date")));
        if (stored != null) {
            Instant storedDate = parseDate(str(stored.get("modified_date")));
            if (sentDate != null && storedDate != null && sentDate.isBefore(storedDate)) {
                throw new ApiError(107);
            }
        }
        Map<String, Object> inst = new LinkedHashMap<>(sent);
        inst.remove("callstack");
        inst.remove("sync_state");
        inst.put("uuid", uuid);
        inst.put("app_id", app.id);
        inst.put("form_id", formId);
        String now = isoNow();
        if (stored != null) {
            inst.put("id", stored.get("id"));
            inst.put("user_id", stored.get("user_id"));
            inst.put("user_name", stored.get("user_name"));
        } else {
            inst.put("id", nextInstanceId++);
            if (user != null) {
                inst.put("user_id", String.valueOf(toInt(user.get("user_id"))));
                inst.put("user_name", user.get("fullname"));
            } else {
                inst.put("user_id", sent.get("user_id") == null ? null : str(sent.get("user_id")));
            }
        }
        if (sentDate == null) {
            inst.put("modified_date", now);
        }
        inst.put("server_modified_date", now);
        String parentUuid = req.get("parent_uuid");
        if (parentUuid != null) {
            inst.put("parent", parentUuid + "/" + req.params.getOrDefault("parent_section_id", "") + "-"
                    + req.params.getOrDefault("parent_section_index", "") + "-" + req.params.getOrDefault("parent_field_id", ""));
        } else {
            // a parent naming no instance ("null/null" of a form opened without one) is no parent
            String p = inst.get("parent") == null ? "" : str(inst.get("parent"));
            String p0 = p.contains("/") ? p.substring(0, p.indexOf('/')) : p;
            inst.put("parent", p0.isEmpty() || p0.equals("null") ? "" : p);
        }
        List<Object> sections = list(inst.get("sectionInstances"));
        for (int s = 0; s < sections.size(); s++) {
            Map<String, Object> si = map(sections.get(s));
            assignId(si);
            if (si.get("ordering") == null) {
                si.put("ordering", String.valueOf(s));
            }
            for (Object f : list(si.get("fieldInstances"))) {
                Map<String, Object> fi = map(f);
                assignId(fi);
                List<Object> values = list(fi.get("valueInstances"));
                for (int v = 0; v < values.size(); v++) {
                    Map<String, Object> vi = map(values.get(v));
                    assignId(vi);
                    if (vi.get("ordering") == null) {
                        vi.put("ordering", String.valueOf(v));
                    }
                }
            }
        }
        instances.put(uuid, inst);
        return map(copy(inst));
    }

    private void assignId(Map<String, Object> m) {
        if (m.get("id") == null) {
            m.put("id", String.valueOf(nextSubId++));
        }
    }

    private Map<String, Object> uploadFormFile(Request req) throws ApiError, IOException {
        Part part = req.parts.get("file");
        if (part == null) {
            throw new ApiError(6);
        }
        String uuid = req.get("uuid") != null ? req.get("uuid") : UUID.randomUUID().toString();
        File dir = new File(tempDir, "form_files");
        dir.mkdirs();
        StoredFile sf = new StoredFile();
        sf.uuid = uuid;
        sf.filename = part.filename == null || part.filename.isEmpty() ? uuid : new File(part.filename).getName();
        sf.file = new File(dir, uuid.replaceAll("[^A-Za-z0-9._-]", "_"));
        Files.write(sf.file.toPath(), part.bytes);
        for (String k : new String[] {"date", "instance_uuid", "form_section_id", "form_section_index", "form_field_id"}) {
            if (req.get(k) != null) {
                sf.meta.put(k, req.get(k));
            }
        }
        formFiles.put(uuid, sf);
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("uuid", uuid);
        rs.put("filename", sf.filename);
        return rs;
    }

    private Object downloadFormFile(Request req) throws ApiError, IOException {
        String appId = req.get("app_id");
        if (appId != null && apps.containsKey(appId)) {
            checkAccess(req, apps.get(appId));
        }
        StoredFile sf = formFiles.get(required(req, "uuid"));
        if (sf == null || !sf.file.isFile()) {
            return Response.notFound();
        }
        return new Response(200, contentType(sf.filename), Files.readAllBytes(sf.file.toPath()));
    }

    /** Files the stored instances (of the session's user, when logged in) name but nobody uploaded. */
    private Map<String, Object> missingFiles(Request req) throws ApiError {
        String userId = req.get("access_token") != null ? String.valueOf(toInt(sessionUser(req).get("user_id"))) : null;
        List<Object> missing = new ArrayList<>();
        for (Map<String, Object> inst : instances.values()) {
            if (userId != null && !userId.equals(inst.get("user_id"))) {
                continue;
            }
            for (Object s : list(inst.get("sectionInstances"))) {
                Map<String, Object> si = map(s);
                for (Object f : list(si.get("fieldInstances"))) {
                    Map<String, Object> fi = map(f);
                    if (!isFileField(fi.get("form_field_type_id"))) {
                        continue;
                    }
                    for (Object v : list(fi.get("valueInstances"))) {
                        String fileUuid = str(map(v).get("value"));
                        if (fileUuid == null || fileUuid.isEmpty() || formFiles.containsKey(fileUuid)) {
                            continue;
                        }
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("instanceUuid", inst.get("uuid"));
                        m.put("fileUuid", fileUuid);
                        m.put("modified_date", inst.get("modified_date"));
                        m.put("form_section_id", str(si.get("form_section_id")));
                        m.put("form_section_index", str(si.get("ordering")));
                        m.put("form_field_id", str(fi.get("form_field_id")));
                        missing.add(m);
                    }
                }
            }
        }
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("missingFiles", missing);
        return rs;
    }

    private static boolean isFileField(Object type) {
        int t = parseInt(str(type), -1);
        for (int f : FILE_FIELD_TYPES) {
            if (f == t) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> sendFormEmail(Request req) throws ApiError {
        Map<String, Object> inst = instances.get(required(req, "uuid"));
        if (inst == null) {
            throw new ApiError(7);
        }
        List<String> emails = emails(required(req, "emails"));
        if (emails.isEmpty()) {
            throw new ApiError(12);
        }
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("uuid", inst.get("uuid"));
        mail.put("emails", emails);
        sentEmails.add(mail);
        return success();
    }

    private Map<String, Object> contest(Request req) throws ApiError, IOException {
        Part part = req.parts.get("file");
        if (part == null) {
            throw new ApiError(6);
        }
        String contestId = req.get("contest_id") == null ? "0" : req.get("contest_id").replaceAll("[^A-Za-z0-9_-]", "_");
        File dir = new File(tempDir, "uploads");
        dir.mkdirs();
        String name = "contest_" + contestId + "_" + (contestUploads.size() + 1) + ".jpg";
        Files.write(new File(dir, name).toPath(), part.bytes);
        String url = host + "files/uploads/" + name;
        Map<String, Object> upload = new LinkedHashMap<>();
        upload.put("app_id", req.get("app_id"));
        upload.put("contest_id", req.get("contest_id"));
        upload.put("url", url);
        contestUploads.add(upload);
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("url", url);
        return rs;
    }

    // ------------------------------------------------------------------ accounts

    private Map<String, Object> login(Request req) throws ApiError {
        String email = required(req, "email");
        String password = required(req, "password");
        Map<String, Object> user = userByEmail(email);
        if (user == null || !password.equals(user.get("password"))) {
            throw new ApiError(21);
        }
        if (!Boolean.TRUE.equals(user.get("activated"))) {
            throw new ApiError(22);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, toInt(user.get("user_id")));
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("access_token", token);
        rs.put("user_id", toInt(user.get("user_id")));
        rs.put("fullname", user.get("fullname"));
        return rs;
    }

    private Map<String, Object> logout(Request req) {
        String token = req.get("access_token");
        if (token != null) {
            sessions.remove(token);
        }
        return success();
    }

    private Map<String, Object> signup(Request req) throws ApiError {
        String email = req.get("email");
        if (email == null) {
            throw new ApiError(11);
        }
        email = email.trim();
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError(12);
        }
        if (userByEmail(email) != null) {
            throw new ApiError(13);
        }
        String password = req.get("password");
        if (password == null || password.length() < 6) {
            throw new ApiError(14);
        }
        Map<String, Object> user = new LinkedHashMap<>();
        int id = nextUserId++;
        user.put("user_id", id);
        user.put("email", email);
        user.put("password", password);
        user.put("fullname", email.substring(0, email.indexOf('@')));
        user.put("activated", true);
        users.put(id, user);
        Set<String> invited = invitations.remove(email.toLowerCase());
        if (invited != null) {
            for (String appId : invited) {
                addMember(apps.get(appId), id);
            }
        }
        return success();
    }

    private Map<String, Object> changePassword(Request req) throws ApiError {
        Map<String, Object> user = sessionUser(req);
        if (!String.valueOf(req.params.get("old_password")).equals(user.get("password"))) {
            throw new ApiError(15);
        }
        String password = req.get("new_password");
        if (password == null || password.length() < 6) {
            throw new ApiError(14);
        }
        user.put("password", password);
        return success();
    }

    private Map<String, Object> changeEmail(Request req) throws ApiError {
        Map<String, Object> user = sessionUser(req);
        if (!String.valueOf(req.params.get("password")).equals(user.get("password"))) {
            throw new ApiError(21);
        }
        String email = required(req, "email").trim();
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError(12);
        }
        Map<String, Object> other = userByEmail(email);
        if (other != null && other != user) {
            throw new ApiError(13);
        }
        user.put("email", email);
        return success();
    }

    private Map<String, Object> passwordReset(Request req) throws ApiError {
        String email = req.get("email");
        if (email == null || userByEmail(email.trim()) == null) {
            throw new ApiError(41);
        }
        passwordResets.add(email.trim());
        return success();
    }

    // ------------------------------------------------------------------ app catalogue and sharing

    private Map<String, Object> userApps(Request req) throws ApiError {
        Map<String, Object> user = sessionUser(req);
        int userId = toInt(user.get("user_id"));
        List<Object> list = new ArrayList<>();
        for (App app : apps.values()) {
            Map<String, Object> member = member(app, userId);
            if (member != null) {
                list.add(catalogEntry(app, member));
            }
        }
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("apps", list);
        return rs;
    }

    private Map<String, Object> demoApps(Request req) throws ApiError {
        checkPackage(req);
        List<Object> list = new ArrayList<>();
        if (toInt(map(settings.get("launcher")).get("launcher_demo_apps")) == 1) {
            for (Object id : list(settings.get("demo_apps"))) {
                App app = apps.get(str(id));
                if (app != null) {
                    list.add(catalogEntry(app, null));
                }
            }
        }
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("apps", list);
        return rs;
    }

    /** One app as the launcher lists it, seen by the given member (null: a demo app seen by anyone). */
    private Map<String, Object> catalogEntry(App app, Map<String, Object> member) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("app_id", toInt(app.id));
        e.put("title", app.catalog.get("title"));
        e.put("tagline", app.catalog.get("tagline"));
        e.put("description", app.catalog.get("description"));
        e.put("icon", app.catalog.get("icon"));
        e.put("icon_big", app.catalog.get("icon_big"));
        Map<String, Object> owner = null;
        for (Map<String, Object> m : app.members) {
            if (toInt(m.get("is_owner")) == 1) {
                owner = users.get(toInt(m.get("user_id")));
            }
        }
        e.put("owner_fullname", owner != null ? owner.get("fullname") : app.catalog.get("owner_fullname"));
        e.put("owner_email", owner != null ? owner.get("email") : app.catalog.get("owner_email"));
        boolean isOwner = member != null && toInt(member.get("is_owner")) == 1;
        e.put("is_admin", member != null ? toInt(member.get("is_admin")) : 0);
        e.put("is_owner", isOwner ? 1 : 0);
        e.put("allow_remove", member != null && !isOwner && toInt(app.catalog.get("allow_remove")) == 1 ? 1 : 0);
        e.put("offline", Boolean.TRUE.equals(app.catalog.get("offline")));
        List<Object> members = new ArrayList<>();
        for (Map<String, Object> m : app.members) {
            Map<String, Object> u = users.get(toInt(m.get("user_id")));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("user_id", toInt(m.get("user_id")));
            row.put("fullname", u.get("fullname"));
            row.put("email", u.get("email"));
            row.put("is_admin", toInt(m.get("is_admin")));
            row.put("is_owner", toInt(m.get("is_owner")));
            members.add(row);
        }
        e.put("users", members);
        return e;
    }

    private Map<String, Object> share(Request req) throws ApiError {
        Map<String, Object> user = sessionUser(req);
        App app = app(required(req, "app_id"));
        checkAdmin(app, toInt(user.get("user_id")));
        List<String> emails = emails(required(req, "emails"));
        if (emails.isEmpty()) {
            throw new ApiError(12);
        }
        for (String email : emails) {
            Map<String, Object> other = userByEmail(email);
            if (other != null) {
                addMember(app, toInt(other.get("user_id")));
            } else {
                invitations.computeIfAbsent(email.toLowerCase(), k -> new LinkedHashSet<>()).add(app.id);
            }
        }
        return success();
    }

    private Map<String, Object> unshare(Request req) throws ApiError {
        Map<String, Object> user = sessionUser(req);
        App app = app(required(req, "app_id"));
        int myId = toInt(user.get("user_id"));
        String target = req.get("user_id");
        if (target != null && parseInt(target, -1) != myId) {
            return removeMember(app, myId, parseInt(target, -1));
        }
        Map<String, Object> me = member(app, myId);
        if (me == null) {
            throw new ApiError(51);
        }
        if (toInt(me.get("is_owner")) == 1 || toInt(app.catalog.get("allow_remove")) != 1) {
            throw new ApiError(51);
        }
        app.members.remove(me);
        return success();
    }

    private Map<String, Object> removeUser(Request req) throws ApiError {
        Map<String, Object> user = sessionUser(req);
        App app = app(required(req, "app_id"));
        return removeMember(app, toInt(user.get("user_id")), parseInt(required(req, "user_id"), -1));
    }

    private Map<String, Object> removeMember(App app, int byUserId, int userId) throws ApiError {
        checkAdmin(app, byUserId);
        Map<String, Object> target = member(app, userId);
        if (target == null) {
            throw new ApiError(7);
        }
        if (toInt(target.get("is_owner")) == 1) {
            throw new ApiError(51);
        }
        app.members.remove(target);
        return success();
    }

    /** Error 51 unless the user is an admin or the owner of the app. */
    private void checkAdmin(App app, int userId) throws ApiError {
        Map<String, Object> me = member(app, userId);
        if (me == null || (toInt(me.get("is_admin")) != 1 && toInt(me.get("is_owner")) != 1)) {
            throw new ApiError(51);
        }
    }

    private void addMember(App app, int userId) {
        if (app != null && member(app, userId) == null) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("user_id", userId);
            m.put("is_admin", 0);
            m.put("is_owner", 0);
            app.members.add(m);
        }
    }

    // ------------------------------------------------------------------ device, tracking, push

    private Map<String, Object> device(Request req) throws ApiError {
        String deviceId = req.get("deviceId") != null ? req.get("deviceId") : req.get("device_id");
        if (deviceId == null) {
            throw new ApiError(6);
        }
        devices.put(deviceId, new LinkedHashMap<>(req.params));
        return success();
    }

    private Map<String, Object> tracking(Request req) throws ApiError {
        String value = req.get("value");
        if (value == null) {
            throw new ApiError(6);
        }
        String tag = req.get("tag") == null ? "" : req.get("tag");
        String deviceId = req.get("device_id") == null ? "" : req.get("device_id");
        tracking.computeIfAbsent(deviceId, k -> new LinkedHashMap<>()).put(tag, value);
        return success();
    }

    private Map<String, Object> push(Request req, boolean enable) throws ApiError {
        String regId = required(req, "registration_id");
        if (enable) {
            pushRegistrations.put(regId, req.get("device_id") == null ? "" : req.get("device_id"));
        } else {
            pushRegistrations.remove(regId);
        }
        return success();
    }

    /**
     * The registrations a message for the app goes to: those whose push is on for it. A standalone
     * package's registration is its switch; a launcher's device switches each app on by its flag,
     * and its own messages by the flag sent without an app id.
     */
    private List<String> pushSend(Request req) throws ApiError {
        String appId = required(req, "app_id");
        String tag = appId.equals(str(settings.get("launcher_id"))) ? "" : appId;
        List<String> to = new ArrayList<>();
        for (Map.Entry<String, String> registration : pushRegistrations.entrySet()) {
            if (standalone || "1".equals(tracking.getOrDefault(registration.getValue(), Collections.emptyMap()).get(tag))) {
                to.add(registration.getKey());
            }
        }
        return to;
    }

    // ------------------------------------------------------------------ static files and pages

    Response staticFile(String name) throws IOException {
        if (name.contains("..") || name.startsWith("/")) {
            return Response.notFound();
        }
        File f = name.startsWith("uploads/") ? new File(tempDir, name) : new File(new File(dataDir, "files"), name);
        if (!f.isFile()) {
            return Response.notFound();
        }
        return new Response(200, contentType(name), Files.readAllBytes(f.toPath()));
    }

    Response about() throws IOException {
        return page("about.html");
    }

    private Response page(String file) throws IOException {
        File f = new File(new File(dataDir, "pages"), file);
        if (!f.isFile()) {
            return Response.notFound();
        }
        String html = substitute(Files.readString(f.toPath(), StandardCharsets.UTF_8));
        return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ what tests may look at

    public synchronized Map<String, Map<String, String>> trackingFlags() {
        return copyOf(tracking);
    }

    public synchronized Map<String, String> pushRegistrations() {
        return new LinkedHashMap<>(pushRegistrations);
    }

    public synchronized Map<String, Map<String, String>> devices() {
        return copyOf(devices);
    }

    public synchronized List<Map<String, Object>> sentEmails() {
        return new ArrayList<>(sentEmails);
    }

    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    public synchronized Map<String, Object> instance(String uuid) {
        return instances.containsKey(uuid) ? map(copy(instances.get(uuid))) : null;
    }

    public synchronized boolean hasFormFile(String uuid) {
        return formFiles.containsKey(uuid);
    }

    private static Map<String, Map<String, String>> copyOf(Map<String, Map<String, String>> m) {
        Map<String, Map<String, String>> c = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> e : m.entrySet()) {
            c.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return c;
    }

    // ------------------------------------------------------------------ sessions and access

    /** The user of the request's access_token: none is 33, an unknown one 31. */
    private Map<String, Object> sessionUser(Request req) throws ApiError {
        String token = req.get("access_token");
        if (token == null) {
            throw new ApiError(33);
        }
        Integer id = sessions.get(token);
        if (id == null || !users.containsKey(id)) {
            throw new ApiError(31);
        }
        return users.get(id);
    }

    private App app(String id) throws ApiError {
        App app = apps.get(id);
        if (app == null) {
            throw new ApiError(7);
        }
        return app;
    }

    private App accessibleApp(Request req, String id) throws ApiError {
        App app = app(id);
        checkAccess(req, app);
        return app;
    }

    /** A private app is open to its members only: no session is 52, an unknown token 31, a non-member 51. */
    private void checkAccess(Request req, App app) throws ApiError {
        if (app.isPublic) {
            return;
        }
        if (req.get("access_token") == null) {
            throw new ApiError(52);
        }
        Map<String, Object> user = sessionUser(req);
        if (member(app, toInt(user.get("user_id"))) == null) {
            throw new ApiError(51);
        }
    }

    private static Map<String, Object> member(App app, int userId) {
        for (Map<String, Object> m : app.members) {
            if (toInt(m.get("user_id")) == userId) {
                return m;
            }
        }
        return null;
    }

    private Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : users.values()) {
            if (email.equalsIgnoreCase(str(u.get("email")))) {
                return u;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    private Response json(Object body) throws IOException {
        return new Response(200, "application/json; charset=utf-8", mapper.writeValueAsBytes(body));
    }

    private static Map<String, Object> resultSet(Object inner) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("resultSet", inner);
        return m;
    }

    private static Map<String, Object> results(Object rows) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("results", rows);
        return m;
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static Map<String, Object> success() {
        return single("success", "YES");
    }

    private static Map<String, Object> errorCode(int code) {
        return single("errorCode", code);
    }

    private static String required(Request req, String name) throws ApiError {
        String v = req.get(name);
        if (v == null) {
            throw new ApiError(6);
        }
        return v;
    }

    private static List<String> emails(String commaList) {
        List<String> result = new ArrayList<>();
        for (String e : commaList.split(",")) {
            e = e.trim();
            if (EMAIL.matcher(e).matches()) {
                result.add(e);
            }
        }
        return result;
    }

    private static String isoNow() {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS));
    }

    /** ISO dates with or without zone or fraction ("2025-05-01T08:00:00Z", "...+02:00", "2025-05-01 08:00:00" as UTC). */
    static Instant parseDate(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (RuntimeException e) {
            // next form
        }
        try {
            return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]XX")).toInstant();
        } catch (RuntimeException e) {
            // next form
        }
        try {
            return LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i], 0) : 0;
            int q = i < y.length ? parseInt(y[i], 0) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parseInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static int toInt(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        return parseInt(o == null ? null : o.toString(), 0);
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static List<Map<String, Object>> listOfMaps(Object o) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object e : list(o)) {
            result.add(map(e));
        }
        return result;
    }

    /** A deep copy of a JSON tree, so that answers never share the stored state. */
    @SuppressWarnings("unchecked")
    private static Object copy(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                m.put(e.getKey(), copy(e.getValue()));
            }
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<Object>) o) {
                l.add(copy(e));
            }
            return l;
        }
        return o;
    }
}
