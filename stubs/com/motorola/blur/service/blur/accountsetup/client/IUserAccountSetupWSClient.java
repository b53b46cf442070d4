/*
 * Stand-in for the account service's client interface: requests whose answers come back as the
 * reply broadcasts newsession.resp and logout.resp.
 */
package com.motorola.blur.service.blur.accountsetup.client;

import com.motorola.blur.service.accounts.protocol.MotoAccount;

public interface IUserAccountSetupWSClient {

    void loginUser(String email, String token, String provider, MotoAccount.UserProfile profile,
            MotoAccount.AccountInfo accountInfo, boolean option);

    void logoutUser();
}
