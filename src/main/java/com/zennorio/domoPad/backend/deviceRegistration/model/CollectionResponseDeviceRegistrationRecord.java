package com.zennorio.domopad.backend.deviceRegistration.model;

/**
 * Model definition for CollectionResponseDeviceRegistrationRecord.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the deviceRegistration.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class CollectionResponseDeviceRegistrationRecord extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<DeviceRegistrationRecord> items;

  static {
    // keeps a reference to DeviceRegistrationRecord from this class
    com.google.api.client.util.Data.nullOf(DeviceRegistrationRecord.class);
  }

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String nextPageToken;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<DeviceRegistrationRecord> getItems() {
    // The list itself is returned, not a copy, so changes made through it change this response. It
    // is null when the JSON had no "items" key.
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public CollectionResponseDeviceRegistrationRecord setItems(java.util.List<DeviceRegistrationRecord> items) {
    this.items = items;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getNextPageToken() {
    // Null when the JSON had no "nextPageToken" key. A null field is left out when this object is
    // serialized.
    return nextPageToken;
  }

  /**
   * @param nextPageToken nextPageToken or {@code null} for none
   */
  public CollectionResponseDeviceRegistrationRecord setNextPageToken(String nextPageToken) {
    this.nextPageToken = nextPageToken;
    return this;
  }

  @Override
  public CollectionResponseDeviceRegistrationRecord set(String fieldName, Object value) {
    // The cast holds because set returns this object. A name matching a field's key sets that
    // field; any other name is kept as an extra JSON key.
    return (CollectionResponseDeviceRegistrationRecord) super.set(fieldName, value);
  }

  @Override
  public CollectionResponseDeviceRegistrationRecord clone() {
    // The cast holds because the copy keeps this runtime class.
    return (CollectionResponseDeviceRegistrationRecord) super.clone();
  }

}
