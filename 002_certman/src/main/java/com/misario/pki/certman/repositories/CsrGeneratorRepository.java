/*
 * A repository for CsrGeneratorSettings documents; findByName looks up a settings record by exact
 * name, is empty when it is absent and fails when two records share it.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.generator.CsrGeneratorSettings;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CsrGeneratorRepository extends MongoRepository<CsrGeneratorSettings, String> {

    Optional<CsrGeneratorSettings> findByName(String name);
}
