package com.misario.pki.certman.security.auth;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.UserToken;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.TokensRepository;
import com.misario.pki.certman.service.ApiTokenService;
import com.misario.pki.certman.service.TeamsService;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.Keys;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.Optional;

import javax.crypto.SecretKey;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * Issues and checks HS256-signed tokens. The issuer claim marks the kind: USER tokens are also
 * stored in the DB with a sliding expiry, while API tokens rely on their JWT expiry and a
 * revocation check.
 */
@Component
public class JwtTokenProvider {

	private String secretKeyB64 = "";

	@Autowired
	LocalUserRepository userRepository;

	@Autowired
	private TokensRepository tokens;

	@Autowired
	private TeamsService teamsService;

	@Autowired
	private ApiTokenService apiTokenService;

	static final String TOKEN_TYPE_USER = "USER";
	static final String TOKEN_TYPE_API = "API";

	/**
	 * Loaded on first use and cached. A null or empty value triggers a reload on every call until
	 * settings return something non-empty.
	 */
	public String getSecretKeyB64() throws CertManException {
		if(secretKeyB64 == null || secretKeyB64.isEmpty()) {
			secretKeyB64 = CmSettings.GetClearJwtToken();
		}

		return this.secretKeyB64;
	}

	/**
	 * The key is the string's bytes as they are, not decoded. Keys.hmacShaKeyFor rejects keys
	 * shorter than 256 bits, so a short setting fails here.
	 */
	private SecretKey getSecretKey() throws CertManException {
		return Keys.hmacShaKeyFor(this.getSecretKeyB64().getBytes());
	}

	/**
	 * Inactivity deadline kept in the DB row, not in the JWT. With a 900 s timeout, a token used
	 * at 10:00 stays usable until 10:15 unless it is used again.
	 */
	private Date getTokenExpiry() {
		Date expiryTime = new Date();
		expiryTime = DateUtils.addSeconds(expiryTime, CmSettings.GetCurrentVersion().getApiKeyInactiveTimeoutSecs());
		return expiryTime;
	}


	/**
	 * Two limits apply to user tokens: the JWT expiry caps total lifetime, and the DB expiry ends
	 * idle sessions. The token must be stored, or getAuthentication rejects it.
	 */
	public String createToken(String username, String ipAddress) throws CertManException {

		// The nanoTime id makes tokens for the same user issued in the same second differ, so each
		// gets its own DB row.
		Claims claims = Jwts.claims().subject(username).issuer(TOKEN_TYPE_USER).id(Long.toString(System.nanoTime())).build();

		long nowMillis = System.currentTimeMillis();
		Date now = new Date(nowMillis);
		// The widening to long happens before multiplying, so large lifetimes don't overflow int;
		// 3,000,000 s is 3,000,000,000 ms.
		Date validity = new Date(now.getTime() + ((long) CmSettings.GetCurrentVersion().getApiKeyTotalLifetimeSecs()*1000));

		String token = Jwts.builder()
			.claims(claims)
			.issuedAt(now)
			.expiration(validity)
			.signWith(getSecretKey(), Jwts.SIG.HS256)
			.compact();

		//Store the token in the DB
		tokens.insert(new UserToken(token, this.getTokenExpiry(), username, ipAddress));

		return token;
	}

	/**
	 * API tokens are not stored in the DB. A zero or negative secondsToExpiry yields a token that
	 * is already expired.
	 */
	public String createApiToken(String username, long secondsToExpiry) throws CertManException {

		Claims claims = Jwts.claims().subject(username).issuer(TOKEN_TYPE_API).id(Long.toString(System.nanoTime())).build();

		long nowMillis = System.currentTimeMillis();
		Date now = new Date(nowMillis);
		Date validity = new Date(now.getTime() + (secondsToExpiry*1000));

		return Jwts.builder()
			.claims(claims)
			.issuedAt(now)
			.expiration(validity)
			.signWith(getSecretKey(), Jwts.SIG.HS256)
			.compact();
	}

	/**
	 * Returns null on every failure rather than throwing. The user, enabled and IP checks run
	 * before any token-type-specific check. Only user tokens that pass every check get their idle
	 * expiry extended.
	 */
	public Authentication getAuthentication(String token, HttpServletRequest req) throws CertManException {

		CertManUser user;

		//Validate the user still exists in the system and matches the token passed in by looking in the database
		try{
			// getUsername verifies the signature and expiry, so a bad or expired token ends up in
			// the catch below.
			Optional<CertManUser> certManUser = userRepository.findByUsername(getUsername(token));

			if(certManUser.isEmpty()) {
				throw new UsernameNotFoundException("User not found");
			}

			user = certManUser.get();
		} catch (Exception e) {
			KLogger.Write("Unable to authenticate the user as unable to get the username from the token provided", KLogger.LOG_LEVEL_INFO);
			return null;
		}

		//Validate the user is still enabled (and allowed) to access the system
		if(!user.isEnabled()) {
			KLogger.Write("User '" + user.getUsername() + "' failed to authenticate as the account is disabled", KLogger.LOG_LEVEL_INFO);
			return null;
		}


		//Validate the user is allowed to access the system from the requesting IP
		try {
			String clientIp= req.getRemoteAddr();
			DataUtils.IpMatchesAllowedList(clientIp, teamsService.getIpWhiteListForUser(user));
		} catch (Exception e) {
			KLogger.Write("User '" + user.getUsername() + "' token was good but IP address validation failed. " + e.getMessage(), KLogger.LOG_LEVEL_INFO);
			return null;
		}


		// A token with no issuer counts as a USER token.
		if(getTokenType(token).equalsIgnoreCase(TOKEN_TYPE_API)) {
			// If the token type is API then check if it has been revoked or not.
			// Note we do not validate if the token has expired at this stage as that is done by JWT library checks
			UserDetails userDetails = user.getSpringUser();

			if(apiTokenService.isTokenRevoked(token)) {
				KLogger.Write("User '" + userDetails.getUsername() + "' failed to authenticate with API token as the token has been revoked", KLogger.LOG_LEVEL_INFO);
				return null;
			}

			return new UsernamePasswordAuthenticationToken(userDetails, "", userDetails.getAuthorities());
		}

		//For user tokens, check if they've expired
		if(this.tokenHasExpiredForUser(token)) {
			KLogger.Write("Token for user '" + user.getUsername() + "' has expired", KLogger.LOG_LEVEL_INFO);
			return null;
		}

		//Check that we've got a match for the token in the DB
		Optional<UserToken> ut = tokens.findByTokenAndUsername(token, user.getUsername());
		if(!ut.isPresent()){
			KLogger.Write("Token validated but no matching DB token found. Potential attack", KLogger.LOG_LEVEL_WARN);
			return null;
		}
		else {	//Check that the token and the DB contain the same value. If not then a token value may have been guessed
			if(!ut.get().getToken().equalsIgnoreCase(token)){
				tokens.delete(ut.get());
				KLogger.Write("Token mismatch with DB. Potential attack", KLogger.LOG_LEVEL_WARN);
				return null;
			}
		}

		// Refreshing happens only after all checks pass, so failed attempts never lengthen a
		// session.
		this.updateTokenExpiry(token);

		UserDetails userDetails = user.getSpringUser();

		return new UsernamePasswordAuthenticationToken(userDetails, "", userDetails.getAuthorities());
	}

	public void logoutSession(String token) {
		tokens.deleteByToken(token);
	}

	public void logoutEverywhere(String username) {
		tokens.deleteUserTokenByUsername(username);
	}

	/**
	 * Does nothing if the token has no DB row.
	 */
	public void updateTokenExpiry(String token) {

		Optional<UserToken> t = tokens.findByToken(token);

		if(t.isPresent()){
			UserToken ut = t.get();
			ut.setExpiry(this.getTokenExpiry());

			tokens.save(ut);
		}
	}

	private boolean tokenHasExpiredForUser(String token) {

		Optional<UserToken> t = tokens.findByToken(token);

		if(t.isPresent()){
			UserToken ut = t.get();

			// Check if the token has expired. In which case deny authentication
			Date expiry = ut.getExpiry();
			Date now = new Date();

			boolean expired = expiry.before(now);

			//Tidy up the DB, erase the token now to prevent wasted background processing in the future
			if(expired) {
				tokens.delete(ut);
			}

			return expired;
		}

		// No row means logged out or already cleaned up, so a correctly signed token is still
		// refused.
		return true;
	}

	public String getUsername(String token) throws CertManException {
		return Jwts.parser().verifyWith(getSecretKey()).build().parseSignedClaims(token).getPayload().getSubject();
	}

	public String getTokenType(String token) throws CertManException {
		String tokenType = Jwts.parser().verifyWith(getSecretKey()).build().parseSignedClaims(token).getPayload().getIssuer();

		// Empty or missing issuer falls back to USER, matching tokens without an issuer claim.
		if(DataUtils.StrIsEmpty(tokenType)) {
			return TOKEN_TYPE_USER;
		}

		return tokenType;
	}

	public String resolveToken(HttpServletRequest req) {
		String bearerToken = req.getHeader("Authorization");

		if (bearerToken != null) {

			// The "Bearer " prefix is optional; 7 is its length. A header without the prefix is
			// returned whole.
			if(bearerToken.startsWith("Bearer ")){
				return bearerToken.substring(7);
			}

			return bearerToken;
		}

		return null;
	}



	/**
	 * Any parse failure, including an expired token, reports the current time.
	 */
	public Date getExpiryFromToken(String token) {

		try {
			Jws<Claims> claims = Jwts.parser().verifyWith(getSecretKey()).build().parseSignedClaims(token);

			return claims.getPayload().getExpiration();
		} catch (Exception e) {
			return new Date();
		}
	}

	public boolean validateToken(String token, HttpServletRequest req) throws CertManException {

		try {
			Jws<Claims> claims = Jwts.parser().verifyWith(getSecretKey()).build().parseSignedClaims(token);

			if (claims.getPayload().getExpiration().before(new Date())) {
				this.logFailure("has expired", req);
				return false;
			}

			//This is a valid token. Check if it's an API token and log if it is being used
			if (claims.getPayload().getIssuer() != null) {
				if (claims.getPayload().getIssuer().equalsIgnoreCase(TOKEN_TYPE_API)) {
					KLogger.WriteTextLog("API token for user '" + claims.getPayload().getSubject() + "' used. Expires: " + claims.getPayload().getExpiration(), KLogger.LOG_LEVEL_DEBUG);
				}
			}

			return true;

		} catch (SignatureException ex) {
			this.logFailure("has an invalid signature", req);
		} catch (MalformedJwtException ex) {
			this.logFailure("was not formed correctly", req);
		}catch (UnsupportedJwtException ex) {
			this.logFailure("is not supported", req);
		} catch (IllegalArgumentException ex) {
			this.logFailure("was empty", req);
		} catch (JwtException jwtEx) {
			this.logFailure("was empty", req);
		} catch (Exception generalEx) {
			this.logFailure("failed authentication (" + generalEx.getMessage() + ")", req);
		}

		return false;
	}

	/**
	 * Matches by substring, so any URI containing "login" or "error" is never logged.
	 */
	private void logFailure(String reason, HttpServletRequest req) {
		//Do not log these messages if accessing the login page. They will fill the logs with nonsense
		if(!req.getRequestURI().contains("login") && !req.getRequestURI().contains("error")) {
			String logMsg = "The auth token received from " + req.getRemoteAddr() + " for " + req.getRequestURI() + " " + reason + ". Authentication failed";
			KLogger.Write(logMsg, KLogger.LOG_LEVEL_INFO);
		}
	}
}
