/*
 * Loads local user documents from MongoDB by username, email, stored credentials or team id.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.users.CertManUser;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LocalUserRepository extends MongoRepository<CertManUser, String> {

    // FIND
    Optional<CertManUser> findByUsername(String username);
    /**
     * Matches regardless of letter case, so Admin and admin find the same user, while
     * findByUsername above is case-sensitive.
     */
    Optional<CertManUser> findByUsernameIgnoreCase(String username);
    /**
     * Optional expects one user per email; Spring Data throws if several users share it.
     */
    Optional<CertManUser> findByEmail(String email);

    // LOGIN
    Optional<CertManUser> findByUsernameAndPassword(String userName, String password);

    // TEAMS
    List<CertManUser> findAllByTeamsIds(String teamsId);
    /**
     * Like findAllByTeamsIds, takes a single team id and lists the users whose teamsIds refer to
     * it.
     */
    List<CertManUser> findAllByTeamsIdsContaining(String teamsId);
}
