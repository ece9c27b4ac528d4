package com.zennorio.domopad.backend.discountCode;

/**
 * DiscountCode request.
 *
 * @param <T> the type of response data
 */
public abstract class DiscountCodeRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * @param abstractGoogleClient the client performing this request
   * @param method HTTP Method
   * @param uriTemplate templated URI specification
   * @param jsonContent POJO that can be serialized into JSON content or {@code null} for none
   * @param responseClass response class to parse into
   */
  public DiscountCodeRequest(
      DiscountCode abstractGoogleClient,
      String method,
      String uriTemplate,
      Object jsonContent,
      Class<T> responseClass) {
    // Only a DiscountCode is accepted here, which is what lets getAbstractGoogleClient cast
    // without failing.
    super(abstractGoogleClient, method, uriTemplate, jsonContent, responseClass);
  }

  /** The "alt" query parameter. */
  @com.google.api.client.util.Key
  private java.lang.String alt;

  /**
   * The "alt" query parameter.
   */
  public java.lang.String getAlt() {
    return alt;
  }

  /** The "alt" query parameter. */
  public DiscountCodeRequest<T> setAlt(java.lang.String alt) {
    // Each @Key field that is not null is sent as a query parameter under its key. A null field is
    // left out of the URL.
    this.alt = alt;
    return this;
  }

  /** Selector specifying which fields to include in a partial response. */
  @com.google.api.client.util.Key
  private java.lang.String fields;

  /**
   * Selector specifying which fields to include in a partial response.
   */
  public java.lang.String getFields() {
    return fields;
  }

  /** Selector specifying which fields to include in a partial response. */
  public DiscountCodeRequest<T> setFields(java.lang.String fields) {
    this.fields = fields;
    return this;
  }

  /** API key. */
  @com.google.api.client.util.Key
  private java.lang.String key;

  /**
   * API key.
   */
  public java.lang.String getKey() {
    return key;
  }

  /** API key. */
  public DiscountCodeRequest<T> setKey(java.lang.String key) {
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token for the current user. */
  @com.google.api.client.util.Key("oauth_token")
  private java.lang.String oauthToken;

  /**
   * OAuth 2.0 token for the current user.
   */
  public java.lang.String getOauthToken() {
    // Sent as the query parameter "oauth_token", not "oauthToken", because of the explicit name in
    // @Key.
    return oauthToken;
  }

  /** OAuth 2.0 token for the current user. */
  public DiscountCodeRequest<T> setOauthToken(java.lang.String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks. */
  @com.google.api.client.util.Key
  private java.lang.Boolean prettyPrint;

  /**
   * Returns response with indentations and line breaks.
   */
  public java.lang.Boolean getPrettyPrint() {
    return prettyPrint;
  }

  /** Returns response with indentations and line breaks. */
  public DiscountCodeRequest<T> setPrettyPrint(java.lang.Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  /** Available to use for quota purposes for server-side applications. */
  @com.google.api.client.util.Key
  private java.lang.String quotaUser;

  /**
   * Available to use for quota purposes for server-side applications.
   */
  public java.lang.String getQuotaUser() {
    return quotaUser;
  }

  /** Available to use for quota purposes for server-side applications. */
  public DiscountCodeRequest<T> setQuotaUser(java.lang.String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  /** IP address of the site where the request originates. */
  @com.google.api.client.util.Key
  private java.lang.String userIp;

  /**
   * IP address of the site where the request originates.
   */
  public java.lang.String getUserIp() {
    return userIp;
  }

  /** IP address of the site where the request originates. */
  public DiscountCodeRequest<T> setUserIp(java.lang.String userIp) {
    // Setting null removes the parameter from later requests built from this object.
    this.userIp = userIp;
    return this;
  }

  @Override
  public final DiscountCode getAbstractGoogleClient() {
    // This cast always holds, because the constructor accepts only a DiscountCode.
    return (DiscountCode) super.getAbstractGoogleClient();
  }

  @Override
  public DiscountCodeRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    // The cast holds because super returns this object.
    return (DiscountCodeRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public DiscountCodeRequest<T> setRequestHeaders(com.google.api.client.http.HttpHeaders headers) {
    return (DiscountCodeRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public DiscountCodeRequest<T> set(String parameterName, Object value) {
    // A name matching a @Key field, including subclass fields such as emailAddress, sets that
    // field. Any other name is added to the URL as an extra query parameter.
    return (DiscountCodeRequest<T>) super.set(parameterName, value);
  }
}
