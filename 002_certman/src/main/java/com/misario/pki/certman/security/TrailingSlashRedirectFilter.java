/*
 * A servlet filter that answers any request whose path ends in a slash with a redirect and does
 * not pass it on; other requests go through unchanged.
 */
package com.misario.pki.certman.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Spring 6 no longer matches "/certs/" to "/certs". A path with a trailing slash is redirected to
 * the same path without it (308, so the method and body are kept).
 */
public class TrailingSlashRedirectFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        String uri = request.getRequestURI();
        // The length check lets the bare root through: with context path "" the URI "/" has length
        // 1, which is not over 0 + 1, so it passes on, while "/certs/" (length 7) is redirected.
        if (uri.endsWith("/") && uri.length() > request.getContextPath().length() + 1) {
            // The query string is copied, so "/certs/?a=1" goes to "/certs?a=1".
            String location = uri.substring(0, uri.length() - 1) + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
            response.setStatus(HttpStatus.PERMANENT_REDIRECT.value());
            response.setHeader("Location", location);
            // Returning without chain.doFilter ends the request with the redirect.
            return;
        }
        chain.doFilter(request, response);
    }
}
