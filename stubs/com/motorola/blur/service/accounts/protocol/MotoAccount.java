/*
 * Stand-in for the account service's protocol messages: plain classes with the builders that the
 * app calls and the fields that the sign-in stand-in reads.
 */
package com.motorola.blur.service.accounts.protocol;

public final class MotoAccount {

    public static final class UserProfile {

        public enum AccountVerificationStatus {
            VERIFIED
        }

        private String mUserName;
        private String mLanguage;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final UserProfile mProfile = new UserProfile();

            public Builder setUserName(String userName) {
                mProfile.mUserName = userName;
                return this;
            }

            public Builder setLanguage(String language) {
                mProfile.mLanguage = language;
                return this;
            }

            public UserProfile build() {
                return mProfile;
            }
        }
    }

    public static final class AccountInfo {

        public enum Action {
            CREATE
        }

        private String mPassword;
        private Action mAction;

        public String getPassword() {
            return mPassword;
        }

        public Action getAction() {
            return mAction;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final AccountInfo mInfo = new AccountInfo();

            public Builder setPassword(String password) {
                mInfo.mPassword = password;
                return this;
            }

            public Builder setAction(Action action) {
                mInfo.mAction = action;
                return this;
            }

            public AccountInfo build() {
                return mInfo;
            }
        }
    }
}
