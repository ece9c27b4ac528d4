package com.zennorio.domopad.backend.discountCode.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for DiscountCodeRecord.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP.
 * </p>
 */
public final class DiscountCodeRecord extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean active;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String discountCode;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String emailAddress;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean isActive;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer maxClaims;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer timesClaimed;

  /**
   * @return value or {@code null} for none
   */
  public Boolean getActive() {
    // active and isActive are separate JSON keys. Setting one never changes the other, so they can
    // disagree or be null independently.
    return active;
  }

  /**
   * @param active active or {@code null} for none
   */
  public DiscountCodeRecord setActive(Boolean active) {
    this.active = active;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDiscountCode() {
    return discountCode;
  }

  /**
   * @param discountCode discountCode or {@code null} for none
   */
  public DiscountCodeRecord setDiscountCode(String discountCode) {
    this.discountCode = discountCode;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getEmailAddress() {
    return emailAddress;
  }

  /**
   * @param emailAddress emailAddress or {@code null} for none
   */
  public DiscountCodeRecord setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getIsActive() {
    // Reads only the isActive key; it is not derived from active.
    return isActive;
  }

  /**
   * @param isActive isActive or {@code null} for none
   */
  public DiscountCodeRecord setIsActive(Boolean isActive) {
    this.isActive = isActive;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getMaxClaims() {
    // Boxed and possibly null. Comparing it against timesClaimed by unboxing throws
    // NullPointerException unless both are checked for null first.
    return maxClaims;
  }

  /**
   * @param maxClaims maxClaims or {@code null} for none
   */
  public DiscountCodeRecord setMaxClaims(Integer maxClaims) {
    this.maxClaims = maxClaims;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getTimesClaimed() {
    // Null when the key is absent, which is not the same as zero claims. Check for null before
    // doing arithmetic with it.
    return timesClaimed;
  }

  /**
   * @param timesClaimed timesClaimed or {@code null} for none
   */
  public DiscountCodeRecord setTimesClaimed(Integer timesClaimed) {
    this.timesClaimed = timesClaimed;
    return this;
  }

  @Override
  public DiscountCodeRecord set(String fieldName, Object value) {
    // Accepts names beyond the declared fields as well; the cast relies on the inherited set
    // returning this instance.
    return (DiscountCodeRecord) super.set(fieldName, value);
  }

  @Override
  public DiscountCodeRecord clone() {
    // The cast holds because the inherited clone keeps this runtime class.
    return (DiscountCodeRecord) super.clone();
  }

}
