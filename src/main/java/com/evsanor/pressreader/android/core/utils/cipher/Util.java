/*
 * Byte-level crypto helpers. retrievePassword derives a key from the entry named manifest in a zip
 * archive, and encryptAES encrypts a buffer with AES in CBC mode. Both swallow exceptions and
 * return null on failure, and retrievePassword also returns null for a null zip or a missing
 * entry, so callers must check for null.
 */
package com.evsanor.pressreader.android.core.utils.cipher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Util {

	/**
	 * Retrieves password from the manifest file.
	 */
	public static byte[] retrievePassword(ZipFile zip) {

		byte[] res = null;
		
		if (zip != null) {
    		ZipEntry entry = zip.getEntry("manifest");
    		    		
    		if(entry != null) {
    			BufferedReader reader = null;
    			try
    			{
    
    				reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
    
    				// skip first line
    				reader.readLine();
    				// read second line
    				String str = reader.readLine();
    				
    				// The RC4 key is cut from fixed positions of the second line itself. A line
    				// shorter than 18 characters, or no second line at all, throws here and leaves
    				// the result null.
    				String strPass = str.substring(3, 5) + str.substring(12, 18);
    				RC4 rc4Cipher = new RC4(strPass.getBytes());
    				
    				int len = str.length();
    				// The output buffer is sized by the line's character count and filled by
    				// decrypting the line's bytes with that RC4 key.
    				res = new byte[len];
    				rc4Cipher.decrypt(str.getBytes(), 0, res, 0, len);
    
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    			finally
    			{
    				if ( reader != null )
    				{                    
    					try {
    						reader.close();
    					} catch (IOException e) {                       
    					}
    				}
    			}
    		}
		}
		
		return res;
	}
	
	public static final byte[] ZERO_INITIAL_VECTOR = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    
    public static byte[] encryptAES(byte[] key, byte[] input, byte[] iv) {
        
        byte[] res = null;

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // A null iv selects the shared all-zero vector.
        if (iv == null) {
            iv = ZERO_INITIAL_VECTOR;
        }
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        
        try {
            // Padding brings the input up to a 16-byte multiple, so a 20-byte input gives 32
            // bytes. A key that is not 16, 24 or 32 bytes makes init throw, and null is returned.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
            res = cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return res;
    }
}
