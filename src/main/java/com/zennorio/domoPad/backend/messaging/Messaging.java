package com.zennorio.domopad.backend.messaging;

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
 * Service definition for Messaging (v1).
 *
 * <p>
 * This service uses {@link MessagingRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
public class Messaging extends AbstractGoogleJsonClient {

  static {
    // Runs once, when the class loads. On failure the IllegalStateException surfaces as
    // ExceptionInInitializerError, and the class can't be used afterwards. Only major version 1
    // passes: 1.14 fails, 1.25 passes, and any 2.x fails even though it is newer.
    Preconditions.checkState(
        GoogleUtils.MAJOR_VERSION.intValue() == 1 &&
        GoogleUtils.MINOR_VERSION.intValue() >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the messaging library.", GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://app-backend.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "messaging/v1/";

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
  public Messaging(HttpTransport transport, JsonFactory jsonFactory,
      HttpRequestInitializer httpRequestInitializer) {
    // Goes through Builder so the default root URL, service path and batch path are applied
    // exactly as build() would apply them.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  Messaging(Builder builder) {
    // The Builder carries every setting; nothing is copied or checked here beyond what the
    // superclass does.
    super(builder);
  }

  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    // Applies the request initializer from the Builder, if one was set, to each new request. Every
    // factory method below calls this right after construction.
    super.initialize(httpClientRequest);
  }

  /**
   * Create a request for the method "sendActionablePushNotification".
   *
   * This request holds the parameters needed by the messaging server.  After setting any
   * optional parameters, call the {@link SendActionablePushNotification#execute()} method to invoke
   * the remote operation.
   *
   * @param devicePairingId
   * @param message
   * @param notificationType
   * @param priority
   * @return the request
   */
  public SendActionablePushNotification sendActionablePushNotification(String devicePairingId,
      String message, String notificationType, String priority) throws IOException {
    // The constructor throws NullPointerException if any of the four arguments is null, before any
    // initializer runs.
    SendActionablePushNotification result = new SendActionablePushNotification(devicePairingId,
        message, notificationType, priority);
    // Must run before the request is handed out so the key, userIp and custom settings are already
    // in place when the caller adds optional parameters. An initializer may throw IOException,
    // which is why this method declares it.
    initialize(result);
    return result;
  }

  /**
   * Inner, not static: each request belongs to the Messaging instance that created it and uses
   * that instance's transport and base URL.
   */
  public class SendActionablePushNotification extends MessagingRequest<Void> {

    /**
     * Relative to the base URL with no leading slash, so the service path is kept. With the
     * defaults the request goes to the base URL followed by this name.
     */
    private static final String REST_PATH = "sendActionablePushNotification";

    /**
     * Create a request for the method "sendActionablePushNotification".
     *
     * This request holds the parameters needed by the the messaging server.  After setting any
     * optional parameters, call the {@link SendActionablePushNotification#execute()} method to
     * invoke the remote operation. <p> {@link Messaging#initialize(AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param devicePairingId
     * @param message
     * @param notificationType
     * @param priority
     */
    protected SendActionablePushNotification(String devicePairingId, String message,
        String notificationType, String priority) {
      // POST with null content, so there is no request body: the @Key fields below are sent as URL
      // parameters instead. Void.class means execute() yields no parsed result.
      super(Messaging.this, "POST", REST_PATH, null, Void.class);
      // Only null is rejected; an empty string passes. The setters below do no checking, so a
      // later set to null bypasses this check.
      this.devicePairingId = Preconditions.checkNotNull(devicePairingId, "Required parameter devicePairingId must be specified.");
      this.message = Preconditions.checkNotNull(message, "Required parameter message must be specified.");
      this.notificationType = Preconditions.checkNotNull(notificationType, "Required parameter notificationType must be specified.");
      this.priority = Preconditions.checkNotNull(priority, "Required parameter priority must be specified.");
    }

    /**
     * The setters below override only to narrow the return type, so chained calls keep the
     * concrete request class.
     */
    @Override
    public SendActionablePushNotification setAlt(java.lang.String alt) {
      return (SendActionablePushNotification) super.setAlt(alt);
    }

    @Override
    public SendActionablePushNotification setFields(java.lang.String fields) {
      return (SendActionablePushNotification) super.setFields(fields);
    }

    @Override
    public SendActionablePushNotification setKey(java.lang.String key) {
      return (SendActionablePushNotification) super.setKey(key);
    }

    @Override
    public SendActionablePushNotification setOauthToken(java.lang.String oauthToken) {
      return (SendActionablePushNotification) super.setOauthToken(oauthToken);
    }

    @Override
    public SendActionablePushNotification setPrettyPrint(java.lang.Boolean prettyPrint) {
      return (SendActionablePushNotification) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public SendActionablePushNotification setQuotaUser(java.lang.String quotaUser) {
      return (SendActionablePushNotification) super.setQuotaUser(quotaUser);
    }

    @Override
    public SendActionablePushNotification setUserIp(java.lang.String userIp) {
      return (SendActionablePushNotification) super.setUserIp(userIp);
    }

    @Key
    private String devicePairingId;

    public String getDevicePairingId() {
      return devicePairingId;
    }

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
     * The four action fields are optional; the constructor doesn't require them, and they stay
     * null unless set.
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

    /**
     * Also accepts names that aren't declared fields; they are sent as extra parameters.
     */
    @Override
    public SendActionablePushNotification set(String parameterName, Object value) {
      return (SendActionablePushNotification) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "sendAnnounceTextRequest".
   *
   * This request holds the parameters needed by the messaging server.  After setting any
   * optional parameters, call the {@link SendAnnounceTextRequest#execute()} method to invoke the
   * remote operation.
   *
   * @param devicePairingId
   * @param message
   * @return the request
   */
  public SendAnnounceTextRequest sendAnnounceTextRequest(String devicePairingId, String message)
      throws IOException {
    // Both arguments are checked for null inside the constructor.
    SendAnnounceTextRequest result = new SendAnnounceTextRequest(devicePairingId, message);
    initialize(result);
    return result;
  }

  /**
   * Same shape as the other requests, with only a device pairing id and a message.
   */
  public class SendAnnounceTextRequest extends MessagingRequest<Void> {

    private static final String REST_PATH = "sendAnnounceTextRequest";

    /**
     * Create a request for the method "sendAnnounceTextRequest".
     *
     * This request holds the parameters needed by the the messaging server.  After setting any
     * optional parameters, call the {@link SendAnnounceTextRequest#execute()} method to invoke the
     * remote operation. <p> {@link Messaging#initialize(AbstractGoogleClientRequest)} must be
     * called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param devicePairingId
     * @param message
     */
    protected SendAnnounceTextRequest(String devicePairingId, String message) {
      // No body; the two parameters travel in the URL and the response has no result.
      super(Messaging.this, "POST", REST_PATH, null, Void.class);
      this.devicePairingId = Preconditions.checkNotNull(devicePairingId, "Required parameter devicePairingId must be specified.");
      this.message = Preconditions.checkNotNull(message, "Required parameter message must be specified.");
    }

    @Override
    public SendAnnounceTextRequest setAlt(java.lang.String alt) {
      return (SendAnnounceTextRequest) super.setAlt(alt);
    }

    @Override
    public SendAnnounceTextRequest setFields(java.lang.String fields) {
      return (SendAnnounceTextRequest) super.setFields(fields);
    }

    @Override
    public SendAnnounceTextRequest setKey(java.lang.String key) {
      return (SendAnnounceTextRequest) super.setKey(key);
    }

    @Override
    public SendAnnounceTextRequest setOauthToken(java.lang.String oauthToken) {
      return (SendAnnounceTextRequest) super.setOauthToken(oauthToken);
    }

    @Override
    public SendAnnounceTextRequest setPrettyPrint(java.lang.Boolean prettyPrint) {
      return (SendAnnounceTextRequest) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public SendAnnounceTextRequest setQuotaUser(java.lang.String quotaUser) {
      return (SendAnnounceTextRequest) super.setQuotaUser(quotaUser);
    }

    @Override
    public SendAnnounceTextRequest setUserIp(java.lang.String userIp) {
      return (SendAnnounceTextRequest) super.setUserIp(userIp);
    }

    @Key
    private String devicePairingId;

    public String getDevicePairingId() {
      return devicePairingId;
    }

    public SendAnnounceTextRequest setDevicePairingId(String devicePairingId) {
      this.devicePairingId = devicePairingId;
      return this;
    }

    @Key
    private String message;

    public String getMessage() {
      return message;
    }

    public SendAnnounceTextRequest setMessage(String message) {
      this.message = message;
      return this;
    }

    @Override
    public SendAnnounceTextRequest set(String parameterName, Object value) {
      return (SendAnnounceTextRequest) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "sendControlPageDisplayRequest".
   *
   * This request holds the parameters needed by the messaging server.  After setting any
   * optional parameters, call the {@link SendControlPageDisplayRequest#execute()} method to invoke
   * the remote operation.
   *
   * @param devicePairingId
   * @param pageName
   * @param pageRequested
   * @return the request
   */
  public SendControlPageDisplayRequest sendControlPageDisplayRequest(String devicePairingId,
      String pageName, Long pageRequested) throws IOException {
    // pageRequested is a boxed Long, so passing a primitive long works, while passing null throws
    // NullPointerException in the constructor.
    SendControlPageDisplayRequest result = new SendControlPageDisplayRequest(devicePairingId,
        pageName, pageRequested);
    initialize(result);
    return result;
  }

  /**
   * The only request here with a numeric parameter.
   */
  public class SendControlPageDisplayRequest extends MessagingRequest<Void> {

    private static final String REST_PATH = "sendControlPageDisplayRequest";

    /**
     * Create a request for the method "sendControlPageDisplayRequest".
     *
     * This request holds the parameters needed by the the messaging server.  After setting any
     * optional parameters, call the {@link SendControlPageDisplayRequest#execute()} method to
     * invoke the remote operation. <p> {@link Messaging#initialize(AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param devicePairingId
     * @param pageName
     * @param pageRequested
     */
    protected SendControlPageDisplayRequest(String devicePairingId, String pageName,
        Long pageRequested) {
      super(Messaging.this, "POST", REST_PATH, null, Void.class);
      this.devicePairingId = Preconditions.checkNotNull(devicePairingId, "Required parameter devicePairingId must be specified.");
      this.pageName = Preconditions.checkNotNull(pageName, "Required parameter pageName must be specified.");
      // pageRequested is sent in its text form as a URL parameter, for example 3 becomes "3".
      this.pageRequested = Preconditions.checkNotNull(pageRequested, "Required parameter pageRequested must be specified.");
    }

    @Override
    public SendControlPageDisplayRequest setAlt(java.lang.String alt) {
      return (SendControlPageDisplayRequest) super.setAlt(alt);
    }

    @Override
    public SendControlPageDisplayRequest setFields(java.lang.String fields) {
      return (SendControlPageDisplayRequest) super.setFields(fields);
    }

    @Override
    public SendControlPageDisplayRequest setKey(java.lang.String key) {
      return (SendControlPageDisplayRequest) super.setKey(key);
    }

    @Override
    public SendControlPageDisplayRequest setOauthToken(java.lang.String oauthToken) {
      return (SendControlPageDisplayRequest) super.setOauthToken(oauthToken);
    }

    @Override
    public SendControlPageDisplayRequest setPrettyPrint(java.lang.Boolean prettyPrint) {
      return (SendControlPageDisplayRequest) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public SendControlPageDisplayRequest setQuotaUser(java.lang.String quotaUser) {
      return (SendControlPageDisplayRequest) super.setQuotaUser(quotaUser);
    }

    @Override
    public SendControlPageDisplayRequest setUserIp(java.lang.String userIp) {
      return (SendControlPageDisplayRequest) super.setUserIp(userIp);
    }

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

    @Key
    private Long pageRequested;

    public Long getPageRequested() {
      return pageRequested;
    }

    public SendControlPageDisplayRequest setPageRequested(Long pageRequested) {
      this.pageRequested = pageRequested;
      return this;
    }

    @Override
    public SendControlPageDisplayRequest set(String parameterName, Object value) {
      return (SendControlPageDisplayRequest) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "sendDeviceStatusUpdateRequest".
   *
   * This request holds the parameters needed by the messaging server.  After setting any
   * optional parameters, call the {@link SendDeviceStatusUpdateRequest#execute()} method to invoke
   * the remote operation.
   *
   * @param devicePairingId
   * @return the request
   */
  public SendDeviceStatusUpdateRequest sendDeviceStatusUpdateRequest(String devicePairingId)
      throws IOException {
    // The device pairing id is the only parameter, and it is required.
    SendDeviceStatusUpdateRequest result = new SendDeviceStatusUpdateRequest(devicePairingId);
    initialize(result);
    return result;
  }

  public class SendDeviceStatusUpdateRequest extends MessagingRequest<Void> {

    private static final String REST_PATH = "sendDeviceStatusUpdateRequest";

    /**
     * Create a request for the method "sendDeviceStatusUpdateRequest".
     *
     * This request holds the parameters needed by the the messaging server.  After setting any
     * optional parameters, call the {@link SendDeviceStatusUpdateRequest#execute()} method to
     * invoke the remote operation. <p> {@link Messaging#initialize(AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param devicePairingId
     */
    protected SendDeviceStatusUpdateRequest(String devicePairingId) {
      // No body and no parsed response; the only content of the request is the device pairing id
      // in the URL.
      super(Messaging.this, "POST", REST_PATH, null, Void.class);
      this.devicePairingId = Preconditions.checkNotNull(devicePairingId, "Required parameter devicePairingId must be specified.");
    }

    @Override
    public SendDeviceStatusUpdateRequest setAlt(java.lang.String alt) {
      return (SendDeviceStatusUpdateRequest) super.setAlt(alt);
    }

    @Override
    public SendDeviceStatusUpdateRequest setFields(java.lang.String fields) {
      return (SendDeviceStatusUpdateRequest) super.setFields(fields);
    }

    @Override
    public SendDeviceStatusUpdateRequest setKey(java.lang.String key) {
      return (SendDeviceStatusUpdateRequest) super.setKey(key);
    }

    @Override
    public SendDeviceStatusUpdateRequest setOauthToken(java.lang.String oauthToken) {
      return (SendDeviceStatusUpdateRequest) super.setOauthToken(oauthToken);
    }

    @Override
    public SendDeviceStatusUpdateRequest setPrettyPrint(java.lang.Boolean prettyPrint) {
      return (SendDeviceStatusUpdateRequest) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public SendDeviceStatusUpdateRequest setQuotaUser(java.lang.String quotaUser) {
      return (SendDeviceStatusUpdateRequest) super.setQuotaUser(quotaUser);
    }

    @Override
    public SendDeviceStatusUpdateRequest setUserIp(java.lang.String userIp) {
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

    @Override
    public SendDeviceStatusUpdateRequest set(String parameterName, Object value) {
      return (SendDeviceStatusUpdateRequest) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "sendPushNotification".
   *
   * This request holds the parameters needed by the messaging server.  After setting any
   * optional parameters, call the {@link SendPushNotification#execute()} method to invoke the
   * remote operation.
   *
   * @param devicePairingId
   * @param message
   * @param notificationType
   * @param priority
   * @return the request
   */
  public SendPushNotification sendPushNotification(String devicePairingId, String message,
      String notificationType, String priority) throws IOException {
    // Takes the same required arguments as sendActionablePushNotification but builds a request
    // with no action fields.
    SendPushNotification result = new SendPushNotification(devicePairingId, message,
        notificationType, priority);
    initialize(result);
    return result;
  }

  /**
   * Same parameters as SendActionablePushNotification, without the optional action names and
   * groups.
   */
  public class SendPushNotification extends MessagingRequest<Void> {

    private static final String REST_PATH = "sendPushNotification";

    /**
     * Create a request for the method "sendPushNotification".
     *
     * This request holds the parameters needed by the the messaging server.  After setting any
     * optional parameters, call the {@link SendPushNotification#execute()} method to invoke the
     * remote operation. <p> {@link Messaging#initialize(AbstractGoogleClientRequest)} must be
     * called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param devicePairingId
     * @param message
     * @param notificationType
     * @param priority
     */
    protected SendPushNotification(String devicePairingId, String message, String notificationType,
        String priority) {
      // Same request form as the others: POST, no body, parameters in the URL.
      super(Messaging.this, "POST", REST_PATH, null, Void.class);
      this.devicePairingId = Preconditions.checkNotNull(devicePairingId, "Required parameter devicePairingId must be specified.");
      this.message = Preconditions.checkNotNull(message, "Required parameter message must be specified.");
      this.notificationType = Preconditions.checkNotNull(notificationType, "Required parameter notificationType must be specified.");
      this.priority = Preconditions.checkNotNull(priority, "Required parameter priority must be specified.");
    }

    @Override
    public SendPushNotification setAlt(java.lang.String alt) {
      return (SendPushNotification) super.setAlt(alt);
    }

    @Override
    public SendPushNotification setFields(java.lang.String fields) {
      return (SendPushNotification) super.setFields(fields);
    }

    @Override
    public SendPushNotification setKey(java.lang.String key) {
      return (SendPushNotification) super.setKey(key);
    }

    @Override
    public SendPushNotification setOauthToken(java.lang.String oauthToken) {
      return (SendPushNotification) super.setOauthToken(oauthToken);
    }

    @Override
    public SendPushNotification setPrettyPrint(java.lang.Boolean prettyPrint) {
      return (SendPushNotification) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public SendPushNotification setQuotaUser(java.lang.String quotaUser) {
      return (SendPushNotification) super.setQuotaUser(quotaUser);
    }

    @Override
    public SendPushNotification setUserIp(java.lang.String userIp) {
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

    @Override
    public SendPushNotification set(String parameterName, Object value) {
      return (SendPushNotification) super.set(parameterName, value);
    }
  }

  /**
   * Builder for {@link Messaging}.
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
      // The final false turns off the legacy data wrapper, so JSON is read and written without an
      // enclosing data object.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // The superclass constructor takes no batch path, so it is set afterwards. Calling
      // setBatchPath later replaces it.
      setBatchPath(DEFAULT_BATCH_PATH);
    }

    /** Builds a new instance of {@link Messaging}. */
    @Override
    public Messaging build() {
      // Each call creates a new client from the builder's current settings.
      return new Messaging(this);
    }

    /**
     * Changing the root URL or service path moves every request, because REST_PATH values are
     * resolved against the result.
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

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      // The constructors' null checks call Preconditions directly, so they run whatever this flag
      // is set to.
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Set the {@link MessagingRequestInitializer}.
     */
    public Builder setMessagingRequestInitializer(
        MessagingRequestInitializer messagingRequestInitializer) {
      // Shares a single slot with setGoogleClientRequestInitializer, so whichever is called last
      // wins. Only a MessagingRequestInitializer gets its initializeMessagingRequest hook called.
      return (Builder) super.setGoogleClientRequestInitializer(messagingRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      // Any initializer is accepted here, but a plain one never reaches the messaging-specific
      // hook.
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
