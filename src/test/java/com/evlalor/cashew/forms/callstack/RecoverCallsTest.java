/*
 * Plants a form instance directly in Couchbase as a callstack document and writes its photo into
 * the cache, with no call queued, then opens the app it belongs to. Both must be in place before
 * the app is opened, since loading the app is what queues the call again. Success shows as the
 * instance and the file on the server and the callstack document gone.
 */
package com.evlalor.cashew.forms.callstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import host.Host;
import server.WebService;

/**
 * A form instance saved for sending ("<uuid>_callstack") whose call was lost, with a file, is
 * queued again when its app loads, and both reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoverCallsTest {

    /**
     * Keys the instance, its "_callstack" document and the photo's cache path.
     */
    private static final String UUID = "0a7e5c10-0000-4000-8000-000000000110";
    /**
     * The photo field's value, so sending the instance means uploading this file too.
     */
    private static final String FILE = "0a7e5c10-0000-4000-8000-0000000000f1";

    @SuppressWarnings("unchecked")
    @Test
    public void orphanInstanceAndFileAreSent() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("No");
            // Written with single quotes, which are swapped for double quotes before Jackson
            // parses the text into a map.
            String saved = "{'uuid':'" + UUID + "','app_id':'1001','form_id':'110','modified_date':'2025-06-01T10:00:00Z',"
                    + "'sectionInstances':[{'form_section_id':'81','fieldInstances':[{'form_field_id':'803','form_field_type_id':'2',"
                    + "'valueInstances':[{'value':'" + FILE + "','filename':'photo.png'}]}]}]}";
            CouchbaseManager.getInstance().saveCallstackFormInstance(new ObjectMapper().readValue(saved.replace('\'', '"'), Map.class));
            // Built from the instance uuid, the file id and the extension, the path where the
            // sender looks for the photo.
            File photo = CacheManager.getFile(CacheManager.getAssetPath(UUID, FILE, "png"));
            // Creates the cache folders first, or the write below would fail.
            photo.getParentFile().mkdirs();
            // Only the first bytes of a PNG signature; the test checks that the file arrives, not
            // what it holds.
            Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});

            host.tap("Demo apps");
            host.tap("Cable Park Guide");
            // The form id planted above, now on the server.
            assertEquals("110", WebService.data().instance(UUID).get("form_id"));
            assertTrue(WebService.data().hasFormFile(FILE));
            // Once sent, the callstack document is deleted.
            assertNull(CouchbaseManager.getInstance().getDocument(UUID + "_callstack"));
        } finally {
            // Runs even when an assertion fails, so the host is always stopped.
            host.stop();
        }
    }
}
