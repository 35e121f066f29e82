/*
 * Stand-in for the sign-in service's configuration (com.sromku.simple.fb): its builder takes what
 * the app sets and keeps nothing, since the stand-in service reads none of it.
 */
package com.sromku.simple.fb;

/**
 * Builder setters discard their arguments, unlike the library's builder, so build() returns an
 * empty configuration.
 */
public class SimpleFacebookConfiguration {

    public static class Builder {

        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permissions[] permissions) {
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration();
        }
    }
}
