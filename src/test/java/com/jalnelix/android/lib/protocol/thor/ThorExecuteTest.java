/*
 * Runs ThorManager.executeAPI against the local server from ThorServerTestBase and checks both
 * ends of one exchange: the HTTP request thor builds from a ThorBuilder (path, headers, form
 * fields, signature, encrypted fields) and how the reply becomes a ThorResult or a ThorException.
 * Each test enqueues a canned reply before the call and reads the recorded request after it, since
 * the mock server answers in enqueue order.
 */
package com.jalnelix.android.lib.protocol.thor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.jalnelix.android.lib.adapter.VDSigner;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThorExecuteTest extends ThorServerTestBase {

    @Test
    public void encryptedRequestGoesOutAsBuiltAndTheReplyIsParsed() throws Exception {
        // The x-trace-id reply header is expected to surface as the status's trace id, apart from
        // the JSON body.
        server.enqueue(new MockResponse().setBody(
                "{\"status\":{\"code\":0,\"message\":\"OK\"},\"result\":{\"vid\":\"v1\",\"size\":3}}")
                .setHeader("x-trace-id", "trace-1"));

        ThorResult<Clip> result = ThorManager.getInstance().executeAPI(ThorBuilder.newThorBuilder()
                .setScope("video").setName("query").setVersion("1.0")
                .addPathParam("page", "2").addHeader("x-caller", "test")
                .setRequest(new ClipQuery("v1")).setType(Clip.class));

        assertEquals("v1", result.getResult().vid);
        assertEquals(3, result.getResult().size);
        assertEquals("trace-1", result.getStatus().getTraceId());

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // Scope, name and version form the path, and path params go into the query string, so
        // page=2 becomes ?page=2.
        assertEquals("/video/query/1.0?page=2", request.getPath());
        assertTrue(request.getHeader("user-agent"), request.getHeader("user-agent").startsWith("Android/"));
        assertEquals("test", request.getHeader("x-caller"));
        assertEquals("1", request.getHeader("x-encrypt"));
        assertEquals("GLZip", request.getHeader("Accept-Encoding"));
        assertEquals("https", request.getHeader("x-schema"));

        // Encryption is on by default, so param and context arrive as Base64 of AES of gzip and
        // are opened with decodeField, while appkey and v stay plain.
        Map<String, String> fields = formFields(request);
        assertEquals(APP_KEY, fields.get("appkey"));
        assertEquals("1.0", fields.get("v"));
        assertEquals("{\"vid\":\"v1\"}", decodeField(fields.get("param")));
        assertTrue(decodeField(fields.get("context")).contains("\"is_login\":\"1\""));
        // The signature covers every other form field: five remain once sign is taken out, and
        // VDSigner recomputed over exactly those with the app secret must give the sent value.
        Map<String, String> signed = new HashMap<>(fields);
        String sign = signed.remove("sign");
        assertEquals(5, signed.size());
        assertEquals(new VDSigner().sign(Pair.create(signed, APP_SECRET)), sign);
    }

    @Test
    public void aHashKeyConfigurationSignsAndEncryptsWithTheHashKeyAndADerivedAppKey() throws Exception {
        // Replaces the base configuration with one that has only a hash key. That key then
        // decrypts param (decodeField uses ENCRYPT_KEY) and signs the form, and appkey must equal
        // what ThorNativeBridge.s_a returns for the context and that key.
        init(ThorConfiguration.newBuilder().host(host).hashKey(ENCRYPT_KEY).build());
        server.enqueue(new MockResponse().setBody("{\"status\":{\"code\":0},\"result\":{}}"));

        ThorManager.getInstance().executeAPI(ThorBuilder.newThorBuilder()
                .setScope("video").setName("query").setVersion("1.0").setRequest(new ClipQuery("v7")));

        Map<String, String> fields = formFields(server.takeRequest());
        assertEquals(ThorNativeBridge.s_a(context, ENCRYPT_KEY), fields.get("appkey"));
        assertEquals("{\"vid\":\"v7\"}", decodeField(fields.get("param")));
        String sign = fields.remove("sign");
        assertEquals(new VDSigner().sign(Pair.create(fields, ENCRYPT_KEY)), sign);
    }

    @Test
    public void anErrorStatusComesBackAsThorExceptionWithItsCode() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"status\":{\"code\":7,\"subCode\":1,\"message\":\"no such video\"},\"result\":null}"));
        // With setEncrypt(false) and no request object, param is sent as a plain "{}".
        try {
            ThorManager.getInstance().executeAPI(ThorBuilder.newThorBuilder()
                    .setScope("video").setName("query").setVersion("1.0").setEncrypt(false));
            fail();
        } catch (ThorException e) {
            assertEquals(7, e.getCode());
            assertEquals(1, e.getSubCode());
            assertEquals("no such video", e.getMessage());
        }
        Map<String, String> fields = formFields(server.takeRequest());
        assertEquals("{}", fields.get("param"));
        // A zero-second wait that returns null shows that status code 7 led to no second request.
        assertNull(server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS));
    }
}
