/*
 * A repository for CertManTeam documents; findByName matches a team name exactly and is empty when
 * no team has that name.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.users.CertManTeam;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TeamsRepository extends MongoRepository<CertManTeam, String> {

    Optional<CertManTeam> findByName(String name);
}
