/* Stand-in for the Helpshift SDK (not served by any registry): the install options Core.install keeps. */
package com.helpshift;

public class InstallConfig {

    private final boolean enableDefaultFallbackLanguage;

    private InstallConfig(Builder builder) {
        this.enableDefaultFallbackLanguage = builder.enableDefaultFallbackLanguage;
    }

    public boolean isEnableDefaultFallbackLanguage() {
        return enableDefaultFallbackLanguage;
    }

    @Override
    public String toString() {
        return "InstallConfig{enableDefaultFallbackLanguage=" + enableDefaultFallbackLanguage + "}";
    }

    public static class Builder {

        private boolean enableDefaultFallbackLanguage = false;

        public Builder setEnableDefaultFallbackLanguage(boolean enable) {
            this.enableDefaultFallbackLanguage = enable;
            return this;
        }

        public InstallConfig build() {
            return new InstallConfig(this);
        }
    }
}
