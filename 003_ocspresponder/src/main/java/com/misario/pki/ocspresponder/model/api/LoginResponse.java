/*
 * Carries the token field of the login reply's JSON, filled when the body is read and returned by
 * getToken.
 */
package com.misario.pki.ocspresponder.model.api;

/**
 * Body returned by the certdog login call.
 */
public class LoginResponse
{
    private String token;

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }
}
