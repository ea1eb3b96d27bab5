/*
 * Builds a zip laid out like a page package: a manifest whose second line carries key material,
 * and an image entry encrypted with a password derived from that line. It reads the image back
 * through Util.retrievePassword and BufferedRC4InputStream and expects the original bytes. The rc4
 * helper serves for both encrypting and decrypting, since RC4 applies the same keystream either
 * way.
 */
package com.evsanor.pressreader.android.core.utils.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evsanor.pressreader.android.testing.AppTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class BufferedRC4InputStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs RC4 over the whole array into a new array; the same call encrypts or decrypts.
     */
    private static byte[] rc4(byte[] key, byte[] data) {
        byte[] out = new byte[data.length];
        new RC4(key).decrypt(data, 0, out, 0, data.length);
        return out;
    }

    @Test
    public void pageImageDecryptsWithThePasswordFromTheManifest() throws Exception {
        // Published test vector: key "Key", plain text "Plaintext".
        assertEquals("bbf316e8d940af0ad3", new BigInteger(1, rc4("Key".getBytes(), "Plaintext".getBytes())).toString(16));

        String line = "ab0CDefghijKLMNOPqrstuvwxyz";
        // The password is the manifest line encrypted with a key made of its characters at
        // positions 3-4 and 12-17; the final check holds only if retrievePassword derives these
        // same bytes.
        byte[] password = rc4((line.substring(3, 5) + line.substring(12, 18)).getBytes(), line.getBytes());
        byte[] image = new byte[20000];
        // A fixed seed makes the 20000 random image bytes the same on every run.
        new Random(7).nextBytes(image);

        File file = tmp.newFile("page.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        zos.putNextEntry(new ZipEntry("manifest"));
        zos.write(("version\n" + line + "\n").getBytes());
        zos.putNextEntry(new ZipEntry("1.jpg"));
        zos.write(rc4(password, image));
        zos.close();

        ZipFile zip = new ZipFile(file);
        byte[] key = Util.retrievePassword(zip);
        // The 1024-byte buffer is far smaller than the 20000-byte image, so decrypting takes about
        // 20 refills, and the keystream must carry across each of them.
        InputStream in = new BufferedRC4InputStream(zip.getInputStream(zip.getEntry("1.jpg")), 1024, key);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // 777-byte chunks never line up with the 1024-byte buffer, so reads end in the middle of
        // buffers and the cipher position must still match.
        byte[] chunk = new byte[777];
        int n;
        // Stops once read returns no bytes; -1 at the end of the stream also ends the loop.
        while ((n = in.read(chunk)) > 0) {
            read.write(chunk, 0, n);
        }
        in.close();
        zip.close();
        assertArrayEquals(image, read.toByteArray());
    }
}
