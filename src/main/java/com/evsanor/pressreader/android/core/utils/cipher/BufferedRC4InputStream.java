/*
 * Buffers a stream and decrypts each byte passing through it with an RC4 key stream built from the
 * given key. The single-byte read and skip both route through the array read, which decrypts after
 * the buffered read. This keeps the cipher position equal to the number of bytes handed out.
 */
package com.evsanor.pressreader.android.core.utils.cipher;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BufferedRC4InputStream extends BufferedInputStream {
    
    private final RC4 mRC4Cipher;

    public BufferedRC4InputStream(InputStream in, byte[] key) {
        super(in);
        mRC4Cipher = new RC4(key);
    }

    public BufferedRC4InputStream(InputStream in, int size, byte[] key) {
        super(in, size);
        mRC4Cipher = new RC4(key);
    }
    
    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        int result = super.read(buffer, offset, length);
        if (result > 0) {
            // only the bytes actually read are decrypted, keeping the key stream in step
            byte[] out = new byte[result];
            mRC4Cipher.decrypt(buffer, offset, out, 0, result);
            System.arraycopy(out, 0, buffer, offset, result);
        }
        return result;
    }

    @Override
    public synchronized int read() throws IOException {
        byte[] one = new byte[1];
        int result = read(one, 0, 1);
        // Masking to 0..255 keeps a decrypted 0xFF byte distinct from the -1 end-of-stream value.
        return result > 0 ? one[0] & 0xff : -1;
    }

    @Override
    public synchronized long skip(long byteCount) throws IOException {
        if (byteCount <= 0) {
            return 0;
        }
        // skipped bytes are read through the cipher so the key stream stays in step
        byte[] skipped = new byte[(int) Math.min(byteCount, 8192)];
        long total = 0;
        while (total < byteCount) {
            int result = read(skipped, 0, (int) Math.min(skipped.length, byteCount - total));
            if (result <= 0) {
                break;
            }
            total += result;
        }
        // Skipping runs in chunks of at most 8192 bytes, and the total is less than byteCount when
        // the stream ends early.
        return total;
    }
}
