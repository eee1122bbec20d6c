/*
 * Holds the status and name of one account binding; BindInfo keeps one of these for each bound
 * service.
 */
package me.papa.model;

public class BindDetailInfo {

    private String status;
    private String name;

    public String getName() {

        return name;
    }

    public String getStatus() {

        return status;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setStatus(String status) {

        this.status = status;
    }

}
