/*
 * Registers this device with the server and removes registrations, producing Service records that
 * the rest of the app uses. Each registration builds an XML request body by string concatenation
 * and sends it through HttpRequestHelper. End-text listeners fill wrapper holders with response
 * fields, and those holders are checked before a Service is created. Implicit activation
 * identifies the device with generated credentials and may retry with a regenerated device id.
 * Explicit activation uses user credentials and optional social-login fields. Deauthorizing
 * deletes local catalogs, calls the unregister endpoint and deletes the service, then falls back
 * to implicit activation when no service is left active.
 */
package com.evsanor.pressreader.android.core;

import android.os.Bundle;
import android.sax.EndTextElementListener;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.catalog.BundleCatalog;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.samsung.SSOAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceAuthorizationManager {

    private static final String CLIENT_NAME = "My Phone";

    private DeviceAuthorizationManager() {
    }

    /**
     * Implicit activation with a null server URL and the configured service name.
     */
    public static Service authorize() throws HttpRequestHelper.InvalidResponseException {
        return authorize(null, GeneralInfo.getServiceName(), Service.ActivationTypes.Implicit);
    }

    /**
     * Perform a device activation against the specified or default server using
     * the given service name
     *
     * @return The activated service
     * @throws HttpRequestHelper.InvalidResponseException
     */
    public static Service authorize(String serverUrl, String registerServiceName, Service.ActivationTypes activationTypes
    ) throws HttpRequestHelper.InvalidResponseException {

        // Check if already activated for this service name
        Service result = Service.getImplicitService();
        // The name comparison ignores case, so a stored activation for "News" is reused for a
        // request for "news" without any network call.
        if (result != null && registerServiceName.equalsIgnoreCase(result.getName()))
            return result;

        HttpRequestHelper request = new HttpRequestHelper("register-device");

        // The listeners are anonymous classes, so they write into final holders; each holder stays
        // null unless the response contains that element.
        final NDWrapper<String> serviceName = new NDWrapper<String>();
        final NDWrapper<String> activationNumber = new NDWrapper<String>();
        final NDWrapper<String> activationId = new NDWrapper<String>();
        final NDWrapper<String> serviceUrl = new NDWrapper<String>();
        final NDWrapper<String> applicationUrl = new NDWrapper<String>();

        request.getResponseElement().getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                serviceName.value = body;
            }
        });

        request.getResponseElement().getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                activationNumber.value = body;
            }
        });

        request.getResponseElement().getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                activationId.value = body;
            }
        });

        request.getResponseElement().getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                serviceUrl.value = body;
            }
        });

        request.getResponseElement().getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                applicationUrl.value = body;
            }
        });

        // resent marks a pass that ended with response code 206 so the loop runs again; every
        // other outcome breaks out after that pass.
        boolean resent;
        int algorithm = GeneralInfo.DEVICE_ID_NONE;
        // The loop goes on only while the algorithm value returned by resetDeviceId stays below
        // DEVICE_ID_UDDI, which bounds the number of retries with regenerated ids.
        while (algorithm < GeneralInfo.DEVICE_ID_UDDI) {
            resent = false;

            final String clientName = CLIENT_NAME;
            // These values are read again on every pass, so a retry after resetDeviceId sends
            // whatever device state that call left behind.
            final String deviceUserName = GeneralInfo.getDeviceUserName();
            final String devicePassword = GeneralInfo.createDevicePassword();
            final String clientNumber = String.valueOf(GeneralInfo.getClientNumber());
            final String deviceId = GeneralInfo.getDeviceId();
            final int resendIssues = 0;
            // The service name, user name, password and device id are XML-encoded; the fixed
            // client name and the numbers are inserted as they are.
            final String requestBody = "<service-name>" +
                    XmlHelper.XmlEncode(registerServiceName) +
                    "</service-name>" +
                    "<authentication>" +
                    "<user-name>" +
                    XmlHelper.XmlEncode(deviceUserName) +
                    "</user-name>" +
                    "<user-password>" +
                    XmlHelper.XmlEncode(devicePassword) +
                    "</user-password>" +
                    "<client-number>" +
                    clientNumber +
                    "</client-number>" +
                    "<device-id>" +
                    XmlHelper.XmlEncode(deviceId) +
                    "</device-id>" +
                    "</authentication>" +
                    "<client-name>" +
                    clientName +
                    "</client-name>" +
                    "<resend-issues>" +
                    resendIssues +
                    "</resend-issues>";

            request.setRequestBody(requestBody);

            try {
                request.sendRequest(null, serverUrl);
            } catch (HttpRequestHelper.ResponseException re) {
                // 206 is the only response error code that triggers a retry; any other response
                // error is only logged and leaves resent false, which ends the loop.
                if (re.getResponseErrorCode() == 206) {
                    // Retry with a regenerated device id
                    algorithm = GeneralInfo.resetDeviceId(GApp.sInstance);
                    resent = true;
                } else re.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            if (!resent) break;
        }

        // If every attempt failed, the holders are still null and this throws
        // InvalidResponseException. The returned service name must match the requested one,
        // ignoring case. activation-id and baseapplication-url are optional and may reach
        // Service.create as null.
        if (serviceName.value == null || !serviceName.value.equalsIgnoreCase(registerServiceName) ||
                activationNumber.value == null || serviceUrl.value == null) {
            throw new HttpRequestHelper.InvalidResponseException();
        }


        // The service is stored under the requested name and the fixed client name, with the
        // device user name read again from GeneralInfo.
        result = Service.create(registerServiceName, CLIENT_NAME, serviceUrl.value,
                applicationUrl.value, GeneralInfo.getDeviceUserName(), activationNumber.value,
                activationTypes, activationId.value);

        result.setServerUrl(serverUrl);
        
        if (result != null)
            result.setActive();

        return result;
    }

    /**
     * Builds the authentication and client-name part of a universal-register body; the user name
     * is trimmed, so " bob " is sent as "bob". When SSOAccount is enabled and has an instance,
     * each bundle key becomes an extra element named after the key, holding the XML-encoded string
     * form of its value; for example, key token with value 42 gives <token>42</token>. Keys are
     * inserted as element names without encoding.
     */
    private static String createAuthenticationBlock(String userName, String password, String clientName) {
        StringBuilder requestBody = new StringBuilder(
                "<authentication>" +
                        "<user-name>" +
                        XmlHelper.XmlEncode(userName.trim()) +
                        "</user-name>" +
                        "<user-password>" +
                        XmlHelper.XmlEncode(password) +
                        "</user-password>" +
                        "<client-number>" +
                        GeneralInfo.getClientNumber() +
                        "</client-number>" +
                        "<device-username>" +
                        XmlHelper.XmlEncode(GeneralInfo.getDeviceUserName()) +
                        "</device-username>");

        Bundle bundle = null;
        if (SSOAccount.isEnabled() && SSOAccount.sInstance != null)
            bundle = SSOAccount.sInstance.createBundle();

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                requestBody.append(String.format("<%1$s>%2$s</%1$s>", key, XmlHelper.XmlEncode(String.format("%s", bundle.get(key)))));
            }
        }
        requestBody.append("</authentication>" +
                "<client-name>" +
                XmlHelper.XmlEncode(clientName) +
                "</client-name>");

        return requestBody.toString();
    }

    /**
     * Collects every service-name element of the response in order. An empty result is returned as
     * null rather than an empty list, so callers must check for null.
     */
    public static List<String> getAvailableServices(String serverUrl, String userName, String password, String clientName) throws Exception {
        StringBuilder requestBody = new StringBuilder(createAuthenticationBlock(userName, password, clientName));

        final int resendIssues = 0;
        requestBody.append("<resend-issues>").append(resendIssues).append("</resend-issues>");

        final List<String> services = new ArrayList<String>(1);

        HttpRequestHelper request = new HttpRequestHelper("universal-register");
        request.setAppendAuthInfo(false);
        request.setRequestBody(requestBody.toString());

        request.getResponseElement().getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                services.add(body);
            }
        });

        request.sendRequest(null, serverUrl);

        return services.isEmpty() ? null : services;
    }

    /**
     * Perform a registration against the default device server taking specified
     * user name and password into consideration
     *
     * @return The registered service
     * @throws HttpRequestHelper.ResponseException
     * @throws HttpRequestHelper.InvalidResponseException
     * @throws IOException
     */
    public static Service authorize(String serviceName, String userName, String password, String clientName)
            throws IOException, HttpRequestHelper.ResponseException, HttpRequestHelper.InvalidResponseException, Exception {
        return authorize(serviceName, userName, password, clientName, null);
    }

    public static Service authorize(String serviceName, String userName, String password, String clientName, String socialIdentifier)
            throws IOException, HttpRequestHelper.ResponseException, HttpRequestHelper.InvalidResponseException, Exception {
        return authorize(serviceName, userName, password, clientName, socialIdentifier, null, null);
    }

    /**
     * Explicit registration. When a service with this name is already explicitly activated, no
     * request is sent and the stored service is returned unchanged. Social-login elements are
     * added inside the authentication block only for non-null arguments, so the shorter overloads
     * send just the user name and password.
     */
    public static Service authorize(String serviceName, String userName, String password, String clientName, String socialIdentifier, String signature, String timeStamp)
            throws IOException, HttpRequestHelper.ResponseException, HttpRequestHelper.InvalidResponseException, Exception {

        Service result = Service.get(serviceName);
        if (result == null || !result.isExplicitlyActivated()) {

            String socialLoginStuff = "";

            if (socialIdentifier != null) {
                socialLoginStuff += "<social-identifier>" + XmlHelper.XmlEncode(socialIdentifier) + "</social-identifier>";
            }

            if (signature != null) {
                socialLoginStuff += "<signature>" + XmlHelper.XmlEncode(signature) + "</signature>";
            }

            if (timeStamp != null) {
                socialLoginStuff += "<signature-timestamp>" + XmlHelper.XmlEncode(timeStamp) + "</signature-timestamp>";
            }

            final int resendIssues = 0;
            String requestBody = "<service-name>" +
                    XmlHelper.XmlEncode(serviceName) +
                    "</service-name>" +
                    "<authentication>" +
                    "<user-name>" +
                    XmlHelper.XmlEncode(userName) +
                    "</user-name>" +
                    "<user-password>" +
                    XmlHelper.XmlEncode(password) +
                    "</user-password>" +
                    "<client-number>" +
                    GeneralInfo.getClientNumber() +
                    "</client-number>" +
                    socialLoginStuff +
                    "</authentication>" +
                    "<client-name>" +
                    XmlHelper.XmlEncode(clientName) +
                    "</client-name>" +
                    "<resend-issues>" +
                    resendIssues +
                    "</resend-issues>";

            final NDWrapper<String> activationNumber = new NDWrapper<String>();
            final NDWrapper<String> activationId = new NDWrapper<String>();
            final NDWrapper<String> serviceUrl = new NDWrapper<String>();
            final NDWrapper<String> applicationUrl = new NDWrapper<String>();

            HttpRequestHelper request = new HttpRequestHelper("universal-register");
            request.setAppendAuthInfo(false);
            request.setRequestBody(requestBody);

            request.getResponseElement().getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    activationNumber.value = body;
                }
            });

            request.getResponseElement().getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    activationId.value = body;
                }
            });

            request.getResponseElement().getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    serviceUrl.value = body;
                }
            });

            request.getResponseElement().getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    applicationUrl.value = body;
                }
            });

            // This uses the no-argument sendRequest, so no server URL is passed here.
            request.sendRequest();

            // Unlike the implicit path, the returned service name is not checked; only the
            // activation number and the service URL are required.
            if (activationNumber.value == null || serviceUrl.value == null)
                throw new HttpRequestHelper.InvalidResponseException();

            // The service is stored with the caller's user name and client name and marked
            // Explicit, so the check at the top skips later calls for this name.
            result = Service.create(serviceName, clientName, serviceUrl.value,
                    applicationUrl.value, userName, activationNumber.value,
                    Service.ActivationTypes.Explicit, activationId.value);


            if (result != null)
                result.setActive();

            // Copies the logon name from the account controller's status into the user settings
            // once activation has succeeded.
            GApp.sInstance.getUserSettings().setLogonName(GApp.sInstance.getAccountController().getAccountStatus().getLogonName());
        }

        return result;
    }

    /**
     * Perform a de-registration of the active service, delete all corresponding
     * local resources such as catalogs
     *
     * @throws Exception
     */
    public static void deauthorize() throws Exception {

        // Only the active service is deregistered here; any other stored services are left alone.
        Service s = Service.getActive();
        if (s != null)
            deauthorize(s);
        // If there is no service activation of any account - reauthorize
        if (Service.getActive() == null) {
            // If implicit activation throws, the stored logon name is not cleared.
            authorize();
            GApp.sInstance.getUserSettings().setLogonName(null);
        }

    }

    /**
     * Perform de-registration of a given service
     *
     * @param service The service to de-register
     * @throws Exception
     */
    public static void deauthorize(Service service) throws Exception {
        // Local data goes first: the service's catalog, plus its bundle catalog when smart edition
        // and bundle support are both on. The unregister request is sent before service.delete(),
        // so an exception from sendRequest leaves the service record in place after its catalogs
        // are already gone.
        Catalog.getCatalog(service).delete();
        AppConfigurationBase appConfig = GApp.sInstance.getAppConfiguration();
        if (appConfig.isSmartEdition() && appConfig.isBundlesSupport())
            BundleCatalog.get(service).delete();

        HttpRequestHelper request = new HttpRequestHelper("unregister");
        request.sendRequest();

        service.delete();
    }

    /**
     * Check if the currently active service is explicitly activated
     *
     * @return True if explicitly activated
     */
    public static boolean isAuthorized() {
        // Returns true only for an explicit activation; an implicit device activation counts as
        // not authorized.
        Service s = Service.getActive();
        return s != null && s.isExplicitlyActivated();
    }
}
