/*
 * Builds a user profile from a Jackson streaming parser positioned on the profile's JSON value. It
 * reads openid, nickname, sex, province, city, country and headimgurl and skips any other field.
 * The rest of the class only stores and returns those values.
 */
package me.papa.model.response;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public class WechatUserInfo
{
  private String city;
  private String country;
  private String headimgurl;
  private String nickname;
  private String openid;
  private String province;
  /**
   * Holds the integer read from "sex", or 0 when that field is absent.
   */
  private int sex;

  /**
   * Returns null for a JSON null, and also for an empty object, because the instance is created
   * only on the first named token. Fields absent from the object stay null, or 0 for sex. The
   * parser is left on the object's END_OBJECT.
   */
  public static WechatUserInfo fromJsonParser(JsonParser jp)
      throws IOException
  {
    WechatUserInfo info = null;
    if (jp.getCurrentToken() != JsonToken.VALUE_NULL)
    {
      while (jp.nextToken() != JsonToken.END_OBJECT)
      {
        String fieldName = jp.getCurrentName();
        if (fieldName == null)
          continue;
        if (info == null)
          info = new WechatUserInfo();
        if("openid".equals(fieldName)){
        jp.nextToken();
        info.openid = jp.getText();}else{
        if("nickname".equals(fieldName))
        {
          jp.nextToken();
          info.nickname = jp.getText();}
          else{
          if("sex".equals(fieldName))
          {
            jp.nextToken();
            info.sex = jp.getIntValue();}
            else
          {
            if("province".equals(fieldName)) {
              jp.nextToken();
              info.province = jp.getText();
            }else{

            if ("city".equals(fieldName))
            {
              jp.nextToken();
              info.city = jp.getText();}
            else{
            if ("country".equals(fieldName))
            {
              jp.nextToken();
              info.country = jp.getText();
              }
              else{
                if ("headimgurl".equals(fieldName))
                {
                  jp.nextToken();
                  info.headimgurl = jp.getText();
                }else
                {
                  // For an unknown field this is a no-op on the name token. On the next pass, the
                  // value carries the same name: an object or array is skipped whole, and a scalar
                  // is simply passed over.
                  jp.skipChildren();
       }}}}}
      }}}
    }
    return info;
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

  public void setCity(String city)
  {
    this.city = city;
  }

  public void setCountry(String country)
  {
    this.country = country;
  }

  public void setHeadimgurl(String headimgurl)
  {
    this.headimgurl = headimgurl;
  }

  public void setNickname(String nickname)
  {
    this.nickname = nickname;
  }

  public void setOpenid(String openid)
  {
    this.openid = openid;
  }

  public void setProvince(String province)
  {
    this.province = province;
  }

  public void setSex(int sex)
  {
    this.sex = sex;
  }
}
