/*
 * Turns a Weibo error code into a toast. Both static entry points post an ErrorToastTask to the
 * main looper, which closes the loading dialog and shows the message for that code, so they can be
 * called from any thread.
 */
package me.papa.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class WeiboErrorUtil
{
    public static void showError(Context context, int errorCode)
    {
        // A new main-looper Handler is made on each call; no state is kept between errors.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ErrorToastTask(context, errorCode));
    }

    /**
     * Behaves exactly like showError.
     */
    public static void showToaster(Context context, int errorCode)
    {
        showError(context, errorCode);
    }

    static final class ErrorToastTask
      implements Runnable
    {
      final Context context;
      final int errorCode;

      ErrorToastTask(Context context, int errorCode)
      {
        this.context = context;
        this.errorCode = errorCode;
      }

      @Override
      public final void run()
      {
        // The loading dialog is closed before the toast, so a failed request both stops the
        // spinner and shows a reason.
        LoadingDialog.dismissLoading();
        // Maps a Weibo API error code to a message
        String str;
        // Codes 21301 through 21331 each have a case, and 21316 and 21317 share the same text; any
        // other value, for example 0 or 21332, falls to the default message.
        switch (this.errorCode)
        {
        case 21301:
          str = "认证失败";
          break;
        case 21302:
          str = "用户名或密码不正确 ";
          break;
        case 21303:
          str = "用户名密码认证超过请求限制";
          break;
        case 21304:
          str = "版本号错误";
          break;
        case 21305:
          str = "缺少必要的参数";
          break;
        case 21306:
          str = "Oauth参数被拒绝";
          break;
        case 21307:
          str = "时间戳不正确";
          break;
        case 21308:
          str = "nonce参数已经被使用";
          break;
        case 21309:
          str = "签名算法不支持";
          break;
        case 21310:
          str = "签名值不合法";
          break;
        case 21311:
          str = "consumer_key不存在";
          break;
        case 21312:
          str = "consumer_key不合法";
          break;
        case 21313:
          str = "consumer_key缺失";
          break;
        case 21314:
          str = "Token已经被使用";
          break;
        case 21315:
          str = "Token已经过期";
          break;
        case 21316:
          str = "Token不合法";
          break;
        case 21317:
          str = "Token不合法";
          break;
        case 21318:
          str = "Pin码认证失败";
          break;
        case 21319:
          str = "授权关系已经被解除";
          break;
        case 21320:
          str = "不支持的协议";
          break;
        case 21321:
          str = "未审核的应用使用人数超过限制";
          break;
        case 21322:
          str = "重定向地址不匹配";
          break;
        case 21323:
          str = "请求不合法";
          break;
        case 21324:
          str = "client_id或client_secret参数无效";
          break;
        case 21325:
          str = "用户名或密码不正确";
          break;
        case 21326:
          str = "客户端没有权限";
          break;
        case 21327:
          str = "token过期";
          break;
        case 21328:
          str = "不支持的 GrantType";
          break;
        case 21329:
          str = "不支持的 ResponseType";
          break;
        case 21330:
          str = "用户或授权服务器拒绝授予数据访问权限";
          break;
        case 21331:
          str = "服务暂时无法访问";
          break;
        default:
          str = "未知错误";
          break;
        }
        // Shown with the context captured when the error was raised.
        Toaster.show(this.context, str);
      }
    }
}
