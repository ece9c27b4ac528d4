/*
 * Builds typed HTTP requests for a push-messaging REST service on top of the Google API client
 * library. A Pushmessaging client, made directly or through its Builder, holds the transport, JSON
 * factory, URLs and an optional request initializer. Each factory method constructs one of four
 * inner request classes, null-checks the required arguments, runs the client's initialize step and
 * returns the request unsent. All four requests are POSTs to the service path plus their own REST
 * path, with no body and a Void response type, so their @Key fields travel as URL query
 * parameters. The caller chains setters on the returned request and then executes it through the
 * client that created it.
 */
package com.zennorio.domopad.backend.pushmessaging;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

/**
 * This class implements an API client specialized to be used with the Pushmessaging API.
 */
public class Pushmessaging extends AbstractGoogleJsonClient {

    static {
        // Runs once when the class loads and throws IllegalStateException unless the library is a
        // 1.x release at 1.15 or later. For example, 1.14 fails, 1.25 passes, and 2.0 fails
        // because the major version must equal 1. The %s is filled with GoogleUtils.VERSION.
        Preconditions.checkState(
                GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
                "You are currently running with version %s of google-api-client. " +
                        "You need at least version 1.15 of google-api-client to run version " +
                        "1.25.0 of the pushmessaging library.", GoogleUtils.VERSION);
    }

    /**
     * The default encoded root URL of the service.
     */
    public static final String DEFAULT_ROOT_URL = "https://push-backend.example/_ah/api/";

    /**
     * The default encoded service path of the service.
     */
    public static final String DEFAULT_SERVICE_PATH = "pushmessaging/v1/";

    /**
     * The default encoded base URL of the service.
     */
    public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

    /**
     * The default encoded batch path of the service.
     */
    public static final String DEFAULT_BATCH_PATH = "batch";

    /**
     * Constructor.
     *
     * <p>
     * Use {@link Builder} if you need to specify any of the optional parameters.
     * </p>
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Pushmessaging(HttpTransport transport, JsonFactory jsonFactory,
                         HttpRequestInitializer httpRequestInitializer) {
        // Delegates to a fresh Builder, so this shortcut gets the same default root URL, service
        // path and batch path as Builder.build(). A null initializer means requests go out without
        // per-request HTTP setup.
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * @param builder Google Pushmessaging client builder
     */
    Pushmessaging(Builder builder) {
        // Package-private, so code outside the package reaches it only through Builder.build().
        // The superclass copies the builder's settings, and each request later reads them through
        // its enclosing client.
        super(builder);
    }

    /**
     * Adds nothing to the superclass, which applies the GoogleClientRequestInitializer given to
     * the builder, if any. That is the path by which a PushmessagingRequestInitializer reaches
     * every request made by the factory methods.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * Creates and initializes a "sendActionablePushNotification" request.
     *
     * <p>The typical use is:</p>
     * <pre>
     *   {@code Pushmessaging pushmessaging = new Pushmessaging(...);}
     *   {@code Pushmessaging.SendActionablePushNotification request = pushmessaging.sendActionablePushNotification(parameters ...)}
     * </pre>
     *
     * @return the request
     * @throws IOException I/O exception
     */
    public SendActionablePushNotification sendActionablePushNotification(String devicePairingId,
                                                                         String message, String notificationType, String priority) throws IOException {
        // Constructing first means a null among the four required arguments throws
        // NullPointerException before the initializer runs. The action fields stay unset until the
        // caller sets them on the returned request.
        SendActionablePushNotification result = new SendActionablePushNotification(devicePairingId,
                message, notificationType, priority);
        // Runs after the constructor has filled the required fields, so an initializer sees them.
        // A request created through the protected constructor alone skips this step.
        initialize(result);
        // Nothing reaches the network here; the request is sent only when the caller executes it.
        return result;
    }

    /**
     * Request for the method "sendActionablePushNotification".
     */
    public class SendActionablePushNotification extends PushmessagingRequest<Void> {

        /**
         * Resolved against the client's base URL, so the request goes to the service path followed
         * by this name; it has no template variables to expand.
         */
        private static final String REST_PATH = "sendActionablePushNotification";

        /**
         * Create a request for the method "sendActionablePushNotification".
         * <p>
         * This request holds the parameters needed by the pushmessaging server. It must be
         * executed to send the request to the server.
         * </p>
         */
        protected SendActionablePushNotification(String devicePairingId, String message, String notificationType, String priority) {
            // Pushmessaging.this ties the request to the client that made it. POST with null
            // content sends no body, and Void.class means a successful call yields no parsed
            // payload, so every parameter below travels in the URL.
            super(Pushmessaging.this, "POST", REST_PATH, null, Void.class);
            // checkNotNull returns its argument when it is non-null and otherwise throws
            // NullPointerException with this message. The same holds for the next three lines, so
            // the constructor never finishes with a required field left null.
            this.devicePairingId = Preconditions.checkNotNull(devicePairingId, "Required parameter devicePairingId must be specified.");
            this.message = Preconditions.checkNotNull(message, "Required parameter message must be specified.");
            this.notificationType = Preconditions.checkNotNull(notificationType, "Required parameter notificationType must be specified.");
            this.priority = Preconditions.checkNotNull(priority, "Required parameter priority must be specified.");
        }

        /**
         * Each of these overrides narrows an inherited setter's return type so calls can chain on
         * this class. The cast holds because the superclass setter stores the value and returns
         * this same request.
         */
        @Override
        public SendActionablePushNotification setAlt(String alt) {
            return (SendActionablePushNotification) super.setAlt(alt);
        }

        @Override
        public SendActionablePushNotification setFields(String fields) {
            return (SendActionablePushNotification) super.setFields(fields);
        }

        @Override
        public SendActionablePushNotification setKey(String key) {
            return (SendActionablePushNotification) super.setKey(key);
        }

        @Override
        public SendActionablePushNotification setOauthToken(String oauthToken) {
            return (SendActionablePushNotification) super.setOauthToken(oauthToken);
        }

        @Override
        public SendActionablePushNotification setPrettyPrint(Boolean prettyPrint) {
            return (SendActionablePushNotification) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public SendActionablePushNotification setQuotaUser(String quotaUser) {
            return (SendActionablePushNotification) super.setQuotaUser(quotaUser);
        }

        @Override
        public SendActionablePushNotification setUserIp(String userIp) {
            return (SendActionablePushNotification) super.setUserIp(userIp);
        }

        @Key

        private String devicePairingId;

        public String getDevicePairingId() {
            return devicePairingId;
        }

        /**
         * Unlike the constructor, the setters do not repeat the null check on required fields.
         */
        public SendActionablePushNotification setDevicePairingId(String devicePairingId) {
            this.devicePairingId = devicePairingId;
            return this;
        }

        @Key

        private String message;

        public String getMessage() {
            return message;
        }

        public SendActionablePushNotification setMessage(String message) {
            this.message = message;
            return this;
        }

        @Key

        private String notificationType;

        public String getNotificationType() {
            return notificationType;
        }

        public SendActionablePushNotification setNotificationType(String notificationType) {
            this.notificationType = notificationType;
            return this;
        }

        @Key

        private String priority;

        public String getPriority() {
            return priority;
        }

        public SendActionablePushNotification setPriority(String priority) {
            this.priority = priority;
            return this;
        }

        /**
         * The four action fields are optional: the constructor never touches them, so only these
         * setters or set() give them values.
         */
        @Key

        private String action1Group;

        public String getAction1Group() {
            return action1Group;
        }

        public SendActionablePushNotification setAction1Group(String action1Group) {
            this.action1Group = action1Group;
            return this;
        }

        @Key

        private String action1Name;

        public String getAction1Name() {
            return action1Name;
        }

        public SendActionablePushNotification setAction1Name(String action1Name) {
            this.action1Name = action1Name;
            return this;
        }

        @Key

        private String action2Name;

        public String getAction2Name() {
            return action2Name;
        }

        public SendActionablePushNotification setAction2Name(String action2Name) {
            this.action2Name = action2Name;
            return this;
        }

        @Key

        private String action2Group;

        public String getAction2Group() {
            return action2Group;
        }

        public SendActionablePushNotification setAction2Group(String action2Group) {
            this.action2Group = action2Group;
            return this;
        }

        @Override
        public SendActionablePushNotification set(String parameterName, Object value) {
            return (SendActionablePushNotification) super.set(parameterName, value);
        }
    }

    /**
     * Creates and initializes a "sendControlPageDisplayRequest" request.
     *
     * <p>The typical use is:</p>
     * <pre>
     *   {@code Pushmessaging pushmessaging = new Pushmessaging(...);}
     *   {@code Pushmessaging.SendControlPageDisplayRequest request = pushmessaging.sendControlPageDisplayRequest(parameters ...)}
     * </pre>
     *
     * @return the request
     * @throws IOException I/O exception
     */
    public SendControlPageDisplayRequest sendControlPageDisplayRequest(String devicePairingId,
                                                                       String pageName, Long pageRequested) throws IOException {
        // Same construct-then-initialize order as sendActionablePushNotification, but with three
        // required arguments, one of them numeric.
        SendControlPageDisplayRequest result = new SendControlPageDisplayRequest(devicePairingId, pageName,
                pageRequested);
        // Runs the client's request initializer, if one is configured, on the fully populated
        // request.
        initialize(result);
        return result;
    }

    /**
     * Request for the method "sendControlPageDisplayRequest".
     */
    public class SendControlPageDisplayRequest extends PushmessagingRequest<Void> {

        /**
         * Appended to the base URL, giving the service path followed by
         * sendControlPageDisplayRequest.
         */
        private static final String REST_PATH = "sendControlPageDisplayRequest";

        /**
         * Create a request for the method "sendControlPageDisplayRequest".
         * <p>
         * This request holds the parameters needed by the pushmessaging server. It must be
         * executed to send the request to the server.
         * </p>
         */
        protected SendControlPageDisplayRequest(String devicePairingId, String pageName, Long pageRequested) {
            // Same POST, no-body, Void-response setup as the other requests, bound to the
            // enclosing client.
            super(Pushmessaging.this, "POST", REST_PATH, null, Void.class);
            this.devicePairingId = Preconditions.checkNotNull(devicePairingId, "Required parameter devicePairingId must be specified.");
            this.pageName = Preconditions.checkNotNull(pageName, "Required parameter pageName must be specified.");
            // pageRequested is a Long, not a long, so it goes through the same null check as the
            // strings. In the URL it appears as its decimal text, for example 3 becomes
            // pageRequested=3.
            this.pageRequested = Preconditions.checkNotNull(pageRequested, "Required parameter pageRequested must be specified.");
        }

        /**
         * Covariant overrides so common parameters such as key or fields can be chained without
         * losing the SendControlPageDisplayRequest type.
         */
        @Override
        public SendControlPageDisplayRequest setAlt(String alt) {
            return (SendControlPageDisplayRequest) super.setAlt(alt);
        }

        @Override
        public SendControlPageDisplayRequest setFields(String fields) {
            return (SendControlPageDisplayRequest) super.setFields(fields);
        }

        @Override
        public SendControlPageDisplayRequest setKey(String key) {
            return (SendControlPageDisplayRequest) super.setKey(key);
        }

        @Override
        public SendControlPageDisplayRequest setOauthToken(String oauthToken) {
            return (SendControlPageDisplayRequest) super.setOauthToken(oauthToken);
        }

        @Override
        public SendControlPageDisplayRequest setPrettyPrint(Boolean prettyPrint) {
            return (SendControlPageDisplayRequest) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public SendControlPageDisplayRequest setQuotaUser(String quotaUser) {
            return (SendControlPageDisplayRequest) super.setQuotaUser(quotaUser);
        }

        @Override
        public SendControlPageDisplayRequest setUserIp(String userIp) {
            return (SendControlPageDisplayRequest) super.setUserIp(userIp);
        }

        /**
         * Sent as the devicePairingId query parameter, like the field of the same name in the
         * other requests.
         */
        @Key

        private String devicePairingId;

        public String getDevicePairingId() {
            return devicePairingId;
        }

        public SendControlPageDisplayRequest setDevicePairingId(String devicePairingId) {
            this.devicePairingId = devicePairingId;
            return this;
        }

        @Key

        private String pageName;

        public String getPageName() {
            return pageName;
        }

        public SendControlPageDisplayRequest setPageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        /**
         * Kept boxed so the constructor's null check applies; a caller passing a primitive long to
         * the factory method is autoboxed before the check.
         */
        @Key

        private Long pageRequested;

        public Long getPageRequested() {
            return pageRequested;
        }

        public SendControlPageDisplayRequest setPageRequested(Long pageRequested) {
            this.pageRequested = pageRequested;
            return this;
        }

        /**
         * Arbitrary parameters can be added here when the typed setters do not cover them.
         */
        @Override
        public SendControlPageDisplayRequest set(String parameterName, Object value) {
            return (SendControlPageDisplayRequest) super.set(parameterName, value);
        }
    }

    /**
     * Creates and initializes a "sendDeviceStatusUpdateRequest" request.
     *
     * <p>The typical use is:</p>
     * <pre>
     *   {@code Pushmessaging pushmessaging = new Pushmessaging(...);}
     *   {@code Pushmessaging.SendDeviceStatusUpdateRequest request = pushmessaging.sendDeviceStatusUpdateRequest(parameters ...)}
     * </pre>
     *
     * @return the request
     * @throws IOException I/O exception
     */
    public SendDeviceStatusUpdateRequest sendDeviceStatusUpdateRequest(String devicePairingId) throws IOException {
        // Takes only the pairing id; the null check in the constructor runs before initialization.
        SendDeviceStatusUpdateRequest result = new SendDeviceStatusUpdateRequest(devicePairingId);
        // Lets a configured initializer add, for example, an API key or userIp before the request
        // is returned.
        initialize(result);
        return result;
    }

    /**
     * Request for the method "sendDeviceStatusUpdateRequest".
     */
    public class SendDeviceStatusUpdateRequest extends PushmessagingRequest<Void> {

        /**
         * Appended to the base URL, giving the service path followed by
         * sendDeviceStatusUpdateRequest.
         */
        private static final String REST_PATH = "sendDeviceStatusUpdateRequest";

        /**
         * Create a request for the method "sendDeviceStatusUpdateRequest".
         * <p>
         * This request holds the parameters needed by the pushmessaging server. It must be
         * executed to send the request to the server.
         * </p>
         */
        protected SendDeviceStatusUpdateRequest(String devicePairingId) {
            // POST with no body and a Void response, so devicePairingId is the request's only
            // typed parameter and goes in the query string.
            super(Pushmessaging.this, "POST", REST_PATH, null, Void.class);
            // A null pairing id throws NullPointerException here, so the factory method never
            // returns a request without one.
            this.devicePairingId = Preconditions.checkNotNull(devicePairingId, "Required parameter devicePairingId must be specified.");
        }

        /**
         * Chain-preserving overrides; each returns this request after the superclass stores the
         * value.
         */
        @Override
        public SendDeviceStatusUpdateRequest setAlt(String alt) {
            return (SendDeviceStatusUpdateRequest) super.setAlt(alt);
        }

        @Override
        public SendDeviceStatusUpdateRequest setFields(String fields) {
            return (SendDeviceStatusUpdateRequest) super.setFields(fields);
        }

        @Override
        public SendDeviceStatusUpdateRequest setKey(String key) {
            return (SendDeviceStatusUpdateRequest) super.setKey(key);
        }

        @Override
        public SendDeviceStatusUpdateRequest setOauthToken(String oauthToken) {
            return (SendDeviceStatusUpdateRequest) super.setOauthToken(oauthToken);
        }

        @Override
        public SendDeviceStatusUpdateRequest setPrettyPrint(Boolean prettyPrint) {
            return (SendDeviceStatusUpdateRequest) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public SendDeviceStatusUpdateRequest setQuotaUser(String quotaUser) {
            return (SendDeviceStatusUpdateRequest) super.setQuotaUser(quotaUser);
        }

        @Override
        public SendDeviceStatusUpdateRequest setUserIp(String userIp) {
            return (SendDeviceStatusUpdateRequest) super.setUserIp(userIp);
        }

        @Key

        private String devicePairingId;

        public String getDevicePairingId() {
            return devicePairingId;
        }

        public SendDeviceStatusUpdateRequest setDevicePairingId(String devicePairingId) {
            this.devicePairingId = devicePairingId;
            return this;
        }

        /**
         * Extra parameters beyond devicePairingId can be attached here before execution.
         */
        @Override
        public SendDeviceStatusUpdateRequest set(String parameterName, Object value) {
            return (SendDeviceStatusUpdateRequest) super.set(parameterName, value);
        }
    }

    /**
     * Creates and initializes a "sendPushNotification" request.
     *
     * <p>The typical use is:</p>
     * <pre>
     *   {@code Pushmessaging pushmessaging = new Pushmessaging(...);}
     *   {@code Pushmessaging.SendPushNotification request = pushmessaging.sendPushNotification(parameters ...)}
     * </pre>
     *
     * @return the request
     * @throws IOException I/O exception
     */
    public SendPushNotification sendPushNotification(String devicePairingId, String message,
                                                     String notificationType, String priority) throws IOException {
        // Takes the same four required arguments as sendActionablePushNotification, but the
        // request it builds has no action fields.
        SendPushNotification result = new SendPushNotification(devicePairingId, message, notificationType,
                priority);
        // Applies the configured request initializer, if any, after the required fields are set.
        initialize(result);
        return result;
    }

    /**
     * Request for the method "sendPushNotification".
     */
    public class SendPushNotification extends PushmessagingRequest<Void> {

        /**
         * Appended to the base URL, giving the service path followed by sendPushNotification.
         */
        private static final String REST_PATH = "sendPushNotification";

        /**
         * Create a request for the method "sendPushNotification".
         * <p>
         * This request holds the parameters needed by the pushmessaging server. It must be
         * executed to send the request to the server.
         * </p>
         */
        protected SendPushNotification(String devicePairingId, String message, String notificationType, String priority) {
            // Same request shape as the others: POST, no content, Void response, bound to the
            // creating client.
            super(Pushmessaging.this, "POST", REST_PATH, null, Void.class);
            // The four checks run in declaration order, so when several arguments are null the
            // message names devicePairingId first.
            this.devicePairingId = Preconditions.checkNotNull(devicePairingId, "Required parameter devicePairingId must be specified.");
            this.message = Preconditions.checkNotNull(message, "Required parameter message must be specified.");
            this.notificationType = Preconditions.checkNotNull(notificationType, "Required parameter notificationType must be specified.");
            this.priority = Preconditions.checkNotNull(priority, "Required parameter priority must be specified.");
        }

        /**
         * Narrowed return types keep chained calls typed as SendPushNotification.
         */
        @Override
        public SendPushNotification setAlt(String alt) {
            return (SendPushNotification) super.setAlt(alt);
        }

        @Override
        public SendPushNotification setFields(String fields) {
            return (SendPushNotification) super.setFields(fields);
        }

        @Override
        public SendPushNotification setKey(String key) {
            return (SendPushNotification) super.setKey(key);
        }

        @Override
        public SendPushNotification setOauthToken(String oauthToken) {
            return (SendPushNotification) super.setOauthToken(oauthToken);
        }

        @Override
        public SendPushNotification setPrettyPrint(Boolean prettyPrint) {
            return (SendPushNotification) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public SendPushNotification setQuotaUser(String quotaUser) {
            return (SendPushNotification) super.setQuotaUser(quotaUser);
        }

        @Override
        public SendPushNotification setUserIp(String userIp) {
            return (SendPushNotification) super.setUserIp(userIp);
        }

        @Key

        private String devicePairingId;

        public String getDevicePairingId() {
            return devicePairingId;
        }

        public SendPushNotification setDevicePairingId(String devicePairingId) {
            this.devicePairingId = devicePairingId;
            return this;
        }

        @Key

        private String message;

        public String getMessage() {
            return message;
        }

        public SendPushNotification setMessage(String message) {
            this.message = message;
            return this;
        }

        @Key

        private String notificationType;

        public String getNotificationType() {
            return notificationType;
        }

        public SendPushNotification setNotificationType(String notificationType) {
            this.notificationType = notificationType;
            return this;
        }

        @Key

        private String priority;

        public String getPriority() {
            return priority;
        }

        public SendPushNotification setPriority(String priority) {
            this.priority = priority;
            return this;
        }

        /**
         * Unknown names passed here are sent as additional query parameters next to the typed
         * ones.
         */
        @Override
        public SendPushNotification set(String parameterName, Object value) {
            return (SendPushNotification) super.set(parameterName, value);
        }
    }

    /**
     * Builder for {@link Pushmessaging}.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        /**
         * Returns an instance of a new builder.
         *
         * @param transport HTTP transport
         * @param jsonFactory JSON factory
         * @param httpRequestInitializer HTTP request initializer or {@code null} for none
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                       HttpRequestInitializer httpRequestInitializer) {
            // Root URL and service path start at the defaults and can be replaced with setRootUrl
            // and setServicePath before build(). The final false turns off the legacy data
            // wrapper, so responses are read as plain JSON rather than from a data envelope.
            super(
                    transport,
                    jsonFactory,
                    DEFAULT_ROOT_URL,
                    DEFAULT_SERVICE_PATH,
                    httpRequestInitializer,
                    false);
            // Batch requests use this path relative to the root URL unless setBatchPath replaces
            // it.
            setBatchPath(DEFAULT_BATCH_PATH);
        }

        /**
         * Builds a new instance of {@link Pushmessaging}.
         *
         * @return the {@link Pushmessaging}
         */
        @Override
        public Pushmessaging build() {
            // Each call creates a new client from the builder's current settings, so one builder
            // can produce several clients.
            return new Pushmessaging(this);
        }

        /**
         * Each override below only narrows the return type to Builder so configuration calls can
         * be chained; the value is stored by the superclass.
         */
        @Override
        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.setRootUrl(rootUrl);
        }

        @Override
        public Builder setServicePath(String servicePath) {
            return (Builder) super.setServicePath(servicePath);
        }

        @Override
        public Builder setBatchPath(String batchPath) {
            return (Builder) super.setBatchPath(batchPath);
        }

        @Override
        public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
            return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
        }

        @Override
        public Builder setApplicationName(String applicationName) {
            return (Builder) super.setApplicationName(applicationName);
        }

        /**
         * These suppression flags are stored on the client. The null checks in the request
         * constructors call Preconditions directly and run whatever these flags say.
         */
        @Override
        public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
            return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
        }

        @Override
        public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
            return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
        }

        @Override
        public Builder setSuppressAllChecks(boolean suppressAllChecks) {
            return (Builder) super.setSuppressAllChecks(suppressAllChecks);
        }

        /**
         * Set the {@link PushmessagingRequestInitializer}.
         */
        public Builder setPushmessagingRequestInitializer(
                PushmessagingRequestInitializer pushmessagingRequestInitializer) {
            // Stores the initializer in the same slot as setGoogleClientRequestInitializer, so
            // whichever of the two is called last wins. The client's initialize step then invokes
            // it for each request made by the factory methods.
            return (Builder) super.setGoogleClientRequestInitializer(pushmessagingRequestInitializer);
        }

        @Override
        public Builder setGoogleClientRequestInitializer(
                GoogleClientRequestInitializer googleClientRequestInitializer) {
            // Accepts any GoogleClientRequestInitializer, not only the Pushmessaging subclass, and
            // replaces any initializer set earlier.
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }
    }
}
