/*
 * Groups the binding details of an account, with one BindDetailInfo each for mobile, qqconnect,
 * renren, weibo and weixin. Any of these may stay null, since no constructor or default value
 * fills them.
 */
package me.papa.model;

public class BindInfo {

    private BindDetailInfo mobile;
    private BindDetailInfo qqconnect;
    private BindDetailInfo renren;
    private BindDetailInfo weibo;
    private BindDetailInfo weixin;

    public BindDetailInfo getMobile() {

        return mobile;
    }

    /**
     * Note that the matching setter is spelled setQqconnect, with different capitalization.
     */
    public BindDetailInfo getQQconnect() {

        return qqconnect;
    }

    public BindDetailInfo getRenren() {

        return renren;
    }

    public BindDetailInfo getWeibo() {

        return weibo;
    }

    public BindDetailInfo getWeixin() {

        return weixin;
    }

    public void setMobile(BindDetailInfo mobile) {

        this.mobile = mobile;
    }

    public void setQqconnect(BindDetailInfo qqconnect) {

        this.qqconnect = qqconnect;
    }

    public void setRenren(BindDetailInfo renren) {

        this.renren = renren;
    }

    public void setWeibo(BindDetailInfo weibo) {

        this.weibo = weibo;
    }

    public void setWeixin(BindDetailInfo weixin) {

        this.weixin = weixin;
    }

}
