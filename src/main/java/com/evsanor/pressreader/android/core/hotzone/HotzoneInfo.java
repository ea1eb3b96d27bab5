package com.evsanor.pressreader.android.core.hotzone;

public class HotzoneInfo {
	
	/**
	 * Filled from the "sponsorship" element; stays 0 if the element is absent.
	 */
	public int sponsorship;  //the sponsor who hosts Hot Zone
	public String logo; //the logo reported by the server
    public String hotZoneMessage; //the message from the server for the Hot Zone
}
