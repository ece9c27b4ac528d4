package com.zennorio.domopad.backend.pushmessaging;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

/**
 * Pushmessaging request initializer for setting properties like key and userIp.
 *
 * <p>
 * The simplest usage is to use it to set the key parameter:
 * </p>
 *
 * <pre>
 * public static final GoogleClientRequestInitializer KEY_INITIALIZER =
 * new PushmessagingRequestInitializer(KEY);
 * </pre>
 *
 * <p>
 * There is also a constructor to set both the key and userIp parameters.
 * </p>
 */
public class PushmessagingRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

    /**
     * Sets neither key nor userIp. It is useful only for subclasses that override
     * initializePushmessagingRequest.
     */
    public PushmessagingRequestInitializer() {
        super();
    }

    /** @param key API key or {@code null} to leave it unchanged */
    public PushmessagingRequestInitializer(String key) {
        // A null key leaves whatever key the request already has.
        super(key);
    }

    /**
     * @param key API key or {@code null} to leave it unchanged
     * @param userIp user IP or {@code null} to leave it unchanged
     */
    public PushmessagingRequestInitializer(String key, String userIp) {
        super(key, userIp);
    }

    /**
     * Final so that subclasses hook in through initializePushmessagingRequest instead. This keeps
     * the common key and userIp handling from being skipped.
     */
    @Override
    public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request)
            throws IOException {
        // Runs first, so the subclass hook already sees key and userIp applied and can overwrite
        // them.
        super.initializeJsonRequest(request);
        // Throws ClassCastException if this initializer is attached to a client whose requests are
        // not PushmessagingRequest.
        initializePushmessagingRequest((PushmessagingRequest<?>) request);
    }

    /**
     * Initializes Pushmessaging request.
     *
     * <p>
     * Default implementation does nothing. Called from
     * {@link #initializeJsonRequest(AbstractGoogleJsonClientRequest)}.
     * </p>
     *
     * @throws IOException I/O exception
     */
    protected void initializePushmessagingRequest(PushmessagingRequest<?> request)
            throws IOException {
    }
}
