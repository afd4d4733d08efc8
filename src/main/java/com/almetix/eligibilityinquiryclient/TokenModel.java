package com.almetix.eligibilityinquiryclient;

import com.google.gson.annotations.SerializedName;

/**
 * The Token endpoint's answer: the bearer access token.
 */
public class TokenModel {
    @SerializedName("access_token")
    public String accessToken;
}
