/*
 * Abstract base for a bundle purchase status: it stores a status string, and subclasses supply the
 * price and status while using helpers to pull tag text out of raw XML and to parse prices.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

public abstract class BundlePurchaseStatus
{  
  public static final String STATUS = "status";
  
  protected String mStatus;

  /**
   * Returns the text between the last opening tag and the last closing tag of pKey; for example,
   * "<price>3,5</price>" with "price" gives "3,5".
   */
  protected String getValue(String pXmlString, String pKey)
  {
    return pXmlString.substring(pXmlString.lastIndexOf("<" + pKey + ">") + pKey.length() + 2, 
        pXmlString.lastIndexOf("</" + pKey + ">"));
  }
 
  abstract public float getPrice();
    
  public void setStatus(String pStatus)
  {
    mStatus = pStatus;
  }

  abstract public String getStatus();
  
  /**
   * Commas become dots, so "3,5" gives 3.5; empty or unparseable text gives 0.
   */
  protected float parseFloat(String value) {
	  
	  float parsedValue = 0;
	  
	  if (!TextUtils.isEmpty(value))
	  {
		  try {
			  parsedValue= Float.valueOf(value.replace(',', '.'));
		  }catch(NumberFormatException e) {}
	  }
	  
	  return parsedValue;
  }
  
}
