package com.almetix.eligibilityinquiryclient;

/**
 * Request body for sign-up: the account and the product key that ProductKeyActivity accepted.
 */
public class RegisterBindingModel {
    private String email, password, confirmpassword, productkey;

    public RegisterBindingModel(String email, String password, String confirmpassword, String productkey) {
        this.email = email;
        this.password = password;
        this.confirmpassword = confirmpassword;
        this.productkey = productkey;
    }
}
