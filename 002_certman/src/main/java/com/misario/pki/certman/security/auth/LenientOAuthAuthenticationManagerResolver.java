/*
 * Builds a per-request authentication manager for bearer tokens that come from an external OAuth
 * issuer. It decodes the token payload without checking the signature, reads its "iss" claim, and
 * declines (returns null for) tokens issued as JwtTokenProvider's USER or API types. Other tokens
 * go to the wrapped provider. A verified Jwt must then carry "upn" and "groups" claims. Those
 * claims create or refresh the CertMan user, the caller's IP is checked against that user's team
 * allow list, and the result is a JwtAuthenticationToken whose only authority comes from the
 * user's group.
 */
package com.misario.pki.certman.security.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.service.MongoUserDetailsService;
import com.misario.pki.certman.service.TeamsService;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationManagerResolver;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoderInitializationException;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class LenientOAuthAuthenticationManagerResolver implements AuthenticationManagerResolver<HttpServletRequest> {

	private final AuthenticationManager authenticationManager;
	private final MongoUserDetailsService userDetailsService;
	private final TeamsService teamsService;

	public LenientOAuthAuthenticationManagerResolver(AuthenticationProvider jwtAuthProvider, MongoUserDetailsService userDetailsService, TeamsService teamsService) {
		// The provider is wrapped once here, so every request's manager reuses this same
		// ProviderManager.
		this.authenticationManager = new ProviderManager(jwtAuthProvider);
		this.userDetailsService = userDetailsService;
		this.teamsService = teamsService;
	}

	@Override
	public AuthenticationManager resolve(HttpServletRequest request) {
		// The lambda captures this request so the IP check further down uses its remote address.
		return authentication -> {
			try {

				if (!(authentication instanceof BearerTokenAuthenticationToken bearerTokenAuthentication)) {
					return null;
				}

				String token = bearerTokenAuthentication.getToken();

				if (token == null || token.isEmpty()) {
					return null;
				}

				// A JWT in the form header.payload.signature splits into three parts, and parts[1]
				// is the claims payload; fewer than two parts cannot contain one.
				String[] parts = token.split("\\.");
				if (parts.length < 2) {
					return null;
				}

				String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);

				String issuer = null;

				try {
					// A missing "iss" gives null, and unparseable JSON also leaves issuer null, so
					// such tokens fall through to the OAuth provider.
					issuer = new ObjectMapper().readTree(payload).path("iss").asText(null);
				} catch (JsonProcessingException e) {
					//Do nothing
				}

				// Bypass if it's a CertMan user or API token. Don't log this, the OAuth manager is not the intended authentication manager for these token types
				if (issuer != null && (issuer.equals(JwtTokenProvider.TOKEN_TYPE_USER) || issuer.equals(JwtTokenProvider.TOKEN_TYPE_API))) {
					// Returning null lets another manager handle tokens that this application
					// issued itself.
					return null;
				}

				// It's an external token, attempt to authenticate it with the OAuth provider list
				Authentication newAuthentication = authenticationManager.authenticate(authentication);

				if (newAuthentication == null || !newAuthentication.isAuthenticated()) {
					// A null or unauthenticated result is passed back unchanged, without the claim
					// or IP checks.
					return newAuthentication;
				}

				Object principal = newAuthentication.getPrincipal();
				if (!(principal instanceof Jwt)) {
					// A non-Jwt principal is also returned as is, so the checks below apply only
					// to Jwt principals.
					return newAuthentication;
				}

				Jwt jwt = (Jwt) principal;

				// This token passed authentication. Confirm it also contains the required claims
				if (jwt.getClaimAsString("upn") == null || jwt.getClaimAsStringList("groups") == null) {
					// The "oid" claim is read only to identify the caller in the log message.
					String oid = jwt.getClaimAsString("oid");

					if (oid != null && !oid.isEmpty()) {
						KLogger.Write("User with oid '" + oid + "' failed to authenticate via OAuth token, missing required claims.", KLogger.LOG_LEVEL_INFO);
					} else {
						KLogger.Write("User failed to authenticate via OAuth token, missing required claims.", KLogger.LOG_LEVEL_INFO);
					}

					return null;
				}

				// User has passed basic auth requirements. Ask the UserDetailsService to create or reauthenticate the user and store them in CertMan
				CertManUser user = userDetailsService.loginOauthUser(jwt.getClaimAsString("upn"), jwt.getClaimAsStringList("groups"));

				//Validate the user is allowed to access the system from this IP
				try {
					// A thrown exception means the address did not pass, and its message is logged
					// below.
					DataUtils.IpMatchesAllowedList(request.getRemoteAddr(), teamsService.getIpWhiteListForUser(user));
				} catch (Exception e) {
					KLogger.Write("User '" + user.getUsername() + "' token was good but IP address validation failed. " + e.getMessage(), KLogger.LOG_LEVEL_INFO);
					return null;
				}


				// The authority is "ROLE_" plus the user's group, e.g. group ADMIN gives
				// ROLE_ADMIN, and the token's name is the CertMan username.
				return new JwtAuthenticationToken(
					jwt,
					List.of(new SimpleGrantedAuthority("ROLE_" + user.getGroup())),
					user.getUsername()
				);
			} catch (JwtDecoderInitializationException ex) {
				// Raised when the decoder cannot be set up, for example when it cannot fetch the
				// issuer's details.
				KLogger.Write("Unable to fetch the required details to decode tokens, is the OAuth issuer valid and reachable? (" + ex.getMessage() + ")", KLogger.LOG_LEVEL_ERROR);
				return null;
			} catch (JwtException | AuthenticationException ex) {
				// Token decoding or provider rejections are logged and turned into a null result.
				KLogger.Write("A user failed to authenticate via OAuth token: " + ex.getMessage(), KLogger.LOG_LEVEL_INFO);
				return null;
			}

		};
	}
}
