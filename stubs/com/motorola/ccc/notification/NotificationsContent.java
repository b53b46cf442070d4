/*
 * Stand-in for the push notification service's content contract: where its notifications are
 * served. NotificationsProvider beside it serves them.
 */
package com.motorola.ccc.notification;

import android.net.Uri;

public class NotificationsContent {

    public static final String AUTHORITY = "com.motorola.ccc.notification";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notifications");
}
