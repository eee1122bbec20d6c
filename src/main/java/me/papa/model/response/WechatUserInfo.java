package me.papa.model.response;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Holds profile fields read from one JSON object. Sex stays 0 when the field is absent.
 */
public class WechatUserInfo
{
  private String city;
  private String country;
  private String headimgurl;
  private String nickname;
  private String openid;
  private String province;
  private int sex;

  /**
   * The parser must sit on the object's START_OBJECT. Returns null for JSON null and also for an
   * empty object.
   */
  public static WechatUserInfo fromJsonParser(JsonParser paramJsonParser)
      throws IOException
  {
    WechatUserInfo localWechatUserInfo = null;
    if (paramJsonParser.getCurrentToken() != JsonToken.VALUE_NULL)
    {
      while (paramJsonParser.nextToken() != JsonToken.END_OBJECT)
      {
        String str1 = paramJsonParser.getCurrentName();
        if (str1 == null)
          continue;
        // The instance is created only on the first named field, which is why an empty object
        // yields null.
        if (localWechatUserInfo == null)
          localWechatUserInfo = new WechatUserInfo();
        if("openid".equals(str1)){
        paramJsonParser.nextToken();
        localWechatUserInfo.openid = paramJsonParser.getText();}else{
        if("nickname".equals(str1))
        {
          paramJsonParser.nextToken();
          localWechatUserInfo.nickname = paramJsonParser.getText();}
          else{
          if("sex".equals(str1))
          {
            // The value must be numeric, or getIntValue throws.
            paramJsonParser.nextToken();
            localWechatUserInfo.sex = paramJsonParser.getIntValue();}
            else
          {
            if("province".equals(str1)) {
              paramJsonParser.nextToken();
              localWechatUserInfo.province = paramJsonParser.getText();
            }else{

            if ("city".equals(str1))
            {
              paramJsonParser.nextToken();
              localWechatUserInfo.city = paramJsonParser.getText();}
            else{
            if ("country".equals(str1))
            {
              paramJsonParser.nextToken();
              localWechatUserInfo.country = paramJsonParser.getText();
              }
              else{
                if ("headimgurl".equals(str1))
                {
                  paramJsonParser.nextToken();
                  localWechatUserInfo.headimgurl = paramJsonParser.getText();
                }else
                {
                  // Fields not named above are skipped, including nested objects and arrays.
                  paramJsonParser.skipChildren();
       }}}}}
      }}}
    }
    return localWechatUserInfo;
  }

  public String getCity()
  {
    return this.city;
  }

  public String getCountry()
  {
    return this.country;
  }

  public String getHeadimgurl()
  {
    return this.headimgurl;
  }

  public String getNickname()
  {
    return this.nickname;
  }

  public String getOpenid()
  {
    return this.openid;
  }

  public String getProvince()
  {
    return this.province;
  }

  public int getSex()
  {
    return this.sex;
  }

  public void setCity(String paramString)
  {
    this.city = paramString;
  }

  public void setCountry(String paramString)
  {
    this.country = paramString;
  }

  public void setHeadimgurl(String paramString)
  {
    this.headimgurl = paramString;
  }

  public void setNickname(String paramString)
  {
    this.nickname = paramString;
  }

  public void setOpenid(String paramString)
  {
    this.openid = paramString;
  }

  public void setProvince(String paramString)
  {
    this.province = paramString;
  }

  public void setSex(int paramInt)
  {
    this.sex = paramInt;
  }
}
