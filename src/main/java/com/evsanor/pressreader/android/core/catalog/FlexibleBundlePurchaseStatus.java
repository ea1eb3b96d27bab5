/*
 * Holds a bundle purchase status with a full price, a discount and an adjusted price, each parsed
 * from a string through the inherited parseFloat. getPrice reports the adjusted price, so callers
 * of the base type see the price after the discount.
 */
package com.evsanor.pressreader.android.core.catalog;

public class FlexibleBundlePurchaseStatus extends BundlePurchaseStatus {
    public static final String FULL_PRICE = "full-price";
    public static final String DISCOUNT = "discount";
    public static final String ADJUSTED_PRICE = "adjusted-price";

    private float mFullPrice;
    private float mDiscount;
    private float mAdjustedPrice;

    public FlexibleBundlePurchaseStatus() {
    }

    /**
     * The status is stored as given, while the three prices go through parseFloat, the same
     * parsing the setters use.
     */
    public FlexibleBundlePurchaseStatus(String status, String fullPrice, String discount, String adjustedPrice) {
        mStatus = status;
        mFullPrice = parseFloat(fullPrice);
        mDiscount = parseFloat(discount);
        mAdjustedPrice = parseFloat(adjustedPrice);
    }

    public void setFullPrice(String fullPrice) {
        mFullPrice = parseFloat(fullPrice);
    }

    public void setDiscount(String discount) {
        mDiscount = parseFloat(discount);
    }

    public void setAdjustedPrice(String adjustedPrice) {
        this.mAdjustedPrice = parseFloat(adjustedPrice);
    }

    public float getFullPrice() {
        return mFullPrice;
    }

    public float getDiscount() {
        return mDiscount;
    }

    /**
     * The adjusted price is returned here; the undiscounted value is available only through
     * getFullPrice.
     */
    @Override
    public float getPrice() {
        return mAdjustedPrice;
    }

    @Override
    public String getStatus() {
        return mStatus;
    }
}
