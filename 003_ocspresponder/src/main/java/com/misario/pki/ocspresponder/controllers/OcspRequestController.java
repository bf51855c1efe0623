/*
 * Serves OCSP over HTTP under /ocsp. POST takes the binary request as the raw body, and GET takes
 * it as the URL-encoded base64 last path segment. Both handlers start a fresh transaction id and
 * answer tryLater while OcspServers is not loaded. They can log the request and response as
 * base64, pass the request bytes to OcspResponderService, and return HTTP 200 with the OCSP
 * content type. Failures are reported only inside the OCSP body, never through the HTTP status.
 * Two properties, read once in init, switch the logging on or off.
 */
package com.misario.pki.ocspresponder.controllers;

import com.misario.pki.ocspresponder.Version;
import com.misario.pki.ocspresponder.logs.KLogger;
import com.misario.pki.ocspresponder.logs.TransThreadLocal;
import com.misario.pki.ocspresponder.logs.TransactionId;
import com.misario.pki.ocspresponder.service.OcspResponderService;
import com.misario.pki.ocspresponder.service.OcspServers;
import com.misario.pki.ocspresponder.utils.KConvert;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;

import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ocsp")
public class OcspRequestController
{
	@Autowired
	OcspResponderService responderService;
	
	/**
	 * No default is given, so the property must be defined or the bean cannot be created.
	 */
	@Value("${log.ocsprequests}")
	private String logRequestsStr;
	/**
	 * Defaults to true; only the text "false", in any case, turns it off.
	 */
	private boolean logRequests = true;

	@Value("${log.ocspresponses}")
	private String logResponsesStr;
	private boolean logResponses = true;

	static final String OCSP_CONTENT_TYPE = "application/ocsp-response";
	static final String HELLO_PAGE = "<html><h1>Welcome to the certdog OCSP server (version: %s)</h1></html>";

	@PostConstruct
	public void init()
	{
		if (logRequestsStr.equalsIgnoreCase("false"))
			logRequests = false;
		if (logResponsesStr.equalsIgnoreCase("false"))
			logResponses = false;
	}

	@RequestMapping(value = "", method = RequestMethod.POST)
	public ResponseEntity<?> ocspPost(@RequestBody byte[] binOcspRequest, HttpServletRequest request) {
		HttpHeaders headers = new HttpHeaders();
		// Set before the try so the catch block can reuse the same headers.
		headers.set("Content-type", OCSP_CONTENT_TYPE);
		byte[] response = null;

		try {
			// A new id for each request: a thread-local otherwise keeps the id set by an earlier
			// request on the same thread.
			TransThreadLocal.SetTransId(new TransactionId(""));

			// While loading, the client still gets HTTP 200, with the tryLater status carried in
			// the OCSP body.
			if(!OcspServers.Loaded())
			{
				KLogger.WriteTextLog("Received POST request from " + request.getRemoteAddr() + " but still loading...returning TRY LATER", KLogger.LOG_LEVEL_INFO);
				// 3 = tryLater
				response = responderService.getErrorResponse(OCSPRespBuilder.TRY_LATER);
				return ResponseEntity.status(HttpStatus.OK).headers(headers).body(response);
			}

			KLogger.WriteTextLog("Received POST request from " + request.getRemoteAddr(), KLogger.LOG_LEVEL_INFO);

			if(logRequests)
				KLogger.WriteTextLog("Request: " + KConvert.ToBase64String(binOcspRequest), KLogger.LOG_LEVEL_INFO);

			// A malformed request is answered here by the service; only exceptions go to the catch
			// below.
			response = responderService.processRequest(binOcspRequest);

			if(logResponses)
				KLogger.WriteTextLog("Response: " + KConvert.ToBase64String(response), KLogger.LOG_LEVEL_INFO);

			return ResponseEntity.status(HttpStatus.OK).headers(headers).body(response);
		}
		catch(Exception e) {
			// Any exception reaching here is answered with internalError (2); processRequest answers a
			// malformed request itself.
			KLogger.WriteTextLog("Error processing OCSP request: " + request.getRequestURI(), KLogger.LOG_LEVEL_ERROR);
			// 2 = internalError
			response = responderService.getErrorResponse(OCSPRespBuilder.INTERNAL_ERROR);
			return ResponseEntity.status(HttpStatus.OK).headers(headers).body(response);
		}
	}

	/**
	 * The mappings cover /ocsp itself and paths of any depth beneath it, so any GET under /ocsp
	 * reaches this handler.
	 */
	@RequestMapping(value = { "/**", "", "/*" }, method = RequestMethod.GET)
	public ResponseEntity<?> ocspGet(HttpServletRequest request) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-type", OCSP_CONTENT_TYPE);
		byte[] response = null;

		try {
			TransThreadLocal.SetTransId(new TransactionId(""));

			if(!OcspServers.Loaded())
			{
				KLogger.WriteTextLog("Received GET request from " + request.getRemoteAddr() + " but still loading...returning TRY LATER", KLogger.LOG_LEVEL_INFO);
				response = responderService.getErrorResponse(OCSPRespBuilder.TRY_LATER);
				return ResponseEntity.status(HttpStatus.OK).headers(headers).body(response);
			}

			KLogger.WriteTextLog("Received GET request from " + request.getRemoteAddr(), KLogger.LOG_LEVEL_INFO);

			// The OCSP request is the last, URL-encoded base64 segment of the path
			String[] splits = request.getRequestURI().split("/");
			// split drops trailing empty strings, so "/ocsp/abc/" still yields "abc" as the last
			// element.
			String encodedOcspRequest = splits[splits.length - 1];
			// Turns percent escapes back into base64 characters. For example, "abc%2Bd%3D" becomes
			// "abc+d=".
			String b64OcspRequest = URLDecoder.decode(encodedOcspRequest, StandardCharsets.UTF_8.toString());

			// Any path ending in "status", such as /ocsp/status, returns the HTML welcome page
			// instead of an OCSP response.
			if(b64OcspRequest.endsWith("status")) {
				String message = String.format(HELLO_PAGE, Version.GetValue());
				response = message.getBytes();
				// Replaces the OCSP content type set above, because this body is HTML.
				headers.set("Content-type", "text/html");
				return ResponseEntity.status(HttpStatus.OK).headers(headers).body(response);
			}
			else
			{
				if(logRequests)
					KLogger.WriteTextLog("Request: " + b64OcspRequest, KLogger.LOG_LEVEL_INFO);

				// The base64 text is turned back into bytes so the service gets the same input as
				// a POST body.
				response = responderService.processRequest(KConvert.B64StringToBytes(b64OcspRequest));

				if(logResponses)
					KLogger.WriteTextLog("Response: " + KConvert.ToBase64String(response), KLogger.LOG_LEVEL_INFO);

				return ResponseEntity.status(HttpStatus.OK).headers(headers).body(response);
			}
		}
		catch(Exception e) {
			// Handled the same way as the POST error path: logs the URI and returns internalError
			// with HTTP 200.
			KLogger.WriteTextLog("Error processing OCSP request: " + request.getRequestURI(), KLogger.LOG_LEVEL_ERROR);
			response = responderService.getErrorResponse(OCSPRespBuilder.INTERNAL_ERROR);
			return ResponseEntity.status(HttpStatus.OK).headers(headers).body(response);
		}
	}
}
