package com.belnovel.mobile.ble;

/**
 * The Welch Allyn peripheral dropped the connection while the verification code was sent, so it
 * did not accept the stored password.
 */
class WelchAllynVerificationFailedException extends Exception {

    WelchAllynVerificationFailedException() {
        super("Welch Allyn verification failed");
    }
}
