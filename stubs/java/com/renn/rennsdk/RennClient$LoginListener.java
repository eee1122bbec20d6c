/*
 * Stand-in for the Renren SDK's login listener, com.renn.rennsdk.RennClient.LoginListener. The app
 * names it by its binary name (me.papa.utils.RenrenApiUtils$1 imports
 * com.renn.rennsdk.RennClient$LoginListener), so it stands here as a top-level type of that name.
 */
package com.renn.rennsdk;

public interface RennClient$LoginListener {

    void onLoginSuccess();

    void onLoginCanceled();
}
