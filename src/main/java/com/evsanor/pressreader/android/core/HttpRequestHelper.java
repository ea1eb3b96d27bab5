/*
 * Builds XML requests for the delivery-queue service, posts them over HTTP or HTTPS and parses the
 * XML reply through Android SAX listeners that each instance sets up for itself. A caller creates
 * a helper with a request type, may set a body and add its own listeners under the response
 * element, then calls sendRequest. The body is wrapped in a client-info envelope and, unless that
 * is turned off, prefixed with the service's authentication block. A non-zero error code in the
 * reply leads to a device-id retry, an activation repair or a ResponseException. Commands found in
 * any reply collect in one static list shared by all instances, and reload_catalog is acted on
 * after each send that does not throw. A static getContent does a plain GET into any
 * ContentHandler.
 */
package com.evsanor.pressreader.android.core;

import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.model.Extensions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class HttpRequestHelper {

    private static final String TAG = "HttpRequestHelper";

    /**
     * Default for sendRequest, which applies one timeout value to both connecting and reading;
     * getContent uses this together with CONNECTION_READ_TIMEOUT.
     */
    private static final int CONNECTION_CONNECT_TIMEOUT = 30_000;
    private static final int CONNECTION_READ_TIMEOUT = 30_000;

    /**
     * Fallback endpoint chosen by setCurrentServer from sServerList; used when a Service has no
     * server URL of its own, and in request hashes.
     */
    private static String sServiceUrl;
    /**
     * Maps the short names returned by getServers to endpoint URLs.
     */
    private static final HashMap<String, String> sServerList = new HashMap<>();

    /**
     * Contains commands received in the response XML.
     */
    private static final List<NDCommand> mCommands;
    static {
        // Java runs static initializers in textual order, so this map is filled before the next
        // block looks names up in it.
        sServerList.put("Productive", "https://secure.deliveryhost.example/epaper/services/deliveryqueue.ashx");
        sServerList.put("test/morgan", "http://www.testhost.example/test/morgan/services/deliveryqueue.ashx");
        sServerList.put("test/21", "https://www.testhost.example/test/pressdisplay21/services/DeliveryQueue.ashx");
        sServerList.put("test/jordan", "http://www.testhost.example/test/jordan/services/deliveryqueue.ashx");
        sServerList.put("test/pressdisplaykl2", "http://www.testhost.example//test/pressdisplaykl2/services/deliveryqueue.ashx");
        sServerList.put("test/qa", "http://www.testhost.example/test/qa/services/deliveryqueue.ashx");
    }

    static {
        // Productive is set first, so an unknown debug server name, which setCurrentServer
        // ignores, leaves the production URL in place. This reads GApp.sInstance, so the app
        // instance must exist before this class is loaded.
        setCurrentServer("Productive");
        if (GApp.sInstance.getUserSettings().isDebugMode()) {
            setCurrentServer(GApp.sInstance.getUserSettings().getDebugServerName());
        }

        // A synchronized wrapper because the list is static and every helper instance adds to it
        // and removes from it.
        mCommands = Collections.synchronizedList(new LinkedList<NDCommand>());
    }

    /**
     * Builds the envelope in two format passes: this call fills in the client-info values and
     * turns each %%s into a literal %s, leaving two slots for the request type and body. For
     * example, a later String.format(template, "x", "<a>1</a>") yields <request id='0'
     * type='x'><a>1</a></request>. The template is rebuilt on every call, so a change of locale or
     * active service shows up in the next request.
     */
    private static String getRequestTemplate() {
        Service defaultService = Service.getActive();

        return String.format("<?xml version='1.0' encoding='UTF-8'?><nd version='1.0'>"

                        + "<client-info>"
                        + "<software>PRAndroid</software>"
                        + "<version>%s</version>"
                        + "<client-type>PC</client-type>"
                        + "<client-subtype>Tablet</client-subtype>"
                        + "<system-manufacturer>%s</system-manufacturer>"
                        + "<system-model>%s</system-model>"
                        + "<installkey1>%s</installkey1>"
                        + "<client-locale-language>%s</client-locale-language>"
                        + "<client-locale-country>%s</client-locale-country>"
                        + "<client-locale-variant>%s</client-locale-variant>"

                        + String.format("<application-id>%s</application-id>", GApp.sInstance.getAppConfiguration().getAppId())
                        + String.format("<default-service-name>%s</default-service-name>", defaultService == null ? "" : XmlHelper.XmlEncode(defaultService.getName()))
                        + "<config-version>%s</config-version>"

                        + "</client-info>"
                        + "<request id='0' type='%%s'>%%s</request>"
                        + "</nd>",
                GeneralInfo.getAppVersion(),
                XmlHelper.XmlEncode(GeneralInfo.getSystemManufacturer()),
                XmlHelper.XmlEncode(GeneralInfo.getSystemModel()),
                XmlHelper.XmlEncode(GeneralInfo.getAffiliation()),
                XmlHelper.XmlEncode(Locale.getDefault().getLanguage()),
                XmlHelper.XmlEncode(Locale.getDefault().getCountry()),
                XmlHelper.XmlEncode(Locale.getDefault().getVariant()),
                String.valueOf(GApp.sInstance.getAppConfiguration().getConfigVersion())
        );
    }

    private String mRequestType;
    private String mRequestBody = "";
    /**
     * While true, getRequestBody puts the buildAuthInfo block in front of the body whenever a
     * service is given.
     */
    private boolean mAppendAuthInfo = true;
    /**
     * Set by the response listeners during parsing. Zero means no error, and the value is reset
     * whenever a <response> element starts.
     */
    private int mResponseErrorCode;
    private String mResponseErrorMessage;
    private RootElement mRootElement;
    private android.sax.Element mResponseElement;
    private boolean mDeviceIdRetried;

    public static String getOfflineServer() {
        return GApp.sInstance.getString(R.string.offline_server_url);
    }

    /**
     * An unknown or null name leaves the current URL unchanged.
     */
    public static void setCurrentServer(String shortName) {
        String serverUrl = sServerList.get(shortName);
        if (!android.text.TextUtils.isEmpty(serverUrl)) {
            sServiceUrl = serverUrl;
        }
    }

    /**
     * A non-empty server URL on the service takes priority; otherwise the global fallback set by
     * setCurrentServer is returned.
     */
    public static String getCurrentServer(Service service) {
        return service != null && !TextUtils.isEmpty(service.getServerUrl()) ? service.getServerUrl() : sServiceUrl;
    }

    public static void restoreProductiveServer(){
        setCurrentServer("Productive");
    }

    /**
     * The order follows HashMap iteration, not the insertion order in the static block.
     */
    public static String[] getServers() {
        String[] names;
        names = new String[sServerList.size()];
        int i = 0;
        for (String key : sServerList.keySet()) {
            names[i++] = key;
        }

        return names;
    }

    /**
     * Wires SAX listeners onto a fresh <nd> root, so each instance parses with its own state. A
     * null or empty type is rejected with a NullPointerException.
     */
    public HttpRequestHelper(String requestType) {
        if (android.text.TextUtils.isEmpty(requestType)) {
            throw new NullPointerException();
        }

        mRequestType = requestType;
        mRootElement = new RootElement("nd");

        Element command = mRootElement.getChild("command");
        // Lets the command start listener and the data text listener share the command that is
        // currently being parsed.
        final NDWrapper<NDCommand> wrapper = new NDWrapper<>();
        command.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                wrapper.value = new NDCommand();
                // Enum.valueOf throws if the name attribute is missing or matches no Type
                // constant, and that aborts the parse.
                wrapper.value.Name = NDCommand.Type.valueOf(attributes.getValue("name"));

                // The command goes into the static list shared with all other helpers, not into
                // this instance.
                mCommands.add(wrapper.value);
            }
        });
        command.getChild("data").setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        // Data stays null for a command that has no <data> child.
                        wrapper.value.Data = body;
                    }
                });

        mResponseElement = mRootElement.getChild("response");
        mResponseElement.setStartElementListener(
                    new StartElementListener() {
                        @Override
                        public void start(Attributes attributes) {
                            // Clearing here stops values from an earlier reply from carrying over
                            // when a helper is reused.
                            mResponseErrorCode = 0;
                            mResponseErrorMessage = null;
                        }
                    });
        mResponseElement.getChild("error-code").setEndTextElementListener(
                new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        // A non-numeric code throws NumberFormatException out of the parse.
                        mResponseErrorCode = Integer.parseInt(body);
                    }
                });
        mResponseElement.getChild("error-message").setEndTextElementListener(
                new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        mResponseErrorMessage = body;
                    }
                });
    }

    public String getRequestType() {
        return mRequestType;
    }

    /**
     * Replaces any previous body. The auth block is still put in front of it unless
     * setAppendAuthInfo(false) is called.
     */
    public HttpRequestHelper setRequestBody(String requestBody) {
        mRequestBody = requestBody;
        return this;
    }

    /**
     * Extended authentication request has to set service's credentials as extended auth parameters.
     * @param additionalAuthParams list of extended auth params
     * @return this
     */
    public HttpRequestHelper setExtendedAuthRequestBody(String additionalAuthParams) {
        // Auto-append is turned off because the body built here already holds the authentication
        // block. An active service is required, since buildAuthInfo reads its name.
        mAppendAuthInfo = false;
        mRequestBody = buildAuthInfo(Service.getActive(), additionalAuthParams);

        return this;
    }

    /**
     * Each entry becomes an element named by its key, holding the encoded value; for example, key
     * id with value 5 gives <id>5</id>. A null value becomes the text null. Keys are not encoded,
     * and the element order follows the Bundle's key set.
     */
    public HttpRequestHelper setRequestBody(Bundle data) {
        StringBuilder builder = new StringBuilder();
        for (String key : data.keySet()) {
            builder.append(String.format("<%1$s>%2$s</%1$s>", key, XmlHelper.XmlEncode(String.format("%s", data.get(key)))));
        }

        mRequestBody = builder.toString();
        return this;
    }

    public HttpRequestHelper setAppendAuthInfo(boolean appendAuthInfo) {
        mAppendAuthInfo = appendAuthInfo;
        return this;
    }

    /**
     * Callers attach their own child listeners to this element before sendRequest, so the reply
     * data reach them during parsing.
     */
    public android.sax.Element getResponseElement() {
        return mResponseElement;
    }

    /**
     * Returns the live shared list, not a copy; iterating over it requires synchronizing on the
     * list.
     */
    public static List<NDCommand> getCommands() {
        return mCommands;
    }

    public void sendRequest() throws Exception {
        sendRequest(Service.getActive());
    }

    public String getRequestHash(){
        return getRequestHash(Service.getActive());
    }
    /**
     * Checksum of the fallback URL plus the full request XML as it would be sent, so it changes
     * with the locale, configuration, auth data or body.
     */
    public String getRequestHash(Service service) {

        String xmlRequest = String.format(getRequestTemplate(), mRequestType, getRequestBody(service));

        return FileUtil.computeCRC32(sServiceUrl + xmlRequest);
    }

    public void sendRequest(Service service) throws Exception {
        String serverName = getCurrentServer(service);
        sendRequest(service,serverName);
    }

    public void sendRequest(Service service, String serverName) throws Exception {
        sendRequest(service, serverName, CONNECTION_CONNECT_TIMEOUT);

    }
    /**
     * Posts the request, parses the reply into this instance's listeners, then acts on the error
     * code. Any network or parse exception propagates once the stream and connection are closed.
     */
    public void sendRequest(Service service, String serverName, int connectionTimeout) throws Exception {

        if (android.text.TextUtils.isEmpty(serverName)) {
            serverName = sServiceUrl;
        }
        // This is a case-sensitive prefix check. The branch below only chooses the connection
        // type; the request itself is built the same way in both cases.
        boolean isSecureConnection = serverName.startsWith("https");

        URL objURL = new URL(serverName);

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStreamWriter ow;

        try {
            if (isSecureConnection) {
                conn = (HttpsURLConnection) objURL.openConnection();
            } else {
                conn = (HttpURLConnection) objURL.openConnection();
            }
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setDoOutput(true);
            // The single timeout value serves for both connecting and reading.
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(connectionTimeout);

            // The writer is closed before getInputStream is called, so the whole body is sent
            // first.
            OutputStream out = conn.getOutputStream();
            ow = new OutputStreamWriter(out, "UTF-8");
            String xmlRequest = String.format(getRequestTemplate(), mRequestType, getRequestBody(service));
            ow.write(xmlRequest);
            ow.close();
            out.close();

            in = conn.getInputStream();
            // Debug mode buffers the whole reply so it can be logged. readLine drops line breaks,
            // so in this mode any multi-line text content is parsed without them.
            if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                String xmlResponse = sb.toString();
                Log.d("XML REQUEST - " + mRequestType, xmlRequest);
                Log.d("XML RESPONSE - " + mRequestType, xmlResponse);
                Xml.parse(xmlResponse, mRootElement.getContentHandler());

            } else {
                Xml.parse(in, Xml.Encoding.UTF_8, mRootElement.getContentHandler());
            }

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        // A fresh helper starts at zero, so a reply without a <response> element counts as
        // success.
        if (mResponseErrorCode != 0) {
            Log.e(TAG, mResponseErrorMessage + " (" + mResponseErrorCode + ") on " + mRequestType);
            // Codes 203 and 206 add the activation number or the device id to the log.
            if (mResponseErrorCode == 203) {
                Log.e(TAG, "activation-number = " + service.getActivationNumber());
            }
            if (mResponseErrorCode == 206) {
                Log.e(TAG, "device-id = " + GeneralInfo.getDeviceId());
            }
            // Code 204 triggers a resend after GeneralInfo.resetDeviceId. Only when the reset
            // reports DEVICE_ID_UDDI are the database and stored data cleared and the device
            // authorized again first.
            if (mResponseErrorCode == 204 && !mDeviceIdRetried) {
                Log.e(TAG, "trying new device-id, current = " + GeneralInfo.getDeviceId());
                if (GeneralInfo.resetDeviceId(GApp.sInstance) == GeneralInfo.DEVICE_ID_UDDI) {
                    DatabaseHelper.clearDatabase();
                    DataStorageHelper.clearAll();
                    DeviceAuthorizationManager.authorize();
                    // The last id source is retried once; a further 204 ends in a ResponseException.
                    mDeviceIdRetried = true;
                }
                // Retries with the same helper, server and timeout, each time with the next id source.
                try {
                    sendRequest(service, serverName, connectionTimeout);
                } finally {
                    // Cleared after the nested attempt, so a later sendRequest on this helper can
                    // retry again.
                    mDeviceIdRetried = false;
                }
            } else if (mResponseErrorCode == 203 && "Unable to find activation".equals(mResponseErrorMessage)) {
                // A 203 with this exact message is repaired rather than thrown: sendRequest
                // returns normally after fixActivation, and the caller's listeners have only seen
                // the error reply.
                fixActivation(service);
            } else {
                // Every other non-zero code, and a 204 that arrives after the last id source has
                // been retried, surfaces as a ResponseException.
                throw new ResponseException(mResponseErrorCode, mResponseErrorMessage);
            }
        }

        // Reached only when nothing above threw.
        processCommonCommands(service);
    }

    /**
     * Iterates over a copy so that removing from the shared list does not disturb the loop. Only
     * the first reload_catalog is handled: its catalog is updated and then the command is removed.
     * Other commands, such as Alert, stay in the list.
     */
    private void  processCommonCommands(Service service){
        if(getCommands().size()==0){
            return;
        }

        List<NDCommand> copyCommands = new LinkedList<>(getCommands());
        for (NDCommand cmd : copyCommands) {
            if(cmd.Name == NDCommand.Type.reload_catalog){
                Catalog catalog = Catalog.getCatalog(service);
                catalog.update();
                getCommands().remove(cmd);
                break;
             }
        }
    }

    /**
     * Synchronized on this helper. Offline or implicitly activated services are deleted, and for
     * offline ones the library items with the same service name go too. Authorization then runs
     * again, with SQLite constraint errors logged and ignored. isOffline is read before delete and
     * decides the cleanup that follows.
     */
    private synchronized void fixActivation(Service service) throws Exception {
        // try to do activation to fix it
        boolean isOffline = service.isOffline();
        if (isOffline || service.isImplicitlyActivated()) {
            service.delete();
        }
        if (isOffline) {
            String offlineServiceName = service.getName();
            if (!TextUtils.isEmpty(offlineServiceName)) {
                // Items are matched by service name; an empty name skips this cleanup entirely.
                List<MyLibraryItem> myItems = GApp.sInstance.getMyLibraryCatalog().getItems();
                for (MyLibraryItem myItem : myItems) {
                    if (offlineServiceName.equals(myItem.getServiceName())) {
                        myItem.delete();
                    }
                }
            }
        }
        try {
            DeviceAuthorizationManager.authorize();
        } catch (SQLiteConstraintException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the <service-name> and <authentication> block. The user name is the settings logon
     * name as is when set, otherwise the service's encoded user name. The activation and client
     * numbers and additionalAuthInfo go in unencoded, with additionalAuthInfo placed just before
     * </authentication> and dropped when null.
     */
    private String buildAuthInfo(Service service, String additionalAuthInfo) {
        StringBuilder authBuilder = new StringBuilder();

        String logonName = GApp.sInstance.getUserSettings().getLogoName();
        authBuilder.append("<service-name>").append(XmlHelper.XmlEncode(service.getName())).append("</service-name>")
                .append("<authentication>")
                .append("<user-name>")
                .append(Extensions.isNullOrEmpty(logonName)? XmlHelper.XmlEncode(service.getUserName()) : logonName)
                .append("</user-name>")
                .append("<activation-number>").append(service.getActivationNumber()).append("</activation-number>")
                .append("<client-number>").append(GeneralInfo.getClientNumber()).append("</client-number>")
                .append(additionalAuthInfo == null ? "" : additionalAuthInfo)
                .append("</authentication>");

        return authBuilder.toString();
    }

    /**
     * Three cases: with auth disabled, or with no service, the body goes alone; otherwise the auth
     * block, with no extra parameters, is placed in front of it.
     */
    private String getRequestBody(Service service){
        return !mAppendAuthInfo ?
                mRequestBody :
                service == null ? mRequestBody :
                        buildAuthInfo(service, "") + mRequestBody;
    }
    /**
     * Logs and rethrows any failure, so callers can tell that the handler may have seen only part
     * of the data, or none.
     */
    public static void getContent(String serverName, ContentHandler contentHandler) throws Exception {

        // A plain GET with fixed connect and read timeouts and no request body. The reply goes
        // straight to the caller's handler, after being buffered and logged in debug mode, and the
        // stream and connection are closed in finally whether or not parsing failed.
        URL objURL = new URL(serverName);

        HttpURLConnection conn = null;
        InputStream in = null;

        try {
            // The result is cast to HttpURLConnection, so the URL must use an HTTP-based scheme.
            conn = (HttpURLConnection) objURL.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
            conn.setReadTimeout(CONNECTION_READ_TIMEOUT);

            in = conn.getInputStream();

            if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                String xmlResponse = sb.toString();
                Log.d("XML RESPONSE - getContent", serverName + "\n" + xmlResponse);
                Xml.parse(xmlResponse, contentHandler);

            } else {
                Xml.parse(in, Xml.Encoding.UTF_8, contentHandler);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * One <command> from a reply: Name comes from its name attribute and Data from its <data>
     * text.
     */
    public static class NDCommand {
        public Type Name;
        public String Data;

        public enum Type {
            Alert, reload_catalog
        }
    }

    /**
     * Carries the server's error code and message. getMessage returns that message, which is null
     * when the reply had no <error-message>.
     */
    public static class ResponseException extends Exception {

        private static final long serialVersionUID = -8076145540163767885L;

        private final int mResponseErrorCode;
        private final String mResponseErrorMessage;

        public ResponseException(int errorCode, String errorMessage) {
            mResponseErrorCode = errorCode;
            mResponseErrorMessage = errorMessage;
        }
        public int getResponseErrorCode(){
            return mResponseErrorCode;
        }
        @Override
        public String getMessage() {
            return mResponseErrorMessage;
        }

    }

    public static class InvalidResponseException extends Exception {

        private static final long serialVersionUID = 9043270468169466092L;

    }
}
