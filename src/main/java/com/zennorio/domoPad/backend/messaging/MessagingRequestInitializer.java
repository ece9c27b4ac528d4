package com.zennorio.domopad.backend.messaging;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

/**
 * Messaging request initializer for setting properties like key and
 * userIp.
 *
 * <p>
 * The simplest usage is to use it to set the key parameter:
 * </p>
 *
 * <pre>
     public static final GoogleClientRequestInitializer KEY_INITIALIZER =
         new MessagingRequestInitializer(KEY);
 * </pre>
 *
 * <p>
 * There is also a constructor to set both the key and userIp parameters:
 * </p>
 *
 * <pre>
     public static final GoogleClientRequestInitializer INITIALIZER =
         new MessagingRequestInitializer(KEY, USER_IP);
 * </pre>
 *
 * <p>
 * If you want to implement custom logic, extend it like this:
 * </p>
 *
 * <pre>
     public static class MyRequestInitializer extends MessagingRequestInitializer {

       {@literal @}Override
       public void initializeMessagingRequest(MessagingRequest<?> request) {
         // custom logic
       }
     }
 * </pre>
 *
 * <p>
 * Finally, to set the key and userIp parameters and insert custom logic, extend it like this:
 * </p>
 *
 * <pre>
     public static class MyRequestInitializer2 extends MessagingRequestInitializer {

       public MyRequestInitializer2() {
         super(KEY, USER_IP);
       }

       {@literal @}Override
       public void initializeMessagingRequest(MessagingRequest<?> request) {
         // custom logic
       }
     }
 * </pre>
 */
public class MessagingRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

  /**
   * Sets neither key nor userIp; only the overridable hook can add settings.
   */
  public MessagingRequestInitializer() {}

  public MessagingRequestInitializer(String key) {
    // The key is applied to every request this initializer touches.
    super(key);
  }

  public MessagingRequestInitializer(String key, String userIp) {
    // Both values are applied to every request; either may be null to leave that parameter unset.
    super(key, userIp);
  }

  @Override
  public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request)
      throws IOException {
    // The common key and userIp are applied first, so initializeMessagingRequest sees them and can
    // override them.
    super.initializeJsonRequest(request);
    // The cast throws ClassCastException if this initializer is attached to a client whose
    // requests are not MessagingRequest. The method is final so subclasses can't skip the common
    // step above.
    initializeMessagingRequest((MessagingRequest<?>) request);
  }

  /**
   * Initializes Messaging request.
   *
   * <p>
   * Default implementation does nothing. Called from
   * {@link #initializeJsonRequest(AbstractGoogleJsonClientRequest)}.
   * </p>
   *
   * @throws IOException I/O exception
   */
  protected void initializeMessagingRequest(MessagingRequest<?> request)
      throws IOException {
  }
}
