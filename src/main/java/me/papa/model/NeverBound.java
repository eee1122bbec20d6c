/*
 * Holds one boolean flag behind a getter and setter.
 */
package me.papa.model;

public class NeverBound {
    private boolean neverBound;

    public boolean getNeverBound() {
        return neverBound;
    }

    public void setNeverBound(boolean neverBound) {
        this.neverBound = neverBound;
    }

}
