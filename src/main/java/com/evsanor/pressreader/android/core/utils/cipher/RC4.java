package com.evsanor.pressreader.android.core.utils.cipher;

/**
 * RC4 stream cipher. The key stream carries on across calls, so a stream is decrypted chunk by
 * chunk; encrypting is the same operation.
 */
public class RC4 {
    private final int[] mState = new int[256];
    private int mX;
    private int mY;

    /**
     * The key must not be empty, since i % 0 throws ArithmeticException. Key bytes are taken as
     * 0..255.
     */
    public RC4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            mState[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + mState[i] + (key[i % key.length] & 0xff)) & 0xff;
            swap(i, j);
        }
    }

    /**
     * in and out may be the same array at the same offset, because each byte is read before it is
     * written. Repeating the same data needs a new instance.
     */
    public void decrypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        for (int k = 0; k < len; k++) {
            mX = (mX + 1) & 0xff;
            mY = (mY + mState[mX]) & 0xff;
            swap(mX, mY);
            out[outOff + k] = (byte) (in[inOff + k] ^ mState[(mState[mX] + mState[mY]) & 0xff]);
        }
    }

    private void swap(int i, int j) {
        int t = mState[i];
        mState[i] = mState[j];
        mState[j] = t;
    }
}
