/*
 * Stand-in for the account service's error codes: the status codes of its replies. 0 is success,
 * so every code is a positive number.
 */
package com.motorola.blur.service.blur;

public class ErrorTranslator {

    public enum ErrorCodes {
        RestoreError,
        AccountLocked,
        NameFormatError,
        PasswordFormatError,
        AccountNameNotUnique,
        AccountDisabled,
        InvalidCredsError,
        WrongPassword,
        WrongDevice,
        InternalServerError,
        AccountNotFound,
        SocketTimeout,
        ConnectTimeout,
        PasswordMismatch,
        SSLError,
        UnknownError,
        RadioDownError,
        TooManyRequests,
        NoServerResponse,
        ServiceBusy,
        CurrentPasswordMismatch,
        TryAgain,
        Unauthorized,
        ServiceDataError,
        InvalidParams,
        AlreadyInitialized,
        InvalidVerificationCode;

        public int toValue() {
            return ordinal() + 1;
        }
    }
}
