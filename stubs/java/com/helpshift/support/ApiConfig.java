/* Stand-in for the Helpshift SDK (not served by any registry): the options a FAQ screen is opened with. */
package com.helpshift.support;

public class ApiConfig {

    private final Integer enableContactUs;
    private final Metadata customMetadata;
    private final boolean requireEmail;

    private ApiConfig(Builder builder) {
        this.enableContactUs = builder.enableContactUs;
        this.customMetadata = builder.customMetadata;
        this.requireEmail = builder.requireEmail;
    }

    public Integer getEnableContactUs() {
        return enableContactUs;
    }

    public Metadata getCustomMetadata() {
        return customMetadata;
    }

    public boolean isRequireEmail() {
        return requireEmail;
    }

    public static class Builder {

        private Integer enableContactUs = Support.EnableContactUs.ALWAYS;
        private Metadata customMetadata = null;
        private boolean requireEmail = false;

        public Builder setEnableContactUs(Integer enableContactUs) {
            this.enableContactUs = enableContactUs;
            return this;
        }

        public Builder setCustomMetadata(Metadata customMetadata) {
            this.customMetadata = customMetadata;
            return this;
        }

        public Builder setRequireEmail(boolean requireEmail) {
            this.requireEmail = requireEmail;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
