/*
 * Checks the proxy from ThorManager.getService. Annotations on an interface method supply scope,
 * name, version, encryption, query params and headers, and the method's arguments become the
 * request body. Methods whose declarations break the rules are refused with
 * IllegalArgumentException before any request goes out.
 */
package com.jalnelix.android.lib.protocol.thor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThorServiceTest extends ThorServerTestBase {

    interface ClipService {
        /**
         * WITHOUT_ENCRYPT keeps param as plain JSON. params and headers are name=value strings
         * that become the query string and a header.
         */
        @ThorApi(scope = "video", name = "query", version = "2.0", encrypt = ThorApi.Encrypt.WITHOUT_ENCRYPT,
                params = "from=service", headers = "x-caller=service")
        ThorResult<Clip> query(@ThorParameter("vid") String vid, @ThorParameter("page") int page) throws ThorException;

        @ThorApi(scope = "video", name = "query", version = "2.0", encrypt = ThorApi.Encrypt.WITHOUT_ENCRYPT)
        ThorResult<Clip> queryByObject(ClipQuery query) throws ThorException;

        @ThorApi(scope = "video", name = "query", version = "2.0")
        ThorResult<Clip> queryUnnamed(String vid) throws ThorException;

        @ThorApi(scope = "video", name = "query", version = "2.0")
        ThorResult<Clip> queryWithoutThrows(ClipQuery query);
    }

    @Test
    public void annotatedMethodSendsItsRequestAndReturnsTheParsedResult() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":{\"code\":0},\"result\":{\"vid\":\"v9\",\"size\":1}}"));

        // Each @ThorParameter argument becomes a key in the param JSON under its annotated name,
        // here vid and page.
        ThorResult<Clip> result = ThorManager.getInstance().getService(ClipService.class).query("v9", 2);

        assertEquals("v9", result.getResult().vid);
        RecordedRequest request = server.takeRequest();
        assertEquals("/video/query/2.0?from=service", request.getPath());
        assertEquals("service", request.getHeader("x-caller"));
        JSONObject param = JSON.parseObject(formFields(request).get("param"));
        assertEquals("v9", param.getString("vid"));
        assertEquals(2, param.getIntValue("page"));
    }

    @Test
    public void aLoneObjectIsTheBodyAndUnnamedScalarsOrMissingThrowsAreRefused() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":{\"code\":0},\"result\":{}}"));
        ClipService service = ThorManager.getInstance().getService(ClipService.class);

        // A single unannotated object argument is serialised whole as param instead of being
        // wrapped under a name.
        service.queryByObject(new ClipQuery("v3"));
        Map<String, String> fields = formFields(server.takeRequest());
        assertEquals("{\"vid\":\"v3\"}", fields.get("param"));

        // An unannotated scalar cannot be named, so it is rejected, and so is a method that does
        // not declare throws ThorException.
        try {
            service.queryUnnamed("v3");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("without ThorParameter"));
        }
        try {
            service.queryWithoutThrows(new ClipQuery("v3"));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("throws ThorException"));
        }
        // Only one reply was queued and only one request arrived, so both refused calls failed
        // before sending.
        assertEquals(1, server.getRequestCount());
    }
}
