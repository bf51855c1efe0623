/*
 * Looks up, deactivates and serialises ACME authorization records stored through
 * AuthorizationsRepository. getAuthorization rejects both missing and deactivated records, so any
 * record it returns has some other status. deactivate writes the new status and hands back the
 * saved copy. getAuthorizationAsJson builds the response body: it reads each referenced challenge
 * from ChallengesRespository and builds that challenge's URL with AcmeUrlService.
 */
package com.misario.pki.acme.service;

import com.misario.pki.acme.errors.AcmeException;
import com.misario.pki.acme.logs.KLogger;
import com.misario.pki.acme.model.db.AcmeAuthorization;
import com.misario.pki.acme.model.db.AcmeChallenge;
import com.misario.pki.acme.repositories.AuthorizationsRepository;
import com.misario.pki.acme.repositories.ChallengesRespository;
import com.misario.pki.acme.utils.DateUtils;

import java.util.LinkedHashMap;
import java.util.Optional;

import org.jose4j.json.internal.json_simple.JSONArray;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class AuthorizationsService 
{
    @Autowired
    AuthorizationsRepository authorizationsRepository;
    
    @Autowired
    ChallengesRespository challengesRespository;

    @Autowired
    AcmeConfigService settings;

    @Autowired
    AcmeUrlService acmeUrlService;
    
    /**
     * Missing ids give a 404 and deactivated ones a 400. The status check is a case-sensitive
     * string compare, so only the exact value "deactivated" is rejected.
     */
    public AcmeAuthorization getAuthorization(String id) throws AcmeException
    {
        Optional<AcmeAuthorization> authOpt = authorizationsRepository.findById(id);
        if(authOpt.isEmpty()) {
            throw new AcmeException(HttpStatus.NOT_FOUND, "urn:ietf:params:acme:error:rejectedIdentifier", "There is no authorization with id: " + id);
        }
        if("deactivated".equals(authOpt.get().getStatus())) {
            throw new AcmeException(HttpStatus.BAD_REQUEST, "urn:ietf:params:acme:error:accountDoesNotExist", "Authorization with id: " + id + " has been deactivated." );
        }
        return authOpt.get();
    }
    
    /**
     * The status is set on the caller's object before the save. If the save throws, that object
     * still reads "deactivated" while the stored record is unchanged. Any save failure becomes a
     * 500 with the serverInternal type, and the log line reads ids from the saved entity that is
     * returned.
     */
    public AcmeAuthorization deactivate(AcmeAuthorization auth) throws AcmeException
    {
        auth.setStatus("deactivated");
        AcmeAuthorization deactivatedAuth = null;
        try {
            deactivatedAuth = authorizationsRepository.save(auth);
        }catch(Exception e) {
            throw new AcmeException(HttpStatus.INTERNAL_SERVER_ERROR, "urn:ietf:params:acme:error:serverInternal", "There was an error saving the authorization: " + e.getMessage() );
        }
        KLogger.WriteTextLog("Deactivated authorization with id " + deactivatedAuth.getId() + " for order id " + deactivatedAuth.getOrderId(), KLogger.LOG_LEVEL_INFO);
        return deactivatedAuth;
    }
    
    @SuppressWarnings("unchecked")
    public String getAuthorizationAsJson(String alias, AcmeAuthorization auth, String kid)
    {
        LinkedHashMap<String,Object> resp = new LinkedHashMap<>();
        
        JSONObject identifier = new JSONObject();
        identifier.put("type", auth.getIdentifier().getType());
        identifier.put("value", auth.getIdentifier().getValue());
        resp.put("identifier", identifier);
        
        resp.put("status", auth.getStatus());
        // The expiry date is rendered as an ISO string through DateUtils rather than written as a
        // Date object.
        resp.put("expires", DateUtils.DateToIsoString(auth.getExpires()));
        
        JSONArray challenges = new JSONArray();
        
        // Challenge ids with no stored record are skipped without error, so the array can be
        // shorter than getChallengeIds(), or empty. Each URL is built from the kid argument, not
        // from a kid held by the challenge.
        for(String challengeId : auth.getChallengeIds()) {
            Optional<AcmeChallenge> chalOpt = challengesRespository.findById(challengeId);
            
            if(chalOpt.isPresent()) {
                AcmeChallenge chal = chalOpt.get();
                JSONObject challenge = new JSONObject();
                challenge.put("type", chal.getType());
                challenge.put("url", acmeUrlService.getChallengeUrl(alias, kid, challengeId));
                challenge.put("status", chal.getStatus());
                challenge.put("token", chal.getToken());
                challenges.add(challenge);
            }
        }
        resp.put("challenges", challenges);
        
        return new JSONObject(resp).toJSONString();
    }
}
