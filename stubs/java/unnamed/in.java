/*
 * Stand-in for the Getui push SDK class unnamed.in (obscured name): a web push message as kept in
 * com.igexin.sdk.aidl.GexinMsgService.b.
 */
package unnamed;

public class in {
}
