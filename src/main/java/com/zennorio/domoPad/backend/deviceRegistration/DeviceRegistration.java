package com.zennorio.domopad.backend.deviceRegistration;

// SHELL: to be written in full (issue 9), in the shape of the sibling generated clients
public class DeviceRegistration {
  public Register register(String pairingId, String gcmToken, String appVersion, String deviceModel) { return new Register(); }

  public class Register {
    public Object execute() throws java.io.IOException { return null; }
  }

  public static final class Builder {
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) { }

    public Builder setRootUrl(String rootUrl) { return this; }

    public Builder setGoogleClientRequestInitializer(com.google.api.client.googleapis.services.GoogleClientRequestInitializer initializer) { return this; }

    public DeviceRegistration build() { return new DeviceRegistration(); }
  }
}
