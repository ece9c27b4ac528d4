package com.zennorio.domopad.backend.pushmessaging;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Pushmessaging request base class.
 *
 * <p>
 * Intended to simplify API-specific implementations of {@link AbstractGoogleJsonClientRequest}.
 * </p>
 *
 * @param <T> type of response data
 */
public abstract class PushmessagingRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    /**
     * @param client Google client
     * @param method HTTP Method
     * @param uriTemplate URI template for the path relative to the base URL. If it starts with a "/"
     *                    the base path from the base URL will be stripped out. The URI template can also be a full
     *                    URL. URI template expansion is done using
     *                    {@link com.google.api.client.http.UriTemplate#expand(String, String, Object, boolean)}
     * @param content A POJO that can be serialized into JSON or {@code null} for none
     * @param responseClass response class to parse into
     */
    public PushmessagingRequest(Pushmessaging client, String method, String uriTemplate,
                                Object content, Class<T> responseClass) {
        // Only a Pushmessaging client is accepted, which is what lets getAbstractGoogleClient cast
        // without checking.
        super(client, method, uriTemplate, content, responseClass);
    }

    @Key("alt")
    private String alt;

    public String getAlt() {
        return alt;
    }

    /**
     * The return type is the base request type. Subclasses override this to return their own type
     * for chaining.
     */
    public PushmessagingRequest<T> setAlt(String alt) {
        this.alt = alt;
        return this;
    }

    /** Selector specifying which fields to include in a partial response. */
    @Key("fields")
    private String fields;

    /**
     * Selector specifying which fields to include in a partial response.
     */
    public String getFields() {
        return fields;
    }

    /** Selector specifying which fields to include in a partial response. */
    public PushmessagingRequest<T> setFields(String fields) {
        this.fields = fields;
        return this;
    }

    /** API key. Your API key identifies your project and provides you with API access, quota, and reports. Required unless you provide an OAuth 2.0 token. */
    @Key("key")
    private String key;

    /**
     * API key. Your API key identifies your project and provides you with API access, quota, and
     * reports. Required unless you provide an OAuth 2.0 token.
     */
    public String getKey() {
        return key;
    }

    /** API key. Your API key identifies your project and provides you with API access, quota, and reports. Required unless you provide an OAuth 2.0 token. */
    public PushmessagingRequest<T> setKey(String key) {
        this.key = key;
        return this;
    }

    /** OAuth 2.0 token for the current user. */
    @Key("oauth_token")
    private String oauthToken;

    /**
     * OAuth 2.0 token for the current user.
     */
    public String getOauthToken() {
        return oauthToken;
    }

    /** OAuth 2.0 token for the current user. */
    public PushmessagingRequest<T> setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
        return this;
    }

    /** Returns response with indentations and line breaks. */
    @Key("prettyPrint")
    private Boolean prettyPrint;

    /**
     * Returns response with indentations and line breaks.
     */
    public Boolean getPrettyPrint() {
        return prettyPrint;
    }

    /** Returns response with indentations and line breaks. */
    public PushmessagingRequest<T> setPrettyPrint(Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    /**
     * Available to use for quota purposes for server-side applications. Can be any arbitrary string
     * assigned to a user, but should not exceed 40 characters.
     */
    @Key
    private String quotaUser;

    /**
     * Available to use for quota purposes for server-side applications. Can be any arbitrary string
     * assigned to a user, but should not exceed 40 characters.
     */
    public String getQuotaUser() {
        return quotaUser;
    }

    /**
     * Available to use for quota purposes for server-side applications. Can be any arbitrary string
     * assigned to a user, but should not exceed 40 characters.
     */
    public PushmessagingRequest<T> setQuotaUser(String quotaUser) {
        this.quotaUser = quotaUser;
        return this;
    }

    /** IP address of the site where the request originates. Use this if you want to enforce per-user limits. */
    @Key
    private String userIp;

    /**
     * IP address of the site where the request originates. Use this if you want to enforce per-user
     * limits.
     */
    public String getUserIp() {
        return userIp;
    }

    /** IP address of the site where the request originates. Use this if you want to enforce per-user limits. */
    public PushmessagingRequest<T> setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Overridden to provide type information.
     * </p>
     */
    @Override
    public final Pushmessaging getAbstractGoogleClient() {
        // The cast cannot fail because the constructor only accepts a Pushmessaging client.
        return (Pushmessaging) super.getAbstractGoogleClient();
    }

    /**
     * This and the following overrides only narrow the return type so calls can be chained.
     */
    @Override
    public PushmessagingRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        return (PushmessagingRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public PushmessagingRequest<T> setRequestHeaders(HttpHeaders headers) {
        return (PushmessagingRequest<T>) super.setRequestHeaders(headers);
    }

    /**
     * Sets any query parameter by name, including ones that have no declared field.
     */
    @Override
    public PushmessagingRequest<T> set(String parameterName, Object value) {
        return (PushmessagingRequest<T>) super.set(parameterName, value);
    }
}
