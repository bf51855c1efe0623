/*
 * Sets up HTTP security for the API: stateless token authentication, per-path role rules,
 * loopback-only actuator access and a CORS policy. Each chain bean first adds its own token
 * filters to the HttpSecurity and then hands it to buildCommonFilterChain. That method adds the
 * shared settings and calls build(), so the order of these steps is fixed. The password encoder
 * and authentication manager beans are shared by whichever chain is active.
 */
package com.misario.pki.certman.security;

import com.misario.pki.certman.security.auth.JwtTokenFilter;
import com.misario.pki.certman.security.auth.JwtTokenProvider;
import com.misario.pki.certman.security.auth.LenientOAuthAuthenticationManagerResolver;
import com.misario.pki.certman.service.MongoUserDetailsService;
import com.misario.pki.certman.service.TeamsService;

import java.util.Arrays;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationProvider;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.session.DisableEncodeUrlFilter;
import org.springframework.security.web.util.matcher.IpAddressMatcher;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * Only one of the two filter chains below is built, chosen by whether the OAuth issuer-uri
 * property is set to other than "never". Both share the rules in buildCommonFilterChain.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig
{
	/**
	 * API documentation and UI paths, listed both at the root and under an API prefix;
	 * buildCommonFilterChain lets them through without authentication.
	 */
	private static final String[] SWAGGER_WHITELIST = {
			"/v2/api-docs",           
			"/v2/api-docs/**",        
			"/v3/api-docs",           
			"/v3/api-docs/**",        
			"/swagger-resources",     
			"/swagger-resources/**",  
			"/configuration/ui",      
			"/configuration/security",
			"/swagger-ui.html",       
			"/swagger-ui/**",         
			"/webjars/**",

			"/certdog/api/v2/api-docs",           
			"/certdog/api/v2/api-docs/**",        
			"/certdog/api/v3/api-docs",           
			"/certdog/api/v3/api-docs/**",        
			"/certdog/api/swagger-resources",     
			"/certdog/api/swagger-resources/**",  
			"/certdog/api/configuration/ui",      
			"/certdog/api/configuration/security",
			"/certdog/api/swagger-ui.html",       
			"/certdog/api/swagger-ui/**",         
			"/certdog/api/webjars/**"};      

	/**
	 * Passwords are stored BCrypt-hashed. The AuthenticationManager checks logins with this and
	 * MongoUserDetailsService.
	 */
	@Bean
	public PasswordEncoder passwordEncoder()
	{
		// Uses the library's default BCrypt cost; each stored hash carries its own salt and cost,
		// so hashes made with another cost still verify.
		return new BCryptPasswordEncoder();
	}

	/**
	 * Publishes the manager that Spring assembles from the security configuration so that other
	 * beans can inject it.
	 */
	@Bean
	public AuthenticationManager authenticationManager(AuthenticationConfiguration authenticationConfig) throws Exception
	{
		return authenticationConfig.getAuthenticationManager();
	}

	/**
	 * Authorization rules are matched top to bottom and the first match wins, so a specific path
	 * must sit above any broader pattern that covers it; build() is called here, so callers must
	 * add their filters before calling.
	 */
	private SecurityFilterChain buildCommonFilterChain(HttpSecurity http) throws Exception
	{
		// The IPv6 loopback is written in full uncompressed form, which is how the request's
		// remote address is compared.
		IpAddressMatcher localHostIPv6 = new IpAddressMatcher("0:0:0:0:0:0:0:1");
		IpAddressMatcher localHostIPv4 = new IpAddressMatcher("127.0.0.1");

		http
				.cors(Customizer.withDefaults())
				.httpBasic(AbstractHttpConfigurer::disable)
				.csrf(AbstractHttpConfigurer::disable)
				.sessionManagement(session ->
						session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
				.exceptionHandling(security -> security
						.authenticationEntryPoint(
								new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
				.authorizeHttpRequests(authorizeRequests -> authorizeRequests
						.requestMatchers("/monitor/**").permitAll()
						.requestMatchers("/actuator/health", "/actuator/health/**").permitAll()
						.requestMatchers("/actuator/prometheus", "/actuator/prometheus/**").permitAll()
						.requestMatchers("/actuator/**").access((authentication, context) ->  // only allow access from localhost
								new AuthorizationDecision(localHostIPv6.matches(context.getRequest()) || localHostIPv4.matches(context.getRequest())))
						.requestMatchers("/login").permitAll()
						.requestMatchers("/error").permitAll()
						.requestMatchers("/changepassword").permitAll()
						.requestMatchers("/version").permitAll()
						.requestMatchers(SWAGGER_WHITELIST).permitAll()
						.requestMatchers(HttpMethod.GET, "/admin/ca").hasAnyRole("ADMIN", "USER")           // Users require visibility of the CA certs
						.requestMatchers(HttpMethod.GET, "/admin/localca/crl/**").hasAnyRole("ADMIN", "USER")
						.requestMatchers(HttpMethod.GET, "/admin/ca/crl/**").hasAnyRole("ADMIN", "USER")
						.requestMatchers(HttpMethod.GET, "/admin/ca/chainbyid/**").hasAnyRole("ADMIN", "USER") // End Users require visibility to download the root chain (from certificate template)
						.requestMatchers(HttpMethod.GET, "/admin/ca/chainbyname/**").hasAnyRole("ADMIN", "USER") // End Users require visibility to download the root chain (from certificate template)
						.requestMatchers(HttpMethod.GET, "/admin/generators").hasAnyRole("ADMIN", "USER")
						.requestMatchers("/admin/**").hasRole("ADMIN")  // must come after the more specific /admin rules above
						.requestMatchers("/certs/**").hasAnyRole("ADMIN", "USER")
						.requestMatchers("/utils/**").hasAnyRole("ADMIN", "USER")
						.requestMatchers("/currentuser/**").hasAnyRole("ADMIN", "USER")
						.requestMatchers("/logouthere").hasAnyRole("ADMIN", "USER")
						.requestMatchers("/logouteverywhere").hasAnyRole("ADMIN", "USER")
						.anyRequest().authenticated()
				)
				.addFilterBefore(new TrailingSlashRedirectFilter(), DisableEncodeUrlFilter.class);

		return http.build();
	}

	/**
	 * The placeholder defaults to "never", so this chain is built only when issuer-uri is present
	 * and set to another value.
	 */
	@Bean
	@ConditionalOnExpression("'${spring.security.oauth2.resourceserver.jwt.issuer-uri:never}' != 'never'")
	protected SecurityFilterChain oauthChain(HttpSecurity http, JwtTokenProvider jwtTokenProvider,
											 JwtDecoder jwtDecoder, MongoUserDetailsService userDetailsService,
											 TeamsService teamsService) throws Exception
	{
		// Bearer tokens are resolved through the lenient resolver, which wraps a JWT provider
		// using the injected decoder together with the user and team services.
		http
				.oauth2ResourceServer(oauth2 -> oauth2
						.authenticationManagerResolver(new LenientOAuthAuthenticationManagerResolver(
								new JwtAuthenticationProvider(jwtDecoder), userDetailsService, teamsService)));
		// The token provider's own filter runs after bearer-token processing, so both token kinds
		// can authenticate a request.
		http.addFilterAfter(new JwtTokenFilter(jwtTokenProvider), BearerTokenAuthenticationFilter.class);
		return buildCommonFilterChain(http);
	}

	/**
	 * Mirrors oauthChain's condition: a missing property or the value "never" selects this chain,
	 * so exactly one of the two beans exists.
	 */
	@Bean
	@ConditionalOnProperty(prefix="spring.security.oauth2.resourceserver.jwt", name = "issuer-uri", havingValue = "never", matchIfMissing = true)
	protected SecurityFilterChain defaultChain(HttpSecurity http, JwtTokenProvider jwtTokenProvider) throws Exception
	{
		// Without OAuth only the token provider's filter authenticates requests; it runs before
		// the form-login filter.
		http
				.addFilterBefore(new JwtTokenFilter(jwtTokenProvider), UsernamePasswordAuthenticationFilter.class);
		return buildCommonFilterChain(http);
	}

	/**
	 * cors(Customizer.withDefaults()) in buildCommonFilterChain picks up this bean by its name,
	 * corsConfigurationSource.
	 */
	@Bean
	CorsConfigurationSource corsConfigurationSource()
	{
		UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
		CorsConfiguration corsConfiguration = new CorsConfiguration();
		// Any origin is accepted; credentials are not enabled here.
		corsConfiguration.addAllowedOrigin("*");
		corsConfiguration.setAllowedMethods(Arrays.asList(
				HttpMethod.GET.name(),
				HttpMethod.HEAD.name(),
				HttpMethod.POST.name(),
				HttpMethod.PUT.name(),
				HttpMethod.PATCH.name(),
				HttpMethod.DELETE.name()
		));
		// Browsers may cache a preflight result for 1800 seconds, so a change to this policy can
		// take up to 30 minutes to reach a client.
		corsConfiguration.setMaxAge(1800L);
		corsConfiguration.addAllowedHeader("*");
		// The single configuration is registered for every path, so all endpoints share these
		// origin, method and header rules.
		source.registerCorsConfiguration("/**", corsConfiguration);

		return source;
	}
}
