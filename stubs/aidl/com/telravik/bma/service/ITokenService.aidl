/*
 * Stand-in for the interface of the authenticator app's token service, which only that app can
 * supply. It keeps the one call WebLoginActivity makes: the authenticator's current code.
 */
package com.telravik.bma.service;

interface ITokenService {
    String getToken();
}
