/*
 * Stand-in for the account service's logout reply: reads the extras of the broadcast
 * com.motorola.blur.service.blur.accountsetup.logout.resp.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

public class UserLogoutWS {

    public static final String ACTION_RESPONSE =
            "com.motorola.blur.service.blur.accountsetup.logout.resp";

    public static class Response {
        private final Intent mIntent;

        public Response(Intent intent) {
            mIntent = intent;
        }

        public int getStatusCode() {
            return mIntent.getIntExtra(NewUserSessionWS.EXTRA_STATUS_CODE, -1);
        }
    }
}
