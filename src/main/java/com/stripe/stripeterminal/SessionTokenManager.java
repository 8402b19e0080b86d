package com.stripe.stripeterminal;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the two session tokens a connect obtains: the RPC session token for the telemetry service
 * and the session token for the payments API. A getter/setter pair, so callers may use either the
 * property or the method form.
 */
@Singleton
public class SessionTokenManager {
    private volatile String stripeSessionToken;

    private volatile String rpcSessionToken;

    @Inject
    public SessionTokenManager() {
    }

    public String getStripeSessionToken() {
        return stripeSessionToken;
    }

    public void setStripeSessionToken(String stripeSessionToken) {
        this.stripeSessionToken = stripeSessionToken;
    }

    public String getRpcSessionToken() {
        return rpcSessionToken;
    }

    public void setRpcSessionToken(String rpcSessionToken) {
        this.rpcSessionToken = rpcSessionToken;
    }

    public void clear() {
        stripeSessionToken = null;
        rpcSessionToken = null;
    }
}
