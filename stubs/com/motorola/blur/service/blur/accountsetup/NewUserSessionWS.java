/*
 * Stand-in for the account service's sign-in reply: reads the extras of the broadcast
 * com.motorola.blur.service.blur.accountsetup.newsession.resp.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

public class NewUserSessionWS {

    public static final String ACTION_RESPONSE =
            "com.motorola.blur.service.blur.accountsetup.newsession.resp";
    public static final String EXTRA_STATUS_CODE = "statusCode";
    public static final String EXTRA_USER_TOKEN = "userToken";
    public static final String EXTRA_EXTRA = "extra";

    public static class Response {
        private final Intent mIntent;

        public Response(Intent intent) {
            mIntent = intent;
        }

        public int getStatusCode() {
            return mIntent.getIntExtra(EXTRA_STATUS_CODE, -1);
        }

        public String getUserToken() {
            return mIntent.getStringExtra(EXTRA_USER_TOKEN);
        }

        public String getExtra() {
            return mIntent.getStringExtra(EXTRA_EXTRA);
        }
    }
}
