package me.papa.model;

/**
 * distance is an int and selfDistance a String. Each is set on its own, and no setter keeps the
 * two in step.
 */
public class NearbyPersonInfo {

    private int distance;
    private String id;
    private String selfDistance;
    private UserInfo user;

    public int getDistance() {
        return distance;
    }

    public String getId() {
        return id;
    }

    public String getSelfDistance() {
        return selfDistance;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelfDistance(String selfDistance) {
        this.selfDistance = selfDistance;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
