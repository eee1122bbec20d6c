/*
 * Holds one upload of client logs: device and app identifiers, a list of SessionModel sessions,
 * and free-form crash, third-party, common and audio log strings. logInfoSerialized turns the
 * whole object into a JSON string through the shared CustomObjectMapper. The nested
 * LogInfoJson.Serializer writes only the fields that hold data, and passes the session list to the
 * generator so that each SessionModel is written by whatever serializer the codec has for it.
 */
package me.papa.model.logmodel;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

import me.papa.service.CustomObjectMapper;
import me.papa.utils.CollectionUtils;

public class LogInfo {
	/** 设备型号 */
	private String model;
	/** 操作系统版本号 */
	private String systemVer;
	/** 渠道号 */
	private String channel;
	/** 客户端版本号 */
	private String appVer;
	/** 平台标识 */
	private String platform;
	/** 设备ID */
	private String deviceId;
	/** 接口版本号 */
	private String apiVer;
	/** 会话集合 */
	private List<SessionModel> sessions;
	/** 崩溃信息 */
	private String crash;
	/** 第三方服务信息 */
	private String thirdPartyServiceInformation;
	/** 通用日志 */
	private String commonLog;
	/** 音频日志 */
	private String audioLog;

	public String getApiVer() {
		return apiVer;
	}

	public String getAppVer() {
		return appVer;
	}

	public String getAudioLog() {
		return audioLog;
	}

	public String getChannel() {
		return channel;
	}

	public String getCommonLog() {
		return commonLog;
	}

	public String getCrash() {
		return crash;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getModel() {
		return model;
	}

	public String getPlatform() {
		return platform;
	}

	public List<SessionModel> getSessions() {
		return sessions;
	}

	public String getSystemVer() {
		return systemVer;
	}

	public String getThirdPartyServiceInformation() {
		return thirdPartyServiceInformation;
	}

	/**
	 * Returns null instead of throwing on any failure, because every Throwable, Errors included,
	 * is caught and only printed; callers must check the result before using it.
	 */
	public String logInfoSerialized() {
		String jsonString = null;
		try {
			jsonString = CustomObjectMapper.getInstance().writeValueAsString(
					this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return jsonString;
	}

	public void setApiVer(String apiVer) {
		this.apiVer = apiVer;
	}

	public void setAppVer(String appVer) {
		this.appVer = appVer;
	}

	public void setAudioLog(String audioLog) {
		this.audioLog = audioLog;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setCommonLog(String commonLog) {
		this.commonLog = commonLog;
	}

	public void setCrash(String crash) {
		this.crash = crash;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setSessions(List<SessionModel> sessions) {
		this.sessions = sessions;
	}

	public void setSystemVer(String systemVer) {
		this.systemVer = systemVer;
	}

	public void setThirdPartyServiceInformation(
			String thirdPartyServiceInformation) {
		this.thirdPartyServiceInformation = thirdPartyServiceInformation;
	}

	public static class LogInfoJson {
		/** 日志内容 Json */
		public static class Serializer extends JsonSerializer<LogInfo> {

			/**
			 * Strings go through TextUtils.isEmpty, so null and "" are both omitted. Example:
			 * model "A", deviceId "" and everything else null gives {"model":"A"}.
			 */
			@Override
			public void serialize(LogInfo value, JsonGenerator jgen,
					SerializerProvider provider) throws IOException {
				jgen.writeStartObject();
				if (!TextUtils.isEmpty(value.getModel())) {
					jgen.writeStringField("model", value.getModel());
				}
				if (!TextUtils.isEmpty(value.getSystemVer())) {
					jgen.writeStringField("systemVer", value.getSystemVer());
				}
				if (!TextUtils.isEmpty(value.getChannel())) {
					jgen.writeStringField("channel", value.getChannel());
				}
				if (!TextUtils.isEmpty(value.getAppVer())) {
					jgen.writeStringField("appVer", value.getAppVer());
				}
				if (!TextUtils.isEmpty(value.getPlatform())) {
					jgen.writeStringField("platform", value.getPlatform());
				}
				if (!TextUtils.isEmpty(value.getDeviceId())) {
					jgen.writeStringField("deviceId", value.getDeviceId());
				}
				if (!TextUtils.isEmpty(value.getApiVer())) {
					jgen.writeStringField("apiVer", value.getApiVer());
				}
				// The sessions key is written only when CollectionUtils.isEmpty reports that the
				// list has items. writeObjectField then hands the list to the generator's codec,
				// which writes it as a JSON array.
				if (!CollectionUtils.isEmpty(value.getSessions())) {
					jgen.writeObjectField("sessions", value.getSessions());
				}
				if (!TextUtils.isEmpty(value.getCrash())) {
					jgen.writeStringField("crash", value.getCrash());
				}
				// The key keeps the long name thirdPartyServiceInformation, matching the getter.
				if (!TextUtils.isEmpty(value
						.getThirdPartyServiceInformation())) {
					jgen.writeStringField("thirdPartyServiceInformation",
							value.getThirdPartyServiceInformation());
				}
				if (!TextUtils.isEmpty(value.getCommonLog())) {
					jgen.writeStringField("commonLog", value.getCommonLog());
				}
				if (!TextUtils.isEmpty(value.getAudioLog())) {
					jgen.writeStringField("audioLog", value.getAudioLog());
				}
				// A LogInfo with every field empty still closes here and yields {}.
				jgen.writeEndObject();
			}
		}
	}
}
