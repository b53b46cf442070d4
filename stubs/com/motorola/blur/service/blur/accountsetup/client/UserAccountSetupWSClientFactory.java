/*
 * Stand-in for the phone's account service and its sign-in server (a sign-in service is not
 * rebuilt here). getClient gives a client that answers each request at once with the reply
 * broadcast that the real service sends, and keeps the phone's account of type
 * com.motorola.blur.service.bsutils.motorola as the service would. The emails that have signed
 * up, with their passwords, are kept in the stand-in's own SharedPreferences.
 */
package com.motorola.blur.service.blur.accountsetup.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;

import java.util.UUID;

public class UserAccountSetupWSClientFactory {

    public static IUserAccountSetupWSClient getClient(Context context) {
        return new Client(context.getApplicationContext());
    }

    private static class Client implements IUserAccountSetupWSClient {
        private final Context mContext;
        private final AccountManager mAm;

        Client(Context context) {
            mContext = context;
            mAm = AccountManager.get(context);
        }

        @Override
        public void loginUser(String email, String token, String provider,
                MotoAccount.UserProfile profile, MotoAccount.AccountInfo accountInfo,
                boolean option) {
            Intent reply = new Intent(NewUserSessionWS.ACTION_RESPONSE);
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(token)) {
                reply.putExtra(NewUserSessionWS.EXTRA_STATUS_CODE, ErrorCodes.InvalidCredsError.toValue());
                mContext.sendBroadcast(reply);
                return;
            }
            SharedPreferences users = mContext.getSharedPreferences("account_service_stand_in",
                    Context.MODE_PRIVATE);
            String key = email.toLowerCase();
            boolean create = accountInfo != null
                    && accountInfo.getAction() == MotoAccount.AccountInfo.Action.CREATE;
            if (!users.contains(key) && !create) {
                reply.putExtra(NewUserSessionWS.EXTRA_STATUS_CODE, ErrorCodes.AccountNotFound.toValue());
                reply.putExtra(NewUserSessionWS.EXTRA_EXTRA, email.substring(0, Math.max(0, email.indexOf('@'))));
                mContext.sendBroadcast(reply);
                return;
            }
            if (create) {
                users.edit().putString(key, accountInfo.getPassword()).commit();
            }
            String userToken = UUID.randomUUID().toString();
            Bundle data = new Bundle();
            data.putString(AccountHelper.MOTOID_USER_CREDS_EMAIL, email);
            data.putString(AccountHelper.MOTOID_USER_CREDS_PROVIDER, provider);
            data.putString(AccountHelper.MOTOID_USER_ACCOUNT_TOKEN, userToken);
            data.putString(AccountHelper.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED, "false");

            Account account = new Account(email, AccountHelper.MOTOID_USER_CREDS_TYPE);
            boolean added = mAm.addAccountExplicitly(account, users.getString(key, null), data);
            if (!added) {
                for (String name : data.keySet()) {
                    mAm.setUserData(account, name, data.getString(name));
                }
            }
            reply.putExtra(NewUserSessionWS.EXTRA_STATUS_CODE, 0);
            reply.putExtra(NewUserSessionWS.EXTRA_USER_TOKEN, userToken);
            mContext.sendBroadcast(reply);
            mContext.sendBroadcast(new Intent(added ? AccountHelper.ACTION_ACCOUNT_ADDED
                    : AccountHelper.ACTION_ACCOUNT_UPDATED));
        }

        @Override
        public void logoutUser() {
            Intent reply = new Intent(UserLogoutWS.ACTION_RESPONSE);
            Account account = AccountHelper.getAccount(mAm, AccountHelper.MOTOID_USER_CREDS_TYPE);
            if (account == null) {
                reply.putExtra(NewUserSessionWS.EXTRA_STATUS_CODE, ErrorCodes.AccountNotFound.toValue());
                mContext.sendBroadcast(reply);
                return;
            }
            mAm.removeAccountExplicitly(account);
            reply.putExtra(NewUserSessionWS.EXTRA_STATUS_CODE, 0);
            mContext.sendBroadcast(reply);
            mContext.sendBroadcast(new Intent(AccountHelper.ACTION_ACCOUNT_REMOVED));
        }
    }
}
