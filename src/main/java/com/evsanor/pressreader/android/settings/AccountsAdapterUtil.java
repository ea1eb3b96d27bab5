/*
 * Builds the rows of the accounts screen and acts on clicks; both the list adapter and the
 * preference fragment use it. Positions below the service count are the cached services. Positions
 * at or past that count are action rows whose meaning depends on authorization and app
 * configuration. updateAll reloads the service snapshot and notifies the listener, which is how a
 * finished deauthorization makes the owning view rebuild. getCount, bindItem and onListItemClick
 * must agree on this row layout, so a change in one needs matching changes in the others.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.evsanor.pressreader.android.Authorization;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.samsung.SSOAccount;
import com.evsanor.pressreader.android.samsung.SSORegistrationActivity;

public class AccountsAdapterUtil {

    protected final Activity activity;
    /**
     * Snapshot of Service.getServices() taken by updateAll. Row positions index into it, so it can
     * be stale until the next updateAll.
     */
    protected Object[] mServices;
    /**
     * For an authorized user, this flag adds a promo-code row at position mServices.length, ahead
     * of the subscription row.
     */
    protected boolean mSpecialItem = false;
    /**
     * Assigned by the owning view after construction. While it is null, updateAll only refreshes
     * the array.
     */
    public Listener listener;

    public AccountsAdapterUtil(Activity activity){
        this.activity = activity;
        // Runs before any listener can be assigned, so the first load notifies nobody.
        updateAll();
    }

    public AccountsAdapterUtil(Activity activity, boolean showSpecialItem ){
        this.activity = activity;
        mSpecialItem = showSpecialItem;
        updateAll();
    }

    /**
     * Authorized users get one row per service, plus the promo row if requested. They also get a
     * subscription row when the app is paid, registration is not hidden, subscription updates are
     * enabled, and either registration is not web-based or the web URL is non-empty. Unauthorized
     * users get the services plus an authorize row and a register row; the register row is dropped
     * when registration is hidden. Example: 2 services, unauthorized, register hidden gives 2 + 2
     * - 1 = 3.
     */
    public int getCount() {
        AppConfigurationBase configuration = GApp.sInstance.getAppConfiguration();
        int count =0;
        if(Service.isUserAuthorized()){
            count = mServices.length;

            String url = configuration.getUpdateSubscriptionWebUrl();
            if (!configuration.isFreeApp() && !configuration.isHideRegister() &&
                    (!configuration.isWebRegistration() || !url.equals("")) && configuration.isEnableUpdateSubscription()) {
                count++;
            }
            if (mSpecialItem) {
                count++;
            }

        } else {
            count = mServices.length + 2;
            if (configuration.isHideRegister()) {
                --count;
            }
        }
        return  count;
    }

    public void updateAll(){
        // The snapshot is replaced wholesale, so any count or position computed before this call
        // may no longer match.
        mServices = Service.getServices().toArray();
        if (listener != null) {
            listener .onUpdateData();
		}
    }

    /**
     * Fills a SettingsItem for one row: the promo row, an action row or a service row. Fields not
     * set in a branch keep the values SettingsItem is constructed with.
     */
    public SettingsItem bindItem(int position) {
        SettingsItem settingsItem = new SettingsItem();
        settingsItem.position = position;
        int sizeServices = mServices.length;

        GApp app = GApp.sInstance;

        // Tested before the general position >= sizeServices branch. For an authorized user with
        // the promo row, position sizeServices is the promo row and the subscription row moves to
        // sizeServices + 1.
        if(position == sizeServices && mSpecialItem && Service.isUserAuthorized()){
            settingsItem.title = app.getString(R.string.bundle_promo_codes);
            settingsItem.summarry = app.getString(R.string.bundle_promo_code_hint);
            // The intent is kept as the row's tag. Because it is not a Service, a click on this
            // row takes the non-service branch of onListItemClick.
            Intent intent = GApp.sInstance.getPageController().getBundlePromoCodeActivity(false);
            intent.putExtra("selectPromoCode", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingsItem.tag = intent;
        } else if (position >= sizeServices){
            boolean isAuthorized = Service.isUserAuthorized();
            if(isAuthorized) {
                boolean bundles = app.getAppConfiguration().isBundlesSupport();
                settingsItem.title = app
                        .getString(bundles ? R.string.pref_subscriptions : R.string.subscription_my_account);
                settingsItem.summarry = app
                        .getString(bundles ? R.string.pref_subscriptions_summary : R.string.subscription_edit);
            } else {
                settingsItem.title = app.getString(
                        position == sizeServices ? R.string.menu_authorize : R.string.btn_register);
                settingsItem.summarry = app.getString(
                        position == sizeServices ? R.string.menu_authorize_summary : R.string.menu_register_summary);

                // In Smart Edition, an unauthorized user's action rows are enabled only when an
                // active service exists and was implicitly activated. onListItemClick ignores
                // disabled rows in that edition.
                if (GeneralInfo.isSmartEdition()) {
                    settingsItem.enabled = Service.getActive() != null
                            && Service.getActive().isImplicitlyActivated();
                }
            }
            // A null tag sends clicks on this row to the position-based branch of onListItemClick.
            settingsItem.tag = null;
        } else {
            // Service rows show the app name with the user name as summary. The row is enabled
            // only for explicitly activated services; in Smart Edition the title's enabled state
            // matches.
            Service serv = (Service)mServices[position];
            settingsItem.title = GApp.sInstance.getAppConfiguration().getAppName();
            settingsItem.summarry = serv.getUserName();
            settingsItem.tag = serv;
            settingsItem.enabled = serv.isExplicitlyActivated();
            if (GeneralInfo.isSmartEdition()) {
                settingsItem.enabledTitle = settingsItem.enabled;
            }
        }
        return settingsItem;
    }

    /**
     * Dispatches a click by tag type. A Service tag offers deauthorization, but nothing happens if
     * the activity is finishing, the service was implicitly activated or SSO is enabled. Any other
     * tag, including null, is treated as an action row and handled by position.
     */
    public void onListItemClick(int position, Object tag, boolean isEnabled){
        if(tag != null && tag instanceof Service){
            // A shared guard, so only the first press on either dialog button takes effect.
            final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
            final Service service = (Service)tag;
            if(!activity.isFinishing() && !service.isImplicitlyActivated() && !SSOAccount.isEnabled() ) {
                new AlertDialog.Builder(activity)
                        .setTitle( GApp.sInstance.getAppConfiguration().getAppName() )
                        .setMessage(service.getUserName())
                        .setPositiveButton(R.string.menu_deauthorize, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                if(!flag.value){
                                    flag.value = true;
                                    dialog.dismiss();
                                    // Deauthorization starts only when NetworkConnectionChecker
                                    // reports a positive result.
                                    new NetworkConnectionChecker(activity)
                                            .setPositiveResult(new BaseChecker.OnPositiveResult() {
                                                public void onPositiveResult() {
                                                    if(!activity.isFinishing()){
                                                        // The progress dialog is captured by the task so
                                                        // onPostExecute can close it when the background
                                                        // work ends.
                                                        final AlertDialog dlg = ProgressDialog.show(activity, "", GApp.sInstance.getText(R.string.dlg_processing));
                                                        new AsyncTask<Void, Void, Void>(){
                                                            @Override
                                                            protected Void doInBackground(Void... params) {
                                                                // Both this call and deauthorize run on the
                                                                // background thread. Exceptions from deauthorize are
                                                                // printed and swallowed, and the list is reloaded
                                                                // either way.
                                                                service.setActive();
                                                                try {
                                                                    DeviceAuthorizationManager.deauthorize();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                return null;
                                                            }

                                                            @Override
                                                            protected void onPostExecute(Void result) {
                                                                // If the activity finished while the task ran,
                                                                // neither the reload nor the dismiss happens.
                                                                if(!activity.isFinishing()) {
                                                                    // Notifies the listener, which makes the adapter or
                                                                    // fragment rebuild its rows from the new service
                                                                    // list.
                                                                    updateAll();
                                                                    if(dlg != null && dlg.isShowing() ){
                                                                        dlg.dismiss();
                                                                    }
                                                                }
                                                            }
                                                        }.execute((Void)null);
                                                    }
                                                }
                                            })
                                            .check();

                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                if(!activity.isFinishing()){	            		
                                    if(!flag.value){
                                        flag.value = true;
                                        dialog.dismiss();
                                    }
                                }
                            }
                        }).show();
            }
        } else {
            // In Smart Edition a disabled action row does nothing; in other editions isEnabled is
            // not consulted.
            if (!GeneralInfo.isSmartEdition() || isEnabled) {
                // For an authorized user, opens the bundle promo list when bundles are supported,
                // otherwise the subscription status for the active service's id.
                if (Service.isUserAuthorized()) {
                    if( GApp.sInstance.getAppConfiguration().isBundlesSupport()){
                        activity.startActivity(GApp.sInstance.getPageController().getBundlePromoList(false));
                    } else {
                        Intent intent = GApp.sInstance.getPageController().getSubscriptionStatus();
                        intent.putExtra("selectedServiceId", Service.getActive().getId());
                        activity.startActivity(intent);
                    }
                } else if (!Service.getActive().isExplicitlyActivated()) {
                    if (position == Service.getServices().size() + 1
                            && !GApp.sInstance.getAppConfiguration().isHideRegister()) {
                        // Passes on the selectPromoCode extra of the activity's own launching
                        // intent, or false if that extra is absent.
                        Authorization.register(activity, activity.getIntent().getBooleanExtra("selectPromoCode", false));
                    } else {
                        if (SSOAccount.isEnabled()) {
                            activity.startActivity( SSORegistrationActivity
                                    .create(SSORegistrationActivity.StateEnum.partner, true, true));
                        } else {
                            activity.startActivity(GApp.sInstance.getPageController().getAuthorization(true));
                        }
                    }
                }
            }
        }

    }

    /**
     * Callback fired by updateAll after the service snapshot is replaced.
     */
    public interface Listener{
        void onUpdateData();
    }
}
