/*
 * A plain record of a bundle id, the user's bundle id, and issue start and end strings, plus a
 * static filter that selects the records matching both ids.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.ArrayList;

public class BundleStatus
{
  private String mBundleId;
  private String mUserBundleId;
  /**
   * The issue dates are kept exactly as the strings passed in; nothing here parses them.
   */
  private String mIssueStarDate;
  private String mIssueEndDate;

  public BundleStatus(String pBundleId, String pUserBundleId, 
      String pIssueStarDate, String pIssueEndDate, 
      boolean pIsFreeTrialBundle) {
    mBundleId = pBundleId;
    mUserBundleId = pUserBundleId;
    mIssueStarDate = pIssueStarDate;
    mIssueEndDate = pIssueEndDate;
  }

  public BundleStatus(String pBundleId, String pUserBundleId, 
      String pIssueStarDate, String pIssueEndDate) {
    this(pBundleId, pUserBundleId, pIssueStarDate, pIssueEndDate, false);
  }


  public String getBundleId() {
    return mBundleId;
  }

  public String getUserBundleId() {
    return mUserBundleId;
  }

  public String getIssueStarDate() {
    return mIssueStarDate;
  }

  public String getIssueEndDate() {
    return mIssueEndDate;
  }
  
  /**
   * Returns a new list of the statuses whose bundle id and user bundle id both equal the
   * arguments, keeping their input order. It returns an empty list when nothing matches, and the
   * input list is not changed.
   */
  public static ArrayList<BundleStatus> find(ArrayList<BundleStatus> statuses, String bundleId, String userBundleId) {
    ArrayList<BundleStatus> filteredStatuses = new ArrayList<BundleStatus>();

    for (BundleStatus status : statuses) {
      if(status.getBundleId().equals(bundleId)) {
        if(status.getUserBundleId().equals(userBundleId)) {
          filteredStatuses.add(status);
        }
      }
    }

    return filteredStatuses;
  }

  public boolean isFreeTrialBundle() {
      return false;
  }

}
