package com.zennorio.domopad.backend.discountCode;

/**
 * Service definition for DiscountCode (v1).
 *
 * <p>
 * This service uses {@link DiscountCodeRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
public class DiscountCode extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  static {
    // This runs once, when the class loads. Any other version fails with IllegalStateException
    // before any client can exist. For example, 1.14 fails, 1.15 and 1.25 pass, and 2.0 fails
    // because the major version must be exactly 1.
    com.google.api.client.util.Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1 &&
        com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the discountCode library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://app-backend.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "discountCode/v1/";

  /**
   * The default encoded batch path of the service.
   */
  public static final String DEFAULT_BATCH_PATH = "batch";

  /**
   * The default encoded base URL of the service.
   */
  public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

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
  public DiscountCode(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
      com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
    // This always uses DEFAULT_ROOT_URL and DEFAULT_SERVICE_PATH. To target another host or path,
    // use Builder.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  DiscountCode(Builder builder) {
    // Package-private, so instances come only from Builder.build or the public constructor.
    super(builder);
  }

  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    // Calling super is required. It applies the request initializer set on the Builder, for
    // example a DiscountCodeRequestInitializer, to each request before a factory method returns
    // it.
    super.initialize(httpClientRequest);
  }

  /**
   * Creates and initializes a request for the method "getAllDiscountCodes".
   *
   * @param maxCount
   * @return the request
   */
  public GetAllDiscountCodes getAllDiscountCodes(java.lang.Integer maxCount) throws java.io.IOException {
    // The constructor throws NullPointerException on a null maxCount, before initialize runs.
    // Because initialization happens before the request is returned, any optional parameter the
    // caller sets afterwards overrides values set by the initializer.
    GetAllDiscountCodes result = new GetAllDiscountCodes(maxCount);
    initialize(result);
    return result;
  }

  /**
   * Creates and initializes a request for the method "deleteDiscountCode".
   *
   * @param emailAddress
   * @return the request
   */
  public DeleteDiscountCode deleteDiscountCode(java.lang.String emailAddress) throws java.io.IOException {
    // Same order as getAllDiscountCodes: null-check in the constructor, then initialize, then
    // return.
    DeleteDiscountCode result = new DeleteDiscountCode(emailAddress);
    initialize(result);
    return result;
  }

  /**
   * Creates and initializes a request for the method "generateDiscountCode".
   *
   * @param emailAddress
   * @param maxClaims
   * @return the request
   */
  public GenerateDiscountCode generateDiscountCode(java.lang.String emailAddress, java.lang.Integer maxClaims) throws java.io.IOException {
    // Both arguments must be non-null. Either one null throws NullPointerException before any
    // request is built.
    GenerateDiscountCode result = new GenerateDiscountCode(emailAddress, maxClaims);
    initialize(result);
    return result;
  }

  /**
   * Creates and initializes a request for the method "markCodeUsed".
   *
   * @param emailAddress
   * @param discountCode
   * @return the request
   */
  public MarkCodeUsed markCodeUsed(java.lang.String emailAddress, java.lang.String discountCode) throws java.io.IOException {
    // Both arguments must be non-null and both go into the path.
    MarkCodeUsed result = new MarkCodeUsed(emailAddress, discountCode);
    initialize(result);
    return result;
  }

  /**
   * Creates and initializes a request for the method "validateDiscountCode".
   *
   * @param emailAddress
   * @param discountCode
   * @return the request
   */
  public ValidateDiscountCode validateDiscountCode(java.lang.String emailAddress, java.lang.String discountCode) throws java.io.IOException {
    // Both arguments must be non-null and both go into the path.
    ValidateDiscountCode result = new ValidateDiscountCode(emailAddress, discountCode);
    initialize(result);
    return result;
  }

  /**
   * Builder for {@link DiscountCode}.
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
      // The final false is legacyDataWrapper. Responses are parsed from the top-level JSON object,
      // not from inside a "data" wrapper.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // The super constructor takes no batch path, so it is set here, after super. Batch requests
      // go to the root URL plus "batch".
      setBatchPath(DEFAULT_BATCH_PATH);
    }

    /** Builds a new instance of {@link DiscountCode}. */
    @Override
    public DiscountCode build() {
      return new DiscountCode(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // The base builder normalizes the value to end with "/", so the service path can be appended
      // without a doubled or missing slash.
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      // The base builder normalizes the path to have no leading "/" and a trailing "/". A lone "/"
      // becomes empty.
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setBatchPath(String batchPath) {
      return (Builder) super.setBatchPath(batchPath);
    }

    @Override
    public Builder setHttpRequestInitializer(com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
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
      // This does not relax the checkNotNull calls in the request constructors. Null required
      // arguments still throw there.
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      // Sets both the pattern and the required-parameter suppression flags at once.
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Set the {@link DiscountCodeRequestInitializer}.
     */
    public Builder setDiscountCodeRequestInitializer(
        DiscountCodeRequestInitializer discountcodeRequestInitializer) {
      // This and setGoogleClientRequestInitializer fill the same single slot, so whichever is
      // called last wins. Only a DiscountCodeRequestInitializer gets its per-request hook called.
      return (Builder) super.setGoogleClientRequestInitializer(discountcodeRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }

  /**
   * Request class for the {@link DiscountCode#getAllDiscountCodes}.
   */
  public class GetAllDiscountCodes extends DiscountCodeRequest<com.zennorio.domopad.backend.discountCode.model.CollectionResponseDiscountCodeRecord> {

    private static final String REST_PATH = "collectionresponse_discountcoderecord/{maxCount}";

    /**
     * Creates a GET request for the "getAllDiscountCodes" method. After setting any optional
     * parameters, call {@link GetAllDiscountCodes#execute()} to invoke the remote operation.
     *
     * @param maxCount the maximum number of discountCodeRecords to return
     */
    protected GetAllDiscountCodes(java.lang.Integer maxCount) {
      // GET with null content, so no body is sent. The response body is parsed into
      // CollectionResponseDiscountCodeRecord.
      super(DiscountCode.this, "GET", REST_PATH, null, com.zennorio.domopad.backend.discountCode.model.CollectionResponseDiscountCodeRecord.class);
      // The stored value comes from the argument, so checkNotNull throws NullPointerException with
      // this message when it is null.
      this.maxCount = com.google.api.client.util.Preconditions.checkNotNull(maxCount, "Required parameter maxCount must be specified.");
    }

    @Override
    public com.google.api.client.http.HttpResponse executeUsingHead() throws java.io.IOException {
      // Only this GET request exposes the HEAD variants. It sends the same URL with HEAD, and no
      // response body is parsed.
      return super.executeUsingHead();
    }

    @Override
    public com.google.api.client.http.HttpRequest buildHttpRequestUsingHead() throws java.io.IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public GetAllDiscountCodes setAlt(String alt) {
      return (GetAllDiscountCodes) super.setAlt(alt);
    }

    @Override
    public GetAllDiscountCodes setFields(String fields) {
      return (GetAllDiscountCodes) super.setFields(fields);
    }

    @Override
    public GetAllDiscountCodes setKey(String key) {
      return (GetAllDiscountCodes) super.setKey(key);
    }

    @Override
    public GetAllDiscountCodes setOauthToken(String oauthToken) {
      return (GetAllDiscountCodes) super.setOauthToken(oauthToken);
    }

    @Override
    public GetAllDiscountCodes setPrettyPrint(java.lang.Boolean prettyPrint) {
      return (GetAllDiscountCodes) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetAllDiscountCodes setQuotaUser(String quotaUser) {
      return (GetAllDiscountCodes) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetAllDiscountCodes setUserIp(String userIp) {
      return (GetAllDiscountCodes) super.setUserIp(userIp);
    }

    /** the maximum number of discountCodeRecords to return */
    @com.google.api.client.util.Key
    private java.lang.Integer maxCount;

    /** the maximum number of discountCodeRecords to return
     */
    public java.lang.Integer getMaxCount() {
      return maxCount;
    }

    /** the maximum number of discountCodeRecords to return */
    public GetAllDiscountCodes setMaxCount(java.lang.Integer maxCount) {
      // Unlike the constructor, this setter accepts null without a check.
      this.maxCount = maxCount;
      return this;
    }

    @Override
    public GetAllDiscountCodes set(String parameterName, Object value) {
      return (GetAllDiscountCodes) super.set(parameterName, value);
    }
  }

  /**
   * Request class for the {@link DiscountCode#deleteDiscountCode}.
   */
  public class DeleteDiscountCode extends DiscountCodeRequest<Void> {

    private static final String REST_PATH = "discountcode/{emailAddress}";

    /**
     * Creates a DELETE request for the "deleteDiscountCode" method. After setting any optional
     * parameters, call {@link DeleteDiscountCode#execute()} to invoke the remote operation.
     *
     * @param emailAddress
     */
    protected DeleteDiscountCode(java.lang.String emailAddress) {
      // With Void.class as the response type, execute returns null and no response body is parsed.
      super(DiscountCode.this, "DELETE", REST_PATH, null, Void.class);
      this.emailAddress = com.google.api.client.util.Preconditions.checkNotNull(emailAddress, "Required parameter emailAddress must be specified.");
    }

    @Override
    public DeleteDiscountCode setAlt(String alt) {
      return (DeleteDiscountCode) super.setAlt(alt);
    }

    @Override
    public DeleteDiscountCode setFields(String fields) {
      return (DeleteDiscountCode) super.setFields(fields);
    }

    @Override
    public DeleteDiscountCode setKey(String key) {
      return (DeleteDiscountCode) super.setKey(key);
    }

    @Override
    public DeleteDiscountCode setOauthToken(String oauthToken) {
      return (DeleteDiscountCode) super.setOauthToken(oauthToken);
    }

    @Override
    public DeleteDiscountCode setPrettyPrint(java.lang.Boolean prettyPrint) {
      return (DeleteDiscountCode) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public DeleteDiscountCode setQuotaUser(String quotaUser) {
      return (DeleteDiscountCode) super.setQuotaUser(quotaUser);
    }

    @Override
    public DeleteDiscountCode setUserIp(String userIp) {
      return (DeleteDiscountCode) super.setUserIp(userIp);
    }

    /**
     * The field name is the key used to fill the path placeholder, so it must stay "emailAddress".
     */
    @com.google.api.client.util.Key
    private String emailAddress;

    public String getEmailAddress() {
      return emailAddress;
    }

    /**
     * Unlike the constructor, this setter accepts null without a check.
     */
    public DeleteDiscountCode setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
    }

    @Override
    public DeleteDiscountCode set(String parameterName, Object value) {
      return (DeleteDiscountCode) super.set(parameterName, value);
    }
  }

  /**
   * Request class for the {@link DiscountCode#generateDiscountCode}.
   */
  public class GenerateDiscountCode extends DiscountCodeRequest<com.zennorio.domopad.backend.discountCode.model.DiscountCodeRecord> {

    /**
     * The path segment differs from the method name. Both values go into the path, so maxClaims 5
     * gives "createDiscountCode/" + emailAddress + "/5".
     */
    private static final String REST_PATH = "createDiscountCode/{emailAddress}/{maxClaims}";

    /**
     * Creates a POST request for the "generateDiscountCode" method. After setting any optional
     * parameters, call {@link GenerateDiscountCode#execute()} to invoke the remote operation.
     *
     * @param emailAddress
     * @param maxClaims
     */
    protected GenerateDiscountCode(java.lang.String emailAddress, java.lang.Integer maxClaims) {
      // POST with null content, so the body is empty and every input travels in the path.
      super(DiscountCode.this, "POST", REST_PATH, null, com.zennorio.domopad.backend.discountCode.model.DiscountCodeRecord.class);
      this.emailAddress = com.google.api.client.util.Preconditions.checkNotNull(emailAddress, "Required parameter emailAddress must be specified.");
      this.maxClaims = com.google.api.client.util.Preconditions.checkNotNull(maxClaims, "Required parameter maxClaims must be specified.");
    }

    @Override
    public GenerateDiscountCode setAlt(String alt) {
      return (GenerateDiscountCode) super.setAlt(alt);
    }

    @Override
    public GenerateDiscountCode setFields(String fields) {
      return (GenerateDiscountCode) super.setFields(fields);
    }

    @Override
    public GenerateDiscountCode setKey(String key) {
      return (GenerateDiscountCode) super.setKey(key);
    }

    @Override
    public GenerateDiscountCode setOauthToken(String oauthToken) {
      return (GenerateDiscountCode) super.setOauthToken(oauthToken);
    }

    @Override
    public GenerateDiscountCode setPrettyPrint(java.lang.Boolean prettyPrint) {
      return (GenerateDiscountCode) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GenerateDiscountCode setQuotaUser(String quotaUser) {
      return (GenerateDiscountCode) super.setQuotaUser(quotaUser);
    }

    @Override
    public GenerateDiscountCode setUserIp(String userIp) {
      return (GenerateDiscountCode) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String emailAddress;

    public String getEmailAddress() {
      return emailAddress;
    }

    public GenerateDiscountCode setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
    }

    @com.google.api.client.util.Key
    private java.lang.Integer maxClaims;

    public java.lang.Integer getMaxClaims() {
      return maxClaims;
    }

    public GenerateDiscountCode setMaxClaims(java.lang.Integer maxClaims) {
      this.maxClaims = maxClaims;
      return this;
    }

    @Override
    public GenerateDiscountCode set(String parameterName, Object value) {
      return (GenerateDiscountCode) super.set(parameterName, value);
    }
  }

  /**
   * Request class for the {@link DiscountCode#markCodeUsed}.
   */
  public class MarkCodeUsed extends DiscountCodeRequest<Void> {

    /**
     * The path segment "markDiscountCodeTaken" differs from the method name "markCodeUsed".
     */
    private static final String REST_PATH = "markDiscountCodeTaken/{emailAddress}/{discountCode}";

    /**
     * Creates a POST request for the "markCodeUsed" method. After setting any optional
     * parameters, call {@link MarkCodeUsed#execute()} to invoke the remote operation.
     *
     * @param emailAddress
     * @param discountCode
     */
    protected MarkCodeUsed(java.lang.String emailAddress, java.lang.String discountCode) {
      // POST with no body and a Void result. Success is shown only by execute returning without an
      // exception.
      super(DiscountCode.this, "POST", REST_PATH, null, Void.class);
      this.emailAddress = com.google.api.client.util.Preconditions.checkNotNull(emailAddress, "Required parameter emailAddress must be specified.");
      this.discountCode = com.google.api.client.util.Preconditions.checkNotNull(discountCode, "Required parameter discountCode must be specified.");
    }

    @Override
    public MarkCodeUsed setAlt(String alt) {
      return (MarkCodeUsed) super.setAlt(alt);
    }

    @Override
    public MarkCodeUsed setFields(String fields) {
      return (MarkCodeUsed) super.setFields(fields);
    }

    @Override
    public MarkCodeUsed setKey(String key) {
      return (MarkCodeUsed) super.setKey(key);
    }

    @Override
    public MarkCodeUsed setOauthToken(String oauthToken) {
      return (MarkCodeUsed) super.setOauthToken(oauthToken);
    }

    @Override
    public MarkCodeUsed setPrettyPrint(java.lang.Boolean prettyPrint) {
      return (MarkCodeUsed) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public MarkCodeUsed setQuotaUser(String quotaUser) {
      return (MarkCodeUsed) super.setQuotaUser(quotaUser);
    }

    @Override
    public MarkCodeUsed setUserIp(String userIp) {
      return (MarkCodeUsed) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String emailAddress;

    public String getEmailAddress() {
      return emailAddress;
    }

    public MarkCodeUsed setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
    }

    @com.google.api.client.util.Key
    private String discountCode;

    public String getDiscountCode() {
      return discountCode;
    }

    public MarkCodeUsed setDiscountCode(String discountCode) {
      this.discountCode = discountCode;
      return this;
    }

    @Override
    public MarkCodeUsed set(String parameterName, Object value) {
      return (MarkCodeUsed) super.set(parameterName, value);
    }
  }

  /**
   * Request class for the {@link DiscountCode#validateDiscountCode}.
   */
  public class ValidateDiscountCode extends DiscountCodeRequest<com.zennorio.domopad.backend.discountCode.model.DiscountCodeRecord> {

    /**
     * This only returns a record, yet it is sent as POST with an empty body, and both values go
     * into the path.
     */
    private static final String REST_PATH = "validateDiscountCode/{emailAddress}/{discountCode}";

    /**
     * Creates a POST request for the "validateDiscountCode" method. After setting any optional
     * parameters, call {@link ValidateDiscountCode#execute()} to invoke the remote operation.
     *
     * @param emailAddress
     * @param discountCode
     */
    protected ValidateDiscountCode(java.lang.String emailAddress, java.lang.String discountCode) {
      // The response body is parsed into DiscountCodeRecord.
      super(DiscountCode.this, "POST", REST_PATH, null, com.zennorio.domopad.backend.discountCode.model.DiscountCodeRecord.class);
      this.emailAddress = com.google.api.client.util.Preconditions.checkNotNull(emailAddress, "Required parameter emailAddress must be specified.");
      this.discountCode = com.google.api.client.util.Preconditions.checkNotNull(discountCode, "Required parameter discountCode must be specified.");
    }

    @Override
    public ValidateDiscountCode setAlt(String alt) {
      return (ValidateDiscountCode) super.setAlt(alt);
    }

    @Override
    public ValidateDiscountCode setFields(String fields) {
      return (ValidateDiscountCode) super.setFields(fields);
    }

    @Override
    public ValidateDiscountCode setKey(String key) {
      return (ValidateDiscountCode) super.setKey(key);
    }

    @Override
    public ValidateDiscountCode setOauthToken(String oauthToken) {
      return (ValidateDiscountCode) super.setOauthToken(oauthToken);
    }

    @Override
    public ValidateDiscountCode setPrettyPrint(java.lang.Boolean prettyPrint) {
      return (ValidateDiscountCode) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public ValidateDiscountCode setQuotaUser(String quotaUser) {
      return (ValidateDiscountCode) super.setQuotaUser(quotaUser);
    }

    @Override
    public ValidateDiscountCode setUserIp(String userIp) {
      return (ValidateDiscountCode) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String emailAddress;

    public String getEmailAddress() {
      return emailAddress;
    }

    public ValidateDiscountCode setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
    }

    @com.google.api.client.util.Key
    private String discountCode;

    public String getDiscountCode() {
      return discountCode;
    }

    public ValidateDiscountCode setDiscountCode(String discountCode) {
      this.discountCode = discountCode;
      return this;
    }

    @Override
    public ValidateDiscountCode set(String parameterName, Object value) {
      return (ValidateDiscountCode) super.set(parameterName, value);
    }
  }

}
