/* Stand-in for the Helpshift SDK (not served by any registry): the user Core.login keeps (identifier, email, name). */
package com.helpshift;

public class HelpshiftUser {

    private final String identifier;
    private final String email;
    private final String name;

    private HelpshiftUser(Builder builder) {
        this.identifier = builder.identifier;
        this.email = builder.email;
        this.name = builder.name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "identifier=" + identifier + ", name=" + name + ", email=" + email;
    }

    public static class Builder {

        private final String identifier;
        private final String email;
        private String name;

        public Builder(String identifier, String email) {
            this.identifier = identifier;
            this.email = email;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public HelpshiftUser build() {
            return new HelpshiftUser(this);
        }
    }
}
