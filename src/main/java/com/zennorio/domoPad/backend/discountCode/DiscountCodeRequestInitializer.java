package com.zennorio.domopad.backend.discountCode;

/**
 * DiscountCode request initializer for setting properties like key and userIp.
 *
 * <p>
 * The simplest usage is to use it to set the key parameter:
 * </p>
 *
 * <pre>
     public static final GoogleClientRequestInitializer KEY_INITIALIZER =
         new DiscountCodeRequestInitializer(KEY);
 * </pre>
 *
 * <p>
 * There is also a constructor to set both the key and userIp parameters:
 * </p>
 *
 * <pre>
     public static final GoogleClientRequestInitializer INITIALIZER =
         new DiscountCodeRequestInitializer(KEY, USER_IP);
 * </pre>
 *
 * <p>
 * If you want to implement custom logic, extend it like this:
 * </p>
 *
 * <pre>
     public static class MyRequestInitializer extends DiscountCodeRequestInitializer {
     {@literal @}Override
     public void initializeDiscountCodeRequest(DiscountCodeRequest<?> request) {
         // custom logic
     }
 * }
 * </pre>
 */
public class DiscountCodeRequestInitializer extends com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer {

  public DiscountCodeRequestInitializer() {
    // Leaves key and userIp unset, so only the subclass hook has any effect.
    super();
  }

  /**
   * @param key API key or {@code null} to leave it unchanged
   */
  public DiscountCodeRequestInitializer(String key) {
    // A null key leaves each request's key as it was.
    super(key);
  }

  /**
   * @param key API key or {@code null} to leave it unchanged
   * @param userIp user IP or {@code null} to leave it unchanged
   */
  public DiscountCodeRequestInitializer(String key, String userIp) {
    // Each null argument leaves the matching request value as it was.
    super(key, userIp);
  }

  @Override
  public final void initializeJsonRequest(com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<?> request)
      throws java.io.IOException {
    super.initializeJsonRequest(request);
    // The common key and userIp are applied first, so the hook can override them. The cast throws
    // ClassCastException if this initializer is given a request from another client. The method is
    // final so subclasses cannot skip the common step.
    initializeDiscountCodeRequest((DiscountCodeRequest<?>) request);
  }

  /**
   * Initializes DiscountCode request.
   *
   * <p>
   * Default implementation does nothing. Called from
   * {@link #initializeJsonRequest(com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest)}.
   * </p>
   *
   * @throws java.io.IOException I/O exception
   */
  protected void initializeDiscountCodeRequest(DiscountCodeRequest<?> request) throws java.io.IOException {
  }
}
