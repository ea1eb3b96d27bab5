/*
 * Turns commands sent from a dialog's web page into app actions. Pages are drawn by the listener,
 * not by this class. onCallInvoked parses a "call?" URL and posts the "cmd" value and its other
 * parameters through the shared handler to handleWebViewRequest. That method either starts an
 * activity, loads another page through the listener, or runs one of two background tasks. The task
 * fields hold running work until release cancels it. forceIgnoreCloseDialog, set when
 * loadPage(String) shows the 24-hour trial page, stops closeDialog commands from closing that
 * page.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.AccountStatus;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.net.SocketException;
import java.util.Hashtable;

public class WebViewDialogController {

    public boolean redirectToExternalBrowser;
    /**
     * When false, closeDialog commands are dropped completely, so the dialog is neither cancelled
     * nor hidden.
     */
    public boolean canHandleCloseDialog = true;
    private final Activity activity;
    private WebViewDialogControllerListener listener;
    /**
     * Both task fields are null when no task of that kind is running; release and the check task's
     * onPostExecute set them back to null.
     */
    private AsyncTask<Void, Void, Integer> asyncTaskCheckTrial;
    private AsyncTask<Void, Void, Integer> asyncTaskActivateTrial;
    /**
     * Cleared on every loadPage(String) and set again only for the trial-24 page; loadPage(int)
     * leaves it as it was.
     */
    private boolean forceIgnoreCloseDialog;

    public WebViewDialogController(Activity activity) {
        this.activity = activity;
    }

    public void setListener(WebViewDialogControllerListener listener) {
        this.listener = listener;
    }

    /**
     * Only URLs containing "call?" are acted on. Parameters are parsed on the calling thread, but
     * the command runs later on the handler's thread. Removing "cmd" leaves just the command's
     * arguments in the map.
     */
    public void onCallInvoked(String url) {
        if (url.contains("call?")) {
            final Hashtable<String, String> params = FileUtil.getUrlParams(url);
            HandlerHolder.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    handleWebViewRequest(params.remove("cmd"), params);
                }
            });
        }

    }

    public void release() {
        if (asyncTaskCheckTrial != null) {
            asyncTaskCheckTrial.cancel(true);
            asyncTaskCheckTrial = null;
        }

        if (asyncTaskActivateTrial != null) {
            asyncTaskActivateTrial.cancel(true);
            asyncTaskActivateTrial = null;
        }
    }

    /**
     * A null or empty command does nothing, not even hide. Unknown commands match no branch but
     * still hide the dialog. Trial activation and learnMore keep the dialog up, because the
     * activation task hides it only on success and learnMore loads a new page.
     */
    private void handleWebViewRequest(String cmd, Hashtable<String, String> params) {
        if (null == cmd || cmd.length() == 0) {
            return;
        }

        boolean needHide = true;

        if (cmd.equalsIgnoreCase("activateFreeTrial") || cmd.equalsIgnoreCase("continueFreeTrial")) {
            onActivateFreeTrial();

            needHide = false;
        } else if (cmd.equalsIgnoreCase("authorize")) {
            onAuthorize();
        } else if (cmd.equalsIgnoreCase("learnMore")) {
            onLearnMore();

            needHide = false;
        } else if (cmd.equalsIgnoreCase("remindMe")) {
            onRemindMe();
        } else if (cmd.equalsIgnoreCase("register")) {
            onRegister();
        } else if (cmd.equalsIgnoreCase("closeDialog")) {
            // Returning here also skips the hide below, so a blocked closeDialog leaves the dialog
            // on screen.
            if (!canHandleCloseDialog || forceIgnoreCloseDialog) {
                return;
            }

            if (listener != null) {
                listener.cancelDialog();
            }
        } else if (cmd.equalsIgnoreCase("ok")) {
            onGotoLocalStore();
        }

        if (needHide) {
            hide();
        }
    }

    private void hide() {
        if (listener != null) {
            listener.hide();
        }
    }

    public void startCheck() {
        Service activeService = Service.getActive();
        // -100 is the default returned when no check result is stored.
        int lastValue = ResourceUrl.DIALOGS.getLastCheckFreeTrial(-100);
        // The offline page is shown only when all three hold: no network, a stored result that is
        // missing, 1 or 2, and no active service or an implicitly activated one. For example,
        // offline with a stored value of 3 still runs the network check.
        if (!NetworkConnectionChecker.isNetworkAvailable()
                && (lastValue == -100 || lastValue == 1 || lastValue == 2)
                && (activeService == null || activeService.isImplicitlyActivated())) {


            // A downloaded offline document wins over the bundled raw page.
            if (ResourceUrl.DIALOGS.getStartDocumentOffline().exists()) {
                this.loadPage(ResourceUrl.DIALOGS.getStartDocumentOffline().getAbsolutePath());
            } else {
                this.loadPage(R.raw.alert_offline);
            }
        } else {
            executeCheckFreeTrial();
        }
    }

    public void loadPage(String page) {
        forceIgnoreCloseDialog = false;
        if (page != null && page.length() != 0) {
            if (ResourceUrl.DIALOGS.getTrial24Dialog().getAbsolutePath().equals(page)) {
                forceIgnoreCloseDialog = true;
            }
        }

        if (listener != null) {
            listener.loadPage(page);
        }
    }

    public void loadPage(int resourceId) {
        if (listener != null) {
            listener.loadPage(resourceId);
        }

    }

    private void executeCheckFreeTrial() {
        if (asyncTaskCheckTrial != null) {
            // cancel(false) lets the old request finish, but AsyncTask then skips its
            // onPostExecute, so only the newest task updates the page.
            asyncTaskCheckTrial.cancel(false);
        }

        if (listener != null) {
            listener.startProgress(true);
        }

        asyncTaskCheckTrial = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... arg0) {
                Integer trialStatus;
                try {
                    // Any Throwable, not only I/O errors, becomes -1, so a failed check behaves
                    // like a non-positive result.
                    trialStatus = PRRequests.checkFreeTrialDialog();
                } catch (Throwable e) {
                    e.printStackTrace();
                    trialStatus = -1;
                }

                return trialStatus;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (listener != null) {
                    listener.startProgress(false);
                }

                asyncTaskCheckTrial = null;

                // Only a positive status chooses a page: for example, 2 loads the start document
                // for 2, while 0 or -1 leaves the current page showing.
                if (result != null && result > 0) {
                    WebViewDialogController.this.loadPage(ResourceUrl.DIALOGS.getStartDocument(result).getAbsolutePath());
                }
            }

        };
        asyncTaskCheckTrial.execute();
    }

    private void onGotoLocalStore() {
        activity.startActivity(GApp.sInstance.getPageController().getLocalStore());
        // The current activity is closed once the store activity has been started.
        activity.finish();
    }

    private void onRemindMe() {
        GApp.sInstance.getTrialController().setRemindTrialOnNetworkChanged(true, false);
        // The activity is closed only for accounts not cached as free trial; otherwise the
        // dispatcher just hides the dialog.
        if (!AccountStatus.getCachedIsFreeTrial()) {
            activity.finish();
        }
    }

    private void onLearnMore() {
        // Online with no downloaded learn-more page nothing is loaded; offline falls back to the
        // bundled raw page.
        if (NetworkConnectionChecker.isNetworkAvailable()) {
            if (ResourceUrl.DIALOGS.getLearnMoreOnline().exists()) {
                this.loadPage(ResourceUrl.DIALOGS.getLearnMoreOnline().getAbsolutePath());
            }
        } else {
            if (ResourceUrl.DIALOGS.getLearnMoreOffline().exists()) {
                this.loadPage(ResourceUrl.DIALOGS.getLearnMoreOffline().getAbsolutePath());
            } else {
                this.loadPage(R.raw.alert_learn_more_offline);
            }
        }
    }

    private void onAuthorize() {
        activity.startActivity(GApp.sInstance.getPageController().getAuthorization());
    }

    private void onRegister() {
        GApp.sInstance.getAnalyticsTracker().pageView("/trial/special_offer/join");
        Intent registration = GApp.sInstance.getPageController().getRegistrationIntent();
        // The extra tells the registration screen to apply the discount promo code.
        registration.putExtra("apply_discount_promocode", true);
        activity.startActivity(registration);
    }

    private void onActivateFreeTrial() {
        if (asyncTaskActivateTrial != null) {
            // A running activation is cancelled with interruption before a new one starts.
            asyncTaskActivateTrial.cancel(true);
            asyncTaskActivateTrial = null;
        }

        if (listener != null) {
            listener.startProgress(true);
        }

        asyncTaskActivateTrial = new AsyncTask<Void, Void, Integer>() {
            private String errorMessage;

            @Override
            protected Integer doInBackground(Void... params) {
                // Status codes: 0 means the trial was activated and the account status re-read, -2
                // means a socket error, and -1 means any other exception.
                int trialStatus = -1;
                try {
                    PRRequests.activateFreeTrial();
                    GApp.sInstance.getAccountController().getAccountStatus();
                    trialStatus = 0;
                } catch (SocketException e) {
                    e.printStackTrace();
                    // errorMessage belongs to this task instance, so a newer task cannot overwrite
                    // the message shown for this one.
                    errorMessage = e.getMessage();
                    trialStatus = -2;
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                    trialStatus = -1;
                }

                return trialStatus;
            }

            @Override
            protected void onPostExecute(Integer trialStatus) {

                if (listener != null) {
                    listener.startProgress(false);
                }

                // Success hides the dialog, a socket error lets the listener re-check the network,
                // and other failures show a toast with the exception message or "Error" when it
                // has none.
                if (trialStatus == 0) {
                    hide();
                } else if (trialStatus == -2) {
                    if (listener != null) {
                        listener.checkNetworkState();
                    }
                } else {
                    Toast.makeText(GApp.sInstance,
                            (null == errorMessage || errorMessage.length() == 0) ? "Error" : errorMessage,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        asyncTaskActivateTrial.execute();
    }

    /**
     * Implemented by the screen hosting the dialog's web view: it draws pages, shows progress and
     * closes or hides the dialog.
     */
    public interface WebViewDialogControllerListener {
        public void startProgress(boolean show);

        public void cancelDialog();

        public void hide();

        public void loadPage(String page);

        public void loadPage(int resourceId);

        public void checkNetworkState();
    }

}
