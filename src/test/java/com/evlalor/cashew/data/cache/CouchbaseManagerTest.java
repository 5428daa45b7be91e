/*
 * Runs the local document store against a reopened instance in each test, because setUp clears the
 * store's static instance field through reflection before calling open(). Helpers build form
 * instance maps, nested as sectionInstances, fieldInstances and valueInstances around one field
 * with id 3, and form definitions whose field points to a source form and match field. Tests save
 * documents through the store, then read them back directly, through view listings, per-form
 * per-user counts and field views, checking order, exclusions, revisions and a full import.
 */
package com.evlalor.cashew.data.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local document store as the app uses it: form instances saved and listed through the
 * by-type and by-user views, stats by reduce, field views, the call stack, a stale copy saved
 * again, and the data wiped by a full import.
 */
@RunWith(RobolectricTestRunner.class)
public class CouchbaseManagerTest {

    /**
     * Set anew by setUp before each test; no test reopens it itself.
     */
    private CouchbaseManager cm;

    @Before
    public void setUp() throws Exception {
        cm = reopen();
    }

    /** Drops the process-wide instance, as a restart of the app does, and opens the store again. */
    private static CouchbaseManager reopen() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails setUp
        // for every test.
        Field instance = CouchbaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return CouchbaseManager.open(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds one form instance: parent may be null, blank or a uuid; modified is the date string
     * the listings below come back ordered by, newest first; fieldValue is the single value of
     * field 3.
     */
    private static Map<String, Object> instance(String uuid, String formId, String parent, String userId, String modified, String fieldValue) {
        Map<String, Object> value = new HashMap<>();
        value.put("value", fieldValue);
        Map<String, Object> field = new HashMap<>();
        field.put("form_field_id", 3);
        field.put("valueInstances", new ArrayList<Object>(Arrays.asList(value)));
        Map<String, Object> section = new HashMap<>();
        section.put("fieldInstances", new ArrayList<Object>(Arrays.asList(field)));

        Map<String, Object> map = new HashMap<>();
        map.put("uuid", uuid);
        map.put("form_id", formId);
        map.put("parent", parent);
        map.put("user_id", userId);
        map.put("modified_date", modified);
        map.put("sectionInstances", new ArrayList<Object>(Arrays.asList(section)));
        return map;
    }

    /**
     * Builds a form definition of pages, sections and fields whose one field refers to form
     * sourceFormId and its match field sourceFieldId.
     */
    private static Map<String, Object> formDefinition(int sourceFormId, int sourceFieldId) {
        Map<String, Object> field = new HashMap<>();
        field.put("source_form_id", sourceFormId);
        field.put("source_form_match_field_id", sourceFieldId);
        Map<String, Object> section = new HashMap<>();
        section.put("fields", Arrays.asList(field));
        Map<String, Object> page = new HashMap<>();
        page.put("sections", Arrays.asList(section));
        Map<String, Object> form = new HashMap<>();
        form.put("pages", Arrays.asList(page));
        return form;
    }

    /**
     * Keeps list order, so assertions on the result check order as well as membership.
     */
    private static List<String> uuids(List<Map<String, Object>> docs) {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> doc : docs) {
            ids.add((String) doc.get("uuid"));
        }
        return ids;
    }

    @Test
    public void formInstancesAreSavedAndListedByTypeAndUser() throws Exception {
        // The roots are a (null parent) and b (blank parent); c is a child of a.
        assertTrue(cm.saveFormInstance(instance("a", "10", null, "u1", "2014-01-01 10:00:00", "x")));
        assertTrue(cm.saveFormInstance(instance("b", "10", "", "u2", "2014-01-03 10:00:00", "y")));
        assertTrue(cm.saveFormInstance(instance("c", "10", "a", "u1", "2014-01-02 10:00:00", "x")));
        Map<String, Object> batchCopy = instance("d", "10", null, "u1", "2014-01-04 10:00:00", "z");
        // The batch copy carries a stale revision, yet d is still listed below.
        batchCopy.put("_rev", "3-stale");
        // The batch is saved under form id 10, but e is listed only under its own form_id, 11.
        cm.saveFormInstances("10", new ArrayList<>(Arrays.asList(batchCopy, instance("e", "11", null, "u1", "2014-01-05 10:00:00", "x"))));

        Map<String, Object> a = cm.getDocument("a");
        assertEquals("a", a.get("_id"));
        assertNotNull(a.get("_rev"));
        assertEquals("u1", a.get("user_id"));
        List<?> sections = (List<?>) a.get("sectionInstances");
        Map<?, ?> field = (Map<?, ?>) ((List<?>) ((Map<?, ?>) sections.get(0)).get("fieldInstances")).get(0);
        assertEquals(Integer.valueOf(3), field.get("form_field_id"));
        assertNull(cm.getDocument("missing"));
        // Changing the returned map leaves the stored document as it was.
        a.put("user_id", "changed");
        assertEquals("u1", cm.getDocument("a").get("user_id"));

        // root instances of form 10 (null or blank parent), newest first
        assertEquals(Arrays.asList("d", "b", "a"), uuids(cm.getFormInstances("10", null)));
        // A parent uuid lists that instance's children instead of the roots.
        assertEquals(Arrays.asList("c"), uuids(cm.getFormInstances("10", "a")));
        // b belongs to u2, so the by-user listing leaves it out.
        assertEquals(Arrays.asList("d", "a"), uuids(cm.getFormInstancesByUser("10", null, "u1")));
        assertEquals(Arrays.asList("e"), uuids(cm.getFormInstancesByUser("11", null, "u1")));

        // Ids with no document are skipped, and the rest keep the requested order.
        assertEquals(Arrays.asList("a", "c"), uuids(cm.getDocuments(Arrays.asList("a", "nope", "c"))));
        cm.deleteDocument("a");
        assertNull(cm.getDocument("a"));
        // Deleting a drops it from direct reads and from the root listing.
        assertEquals(Arrays.asList("d", "b"), uuids(cm.getFormInstances("10", null)));
    }

    @Test
    public void syncedFormStatsCountInstancesPerFormAndUser() throws Exception {
        // With no instances saved, the stats are null rather than an empty map.
        assertNull(cm.getSyncedFormStats());

        cm.saveFormInstance(instance("a", "10", null, "u1", "2014-01-01", "x"));
        cm.saveFormInstance(instance("b", "10", "a", "u1", "2014-01-02", "x"));
        cm.saveFormInstance(instance("c", "10", null, "u2", "2014-01-03", "x"));
        cm.saveFormInstance(instance("d", "11", null, "u2", "2014-01-04", "x"));
        // Because e is saved on the call stack, it is not counted: form 11 has one instance for
        // u2.
        cm.saveCallstackFormInstance(instance("e", "11", null, "u2", "2014-01-05", "x"));

        Map<String, Object> stats = cm.getSyncedFormStats();
        Map<?, ?> form10 = (Map<?, ?>) stats.get("10");
        Map<?, ?> form11 = (Map<?, ?>) stats.get("11");
        // Children count too: a and its child b make two for u1.
        assertEquals(2, form10.get("u1"));
        assertEquals(1, form10.get("u2"));
        assertEquals(1, form11.get("u2"));
        assertEquals(2, stats.size());
    }

    @Test
    public void callStackInstancesStayOutOfTheViews() throws Exception {
        Map<String, Object> pending = instance("p", "10", null, "u1", "2014-01-01", "x");
        assertTrue(cm.saveCallstackFormInstance(pending));
        cm.saveFormInstance(instance("q", "10", null, "u1", "2014-01-02", "x"));
        // A callstack_ id saved as a plain document is not listed with the call stack, as the
        // single result below shows.
        cm.saveDocument("callstack_anonymous", new HashMap<String, Object>());

        List<Map<String, Object>> calls = cm.getAllCallStackFormInstances();
        assertEquals(1, calls.size());
        // The call-stack copy's id is the uuid plus _callstack, it carries callstack true, and the
        // by-type listing shows only q.
        assertEquals("p_callstack", calls.get(0).get("_id"));
        assertEquals(Boolean.TRUE, calls.get(0).get("callstack"));
        assertEquals(Arrays.asList("q"), uuids(cm.getFormInstances("10", null)));

        cm.deleteDocument("p_callstack");
        assertTrue(cm.getAllCallStackFormInstances().isEmpty());
    }

    @Test
    public void fieldViewsFindInstancesByValueAndUnusedOnesAreRemoved() throws Exception {
        // The definition refers to form 10, field 3, which keeps that view through
        // removeUnusedViews below; field 4 has no reference, so its view is removed.
        cm.saveDocument(DocumentKeys.formKey("c0ffee"), formDefinition(10, 3));
        cm.createFieldView(10, 3);
        cm.createFieldView(10, 4);
        assertTrue(cm.hasFieldView(10, 3));
        // Views exist only for the form and field pairs that were created.
        assertFalse(cm.hasFieldView(12, 3));

        // Spaces around a's value still match x, while b holds x under form 11, so only a is found
        // below.
        cm.saveFormInstance(instance("a", "10", null, "u1", "2014-01-01", " x "));
        cm.saveFormInstance(instance("b", "11", null, "u1", "2014-01-02", "x"));

        assertEquals(Arrays.asList("a"), uuids(cm.getFormInstancesByFieldValue(10, 3, "x")));
        assertTrue(cm.getFormInstancesByFieldValue(10, 3, "y").isEmpty());

        cm.removeUnusedViews();
        assertTrue(cm.hasFieldView(10, 3));
        assertFalse(cm.hasFieldView(10, 4));
        List<String> names = new ArrayList<>();
        for (View view : cm.getAllViews()) {
            names.add(view.getName());
        }
        assertTrue(names.containsAll(Arrays.asList("objects/by_type", "objects/by_type_and_user", "objects_10/by_field_3")));
        // Three views in all: the two object views and the kept field view.
        assertEquals(3, names.size());
    }

    @Test
    public void aBatchThatFailsMidwayIsReportedToTheCaller() {
        final Map<String, Object> twice = instance("a", "10", null, "u1", "2014-01-01 10:00:00", "x");
        // The same instance twice in one batch makes saveFormInstances throw
        // CouchbaseLiteException rather than return.
        assertThrows(CouchbaseLiteException.class, () -> cm.saveFormInstances("10", new ArrayList<>(Arrays.asList(twice, twice))));
    }

    @Test
    public void savingAStaleCopyAgainReplacesTheDocument() throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("count", 1);
        assertTrue(cm.saveDocument("notifications_anonymous", props));
        // Read before the update, this copy keeps the first _rev.
        Map<String, Object> stale = cm.getDocument("notifications_anonymous");

        Map<String, Object> newer = cm.getDocument("notifications_anonymous");
        newer.put("count", 2);
        assertTrue(cm.saveDocument("notifications_anonymous", newer));
        Map<String, Object> saved = cm.getDocument("notifications_anonymous");
        assertNotEquals(stale.get("_rev"), saved.get("_rev"));

        // the stale copy still carries the first revision: saveDocument starts the document over
        stale.put("count", 3);
        // Saving it returns true and the count read back is 3, so the newer revision's 2 is lost.
        assertTrue(cm.saveDocument("notifications_anonymous", stale));
        assertEquals(3, cm.getDocument("notifications_anonymous").get("count"));
    }

    @Test
    public void aFullImportWipesTheData() throws Exception {
        cm.saveFormInstance(instance("a", "10", null, "u1", "2014-01-01", "x"));
        cm.saveDocument("monitoredBeacons_anonymous", new HashMap<String, Object>());

        // A null import wipes more than form instances: the beacon document is gone too, and the
        // store stays open.
        cm.importFormData(null);
        assertTrue(cm.isOpen());
        assertNull(cm.getDocument("monitoredBeacons_anonymous"));
        assertTrue(cm.getFormInstances("10", null).isEmpty());
        // After the wipe, saving works again, and the listings and stats reflect only the new
        // instance.
        cm.saveFormInstance(instance("b", "10", null, "u2", "2014-01-02", "x"));
        assertEquals(Arrays.asList("b"), uuids(cm.getFormInstancesByUser("10", null, "u2")));
        assertEquals(1, ((Map<?, ?>) cm.getSyncedFormStats().get("10")).get("u2"));
    }
}
