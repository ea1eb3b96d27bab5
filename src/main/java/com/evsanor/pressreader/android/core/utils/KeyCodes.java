/*
 * Remaps hardware key codes through a table loaded from a text file. loadKeys fills a shared map,
 * and getKeyCode translates each incoming KeyEvent through that map, falling back to the event's
 * own code when no entry exists. Both methods lock the map, so a lookup never sees a reload
 * half-built.
 */
package com.evsanor.pressreader.android.core.utils;

import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

public class KeyCodes {    

    /**
     * Keyed by the raw number written after '=' in the file, valued by the constant code named
     * before it.
     */
    private static HashMap<Integer, Integer> sMapKeys = new HashMap<Integer, Integer>();
    
    public static int getKeyCode(KeyEvent ev) {
    	synchronized(sMapKeys) {
	        Integer newKeyCode = sMapKeys.get(ev.getKeyCode());
	        return newKeyCode == null ? ev.getKeyCode() : newKeyCode;
    	}
    }

    /**
     * 
     * @param file  file format:
     *      KEYCODE_BACK = 4;
     *      KEYCODE_MENU = 82;
     *      KEYCODE_SEARCH = 84;
     *      KEYCODE_VOLUME_UP = 24;	<br>   
     *      KEYCODE_VOLUME_DOWN = 25;
     *      KEYCODE_CALL = 5;
     *      KEYCODE_ENDCALL = 6;
     * 	    KEYCODE_HOMEPAGE = 3;
     */
    public static void loadKeys(File keysFile) {
        if (keysFile.exists() && keysFile.length() > 0) {            
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(keysFile));
                synchronized(sMapKeys) {
                    sMapKeys.clear();
                    String line;
                    while( (line = in.readLine()) != null ) {
                        // A line such as 'KEYCODE_MENU = 82;' splits into 'KEYCODE_MENU ' and '
                        // 82', which maps 82 to the menu key's code. Lines without exactly one '='
                        // are skipped.
                        String[] list = line.replace(";", "").trim().split("=");
                        if (list != null && list.length == 2) {
                            int code = KeyEvent.keyCodeFromString(list[0].trim());
                            // keyCodeFromString gives 0 for names it does not recognise, so those
                            // lines are dropped. A non-numeric right side throws, which is caught
                            // below and ends the load at that line.
                            if (code != 0) {
                                sMapKeys.put(Integer.parseInt(list[1].trim()), code);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeStream(in);
            }
        }
    }
}
