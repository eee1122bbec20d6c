package me.papa.utils;

import com.renn.rennsdk.RennClient;

/**
 * Receives the outcome of RenrenApiUtils.login.
 */
public abstract interface RenrenApiUtils$RenrenLoginListener {
    
    public abstract void onCanceled();
    
    /**
     * Given the client that now holds the login token.
     */
    public abstract void onSuccess(RennClient rennclient);
}
