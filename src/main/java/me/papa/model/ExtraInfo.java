/*
 * Parses a JSON object of linked-account details into one slot per account type, passing each
 * nested object to that type's own fromJsonParser. The parser must sit on the object's start token
 * or on a JSON null, and parsing ends on the matching END_OBJECT. A JSON null or an empty object
 * yields null.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.Serializable;

/**
 * Java serialization walks every non-transient field, so serializing an instance succeeds only if
 * all five nested info types are serializable too.
 */
public class ExtraInfo implements Serializable{
    private static final long serialVersionUID = -3959888834581400911L;
    
    private WechatInfo wechat;
    private WeiboInfo weibo;
    private QQInfo qqweibo;
    private MobileInfo mobile;
    private RenrenInfo renren;

    public static ExtraInfo fromJsonParser(JsonParser parser) throws JsonParseException, IOException {
        ExtraInfo extraInfo = null;
        
        if(parser.getCurrentToken() != JsonToken.VALUE_NULL){
            JsonToken token = null;
            // Unknown keys are skipped over two passes. On the FIELD_NAME pass skipChildren does
            // nothing; the next pass sees the value under the same name and skips any nested
            // object or array. A repeated key overwrites the earlier value.
            while ((token = parser.nextToken()) != JsonToken.END_OBJECT){
                String key = parser.getCurrentName();
                if (key == null){
                    continue;
                }
                if (extraInfo == null) {
                    extraInfo = new ExtraInfo();
                }
                if("weibo".equals(key)){
                    parser.nextToken();
                    extraInfo.setWeibo(WeiboInfo.fromJsonParser(parser));
                }else if("qqweibo".equals(key)){
                    parser.nextToken();
                    extraInfo.setQqweibo(QQInfo.fromJsonParser(parser));
                }else if("weixin".equals(key)){
                    parser.nextToken();
                    extraInfo.setWechat(WechatInfo.fromJsonParser(parser));
                }else if("mobile".equals(key)){
                    parser.nextToken();
                    extraInfo.setMobile(MobileInfo.fromJsonParser(parser));
                }else if("renren".equals(key)){
                    parser.nextToken();
                    extraInfo.setRenren(RenrenInfo.fromJsonParser(parser));
                }else{
                    parser.skipChildren();
                }
               
            } // -- while()
        }

        return extraInfo;
    }
    
    public MobileInfo getMobile() {
        return mobile;
    }
    public RenrenInfo getRenren() {
        return renren;
    }
    public QQInfo getQqweibo() {
        return qqweibo;
    }
    public WechatInfo getWechat() {
        return wechat;
    }
    public WeiboInfo getWeibo() {
        return weibo;
    }
    public void setMobile(MobileInfo mobile) {
        this.mobile = mobile;
    }
    public void setRenren(RenrenInfo renren) {
        this.renren = renren;
    }
    public void setQqweibo(QQInfo qqweibo) {
        this.qqweibo = qqweibo;
    }
    public void setWechat(WechatInfo wechat) {
        this.wechat = wechat;
    }
    public void setWeibo(WeiboInfo weibo) {
        this.weibo = weibo;
    }
    
    
}
