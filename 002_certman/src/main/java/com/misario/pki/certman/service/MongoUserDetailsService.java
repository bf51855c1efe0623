/*
 * Loads and maintains user accounts for Spring Security login and for the other services.
 * loadUserByUsername gives Spring Security the view built by CertManUser.getSpringUser; insert
 * hashes and stores local accounts and is also used by createFirstAdmin at startup; loginOauthUser
 * builds or refreshes an account from the groups of an OAuth login. Team data from TeamsRepository
 * decides issuer access in getAuthorisedCas, and team membership and group in loginOauthUser.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.users.AccountTypes;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.PasswordUtils;
import com.misario.pki.certman.utils.UserUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * The users in the "users" collection, for Spring Security (login) and the services.
 */
@Service
public class MongoUserDetailsService implements UserDetailsService {

    @Autowired
    LocalUserRepository userRepository;

    @Autowired
    TeamsRepository teamsRepository;

    @Autowired
    PasswordEncoder passwordEncoder;

    @Lazy
    @Autowired
    EmailService emailService;

    /**
     * With no user at all, the first administrator "admin" is made with a random password that is
     * shown once on the console.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void createFirstAdmin() {
        // Runs once the application is ready and does nothing when any user exists, so a restart
        // never adds a second admin.
        if (userRepository.count() != 0) {
            return;
        }
        String password = PasswordUtils.GenerateRandomPassword(16);
        CertManUser admin = new CertManUser();
        admin.setUsername("admin");
        admin.setPassword(password);
        admin.setGroup(LocalUserGroups.ADMIN_GROUP);
        admin.setEnabled(true);
        admin.setMustChangePassword(false);
        // insert hashes the password before saving; no email is sent, as this account has no
        // address.
        insert(admin, false);
        System.out.println("Created the first administrator. Username: admin Password: " + password + " (shown only this once)");
        KLogger.Write("No users were present so the administrator 'admin' was created", KLogger.LOG_LEVEL_INFO);
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // An unknown name throws UsernameNotFoundException, which Spring Security expects from
        // this method.
        return findByUsername(username).orElseThrow(() -> new UsernameNotFoundException("User " + username + " not found")).getSpringUser();
    }

    /**
     * Null when there is no such user.
     */
    public CertManUser loadCertManUserByUsername(String username) {
        return findByUsername(username).orElse(null);
    }

    public Optional<CertManUser> findByUsername(String username) {
        return userRepository.findByUsername(username);
    }

    public Optional<CertManUser> findById(String id) {
        // Null is answered here, as MongoRepository.findById rejects a null id.
        return id == null ? Optional.empty() : userRepository.findById(id);
    }

    public List<CertManUser> getAll() {
        return userRepository.findAll();
    }

    public Optional<CertManUser> getMaybeLoggedInUser() {
        return findByUsername(UserUtils.GetLoggedInUsername());
    }

    public CertManUser getLoggedInUser() {
        // When the logged-in name matches no stored user, the call fails with HTTP 401.
        return getMaybeLoggedInUser().orElseThrow(() -> new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Unable to obtain the logged in user"));
    }

    /**
     * The issuer IDs the user may use: those of all the user's teams. Empty when there are none.
     */
    public List<String> getAuthorisedCas(String userId) {
        // findAllById skips team ids with no document, and distinct merges overlaps, so teams with
        // {ca1, ca2} and {ca2, ca3} give [ca1, ca2, ca3]; an unknown user id gives an empty list.
        return findById(userId)
                .map(user -> teamsRepository.findAllById(Arrays.asList(user.getTeamsIds())).stream()
                        .filter(team -> team.getAuthorisedCas() != null)
                        .flatMap(team -> Arrays.stream(team.getAuthorisedCas()))
                        .distinct()
                        .toList())
                .orElse(List.of());
    }

    /**
     * Stores a new local user with the password hashed. With sendPasswordEmail the clear password
     * is emailed to the user.
     */
    public CertManUser insert(CertManUser user, boolean sendPasswordEmail) {
        // The clear password is kept before hashing, because the email below needs it and the
        // stored field is overwritten.
        String clearPassword = user.getPassword();
        user.setPassword(passwordEncoder.encode(clearPassword));
        // Every account stored here is LOCAL, whatever type the caller set.
        user.setAccountType(AccountTypes.LOCAL);
        user.setAccountTypeStr(AccountTypes.name(AccountTypes.LOCAL));
        CertManUser saved = userRepository.insert(user);
        if (sendPasswordEmail) {
            emailService.sendPasswordEmail(saved.getEmail(), saved.getUsername(), clearPassword);
        }
        return saved;
    }

    public void delete(String id) {
        userRepository.deleteById(id);
    }

    /**
     * An OAuth user belongs to the teams whose oauthGroups hold one of the token's groups, and is
     * an administrator when one of those teams has the ADMIN internal group. The user record is
     * made or brought up to date on each login.
     */
    public CertManUser loginOauthUser(String upn, List<String> groups) {
        // Every team is loaded and matched against the token's groups; with groups ["g1"], a team
        // with oauthGroups ["g1", "g2"] matches.
        List<CertManTeam> teams = teamsRepository.findAll().stream()
                .filter(team -> team.getOauthGroups() != null && Arrays.stream(team.getOauthGroups()).anyMatch(groups::contains))
                .toList();
        // Refused before any record is touched, so an OAuth user whose groups map to no team never
        // gets an account.
        if (teams.isEmpty()) {
            throw new UsernameNotFoundException("OAuth user " + upn + " is in no group that a team is mapped to");
        }

        // An existing record is matched by username alone, so a local account with the same name
        // is reused and keeps its type and password.
        CertManUser user = findByUsername(upn).orElseGet(() -> {
            // A new OAuth user has no password and starts enabled; it is only stored by the save
            // below.
            CertManUser newUser = new CertManUser();
            newUser.setUsername(upn);
            newUser.setEmail(upn);
            newUser.setEnabled(true);
            newUser.setAccountType(AccountTypes.OAUTH);
            newUser.setAccountTypeStr(AccountTypes.name(AccountTypes.OAUTH));
            return newUser;
        });
        // Checked after the lookup, so disabling the stored record blocks further OAuth logins.
        if (!user.isEnabled()) {
            throw new DisabledException("User " + upn + " is disabled");
        }
        // Team ids and group are replaced on each login, not merged, so losing a group drops that
        // team and can turn an admin back into USER.
        user.setTeamsIds(teams.stream().map(CertManTeam::getId).toArray(String[]::new));
        boolean admin = teams.stream().anyMatch(team -> LocalUserGroups.ADMIN_GROUP.equalsIgnoreCase(team.getInternalGroup()));
        user.setGroup(admin ? LocalUserGroups.ADMIN_GROUP : LocalUserGroups.USER_GROUP);
        // save inserts when id is null and updates otherwise, so one call covers both new and
        // returning users.
        return userRepository.save(user);
    }
}
