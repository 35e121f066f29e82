/*
 * Stand-in for the sign-in service's configuration (com.sromku.simple.fb): it holds what the app
 * sets.
 */
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {

    private String appId, namespace;
    private Permissions[] permissions;

    public static class Builder {
        private final SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration();

        public Builder setAppId(String appId) {
            configuration.appId = appId;
            return this;
        }

        public Builder setNamespace(String namespace) {
            configuration.namespace = namespace;
            return this;
        }

        public Builder setPermissions(Permissions[] permissions) {
            configuration.permissions = permissions;
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return configuration;
        }
    }
}
