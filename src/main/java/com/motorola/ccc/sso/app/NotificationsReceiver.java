/*
 * Listens for broadcasts from the notification service. When the service starts it registers with
 * the app credentials; when a new notification arrives it reads every unprocessed notification,
 * handles each one and then marks them all processed. Each payload is JSON carrying an email, and
 * when that email matches the stored account's email, ignoring case, account removal is started
 * through AccountRemovalService. The context from the latest broadcast is kept in a field and used
 * by every later step of that call.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.notification.NotificationsContent;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsReceiver extends BroadcastReceiver implements IMotorolaAccountSetup 
{
	private static final String TAG = "MotorolaAccount.NotificationsReceiver";
	private static final boolean DEBUG = false;
	
	private static final String APP_ID = "YOUR_APP_ID";
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	
	private Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		mContext = context;

		final String action = intent.getAction();
		Log.d(TAG, "got " + action);
		
		if ("com.motorola.ccc.notification.SERVICE_STARTED".equals(action))
		{
			register();
		}
		else if ("com.motorola.notification.REGISTRATION_COMPLETE".equals(action))
		{
			// nothing to do once registration is complete
		}
		else if ("com.motorola.notification.NEW_NOTIFICATION".equals(action))
		{
			handleNewNotifications();
		}
	}
	
	private void register()
	{
		Log.d(TAG, "register");
		Intent intent = new Intent("com.motorola.notification.REGISTRATION");
		intent.putExtra("appid", APP_ID);
		intent.putExtra("appSecret", APP_SECRET);
		intent.setPackage("com.motorola.ccc.notification");
		BSUtils.sendBroadcast(mContext, intent);
	}
	
	private void handleNewNotifications()
	{
		// Rows whose process state is other than 2 count as unprocessed; they are read in
		// ascending notification ID order, and the app credentials travel as query parameters on
		// the URI.
		Uri notificationsContentUri = 
		NotificationsContent.CONTENT_URI.buildUpon()
			.appendQueryParameter("appid", APP_ID)
			.appendQueryParameter("appSecret", APP_SECRET)
			.build();
		final String[] projection = new String[] { "_ID", "NOTIFICATION_ID", "NOTIFICATION_PAYLOAD" };
    	final String selection = "NOTIFICATION_PROCESS_STATE" + " != ?";
    	final String[] selectionArgs = new String[]{ Integer.toString(2) };
    	final String sortOrder = "NOTIFICATION_ID" + " ASC";

		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(notificationsContentUri, projection, selection, selectionArgs, sortOrder);
		
		if (c != null)
		{
			Log.d(TAG, "got " + c.getCount() + " notification(s)");
			
			if (c.moveToFirst())
			{
				do
				{
					// Each row has its own try, so a bad payload is logged and the loop moves on;
					// every row the query returned is still marked afterwards.
					try
					{
						final long notificationID = c.getLong(1);
						final byte[] payload = c.getBlob(2);
						
						processMessage(notificationID, payload);
					}
					catch(Exception ex)
					{
						Log.e(TAG, "got " + ex);
					}
				} while (c.moveToNext());
				// Called only after moveToFirst succeeded, so an empty result never builds an
				// empty IN list.
				markProcessed(notificationsContentUri, c, 0);
			}
			c.close();
		}
	}

	/**
	 * Rewinds the cursor and gathers the given column, which is _ID at index 0, into one update.
	 * For example, rows 3 and 7 give the clause _ID IN (3, 7) and set state 2 on both.
	 */
	private void markProcessed(Uri uri, Cursor c, int columnIndex) 
	{
		if (c.moveToFirst()) 
		{
			ContentValues cv = new ContentValues();
			cv.put("NOTIFICATION_PROCESS_STATE", 2);
		
			boolean firstOne = true;
			StringBuilder sb = new StringBuilder();
			sb.append("_ID");
			sb.append(" IN (");             
			do 
			{
				if (firstOne) 
				{
					firstOne = false;
				} 
				else 
				{
					sb.append(", ");
				}
				sb.append(c.getInt(columnIndex));
			} while (c.moveToNext());
			sb.append(")");

			ContentResolver cr = mContext.getContentResolver();
			cr.update(uri, cv, sb.toString(), null);
		}
	}
	
	private void processMessage(final long id, final byte[] payload)
	{
		String message = null;
		if (null != payload)
		{
			message = new String(payload);
		}

		Log.d(TAG, "process notification (id=" + id + ")");
		
		try 
		{
		    // A payload that is not JSON, or that has no "email" key, throws JSONException; it is
		    // logged here and no removal happens.
		    JSONObject json = new JSONObject(message);
		    String email = json.getString("email");
		    
		    requestAccountRemoval(email);
		}
		catch (JSONException ex) 
		{
		   Log.e(TAG, "got " + ex);
		}
	}
	
	/**
	 * The account is removed only when it exists and its stored email equals the notified one,
	 * ignoring case; otherwise a warning says which check failed.
	 */
	private void requestAccountRemoval(String acceptedEmail)
	{
		if (TextUtils.isEmpty(acceptedEmail))
		{
			Log.w(TAG, "email is not provided");
		}
		else
		{
			AccountManager am = AccountManager.get(mContext);
			Account account = MotorolaAccountUtility.Utils.getAccount(am);
			String email = (account != null) ? MotorolaAccountUtility.Utils.getAccountEmail(am, account) : null;
			if ((account != null) && acceptedEmail.equalsIgnoreCase(email))
			{
				AccountRemovalService.activate(mContext);
			}
			else
			{
				Log.w(TAG, (account == null) ? "account doesn't exist" : "email doesn't match");
			}
		}
	}
}
