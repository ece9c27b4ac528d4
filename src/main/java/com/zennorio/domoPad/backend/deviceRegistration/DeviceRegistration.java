package com.zennorio.domopad.backend.deviceRegistration;

/**
 * Service definition for DeviceRegistration (v1).
 *
 * <p>
 * Registers this device's push token with the backend under the device's pairing id, so that the
 * backend can send it push messages.
 * </p>
 */
public class DeviceRegistration extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  static {
    // Same check as the sibling clients: only google-api-client 1.15 or later 1.x loads this class.
    com.google.api.client.util.Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1 &&
        com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the deviceRegistration library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://registration-backend.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "deviceRegistration/v1/";

  /**
   * The default encoded batch path of the service.
   */
  public static final String DEFAULT_BATCH_PATH = "batch";

  /**
   * @param builder builder
   */
  DeviceRegistration(Builder builder) {
    super(builder);
  }

  /**
   * Creates and initializes a request for the method "register".
   *
   * @param pairingId the device's pairing id
   * @param gcmToken the device's push token
   * @param appVersion the app version installed
   * @param deviceModel the device model
   * @return the request
   */
  public Register register(java.lang.String pairingId, java.lang.String gcmToken, java.lang.String appVersion, java.lang.String deviceModel) throws java.io.IOException {
    Register result = new Register(pairingId, gcmToken, appVersion, deviceModel);
    initialize(result);
    return result;
  }

  /**
   * Request class for the {@link DeviceRegistration#register}.
   */
  public class Register extends DeviceRegistrationRequest<com.zennorio.domopad.backend.deviceRegistration.model.DeviceRegistrationRecord> {

    private static final String REST_PATH = "registerDevice";

    /**
     * Creates a POST request for the "register" method. The values travel as query parameters and
     * the backend answers with the stored record.
     */
    protected Register(java.lang.String pairingId, java.lang.String gcmToken, java.lang.String appVersion, java.lang.String deviceModel) {
      super(DeviceRegistration.this, "POST", REST_PATH, null, com.zennorio.domopad.backend.deviceRegistration.model.DeviceRegistrationRecord.class);
      this.pairingId = com.google.api.client.util.Preconditions.checkNotNull(pairingId, "Required parameter pairingId must be specified.");
      this.gcmToken = com.google.api.client.util.Preconditions.checkNotNull(gcmToken, "Required parameter gcmToken must be specified.");
      this.appVersion = com.google.api.client.util.Preconditions.checkNotNull(appVersion, "Required parameter appVersion must be specified.");
      this.deviceModel = com.google.api.client.util.Preconditions.checkNotNull(deviceModel, "Required parameter deviceModel must be specified.");
    }

    @com.google.api.client.util.Key
    private java.lang.String pairingId;

    @com.google.api.client.util.Key
    private java.lang.String gcmToken;

    @com.google.api.client.util.Key
    private java.lang.String appVersion;

    @com.google.api.client.util.Key
    private java.lang.String deviceModel;
  }

  /**
   * Builder for {@link DeviceRegistration}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      setBatchPath(DEFAULT_BATCH_PATH);
    }

    /** Builds a new instance of {@link DeviceRegistration}. */
    @Override
    public DeviceRegistration build() {
      return new DeviceRegistration(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
