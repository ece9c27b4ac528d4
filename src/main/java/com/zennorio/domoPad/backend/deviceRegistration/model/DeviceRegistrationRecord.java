package com.zennorio.domopad.backend.deviceRegistration.model;

/**
 * Model definition for DeviceRegistrationRecord.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the deviceRegistration.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class DeviceRegistrationRecord extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String appVersion;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String deviceId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String deviceModel;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String gcmRegistrationId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private com.google.api.client.util.DateTime lastUpdated;

  /**
   * @return value or {@code null} for none
   */
  public String getAppVersion() {
    return appVersion;
  }

  /**
   * @param appVersion appVersion or {@code null} for none
   */
  public DeviceRegistrationRecord setAppVersion(String appVersion) {
    this.appVersion = appVersion;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceId() {
    return deviceId;
  }

  /**
   * @param deviceId deviceId or {@code null} for none
   */
  public DeviceRegistrationRecord setDeviceId(String deviceId) {
    // Setters store the value without checks. Passing null clears the field, and it is then left
    // out of the serialized JSON.
    this.deviceId = deviceId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceModel() {
    return deviceModel;
  }

  /**
   * @param deviceModel deviceModel or {@code null} for none
   */
  public DeviceRegistrationRecord setDeviceModel(String deviceModel) {
    this.deviceModel = deviceModel;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getGcmRegistrationId() {
    return gcmRegistrationId;
  }

  /**
   * @param gcmRegistrationId gcmRegistrationId or {@code null} for none
   */
  public DeviceRegistrationRecord setGcmRegistrationId(String gcmRegistrationId) {
    this.gcmRegistrationId = gcmRegistrationId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public com.google.api.client.util.DateTime getLastUpdated() {
    // In JSON this is an RFC 3339 string that is parsed into DateTime, and DateTime writes it back
    // in the same form.
    return lastUpdated;
  }

  /**
   * @param lastUpdated lastUpdated or {@code null} for none
   */
  public DeviceRegistrationRecord setLastUpdated(com.google.api.client.util.DateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
    return this;
  }

  @Override
  public DeviceRegistrationRecord set(String fieldName, Object value) {
    // The field keys are the Java field names, so set("deviceId", v) assigns deviceId. A name that
    // matches no field, such as "device_id", is stored as an extra key. The cast holds because set
    // returns this object.
    return (DeviceRegistrationRecord) super.set(fieldName, value);
  }

  @Override
  public DeviceRegistrationRecord clone() {
    // The cast holds because the copy keeps this runtime class.
    return (DeviceRegistrationRecord) super.clone();
  }

}
