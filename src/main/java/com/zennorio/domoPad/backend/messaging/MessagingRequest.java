package com.zennorio.domopad.backend.messaging;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Base class for all Messaging requests.
 */
public abstract class MessagingRequest<T> extends
    AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL. If it starts with a "/"
   *        the base path from the base URL will be stripped out. The URI template can also be a
   *        full URL. URI template expansion is done using
   *        {@link com.google.api.client.http.UriTemplate#expand(String, String, Object, boolean)}
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public MessagingRequest(Messaging client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    // Accepts only a Messaging client, which is what allows getAbstractGoogleClient to cast
    // without checking.
    super(client, method, uriTemplate, content, responseClass);
  }

  /** Data format for the response. */
  @Key
  private String alt;

  /**
   * Selector specifying which fields to include in a partial response.
   */
  @Key
  private String fields;

  /**
   * API key. Your API key identifies your project and provides you with API access, quota, and
   * reports. Required unless you provide an OAuth 2.0 token.
   */
  @Key
  private String key;

  /** OAuth 2.0 token for the current user. */
  @Key("oauth_token")
  private String oauthToken;

  /** Returns response with indentations and line breaks. */
  @Key
  private Boolean prettyPrint;

  /**
   * Available to use for quota purposes for server-side applications. Can be any arbitrary string
   * assigned to a user. Overrides userIp if both are provided.
   */
  @Key
  private String quotaUser;

  /** IP address of the site where the request originates. Use this if you want to enforce per-user
      limits. */
  @Key
  private String userIp;

  /** Data format for the response. */
  public String getAlt() {
    return alt;
  }

  /** Data format for the response. */
  public MessagingRequest<T> setAlt(String alt) {
    // Like the other standard parameters, this is a @Key field, so when set it is sent as a URL
    // parameter on every execute. No value is validated here.
    this.alt = alt;
    return this;
  }

  /** Selector specifying which fields to include in a partial response. */
  public String getFields() {
    return fields;
  }

  /** Selector specifying which fields to include in a partial response. */
  public MessagingRequest<T> setFields(String fields) {
    // Limits which response fields are returned; the requests here return no parsed result.
    this.fields = fields;
    return this;
  }

  /** API key. Your API key identifies your project and provides you with API access, quota, and
      reports. Required unless you provide an OAuth 2.0 token. */
  public String getKey() {
    return key;
  }

  /** API key. Your API key identifies your project and provides you with API access, quota, and
      reports. Required unless you provide an OAuth 2.0 token. */
  public MessagingRequest<T> setKey(String key) {
    // Usually filled in by a MessagingRequestInitializer built with a key, rather than set on each
    // request.
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token for the current user. */
  public String getOauthToken() {
    return oauthToken;
  }

  /** OAuth 2.0 token for the current user. */
  public MessagingRequest<T> setOauthToken(String oauthToken) {
    // Sent as a URL parameter named oauth_token, the name given in the @Key annotation, rather
    // than as a header.
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks. */
  public Boolean getPrettyPrint() {
    return prettyPrint;
  }

  /** Returns response with indentations and line breaks. */
  public MessagingRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  /** Available to use for quota purposes for server-side applications. Can be any arbitrary string
      assigned to a user. Overrides userIp if both are provided. */
  public String getQuotaUser() {
    return quotaUser;
  }

  /** Available to use for quota purposes for server-side applications. Can be any arbitrary string
      assigned to a user. Overrides userIp if both are provided. */
  public MessagingRequest<T> setQuotaUser(String quotaUser) {
    // Held independently of userIp; neither setter clears the other.
    this.quotaUser = quotaUser;
    return this;
  }

  /** IP address of the site where the request originates. Use this if you want to enforce per-user
      limits. */
  public String getUserIp() {
    return userIp;
  }

  /** IP address of the site where the request originates. Use this if you want to enforce per-user
      limits. */
  public MessagingRequest<T> setUserIp(String userIp) {
    this.userIp = userIp;
    return this;
  }

  @Override
  public final Messaging getAbstractGoogleClient() {
    // Final so subclasses can't return another client type; the cast holds because the constructor
    // only accepts Messaging.
    return (Messaging) super.getAbstractGoogleClient();
  }

  @Override
  public MessagingRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    // Narrows the return type only; the superclass keeps the setting.
    return (MessagingRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public MessagingRequest<T> setRequestHeaders(HttpHeaders headers) {
    // Replaces the headers object as a whole instead of merging into it.
    return (MessagingRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public MessagingRequest<T> set(String parameterName, Object value) {
    // Names that are not declared fields are still stored and sent as parameters.
    return (MessagingRequest<T>) super.set(parameterName, value);
  }
}
