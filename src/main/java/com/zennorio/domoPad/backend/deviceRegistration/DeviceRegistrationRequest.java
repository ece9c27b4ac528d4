package com.zennorio.domopad.backend.deviceRegistration;

/**
 * DeviceRegistration request.
 *
 * @param <T> the type of response data
 */
public abstract class DeviceRegistrationRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * @param abstractGoogleClient the client performing this request
   * @param method HTTP Method
   * @param uriTemplate templated URI specification
   * @param jsonContent POJO that can be serialized into JSON content or {@code null} for none
   * @param responseClass response class to parse into
   */
  public DeviceRegistrationRequest(
      DeviceRegistration abstractGoogleClient,
      String method,
      String uriTemplate,
      Object jsonContent,
      Class<T> responseClass) {
    super(abstractGoogleClient, method, uriTemplate, jsonContent, responseClass);
  }

  @Override
  public final DeviceRegistration getAbstractGoogleClient() {
    return (DeviceRegistration) super.getAbstractGoogleClient();
  }
}
