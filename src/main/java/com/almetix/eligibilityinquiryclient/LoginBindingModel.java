package com.almetix.eligibilityinquiryclient;

/**
 * Request body for the Token endpoint: the credentials to sign in with.
 */
public class LoginBindingModel {
    private String username, password;

    public LoginBindingModel(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
