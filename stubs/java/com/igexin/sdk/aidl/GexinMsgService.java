/*
 * Stand-in for the Getui push SDK's com.igexin.sdk.aidl.GexinMsgService: b holds the web push
 * messages the SDK received, by "msgId:groupId". Push stand-in: nothing arrives, so it stays empty.
 */
package com.igexin.sdk.aidl;

import java.util.HashMap;
import java.util.Map;

import unnamed.in;

public class GexinMsgService {

    public static Map<String, in> b = new HashMap<String, in>();
}
