/*
 * Checks GitHubFileFetcher against a local mock server, recording each callback as a success, name
 * and content array. A good response carries base64 content that must come back decoded along with
 * the file name. A 404 and an unreachable server must each report failure with null content.
 */
package com.prireto.bestbfcli.n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.prireto.bestbfcli.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class GitHubFileFetcherTest {
    private final List<Object[]> results = new ArrayList<>();
    private final GitHubFileFetcher fetcher = new GitHubFileFetcher((success, name, content) ->
            results.add(new Object[]{success, name, content}));

    /**
     * fetchFile reports through the callback later, so the helper waits until a result is added
     * and returns the one at the old size; calls must run one at a time.
     */
    private Object[] fetch(String fileName) throws Exception {
        int before = results.size();
        fetcher.fetchFile(fileName);
        Await.until(() -> results.size() > before);
        return results.get(before);
    }

    @Test
    public void fetchFileDecodesContentAndReportsErrorsAndFailures() throws Exception {
        MockWebServer server = new MockWebServer();
        String encoded = Base64.encodeToString("{\"files\":[\"a.json\"]}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        server.enqueue(new MockResponse().setBody("{\"name\":\"files.json\",\"content\":\"" + encoded + "\"}"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"message\":\"Not Found\"}"));
        server.start();
        // The base URL ends with a slash, and the fetcher appends contents/ and the file name:
        // /repos/owner/data/ becomes /repos/owner/data/contents/files.json.
        System.setProperty("newcli.contents.url", server.url("/repos/owner/data/").toString());

        Object[] loaded = fetch("files.json");
        assertEquals("/repos/owner/data/contents/files.json", server.takeRequest().getPath());
        assertEquals(true, loaded[0]);
        assertEquals("files.json", loaded[1]);
        // The content field was base64 of this exact JSON, so equality shows it was decoded as
        // UTF-8.
        assertEquals("{\"files\":[\"a.json\"]}", loaded[2]);

        Object[] missing = fetch("missing.json");
        assertEquals(false, missing[0]);
        // On a 404 both the name and the content are null, not the error body.
        assertNull(missing[1]);
        assertNull(missing[2]);

        server.shutdown();
        // With the server shut down the connection fails, and this must still end in a false
        // callback, since the helper waits for one.
        Object[] unreachable = fetch("files.json");
        assertEquals(false, unreachable[0]);
        assertNull(unreachable[2]);
        System.clearProperty("newcli.contents.url");
    }
}
