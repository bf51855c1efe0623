/*
 * Checked exception carrying the HTTP status, ACME error code and message that the controller
 * turns into a problem response.
 */
package com.misario.pki.acme.errors;

import com.misario.pki.acme.logs.KLogger;

import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
public class AcmeException extends Exception {
    HttpStatus status;
    String acmeErrorCode;
    String errorMessage;

    /**
     * Leaves status, code and message null, so getMessage returns null and nothing is logged.
     */
    public AcmeException(){
        super();
    }

    public AcmeException(HttpStatus httpStatus, String acmeErrorCode, String errorMessage){
        super(errorMessage);
        this.status = httpStatus;
        this.acmeErrorCode = acmeErrorCode;
        this.errorMessage = errorMessage;
        // Logging happens at construction, so an exception that is caught and rewrapped is logged
        // once for each instance created.
        KLogger.Write("Http Response: " + httpStatus.toString() + ", Acme Error Code: " + acmeErrorCode + ", Message: " + errorMessage, KLogger.LOG_LEVEL_ERROR);
    }

    @Override
    public String getMessage(){
        return errorMessage;
    }

    public String getAcmeErrorCode(){
        return acmeErrorCode;
    }
}
