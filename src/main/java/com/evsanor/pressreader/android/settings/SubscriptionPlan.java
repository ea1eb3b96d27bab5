/*
 * Fetches the list of subscription plans from the server and keeps each plan's fields as strings.
 * getList attaches android.sax listeners to the response element. Each subscription start creates
 * a plan in a shared holder, and each child element's end text is copied into that current plan,
 * so child values always land in the most recently started plan. The collected list is then sorted
 * with print plans last. Plans travel between components as a Parcelable that carries only id,
 * name, price and additional-issue price.
 */
package com.evsanor.pressreader.android.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.model.Extensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;

public class SubscriptionPlan implements Parcelable {

    private String mId;
    private String mName;
    private String mPrice;
    private String mAdditionalIssuesPrice;
    private String mArchivedIssuesPrice;
    private String mIssueBalance;
    private String mOffineStorageDays;
    private String mAlerts;
    private String mBackIssues;
    private String mAutoDownloads;
    private String mReadingMap;
    private boolean mIsPrintSubscription;

    /**
     * Static and shared by all callers. It is reset to zero at the start of every getList call and
     * is raised once for each plan in that response that has an is-print-subscription element
     * while print subscriptions are enabled.
     */
    public static int sPrintSubscriptionCount;

    private SubscriptionPlan() {

    }

    /**
     * Returns the plans sorted with print plans last. If the request throws, the exception is
     * printed and the plans built before the failure are returned, which may be an empty list.
     */
    public static List<SubscriptionPlan> getList() {
        final List<SubscriptionPlan> result = new ArrayList<SubscriptionPlan>();

        HttpRequestHelper helper = new HttpRequestHelper("get-subscriptions-list");
        // Mutable holder for the plan being filled. The anonymous listeners can only capture final
        // locals, so they all share this wrapper instead of a plain variable.
        final NDWrapper<SubscriptionPlan> plan = new NDWrapper<SubscriptionPlan>();

        Element newspaperElm = helper.getResponseElement().getChild("subscription");

        newspaperElm.setStartElementListener(new StartElementListener() {
            public void start(Attributes a) {
                // A plan joins the result as soon as its element starts, so the child listeners
                // below fill in an object that is already in the list.
                plan.value = new SubscriptionPlan();
                result.add(plan.value);
            }
        });
        newspaperElm.getChild("product-id").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                plan.value.mId = bodyId;
            }
        });
        newspaperElm.getChild("price").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                plan.value.mPrice = bodyId;
            }
        });
        newspaperElm.getChild("additional-issue-price").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                plan.value.mAdditionalIssuesPrice = bodyId;
            }
        });
        newspaperElm.getChild("archive-issue-price").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                plan.value.mArchivedIssuesPrice = bodyId;
            }
        });
        newspaperElm.getChild("issue-balance").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                plan.value.mIssueBalance = bodyId;
            }
        });
        newspaperElm.getChild("subscription-name").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                plan.value.mName = bodyId;
            }
        });
        newspaperElm.getChild("offline-storage-days").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                plan.value.mOffineStorageDays = bodyId;
            }
        });
        newspaperElm.getChild("max-monitoring-alerts").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                plan.value.mAlerts = bodyId;
            }
        });
        newspaperElm.getChild("back-issues").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                plan.value.mBackIssues = bodyId;
            }
        });
        newspaperElm.getChild("max-auto-downloads").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                plan.value.mAutoDownloads = bodyId;
            }
        });
        newspaperElm.getChild("reading-map-option").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                plan.value.mReadingMap = bodyId;
            }
        });
        // Decides whether the current plan survives. With print subscriptions disabled in the app
        // configuration, the plan is removed from the result. Otherwise the flag is set only for
        // the exact text "1" and the counter is raised. A plan without this element is kept either
        // way, with the flag left false.
        newspaperElm.getChild("is-print-subscription").setEndTextElementListener(new EndTextElementListener() {
            public void end(String bodyId) {
                if (GApp.sInstance.getAppConfiguration().isEnablePrintSubscriptions()) {
                    plan.value.mIsPrintSubscription = "1".equals(bodyId);
                    sPrintSubscriptionCount++;
                } else {
                    result.remove(plan.value);
                }
            }
        });

        try {
            // The counter is reset just before sending, so it counts only this response.
            sPrintSubscriptionCount = 0;
            helper.sendRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sortSubscriptions(result);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getIssueBalance() {
        return mIssueBalance;
    }

    public String getAdditionalIssuesPrice() {
        return mAdditionalIssuesPrice;
    }

    public String getArchivedIssuesPrice() {
        return mArchivedIssuesPrice;
    }

    public String getOffineStorageDays() {
        return mOffineStorageDays;
    }

    public String getAlerts() {
        return mAlerts;
    }

    public String getBackIssues() {
        return mBackIssues;
    }

    public String getAutoDownloads() {
        return mAutoDownloads;
    }

    public String getReadingMap() {
        return mReadingMap;
    }

    public boolean isPrintSubscription() {
        return mIsPrintSubscription;
    }

    /**
     * A plan counts as free when its price, stripped of everything but digits and dots, parses to
     * zero. Example: "$0.00" becomes "0.00" and returns true, while "€4.99" becomes "4.99" and
     * returns false. The fallback passed in is -1.0, which is not zero.
     */
    public boolean isFreeSubscription() {
        final String priceStr = mPrice.replaceAll("[^\\d.]+", "");

        double price = Extensions.tryParse(priceStr, -1.0);
        if (price == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static int getsPrintSubscriptionCount() {
        return sPrintSubscriptionCount;
    }

    private static List<SubscriptionPlan> sortSubscriptions(List<SubscriptionPlan> allSubscriptions) {
        Collections.sort(allSubscriptions, sComparator);
        return allSubscriptions;
    }

    /**
     * Puts non-print plans before print plans and treats plans of the same kind as equal. Because
     * Collections.sort is stable, plans of one kind keep their response order. Example: [print A,
     * digital B, print C] sorts to [B, A, C].
     */
    private static Comparator<SubscriptionPlan> sComparator = new Comparator<SubscriptionPlan>() {

        @Override
        public int compare(SubscriptionPlan lhs, SubscriptionPlan rhs) {
            boolean lhsIsPrintSubscription = lhs.isPrintSubscription();
            boolean rhsIsPrintSubscription = rhs.isPrintSubscription();
            return lhsIsPrintSubscription == rhsIsPrintSubscription ? 0 : lhsIsPrintSubscription ? 1 : -1;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only id, name, price and additional-issue price. The Parcel constructor must read
     * them back in this same order, and every other field of a restored plan keeps its default.
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(mId);
        p.writeString(mName);
        p.writeString(mPrice);
        p.writeString(mAdditionalIssuesPrice);
    }

    public static final Creator<SubscriptionPlan> CREATOR = new Creator<SubscriptionPlan>() {

        @Override
        public SubscriptionPlan[] newArray(int size) {
            return new SubscriptionPlan[size];
        }

        @Override
        public SubscriptionPlan createFromParcel(Parcel in) {
            return new SubscriptionPlan(in);
        }
    };

    private SubscriptionPlan(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mPrice = in.readString();
        mAdditionalIssuesPrice = in.readString();
    }
}
