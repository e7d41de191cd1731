/*
 * Exercises the request codec adapters: gzip, AES encryption under a hex key, Base64, and the
 * reverse path, plus the CRC32 checksum and the parameter signer. In each round trip one adapter's
 * output feeds the next, and the test checks that the original bytes come back unchanged.
 */
package com.jalnelix.android.lib.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodecAdaptersTest {

    /**
     * The text is UTF-8 with non-ASCII characters, so a round trip that changed the charset would
     * not match.
     */
    private static final byte[] TEXT = "{\"param\":\"视频\"}".getBytes(StandardCharsets.UTF_8);

    @Test
    public void requestFieldsSurviveZipEncryptEncodeAndBack() throws Exception {
        String key = "00112233445566778899aabbccddeeff";
        byte[] zipped = new VDGzip().zip(TEXT);
        byte[] encrypted = new VDEncryptor(RuntimeEnvironment.getApplication()).encrypt(Pair.create(zipped, key));
        String field = new VDBase64Encoder().encode(encrypted);
        assertFalse(field.contains("\n"));

        // Decoding runs the steps in reverse order: Base64 decode, then decrypt, then unzip.
        byte[] decoded = new VDBase64Decoder().decode(field);
        byte[] decrypted = new VDDecryptor(RuntimeEnvironment.getApplication()).decrypt(Pair.create(decoded, key));
        assertArrayEquals(TEXT, new VDUnGzip().unZip(decrypted));
    }

    @Test
    public void decryptingWithAnotherKeyFails() throws Exception {
        byte[] encrypted = new VDEncryptor(RuntimeEnvironment.getApplication())
                .encrypt(Pair.create(TEXT, "00112233445566778899aabbccddeeff"));
        // A wrong key has to surface as an IOException, not as garbage bytes.
        assertThrows(java.io.IOException.class, () -> new VDDecryptor(RuntimeEnvironment.getApplication())
                .decrypt(Pair.create(encrypted, "ffeeddccbbaa99887766554433221100")));
    }

    @Test
    public void checksumIsUnsignedCrc32() throws Exception {
        VDCrc32Checksum checksum = new VDCrc32Checksum();
        // 0xCBF43926 is the standard CRC32 check value for "123456789"; it is written after the
        // "crc32;" prefix as the unsigned 3421780262, whereas a signed int would print it as a
        // negative number.
        assertEquals("crc32;3421780262", checksum.checksum(Pair.create("123456789".getBytes(), null)));
        // the running state is reset between calls
        assertEquals("crc32;3421780262", checksum.checksum(Pair.create("123456789".getBytes(), null)));
    }

    @Test
    public void signatureIsDoubleMd5OfSortedParameters() throws Exception {
        // The keys go into a HashMap out of order, so the expected digest holds only if the signer
        // sorts them first.
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        assertEquals("28DE38D4BD1960DC34E4D5FB9E6C29BD", new VDSigner().sign(Pair.create(params, "s")));
    }
}
