/*
 * A servlet filter, run once per request, that reads a token through JwtTokenProvider and, when it
 * checks out, puts the resulting Authentication into the security context before the rest of the
 * chain runs.
 */
package com.misario.pki.certman.security.auth;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.utils.KLogger;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request that carries one of this server's tokens (Authorization header). A
 * missing or failing token leaves the request unauthenticated, so the access rules refuse it.
 */
public class JwtTokenFilter extends OncePerRequestFilter {

    private final JwtTokenProvider jwtTokenProvider;

    public JwtTokenFilter(JwtTokenProvider jwtTokenProvider) {
        this.jwtTokenProvider = jwtTokenProvider;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String token = jwtTokenProvider.resolveToken(request);
        try {
            // validateToken runs only on a non-null token; a false result or a null Authentication
            // leaves the context as it was.
            if (token != null && jwtTokenProvider.validateToken(token, request)) {
                Authentication auth = jwtTokenProvider.getAuthentication(token, request);
                if (auth != null) {
                    SecurityContextHolder.getContext().setAuthentication(auth);
                }
            }
        } catch (CertManException e) {
            // Clearing drops any Authentication set before the failure; only CertManException is
            // caught, so other exceptions propagate out of the filter.
            SecurityContextHolder.clearContext();
            KLogger.Write("Unable to check the auth token: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
        }
        // Reached whenever no exception escapes, so an unauthenticated request still goes on and
        // the access rules decide what happens to it.
        chain.doFilter(request, response);
    }
}
