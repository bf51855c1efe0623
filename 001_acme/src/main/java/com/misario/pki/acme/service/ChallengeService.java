/*
 * Looks up, saves and serialises single ACME challenge records. getChallenge turns an unknown id
 * into a 404, and getChallengeAsJson renders one challenge as a JSON object with type, url, status
 * and token.
 */
package com.misario.pki.acme.service;

import com.misario.pki.acme.errors.AcmeException;
import com.misario.pki.acme.model.db.AcmeChallenge;
import com.misario.pki.acme.repositories.ChallengesRespository;

import java.util.LinkedHashMap;
import java.util.Optional;

import org.jose4j.json.internal.json_simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ChallengeService 
{
    @Autowired
    ChallengesRespository challengesRespository;

    @Autowired
    AcmeConfigService settings;

    @Autowired
    AcmeUrlService acmeUrlService;
    
    public AcmeChallenge getChallenge(String id) throws AcmeException
    {
        Optional<AcmeChallenge> challOpt = challengesRespository.findById(id);
        if(challOpt.isEmpty()) {
            throw new AcmeException(HttpStatus.NOT_FOUND, "urn:ietf:params:acme:error:rejectedIdentifier", "There is no challenge with id: " + id );
        }
        return challOpt.get();
    }
    
    /**
     * Hands back the repository's saved entity as is, with no checks on status or ownership.
     */
    public AcmeChallenge save(AcmeChallenge chall)
    {
        return challengesRespository.save(chall);
    }
    
    public String getChallengeAsJson(String alias, AcmeChallenge chall)
    {
        LinkedHashMap<String,Object> resp = new LinkedHashMap<>();
        
        resp.put("type", chall.getType());
        // The URL uses the kid stored on the challenge itself. The authorization JSON instead
        // builds challenge URLs from a kid that its caller supplies.
        resp.put("url", acmeUrlService.getChallengeUrl(alias, chall.getAccountKid(), chall.getId()));
        resp.put("status", chall.getStatus());
        resp.put("token", chall.getToken());
        
        return new JSONObject(resp).toJSONString();
    }
}
