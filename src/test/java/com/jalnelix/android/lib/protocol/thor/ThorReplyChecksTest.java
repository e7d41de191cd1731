/*
 * Feeds thor replies in the encrypted wire form. A reply whose x-checksum matches is decrypted,
 * unzipped and parsed into a Clip, while a mismatched checksum fails the call with
 * CHECKSUM_ERROR_NOT_EQUAL.
 */
package com.jalnelix.android.lib.protocol.thor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

import okhttp3.mockwebserver.MockResponse;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThorReplyChecksTest extends ThorServerTestBase {

    /**
     * A reply as the server sends it encrypted: AES of gzip of the JSON, with its CRC32.
     */
    private static MockResponse encryptedReply(String json, String checksum) throws Exception {
        // The CRC32 is taken over the final encrypted bytes as sent, not over the JSON. Passing
        // null uses that value, and any other checksum string is sent as given.
        byte[] body = aes(Cipher.ENCRYPT_MODE, gzip(json.getBytes(StandardCharsets.UTF_8)));
        CRC32 crc32 = new CRC32();
        crc32.update(body);
        return new MockResponse().setBody(new Buffer().write(body))
                .setHeader("x-encrypt", "1")
                .setHeader("Content-Encoding", "GLZip")
                .setHeader("x-checksum", checksum != null ? checksum : "crc32;" + crc32.getValue());
    }

    /**
     * The request side stays encrypted by default; only the reply format is under test.
     */
    private ThorBuilder query() {
        return ThorBuilder.newThorBuilder().setScope("video").setName("query").setVersion("1.0").setType(Clip.class);
    }

    @Test
    public void checkedEncryptedZippedReplyIsDecryptedUnzippedAndParsed() throws Exception {
        server.enqueue(encryptedReply("{\"status\":{\"code\":0},\"result\":{\"vid\":\"v4\",\"size\":9}}", null));

        ThorResult<Clip> result = ThorManager.getInstance().executeAPI(query());

        assertEquals("v4", result.getResult().vid);
        assertEquals(9, result.getResult().size);
    }

    @Test
    public void aMismatchedChecksumIsAnError() throws Exception {
        // "crc32;1" differs from the real CRC of this body, so the call must throw instead of
        // parsing.
        server.enqueue(encryptedReply("{\"status\":{\"code\":0},\"result\":{\"vid\":\"v4\"}}", "crc32;1"));
        try {
            ThorManager.getInstance().executeAPI(query());
            fail();
        } catch (ThorException e) {
            assertEquals(ThorCode.CHECKSUM_ERROR_NOT_EQUAL.getCode(), e.getCode());
        }
    }
}
