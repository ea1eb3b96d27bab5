// Stand-in for the Amazon In-App Purchasing SDK (v1), which no registry serves: a subscription's period.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {
    private Date mStartDate;
    private Date mEndDate;

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }
}
