/*
 * Holds the create, convert, domestic and icon strings and a list of search strings, each exposed
 * through a getter and setter.
 */
package me.papa.model;

import java.util.ArrayList;

public class PoiConstantsInfo {
    private String create;
    private String convert;
    private String domestic;
    private ArrayList<String> search;

    public String getConvert() {
        return convert;
    }

    public void setConvert(String aConvert) {
        convert = aConvert;
    }

    public String getCreate() {
        return create;
    }

    public void setCreate(String aCreate) {
        create = aCreate;
    }

    public String getDomestic() {
        return domestic;
    }

    public void setDomestic(String aDomestic) {
        domestic = aDomestic;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String aIcon) {
        icon = aIcon;
    }

    /**
     * Declared after its accessors; field position does not affect them.
     */
    private String icon;

    public ArrayList<String> getSearch() {
        return search;
    }

    public void setSearch(ArrayList<String> aSearch) {
        search = aSearch;
    }

}
