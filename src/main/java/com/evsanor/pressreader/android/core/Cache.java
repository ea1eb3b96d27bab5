/*
 * An in-memory, process-wide store that maps a string key to an object with an absolute expiry
 * time. Entries are removed lazily: get deletes an expired entry when it is looked up, and nothing
 * else evicts it. Every access locks the map, so threads calling get and add see consistent
 * contents.
 */
package com.evsanor.pressreader.android.core;

import java.util.Date;
import java.util.HashMap;

public class Cache {
    
    private Cache() 
    {
    
    }
    
    private static final HashMap<String, CacheData> mHashResponse = new HashMap<String, CacheData>();
    
    private static class CacheData
    {
        /**
         * Absolute time in epoch milliseconds, compared against the current clock, not a duration.
         */
        public final long expires;
        public final Object data;
        
        public CacheData(long expires, Object data)
        {
            this.expires = expires;
            this.data = data;
        }
    }
    
    public static Object get(String hash)
    {
        Object o = null;
        synchronized (mHashResponse) 
        {
            CacheData result = mHashResponse.get(hash);
            // The comparison is strict, so an entry whose expiry equals the current millisecond is
            // still returned. A missing key and an expired key both give null.
            if (result != null && result.expires < new Date().getTime())
                mHashResponse.remove(hash);   
            else if (result != null)
                o = result.data;
        }
        return o;
    }
    
    public static void add(String hash, long expires, Object data)
    {
        synchronized (mHashResponse) 
        {
            // An existing entry under the same key is replaced, along with its expiry.
            mHashResponse.put(hash, new CacheData(expires, data));
        }
    }
}
