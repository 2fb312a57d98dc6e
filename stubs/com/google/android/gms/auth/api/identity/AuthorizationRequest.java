// Stand-in for the Identity authorization request (com.google.android.gms.auth.api.identity.AuthorizationRequest).
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
    private final List<Scope> requestedScopes;

    private AuthorizationRequest(List<Scope> requestedScopes) {
        this.requestedScopes = requestedScopes;
    }

    public List<Scope> getRequestedScopes() {
        return requestedScopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Scope> requestedScopes;

        /**
         * Null or empty scope lists pass here; the library rejects them.
         */
        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            this.requestedScopes = requestedScopes;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(requestedScopes);
        }
    }
}
