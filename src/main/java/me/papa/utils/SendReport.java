/*
 * Builds diagnostic reports and posts each one as a serialized string under "gather" to
 * "extra/gather", without reading a reply. Each public report method turns its input into text and
 * passes it with a type id to buildLogInfo. buildLogInfo fills in device, app and channel fields
 * and puts the text in the field the type selects, then the result goes to noResultRequest. The
 * exception and plain-text login overloads and crashReport send nothing when the text is empty,
 * while the token overloads and the common and audio reports always send.
 */
package me.papa.utils;

import android.content.Context;
import android.text.TextUtils;

import me.papa.AppContext;
import me.papa.api.RequestParams;
import me.papa.api.request.NoResultRequest;
import me.papa.model.DeviceInfo;
import me.papa.model.logmodel.LogInfo;

public class SendReport {
	
	/**
	 * 上传Crash  typeid=0
	 */
	public static final int TYPE_CRASHLOG = 0;
	
	/**
	 * 上传登陆或第三方登陆相关错误信息 typeid=1
	 */
	public static final int TYPE_THIRD_PARTY_LOG = 1;
	
	/**
	 * 上传普通log信息 typeid=2
	 */
	public static final int TYPE_COMMON_LOG = 2;
	
	/**
	 * 上传录音相关的日志 typeid=3
	 */
	public static final int TYPE_AUDIO_LOG = 3;
	
	
	/**
	 * 第三方提交登陆报错，typeid=1
	 * @param ex
	 */
	public static void loginErrReport(Throwable ex){
		String errInfo = Utils.getExceptionInfo(ex);
		if(!TextUtils.isEmpty(errInfo)){
			noResultRequest(buildLogInfo(errInfo,TYPE_THIRD_PARTY_LOG));
		}
	}
	
	/**
	 * 第三方提交登陆报错，typeid=1
	 * @param ex
	 */
	public static void loginErrReport(Exception ex){
		String errInfo = Utils.getExceptionInfo(ex);
		if(!TextUtils.isEmpty(errInfo)){
			noResultRequest(buildLogInfo(errInfo,TYPE_THIRD_PARTY_LOG));
		}
	}
	
	/**
	 * 第三方提交登陆报错，typeid=1
	 * @param status
	 */
	public static void loginErrReport(Exception ex,String status){
		String errInfo = Utils.getExceptionInfo(ex);
		if(!TextUtils.isEmpty(errInfo)){
			// The status is appended as given, so a null status reads "status=null".
			errInfo += ("; status="+status);
			noResultRequest(buildLogInfo(errInfo,TYPE_THIRD_PARTY_LOG));
		}
	}
	
	/**
	 * 第三方提交登陆报错，typeid=1
	 * @param status
	 */
	public static void loginErrReport(Exception ex,String accessToken,String status){
		String errInfo = Utils.getExceptionInfo(ex);
		if(!TextUtils.isEmpty(errInfo)){
			// The token itself never enters the report; describeToken replaces it with its length.
			errInfo += ("; accessToken="+describeToken(accessToken)+"; status="+status);
			noResultRequest(buildLogInfo(errInfo,TYPE_THIRD_PARTY_LOG));
		}
	}
	
	/**
	 * 第三方提交登陆报错，typeid=1
	 * @param status
	 */
	public static void loginErrReport(Exception ex,String accessToken,String openId,String status){
		String errInfo = Utils.getExceptionInfo(ex);
		if(!TextUtils.isEmpty(errInfo)){
			errInfo += ("; accessToken="+describeToken(accessToken)+"; openId="+openId+"; status="+status);
			noResultRequest(buildLogInfo(errInfo,TYPE_THIRD_PARTY_LOG));
		}
	}

	/**
	 * 第三方提交登陆报错，typeid=1
	 * @param errinfo
	 */
	public static void loginErrReport(String errinfo){
		if(!TextUtils.isEmpty(errinfo)){
			noResultRequest(buildLogInfo(errinfo,TYPE_THIRD_PARTY_LOG));
		}
	}
	
	/**
	 * 第三方提交登陆报错，typeid=1
	 * @param accessToken
	 * @param status
	 */
	public static void loginErrReport(String accessToken, String status){
		String errInfo = "";
		errInfo += ("; accessToken="+describeToken(accessToken)+"; status="+status);
		noResultRequest(buildLogInfo(errInfo,TYPE_THIRD_PARTY_LOG));
	}
	
	/**
	 * 第三方提交登陆报错，typeid=1
	 * @param accessToken
	 * @param status
	 */
	public static void loginErrReport(String accessToken, String openId, String status){
		String errInfo = "";
		// The openId and status are appended unmasked.
		errInfo += ("; accessToken="+describeToken(accessToken)+"; openId="+openId+"; status="+status);
		noResultRequest(buildLogInfo(errInfo,TYPE_THIRD_PARTY_LOG));
	}
	
	/**
	 * Crash报错，typeid = 0
	 * @param t
	 */
	public static void crashReport(Throwable t){
		String crashInfo = Utils.getExceptionInfo(t);
		if(!TextUtils.isEmpty(crashInfo)){
			noResultRequest(buildLogInfo(crashInfo,TYPE_CRASHLOG));
		}
	}
	
	/**
	 * 普通的Log,typeid = 2
	 * @param errinfo
	 */
	public static void commonLogReport(String errinfo){
		noResultRequest(buildLogInfo(errinfo,TYPE_COMMON_LOG));
	}
	
	/**
	 * 普通的Log,typeid = 2
	 * @param t
	 */
	public static void commonLogreport(Throwable t){
		String errInfo = Utils.getExceptionInfo(t);
		noResultRequest(buildLogInfo(errInfo,TYPE_COMMON_LOG));
	}
	/**
	 * 录音相关的Log,typeid = 3
	 * @param t
	 */
	public static void audioLogReport(Throwable t){
		String errInfo = Utils.getExceptionInfo(t);
		noResultRequest(buildLogInfo(errInfo,TYPE_AUDIO_LOG));
	}
	
	public static void noResultRequest(final String logInfo){
		NoResultRequest request = new NoResultRequest("extra/gather") {
			
			@Override
			public void constructParams(RequestParams params) {
				params.put("gather", logInfo);
			}
		};
		request.performPost();
	}
	
	/**
	 * Masks a token: null gives "null", empty gives "", and a six-character token gives
	 * "***(length=6)".
	 */
	private static String describeToken(String token){
		if(token == null){
			return "null";
		}
		return TextUtils.isEmpty(token) ? "" : "***(length=" + token.length() + ")";
	}
	
	private static String buildLogInfo(String errInfo,int typeId){
		Context context = AppContext.getContext();
		DeviceInfo info = DeviceInfo.getInstance(context);
		LogInfo logInfo = new LogInfo();
		// Without DeviceInfo no field is set, and the empty LogInfo is still serialized and sent.
		if(info != null){
			logInfo.setModel("Android");
			logInfo.setSystemVer("sdk="+info.sdkInt+" version="+ info.osVersion);
			logInfo.setAppVer(info.appVersion);
			// Manufacturer and model are joined with no separator, as are the channel and update
			// version below.
			logInfo.setPlatform(info.manufacturer+info.model);
			logInfo.setChannel(Utils.getChannel() + Utils.getUpdateVersion());
			
			// Each known type id fills exactly one field; any other id adds only the device fields
			// and drops errInfo.
			switch(typeId){
			case TYPE_CRASHLOG:
				logInfo.setCrash(errInfo);
				break;
			case TYPE_THIRD_PARTY_LOG:
				logInfo.setThirdPartyServiceInformation(errInfo);
				break;
			case TYPE_COMMON_LOG:
				logInfo.setCommonLog(errInfo);
				break;
			case TYPE_AUDIO_LOG:
				logInfo.setAudioLog(errInfo);
				break;
			default:
				break;
			}
	    }
		return logInfo.logInfoSerialized();
	}

	// The names the third-party login helpers use; each hands on to loginErrReport.

	// The audio players' names for audioLogReport.

}
