/*
 * Stand-in for the account service's cloud settings: each key is read from Settings.Global under
 * its own name, falling back to the key's default.
 */
package com.motorola.blur.service.blur;

import android.content.ContentResolver;
import android.provider.Settings;

public class BSSettings {

    public enum ReadableKeys {
        UserIdentityProviders("MOTOID,GOOGLE"),
        GoogleTokenValidityInterval(null),
        ForgotPasswordHelpUrl(null);

        private final String mDefault;

        ReadableKeys(String defaultValue) {
            mDefault = defaultValue;
        }
    }

    public static String getSetting(ContentResolver resolver, ReadableKeys key) {
        String value = Settings.Global.getString(resolver, key.name());
        return value != null ? value : key.mDefault;
    }
}
