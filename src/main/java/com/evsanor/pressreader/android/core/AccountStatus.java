/*
 * Holds the account data parsed from the server reply and derives trial and update answers from
 * it. Most members are plain getters and setters filled by AccountController. A few static methods
 * read values that AccountController wrote into the custom user settings instead of instance
 * fields: the read-issues flag, the free-trial-bundle flag and the trial end time. isFreeTrial
 * uses both the bundle list and the stored end time. isNewVersionAvailable compares version dates
 * through GeneralInfo.
 */
package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.catalog.BundleStatus;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AccountStatus {
    /**
     * The day is written with a single "d", so dates are formatted without a leading zero on
     * one-digit days.
     */
    public static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-d", Locale.getDefault());
    
    private String mSubscriptionPlan;
    private String mSubscriptionId;
    private int mSubscriptionStatus;
    private String mSponsorMessage;
    private ArrayList<BundleStatus> mAccountBundles;
    private int mRemainingFreeCredits;
    private float mAdditionalNewspaperPrice;
    private String mAdditionalNewspaperPriceFormatted;
    private String mAdditionalNewspaperPriceCurrency;
    private boolean mShowRemainingFreeCredits;
    private boolean mIsTrial;
    private boolean mIsFree;
    private boolean mHasReadIssues;
    private String mNewVersion;
    private String mDownloadUrl;
    private int mMessageSubjectCode;
    private int mMessageBodyCode;
    private Date mExpirationDate;
    private String mLogonName;
    private boolean mIsSponsored;
    /**
     * 86400000 ms per day, the divisor used in getFormattedTrialDays.
     */
    private long millisInDay = 1000 * 60 * 60 * 24;
    /**
     * A Boolean object rather than a primitive, so null can stand for "not reported by the
     * server".
     */
    private Boolean mIsRenewed;
    
    /**
     * Return the stored flag telling whether the user has read at least one issue
     * @return boolean
     */
    public static boolean getHasReadItems(){
        return GApp.sInstance.getUserSettings().getCustom().getBoolean("hasreadissues", false);
    }   
    
    /**
     * <p>Return the stored flag telling whether the last received bundle is a free trial bundle</p>
     * @return boolean
     */
    public static boolean getCachedIsFreeTrial(){
        return GApp.sInstance.getUserSettings().getCustom().getBoolean("is_free_trial_bundle", false);
    }
    
    /**
     * Protected, so instances are created inside this package or by subclasses, as
     * AccountController does.
     */
    protected AccountStatus()
    {
        
    }
    
    public String getSubscriptionPlan()
    {
        return mSubscriptionPlan;
    }
    
    public String getSubscriptionId()
    {
        return mSubscriptionId;
    }
    
    public int getSubscriptionStatus()
    {
        return mSubscriptionStatus;
    }
    
    public int getRemainigCredits()
    {
        return mRemainingFreeCredits;
    }
    
    public float getAdditionalNewspaperPrice()
    {
        return mAdditionalNewspaperPrice;
    }
    
    
    public String getAdditionalNewspaperPriceFormatted()
    {
        return mAdditionalNewspaperPriceFormatted;
    }
    
    
    public String getAdditionalNewspaperPriceCurrency()
    {
        return mAdditionalNewspaperPriceCurrency;
    }
    
    public boolean getShowRemainingFreeCredits()
    {
        return mShowRemainingFreeCredits;
    }

    public boolean isTrial()
    {
        return mIsTrial;
    }
    
    public void setIsTrial(boolean value)
    {
        mIsTrial = value;
    }
    
    public void setIsFree(boolean value)
    {
        mIsFree = value;
    }
    
    public boolean isFree()
    {
        return mIsFree;
    }
    
    public void setSubscriptionPlan(String value)
    {
        mSubscriptionPlan = value;
    }
    
    public void setSubscriptionId(String value)
    {
        mSubscriptionId = value;
    }
    
    public void setSubscriptionStatus(int value)
    {
        mSubscriptionStatus = value;
    }
    
    public ArrayList<BundleStatus> getAccountBundles()
    {
        return mAccountBundles;
    }
    
    public void setAccountBundles(ArrayList<BundleStatus> value)
    {
        mAccountBundles= value;
    }
    
    public void setRemainingFreeCredits(int value)
    {
        mRemainingFreeCredits = value;
    }
    
    public void setAdditionalNewspaperPrice(float value)
    {
        mAdditionalNewspaperPrice = value;
    }
    
    public void setAdditionalNewspaperPriceFormatted(String value)
    {
        mAdditionalNewspaperPriceFormatted = value;
    }
    
    public void setAdditionalNewspaperPriceCurrency(String value)
    {
        mAdditionalNewspaperPriceCurrency = value;
    }
    
    public void setShowRemainingFreeCredits(boolean value)
    {
        mShowRemainingFreeCredits = value;
    }

    public void setIsRenewed(Boolean mIsRenewed)
    {
        this.mIsRenewed = mIsRenewed;
    }

    public void setUpdateNewVersion(String newVersion)
    {
        mNewVersion = newVersion;
    }

    public void setUpdateDownloadUrl(String downloadUrl)
    {
        mDownloadUrl = downloadUrl;
    }

    public void setMessageBodyCode(int bodyCode){
        mMessageBodyCode = bodyCode;
    }
    
    public void setMessageSubjectCode(int subjectCode){
        mMessageSubjectCode = subjectCode;
    }
    
    public String getUpdateNewVersion()
    {
        return mNewVersion;
    }

    public String getDownloadUrl()
    {
        return mDownloadUrl;
    }

    public  int getMessageBodyCode() {
        return mMessageBodyCode;
    }
    
    public int getMessageSubjectCode() {
        return mMessageSubjectCode;
    }
    
    public Boolean isRenewed()
    {
        return mIsRenewed;
    }
    
    public void setHasReaadIssues(boolean hasReadIssues){
        mHasReadIssues = hasReadIssues;
    }
    
    public boolean getHasReadIssues(){
        return mHasReadIssues;
    }
    
    public Date getExpirationDate(){
        return mExpirationDate;
    }
    public void setExpirationDate(Date value){
        mExpirationDate = value;
    }
    
    public String getLogonName(){
        return mLogonName;
    }
    
    public void setLogonName(String logonName){
        mLogonName = logonName;
    }
    
    /**
     * Returns whole days until the expiration date, truncated toward zero. For example, 36 hours
     * left gives 1, and an expiration 36 hours in the past gives -1. If no expiration date is set,
     * Calendar.setTime(null) throws, and the empty catch turns that into a null result.
     */
    public Long getFormattedTrialDays(){
        
        Long daysRemains = null;
        
        try
        {
            final Date today = new Date();
            final Calendar date = Calendar.getInstance();
            date.setTime(today);
            
            final Calendar d2 = Calendar.getInstance();
            d2.setTime(mExpirationDate);
            daysRemains = ( d2.getTimeInMillis() - date.getTimeInMillis() ) / millisInDay;
            
        }
        catch(Exception e){}
        
        return daysRemains;
    }
    /**
     * True only when at least one bundle is flagged as a free trial and the stored trial end time
     * is still later than now.
     */
    public boolean isFreeTrial(){
    	boolean mIsFreeTrial = false;
    	if(mAccountBundles != null){
    		for(BundleStatus b : mAccountBundles){
	        	if(b.isFreeTrialBundle() && (getTrialEndDate().getTime() > System.currentTimeMillis())){
	        		mIsFreeTrial = true;
	        		break;
	        	}
    		}
    	}
        return mIsFreeTrial;
    }
    
    /**
     * <p>Return the stored trial end date, or null if none is stored</p>
     * @return Date
     */
    public static Date getTrialEndDate() {
    	long lFinalDate = GApp.
    						sInstance.
    						getUserSettings().
    						getCustom().getLong("finaldate", -1);
    	// -1 is the default passed to getLong above, so it marks that no end time has been stored.
    	if (lFinalDate != -1) {
    		Date finalDate = new Date(lFinalDate);
    		return finalDate;
    	}
    	else {
    		return null;
    	}
    }
    
    public void setIsSponsored(boolean value)
    {
        mIsSponsored = value;
    }
    
    public boolean isSponsored()
    {
        return mIsSponsored;
    }
    
    /**
     * Requires a version string, a download URL and message codes other than -1. Even then it
     * answers true only when the new version's date is strictly later than the installed version's
     * date.
     */
    public boolean isNewVersionAvailable()
    {
        boolean isAppNewVersionAvailable =  mNewVersion != null &&
                                            mDownloadUrl != null &&
                                            mMessageSubjectCode != -1 &&
                                            mMessageBodyCode != -1;

        if(isAppNewVersionAvailable)
        {
            final Date dateCurrentVersion = GeneralInfo.getAppVersionDate(GeneralInfo.getAppVersion());
            final Date dateNewVersion = GeneralInfo.getAppVersionDate(mNewVersion);
            if(dateCurrentVersion != null && dateNewVersion != null)
            {
                // Equal dates, or a new version dated earlier, fall through to the final return
                // false.
                if(dateNewVersion.compareTo(dateCurrentVersion) > 0)
                {
                   return true;
                }
            }
            else{
                return false;
            }
            
        }
        
        return false;
    }

}
