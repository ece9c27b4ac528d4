package com.zennorio.domopad.backend.discountCode.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for CollectionResponseDiscountCodeRecord.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP.
 * </p>
 */
public final class CollectionResponseDiscountCodeRecord extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<DiscountCodeRecord> items;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String nextPageToken;

  /**
   * @return value or {@code null} for none
   */
  public List<DiscountCodeRecord> getItems() {
    // The list is returned as held, not copied, so changes the caller makes to it show up in this
    // record and in anything serialized from it later.
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public CollectionResponseDiscountCodeRecord setItems(List<DiscountCodeRecord> items) {
    // Stores the caller's list itself; null leaves the items key unset. Returns this so calls can
    // be chained.
    this.items = items;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getNextPageToken() {
    return nextPageToken;
  }

  /**
   * @param nextPageToken nextPageToken or {@code null} for none
   */
  public CollectionResponseDiscountCodeRecord setNextPageToken(String nextPageToken) {
    // A null token leaves the key unset rather than sending an empty value.
    this.nextPageToken = nextPageToken;
    return this;
  }

  @Override
  public CollectionResponseDiscountCodeRecord set(String fieldName, Object value) {
    // Narrows the return type so chained calls keep this class; the cast relies on the inherited
    // set returning this same instance.
    return (CollectionResponseDiscountCodeRecord) super.set(fieldName, value);
  }

  @Override
  public CollectionResponseDiscountCodeRecord clone() {
    // Narrows the return type; the cast holds because the inherited clone keeps the runtime class
    // of this object.
    return (CollectionResponseDiscountCodeRecord) super.clone();
  }

}
