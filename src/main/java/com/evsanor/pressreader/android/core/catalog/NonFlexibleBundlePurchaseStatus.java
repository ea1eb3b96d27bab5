/*
 * Purchase status with one fixed price, parsed from a string through the inherited parseFloat and
 * kept beside the inherited status string.
 */
package com.evsanor.pressreader.android.core.catalog;

public class NonFlexibleBundlePurchaseStatus extends BundlePurchaseStatus {
    public static final String PRICE = "price";
    private float mPrice;

    /**
     * Leaves the price at 0 until setPrice is called.
     */
    public NonFlexibleBundlePurchaseStatus(){}

    public NonFlexibleBundlePurchaseStatus (String status, String price) {
        this.mStatus = status;
        this.mPrice = parseFloat(price);
    }

    public void setPrice(String price){
        this.mPrice = parseFloat(price);
    }

    @Override
    public float getPrice(){
        return this.mPrice;
    }

    @Override
    public String getStatus(){
        return this.mStatus;
    }
}
