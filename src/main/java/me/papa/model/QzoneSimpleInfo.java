/*
 * Holds a nickname and three figureurl strings, the plain one plus the _1 and _2 variants, each
 * behind its own getter and setter. Accessor names keep the underscores, so figureurl_1 is read
 * with getFigureurl_1. Nothing here parses or validates the values.
 */
package me.papa.model;

public class QzoneSimpleInfo {
    private String nickname;
    private String figureurl;
    private String figureurl_2;
    private String figureurl_1;

    public String getFigureurl() {
        return figureurl;
    }

    public String getFigureurl_1() {
        return figureurl_1;
    }

    public String getFigureurl_2() {
        return figureurl_2;
    }

    public String getNickname() {
        return nickname;
    }

    public void setFigureurl(String figureurl) {
        this.figureurl = figureurl;
    }

    public void setFigureurl_1(String figureurl_1) {
        this.figureurl_1 = figureurl_1;
    }

    public void setFigureurl_2(String figureurl_2) {
        this.figureurl_2 = figureurl_2;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
