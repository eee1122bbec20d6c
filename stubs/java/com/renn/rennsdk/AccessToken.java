/*
 * Stand-in for the Renren SDK's com.renn.rennsdk.AccessToken: a sign-in's token and the key its
 * requests are signed with.
 */
package com.renn.rennsdk;

public class AccessToken {

    public String accessToken;

    public String macKey;
}
