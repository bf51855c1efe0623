/*
 * Exchanges a username and password for a token in two stages. First, Spring Security's
 * AuthenticationManager checks the credentials. Only if that succeeds does JwtTokenProvider create
 * a token from the username and the caller's remote address. Each stage maps its own failure to
 * its own status.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.users.api.LoginApi;
import com.misario.pki.certman.model.users.api.LoginResponseApi;
import com.misario.pki.certman.security.auth.JwtTokenProvider;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
public class LoginController {

    @Autowired
    AuthenticationManager authenticationManager;

    @Autowired
    JwtTokenProvider jwtTokenProvider;

    @Operation(summary = "Log in. Returns the token to send as 'Authorization: Bearer <token>' on every other call", hidden = false)
    @PostMapping("/login")
    public LoginResponseApi login(@RequestBody LoginApi login, HttpServletRequest request) {
        try {
            // The return value of authenticate is ignored. Only whether it throws matters.
            authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(login.getUsername(), login.getPassword()));
        } catch (AuthenticationException e) {
            // The detailed reason stays in the log, while the caller gets one fixed message for
            // wrong credentials and disabled accounts alike.
            KLogger.Write("Failed login for user '" + login.getUsername() + "' from " + request.getRemoteAddr() + ". " + e.getMessage(), KLogger.LOG_LEVEL_WARN);
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Login failed. The username or password is not correct, or the account is disabled");
        }

        // Reached only when authenticate did not throw, so a token is never created for failed
        // credentials.
        try {
            String token = jwtTokenProvider.createToken(login.getUsername(), request.getRemoteAddr());
            KLogger.Write("User '" + login.getUsername() + "' logged in from " + request.getRemoteAddr(), KLogger.LOG_LEVEL_INFO);
            return new LoginResponseApi(token);
        } catch (CertManException e) {
            // A CertManException here is a token creation failure, not a credential failure, so it
            // maps to 500 with the exception's message appended.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Unable to create a token. " + e.getMessage());
        }
    }
}
