/*
 * Groups static helpers for the account app: Prefs keeps boolean and int flags in a private
 * shared-preferences file, and Utils reads and writes account fields, either through
 * AccountManager user data or through AccountHelper and BSSettings via a ContentResolver. Every
 * string reader in Utils returns an empty string rather than null, and logs errors instead of
 * throwing, so callers can compare or parse results without null checks. Provider text from the
 * account and from the comma-separated settings list both go through Provider.fromString, so they
 * are compared as enum values. Google tokens come from the system Google account and are kept on
 * the account with an expiry time; a stale token can be refreshed by invalidating it first.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.BSSettings;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.util.StringUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class MotorolaAccountUtility implements IMotorolaAccountSetup
{	
	/**
	 * Reads return the caller's default when the context is null or when the key holds a value of
	 * another type, which shows up as a ClassCastException. Writes use apply, so they are queued
	 * and do not block on disk.
	 */
	static class Prefs
	{
		private static final String PREFS_NAME = "moto_account";
			
		public static boolean getValue(Context context, String key, boolean defaultVaule)
		{
			boolean res = defaultVaule;
			if (null != context)
			{
				try
				{
					res = getPrefs(context).getBoolean(key, defaultVaule);
				}
				catch (ClassCastException ex)
				{
					//ignore
				}
			}			
			return res;
		}
		
		public static void setValue(Context context, String key, boolean value)
		{
			if (null != context)
			{
				getPrefs(context).edit().putBoolean(key, value).apply();
			}
		}		
		
		public static int getValue(Context context, String key, int defaultVaule)
		{
			int res = defaultVaule;
			if (null != context)
			{
				try
				{
					res = getPrefs(context).getInt(key, defaultVaule);
				}
				catch (ClassCastException ex)
				{
					//ignore
				}
			}			
			return res;
		}
		
		public static void setValue(Context context, String key, int value)
		{
			if (null != context)
			{
				getPrefs(context).edit().putInt(key, value).apply();
			}
		}
		
		public static void removeValue(Context context, String key)
		{
			if (null != context)
			{
				getPrefs(context).edit().remove(key).apply();
			}
		}
		
		public static void clearAll(Context context)
		{
			if (null != context)
			{
				getPrefs(context).edit().clear().apply();
			}
		}

		/**
		 * Null only when context is null; every public caller checks context first, so a null
		 * result is never dereferenced.
		 */
		private static SharedPreferences getPrefs(Context context)
		{
			SharedPreferences res = null;
			if (null != context)
			{
				res = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			}
			return res;
		}	
	}	
	
	static class Utils
	{
		enum Provider
		{
			MOTOID,
			GOOGLE,
			UNKNOWN;
			
			/**
			 * Matching ignores case, and "Motorola" also maps to MOTOID. Null, empty or any other
			 * text gives UNKNOWN, so "google" yields GOOGLE and "Moto" yields UNKNOWN.
			 */
			static Provider fromString(String provider)
			{
				if (MOTOID.toString().equalsIgnoreCase(provider) ||
					"Motorola".equalsIgnoreCase(provider))
				{
					return MOTOID;
				}
				
				if (GOOGLE.toString().equalsIgnoreCase(provider))
				{
					return GOOGLE;
				}
				
				return UNKNOWN;
			}
		}
		
		/**
		 * Looks up the account by its credentials type; accountExists is this same lookup tested
		 * for null.
		 */
		public static Account getAccount(AccountManager am)
		{
			return AccountHelper.getAccount(am, AccountHelper.MOTOID_USER_CREDS_TYPE);
		}
		
		public static boolean accountExists(AccountManager am)
		{
			return (null != getAccount(am));
		}
		
		/**
		 * Reads one user-data field from the given account. A null argument, a missing field or
		 * any exception all yield an empty string, so a caller such as Boolean.parseBoolean sees
		 * false rather than failing.
		 */
		private static String getAccountData(AccountManager am, Account account, String dataKey)
		{
			String res = null;
			
			if ((null != am) && (null != account))
			{
				try
				{
					res = am.getUserData(account, dataKey);
				}
				catch(Exception ex)
				{
					Log.e(SSO_TAG, "got " + ex);
				}
			}
			
			if (null == res)
			{
				res = "";
			}
			
			return res;
		}
		
		/**
		 * The write is skipped when am or account is null, and failures are only logged, so the
		 * caller cannot tell whether the value was stored.
		 */
		private static void setAccountData(AccountManager am, Account account, String dataKey, String dataValue)
		{
			if ((null != am) && (null != account))
			{
				try
				{
					am.setUserData(account, dataKey, dataValue);
				}
				catch(Exception ex)
				{
					Log.e(SSO_TAG, "got " + ex);
				}
			}
		}
		
		public static String getAccountEmail(AccountManager am, Account account)
		{
			return getAccountData(am, account, AccountHelper.MOTOID_USER_CREDS_EMAIL);
		}
				
		public static Provider getAccountProvider(AccountManager am, Account account)
		{
			String provider = getAccountData(am, account, AccountHelper.MOTOID_USER_CREDS_PROVIDER);
			return Provider.fromString(provider);
		}
		
		public static String getAccountAuthToken(AccountManager am, Account account)
		{
			return getAccountData(am, account, AccountHelper.MOTOID_USER_ACCOUNT_TOKEN);
		}
		
		public static boolean isAccountAuthTokenExpired(AccountManager am, Account account)
		{
			String expired = getAccountData(am, account, AccountHelper.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED);
			// The flag is stored as text, and only "true" in any case reads as expired, so an
			// absent flag means not expired.
			return Boolean.parseBoolean(expired);
		}
		
		public static void setAccountAuthTokenExpired(AccountManager am, Account account, boolean expired)
		{
			setAccountData(am, account, AccountHelper.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED, Boolean.toString(expired));
		}	
		
		public static String getAccountGoogleAuthToken(AccountManager am, Account account)
		{
			return getAccountData(am, account, AccountHelper.MOTOID_GOOGLE_ACCESS_TOKEN);
		}	
		
		public static void setAccountGoogleAuthToken(AccountManager am, Account account, String googleAccountAuthToken)
		{
			setAccountData(am, account, AccountHelper.MOTOID_GOOGLE_ACCESS_TOKEN, googleAccountAuthToken);
		}
		
		/**
		 * Returns 0 when the field is absent or not a valid long; for example "abc" logs the
		 * NumberFormatException and yields 0.
		 */
		public static Long getAccountGoogleAuthTokenExpirationTime(AccountManager am, Account account)
		{
			long res = 0;
			String expirationTime = getAccountData(am, account, AccountHelper.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME);
			if (!TextUtils.isEmpty(expirationTime))
			{
				try
				{
					res = Long.parseLong(expirationTime);
				}
				catch (NumberFormatException ex)
				{
					Log.e(SSO_TAG, "got " + ex);
				}
			}
			
			return res;
		}	
		
		public static void setAccountGoogleAuthTokenExpirationTime(AccountManager am, Account account, long expirationTime)
		{
			setAccountData(am, account, AccountHelper.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME, Long.toString(expirationTime));
		}
				
		/**
		 * Same empty-string contract as the AccountManager overload, but it reads through
		 * AccountHelper with a ContentResolver, so only a Context is needed and no Account object.
		 */
		private static String getAccountData(Context context, String dataKey)
		{
			String res = null;
			
			if (context != null)
			{
				try
				{
					ContentResolver contentResolver = context.getContentResolver();
					res = AccountHelper.getAccountData(contentResolver, dataKey, AccountHelper.MOTOID_USER_CREDS_TYPE);
				}
				catch(Exception ex)
				{
					Log.e(SSO_TAG, "got " + ex);
				}
			}
			
			if (null == res)
			{
				res = "";
			}
			
			return res;
		}
		
		public static String getAccountEmail(Context context)
		{
			return getAccountData(context, AccountHelper.MOTOID_USER_CREDS_EMAIL);
		}
		
		public static Provider getAccountProvider(Context context)
		{
			String provider = getAccountData(context, AccountHelper.MOTOID_USER_CREDS_PROVIDER);
			return Provider.fromString(provider);
		}
		
		public static String getAccountAuthToken(Context context)
		{
			return getAccountData(context, AccountHelper.MOTOID_USER_ACCOUNT_TOKEN);
		}
		
		public static boolean isAccountVerified(Context context)
		{
			String status = getAccountData(context, AccountHelper.MOTOID_USER_VERIFIED_STATUS);
			return isStatusVerified(status);
		}
		
		/**
		 * Compares case-insensitively with the name of the VERIFIED constant, so the empty string
		 * returned for a missing status counts as not verified.
		 */
		public static boolean isStatusVerified(String status)
		{
			return MotoAccount.UserProfile.AccountVerificationStatus.VERIFIED.toString().equalsIgnoreCase(status);
		}
		
		/**
		 * Reads one BSSettings value. A null context, a missing setting or an exception gives an
		 * empty string.
		 */
		private static String getCCESetting(Context context, BSSettings.ReadableKeys settingKey)
		{
			String res = null;
			
			if (context != null)
			{
				try
				{
					ContentResolver contentResolver = context.getContentResolver();
					res = BSSettings.getSetting(contentResolver, settingKey);
				}
				catch(Exception ex)
				{
					Log.e(SSO_TAG, "got " + ex);
				}
			}
			
			if (null == res)
			{
				res = "";
			}
			
			return res;
		}	
		
		/**
		 * The setting is split on commas without trimming, and each piece goes through
		 * Provider.fromString. For example, "motoid,google" supports GOOGLE, while an empty
		 * setting splits to a single empty piece that maps to UNKNOWN and matches nothing. UNKNOWN
		 * itself is never reported as supported.
		 */
		public static boolean isProviderSupported(Context context, Provider provider)
		{
			boolean res = false;
			
			if (provider != Provider.UNKNOWN)
			{
				String providers = getCCESetting(context, BSSettings.ReadableKeys.UserIdentityProviders);
				String[] val = providers.split(",");			
				if (val != null && (val.length > 0))
				{
					for (String i : val)
					{
						if (provider == Provider.fromString(i))
						{
							res = true;
							break;
						}
					}
				}
			}
			
			return res;
		}
		
		/**
		 * The value is used as milliseconds, matching the one-hour fallback. For example,
		 * "1800000" returns 1800000, while "-5" returns 3600000.
		 */
		public static long getGoogleTokenValidityInterval(Context context)
		{
			long res = 0;
			
			String val = getCCESetting(context, BSSettings.ReadableKeys.GoogleTokenValidityInterval);
			if (!TextUtils.isEmpty(val))
			{
				try
				{
					res = Long.parseLong(val);
				}
				catch (NumberFormatException ex)
				{
					Log.e(SSO_TAG, "got " + ex);
				}
			}
			
			// Missing, unparsable, zero or negative values all fall back to one hour.
			if (res <= 0)
			{
				res = DateUtils.HOUR_IN_MILLIS;
			}
			
			return res;
		}
		
		public static String getForgotPasswordHelpUrl(Context context)
		{
			return getCCESetting(context, BSSettings.ReadableKeys.ForgotPasswordHelpUrl);
		}
		
		/**
		 * Matches the account name case-insensitively among accounts of the Google type and
		 * returns the first hit. It returns null for a null manager, an empty name or no match.
		 */
		public static Account getGoogleAccount(AccountManager am, String accountName)
		{
			Account res = null;
			
			if ((null != am) && !TextUtils.isEmpty(accountName))
			{
				Account [] gmailAccounts = am.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
				for (Account gmailAccount : gmailAccounts)
				{
					if (gmailAccount.name.equalsIgnoreCase(accountName))
					{
						res = gmailAccount;
						break;
					}
				}
			}
			
			return res;
		}
		
		/**
		 * Blocks until the authenticator answers, so it must not run on the main thread. Because
		 * notifyAuthFailure is false, no notification is raised when the user must intervene.
		 * Authenticator errors and cancellation give null, while an IOException reaches the
		 * caller.
		 */
		public static String getGoogleAccountAuthToken(AccountManager am, Account account) throws IOException
		{
			String res = null;
			
			if ((null != am) && (null != account))
			{
				try
				{
					res = am.blockingGetAuthToken(account, GOOGLE_AUTH_TOKEN_TYPE, false);
				}
				catch (AuthenticatorException ex)
				{
					Log.e(SSO_TAG, "got " + ex);
				}
				catch(OperationCanceledException ex)
				{
					Log.e(SSO_TAG, "got " + ex);
				}
			}
			
			return res;
		}
		
		public static String getGoogleAccountAuthTokenExt(AccountManager am, Account account, String invalidToken) throws IOException
		{
			String res = null;
			
			if ((null != am) && (null != account))
			{
				// Invalidating first clears the cached token, since otherwise AccountManager would
				// hand back the same stale token. An empty invalidToken skips this step and simply
				// fetches.
				if (!TextUtils.isEmpty(invalidToken))
				{
					am.invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, invalidToken);
				}
				res = getGoogleAccountAuthToken(am, account);
			}
			
			return res;
		}
		
		/**
		 * Draws 20 random bytes, hex-encodes them and keeps at most the first 20 characters, the
		 * top of the range isPasswordValid accepts. Returns null if the SHA1PRNG algorithm is
		 * unavailable.
		 */
		public static String generateRandomPassword()
		{
			String res = null;
			
			try
			{
				SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
				byte[] bytes = new byte[20];
				sr.nextBytes(bytes);
				res = SRPUtil.tohex(bytes);
				if (res.length() > 20)
				{
					res = res.substring(0, 20);
				}
			}
			catch (NoSuchAlgorithmException ex)
			{
				Log.e(SSO_TAG, "error generating a random password");
			}
			
			return res;
		}
		
		/**
		 * Only the length is checked, from 4 to 20 inclusive, and null counts as length 0. So
		 * "abc" and null fail, while a 20-character string passes.
		 */
		public static boolean isPasswordValid(String password)
		{
			boolean res = false;
			
			int len = null != password ? password.length() : 0;
			
			res = (len >= 4) && (len <= 20);
			
			return res;
		}
		
		/**
		 * True only when an active network exists and reports itself connected. A null context or
		 * a missing ConnectivityManager gives false.
		 */
		protected static boolean isNetworkConnected(Context context)
		{
			boolean res = false;
			if (null != context)
			{
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = (null != cm) ? cm.getActiveNetworkInfo() : null;
				res = (ni != null && ni.isConnected());
			}
			return res;
		}
		
		protected static String obfuscate(String input)
		{
			return StringUtils.obfuscate(input);
		}
	}
}
