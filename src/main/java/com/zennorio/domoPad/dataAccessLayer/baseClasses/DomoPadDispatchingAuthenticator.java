package com.zennorio.domoPad.dataAccessLayer.baseClasses;

import com.burgstaller.okhttp.digest.CachingAuthenticator;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers a server's authentication challenge with the authenticator registered for its scheme.
 * Schemes match whatever their case; when a server offers several, the one registered first wins.
 * The authenticator that last signed a request in is kept, so that the authentication cache can
 * sign the next request to that host before it is challenged.
 */
public class DomoPadDispatchingAuthenticator implements CachingAuthenticator {
    private final Map<String, Authenticator> mAuthenticators;
    private volatile Authenticator mLastUsedAuthenticator;

    private DomoPadDispatchingAuthenticator(Map<String, Authenticator> authenticators) {
        mAuthenticators = authenticators;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        for (Map.Entry<String, Authenticator> registered : mAuthenticators.entrySet()) {
            for (Challenge challenge : response.challenges()) {
                if (registered.getKey().equals(challenge.scheme().toLowerCase(Locale.US))) {
                    Request authenticated = registered.getValue().authenticate(route, response);
                    if (authenticated != null) {
                        mLastUsedAuthenticator = registered.getValue();
                    }
                    return authenticated;
                }
            }
        }
        return null;
    }

    @Override
    public Request authenticateWithState(Route route, Request request) throws IOException {
        Authenticator lastUsed = mLastUsedAuthenticator;
        if (lastUsed instanceof CachingAuthenticator) {
            return ((CachingAuthenticator) lastUsed).authenticateWithState(route, request);
        }
        return null;
    }

    public static final class Builder {
        private final Map<String, Authenticator> mRegistry = new LinkedHashMap<>();

        public Builder with(String scheme, Authenticator authenticator) {
            mRegistry.put(scheme.toLowerCase(Locale.US), authenticator);
            return this;
        }

        public DomoPadDispatchingAuthenticator build() {
            return new DomoPadDispatchingAuthenticator(mRegistry);
        }
    }
}
