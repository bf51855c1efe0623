package com.misario.pki.acme.service.certdogapi;

// The typical Spring error response class
// used to extract error info from the API responses
public class ApiError
{
    /**
     * Fields are public and named to match the JSON keys of a Spring error body.
     */
    public String timestamp;
    public int status;      // HTTP status code
    public String error;    // HTTP status reason
    public String message;
    public String path;
}
