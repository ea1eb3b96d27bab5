/*
 * Unchecked exception with no detail message that hands the catcher a list of IapProduct objects
 * and a string-to-string map of response codes. Both references are stored as given, so the
 * getters return the very collections the thrower passed in.
 */
package com.evsanor.pressreader.android.exceptions;

import com.evsanor.pressreader.android.model.IapProduct;

import java.util.HashMap;
import java.util.List;

public class IAPRequestedException extends RuntimeException {
	private List<IapProduct> mProductList;
	private HashMap<String, String> mResponseCodes;
	
	public IAPRequestedException(List<IapProduct> productList, HashMap<String, String> responseCodes) {
		this.mProductList = productList;
		this.mResponseCodes = responseCodes;
	}
	
	public List<IapProduct> getProductList() {
		return mProductList;
	}
	
	public HashMap<String, String> getResponseCodes() {
		return mResponseCodes;
	}
}
