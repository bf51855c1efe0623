/*
 * Answers team questions for the rest of the service from two repositories: teams by id, by name
 * or all of them, and the link between users and teams. That link is kept only on the user, as an
 * array of team ids. A user's team list, membership checks and the merged IP whitelist all come
 * from that array, so a null or empty array means no teams, no membership and an empty whitelist.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.utils.DataUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Team look-ups. A user's teams are the ones named in the user's teamsIds.
 */
@Service
public class TeamsService {

    @Autowired
    TeamsRepository teamsRepository;

    @Autowired
    LocalUserRepository userRepository;

    /**
     * A null id gives an empty result, as certificates may have no team.
     */
    public Optional<CertManTeam> getTeam(String id) {
        if (id == null) {
            return Optional.empty();
        }
        return teamsRepository.findById(id);
    }

    public CertManTeam getTeamById(String id) {
        // Turns the empty result into a 404, so a null id also ends here as not found without
        // reaching the repository.
        return getTeam(id).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no team with ID " + id));
    }

    public Optional<CertManTeam> getTeamByName(String name) {
        return teamsRepository.findByName(name);
    }

    public List<CertManTeam> getAllTeams() {
        return teamsRepository.findAll();
    }

    public List<CertManTeam> getTeamsForUsername(String username) {
        // An unknown username gives an empty list rather than an error, the same as a user with no
        // teams.
        return userRepository.findByUsername(username).map(this::getTeamsForUser).orElse(List.of());
    }

    public List<CertManTeam> getTeamsForUser(CertManUser user) {
        // A user whose teamsIds was never set has no teams; without this check Arrays.asList would
        // get a null array.
        if (user.getTeamsIds() == null) {
            return List.of();
        }
        // Ids that match no team are left out, so the list can be shorter than teamsIds.
        return teamsRepository.findAllById(Arrays.asList(user.getTeamsIds()));
    }

    public List<CertManUser> getMembersByTeamId(String teamId) {
        return userRepository.findAllByTeamsIds(teamId);
    }

    public boolean userIsMemberOfTeam(String username, CertManTeam team) {
        // Membership is by team id only; an unknown user, or one with no teams, is not a member.
        return userRepository.findByUsername(username)
                .map(user -> user.getTeamsIds() != null && Arrays.asList(user.getTeamsIds()).contains(team.getId()))
                .orElse(false);
    }

    /**
     * The whitelists of the user's teams joined into one comma list; empty (any address) when no
     * team of the user sets one.
     */
    public String getIpWhiteListForUser(CertManUser user) {
        return getTeamsForUser(user).stream()
                .map(CertManTeam::getIpWhiteList)
                .filter(list -> !DataUtils.StrIsEmpty(list))
                .collect(Collectors.joining(","));
    }
}
