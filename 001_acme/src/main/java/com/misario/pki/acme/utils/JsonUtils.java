/*
 * Static helpers for an ACME server that build response headers, decode base64url JSON segments,
 * read typed fields with fallback defaults and check JWS signatures. Signature checking decodes
 * the protected header with GetJson and turns its jwk into a key. It then rebuilds the compact JWS
 * from the three parts of the SignedJson and verifies it. The field getters return a fixed default
 * ("", false or -1) when the key or the object is missing, so an absent field looks the same as a
 * stored default.
 */
package com.misario.pki.acme.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.misario.pki.acme.logs.KLogger;
import com.misario.pki.acme.model.SignedJson;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Base64;

import org.jose4j.jws.JsonWebSignature;
import org.springframework.http.HttpHeaders;

public class JsonUtils {

  public static JSON.Array GetObject;

  public static HttpHeaders GetHeaders(final String baseUrl, final String alias, final String location, final String nonceValue, final String upLink)
  {
    return GetHeaders(baseUrl, alias, location, nonceValue, upLink, "application/json");
  }

  public static HttpHeaders GetHeaders(final String baseUrl, final String alias, final String location, final String nonceValue, final String upLink, final String contentType)
  {
    HttpHeaders headers = new HttpHeaders();

    // The index link always points at baseUrl + "/" + alias + "/directory"; the up relation is
    // sent as a Link header of its own only when upLink is not null.
    String link = "<" + baseUrl + "/" + alias + "/directory>;rel=\"index\"";
    if (upLink != null)
    {
      // This is added before the index link, so when both are present the up relation is the first
      // Link header.
      headers.add("Link", "<" + baseUrl + "/" + upLink + ">;rel=\"up\"");
    }
    headers.add("Link", link);
    // No separator is inserted here: baseUrl "B" and location "/acct/1" give "B/acct/1", so
    // location must carry its own leading slash.
    headers.set("location", baseUrl + location);
    headers.set("Content-type", contentType);
    headers.set("Access-Control-Allow-Origin", "*");
    headers.set("Replay-Nonce", nonceValue);

    return headers;
  }

  public static void VerifySignature(SignedJson accountRequest) throws Exception
  {
    // The key comes from the jwk in the message's own protected header, so this only proves that
    // the message was signed by the key it carries.
    PublicKey publicKey = GetPublicKeyFromMessage(accountRequest);
    VerifySignature(accountRequest, publicKey);
    KLogger.WriteTextLog("Verified signature for new account OK", KLogger.LOG_LEVEL_DEBUG);
  }

  public static JSON GetJson(String data) throws Exception
  {
    // The text is base64url-decoded and the bytes are read with the platform default charset;
    // invalid base64url makes the decoder throw IllegalArgumentException.
    String payloadDecoded = new String(Base64.getUrlDecoder().decode(data));
    return JSON.parse(payloadDecoded);
  }

  public static PublicKey GetPublicKeyFromMessage(SignedJson message) throws Exception
  {
    JSON protectJson = GetJson(message.getProtectedData());

    JSON jwkJson = protectJson.get("jwk").asObject();

    return JoseUtils.jwkToPublicKey(jwkJson.toMap());
  }

  public static JSON GetAsObject(JSON json, String key) throws Exception {
    return json.get(key).asObject();
  }

  public static boolean getBoolean(JSON json, String key) {


    // A null or empty key, a null json and an absent key all yield false, as does any value that
    // asBoolean rejects.
    if ((key != null) && (!key.isEmpty()) && (json != null)) {
      JSON.Value val = json.get(key);
      if (!val.isPresent()) {
        return false;
      }
    } else {
      return false;
    }
    try {
      return json.get(key).asBoolean();

    } catch (Exception e) {
      return false;
    }
  }

  public static String getString(JSON json, String key) {
    if ((key != null) && (!key.isEmpty()) && (json != null)) {
      JSON.Value val = json.get(key);
      if (!val.isPresent()) {
        return "";
      }
    } else {
      return "";
    }
    return json.get(key).asString();
  }

  public static int getInt(JSON json, String key) {
    try {
      if ((key != null) && (!key.isEmpty()) && (json != null)) {
        JSON.Value val = json.get(key);
        if (!val.isPresent()) {
          return -1;
        }
      } else {
        return -1;
      }

      return json.get(key).asInt();
    } catch (Exception e) {
      return -1;
    }
  }

  public static String ObjectToJsonString(Object o) {

    try {

      // A new ObjectMapper is built on each call, and the output is pretty-printed; any
      // serialization failure gives an empty string.
      ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
      return ow.writeValueAsString(o);

    } catch (Exception e) {
      return "";
    }
  }

  public static void VerifySignature(SignedJson message, PublicKey publicKey ) throws Exception {

    try
    {
      JsonWebSignature jws = new JsonWebSignature();
      // The protected header, payload and signature are joined with dots into JWS compact
      // serialization, the form jose4j parses.
      jws.setCompactSerialization(message.getProtectedData() + "." + message.getPayloadData() + "." + message.getSignatureData());

      jws.setKey(publicKey);
      // Both a false result and an exception are treated as a failure
      if (!jws.verifySignature())
      {
        throw new Exception("Signature did not verify");
      }
    }
    catch (Exception e)
    {
      // Any failure, including a malformed serialization or an unusable key, is reported as the
      // ACME badPublicKey error; the underlying cause reaches only the log.
      String msg = "urn:ietf:params:acme:error:badPublicKey : The signature over the message failed to verify.";
      KLogger.Write(msg + ". Exception details: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
      throw new Exception(msg);
    }
  }

  public static String getJsonString(JSON root, String key) {
    final JSON.Value value = root.get(key);
    return value.isPresent() ? value.asString() : "";
  }

  public static String GetJwkHash(JSON jwk) throws NoSuchAlgorithmException {
    // Members are concatenated in the fixed order alg, kty, n, e, x, y, crv, and absent members
    // add nothing, so RSA keys hash over n and e and EC keys over x, y and crv.
    final String jwkString = getJsonString(jwk, "alg")
        + getJsonString(jwk, "kty")
        + getJsonString(jwk, "n")
        + getJsonString(jwk, "e")
        + getJsonString(jwk, "x")
        + getJsonString(jwk, "y")
        + getJsonString(jwk, "crv");
    return Crypto.HashString(jwkString);
  }



}
