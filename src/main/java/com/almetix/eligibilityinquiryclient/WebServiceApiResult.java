/*
 * Carries the outcome of a web service call back to its caller: a success flag, an access token,
 * an optional provider id and an error. The error is held either as plain text or as a name/value
 * pair. The four constructors differ only in which error form they take and whether they set a
 * provider id. Fields a constructor does not set stay null, and there are no setters.
 */
package com.almetix.eligibilityinquiryclient;

import org.apache.http.message.BasicNameValuePair;

public class WebServiceApiResult {
    private boolean isSuccessful;
    private String accessToken;
    private String error;
    /**
     * Set only by the constructors that take a BasicNameValuePair, in which case the plain error
     * string stays null.
     */
    private BasicNameValuePair errorPair;
    private String providerId;

    public WebServiceApiResult(boolean isSuccessful, String accessToken, String error) {
        this.isSuccessful = isSuccessful;
        this.accessToken = accessToken;
        this.error = error;
    }

    public WebServiceApiResult(boolean isSuccessful, String accessToken, BasicNameValuePair errorPair) {
        this.isSuccessful = isSuccessful;
        this.accessToken = accessToken;
        this.errorPair = errorPair;
    }

    /**
     * Used when the call also yields a provider id. The three-argument forms leave providerId
     * null.
     */
    public WebServiceApiResult(boolean isSuccessful, String accessToken, String providerId, String error) {
        this.isSuccessful = isSuccessful;
        this.accessToken = accessToken;
        this.providerId = providerId;
        this.error = error;
    }

    public WebServiceApiResult(boolean isSuccessful, String accessToken, String providerId, BasicNameValuePair errorPair) {
        this.isSuccessful = isSuccessful;
        this.accessToken = accessToken;
        this.providerId = providerId;
        this.errorPair = errorPair;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getError() {
        return error;
    }

    public BasicNameValuePair getErrorPair() {
        return errorPair;
    }
}
