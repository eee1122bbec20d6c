/*
 * Holds the statistics gathered in one session: string lists for statistics and push clicks,
 * string-to-Integer maps for push receipts and displays, a MultiMediaInfo, a CountInfo, and
 * string-to-Count maps for page visits and audio filter use. The nested SessionJson.Serializer
 * writes one JSON object. It includes each list or map only when CollectionUtils.isEmpty reports
 * content, and each nested object only when it is not null. Nested values are passed to the
 * generator's codec, and LogInfo holds a list of these objects.
 */
package me.papa.model.logmodel;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import me.papa.utils.CollectionUtils;

/**
 * Every field starts null and nothing here creates them, so a caller must set a list or map before
 * adding to it. The getters return the stored collection itself, not a copy, so entries added
 * through a getter appear in the next serialization.
 */
public class SessionModel {

	/** 统计信息 */
	private List<String> statistics;

	/** 百度点击推送 */
	private List<String> pushClickedBaidu;

	/** 个推点击 */
	private List<String> pushClickedGetui;

	/** 百度接收推送 */
	private HashMap<String, Integer> pushReceivedBaidu;

	/** 个推接收 */
	private HashMap<String, Integer> pushReceivedGetui;

	/** 百度展示 */
	private HashMap<String, Integer> pushShownBaidu;

	/** 个推展示 */
	private HashMap<String, Integer> pushShownGetui;

	/** 多媒体数据 */
	private MultiMediaInfo multiMedia;

	/** 计数器 */
	private CountInfo countInfo;

	/** 访问页面记录 */
	private HashMap<String, Count> viewControllers;

	/** 音频过滤页面PV */
	private HashMap<String, Count> audioFilterView;

	/** 使用音频过滤 */
	private HashMap<String, Count> audioFilterUsed;

	public HashMap<String, Count> getAudioFilterUsed() {
		return audioFilterUsed;
	}

	public HashMap<String, Count> getAudioFilterView() {
		return audioFilterView;
	}

	public CountInfo getCountInfo() {
		return countInfo;
	}

	public MultiMediaInfo getMultiMedia() {
		return multiMedia;
	}

	public List<String> getPushClickedBaidu() {
		return pushClickedBaidu;
	}

	public List<String> getPushClickedGetui() {
		return pushClickedGetui;
	}

	public HashMap<String, Integer> getPushReceivedBaidu() {
		return pushReceivedBaidu;
	}

	public HashMap<String, Integer> getPushReceivedGetui() {
		return pushReceivedGetui;
	}

	public HashMap<String, Integer> getPushShownBaidu() {
		return pushShownBaidu;
	}

	public HashMap<String, Integer> getPushShownGetui() {
		return pushShownGetui;
	}

	public List<String> getStatistics() {
		return statistics;
	}

	public HashMap<String, Count> getViewControllers() {
		return viewControllers;
	}

	public void setAudioFilterUsed(HashMap<String, Count> audioFilterUsed) {
		this.audioFilterUsed = audioFilterUsed;
	}

	public void setAudioFilterView(HashMap<String, Count> audioFilterView) {
		this.audioFilterView = audioFilterView;
	}

	public void setCountInfo(CountInfo countInfo) {
		this.countInfo = countInfo;
	}

	public void setMultiMedia(MultiMediaInfo multiMedia) {
		this.multiMedia = multiMedia;
	}

	public void setPushClickedBaidu(List<String> pushClickedBaidu) {
		this.pushClickedBaidu = pushClickedBaidu;
	}

	public void setPushClickedGetui(List<String> pushClickedGetui) {
		this.pushClickedGetui = pushClickedGetui;
	}

	/**
	 * The map setters take HashMap rather than Map, so callers must pass a HashMap or a subclass
	 * of it.
	 */
	public void setPushReceivedBaidu(HashMap<String, Integer> pushReceivedBaidu) {
		this.pushReceivedBaidu = pushReceivedBaidu;
	}

	public void setPushReceivedGetui(HashMap<String, Integer> pushReceivedGetui) {
		this.pushReceivedGetui = pushReceivedGetui;
	}

	public void setPushShownBaidu(HashMap<String, Integer> pushShownBaidu) {
		this.pushShownBaidu = pushShownBaidu;
	}

	public void setPushShownGetui(HashMap<String, Integer> pushShownGetui) {
		this.pushShownGetui = pushShownGetui;
	}

	public void setStatistics(List<String> statistics) {
		this.statistics = statistics;
	}

	public void setViewControllers(HashMap<String, Count> viewControllers) {
		this.viewControllers = viewControllers;
	}

	public static class SessionJson {
		/** 会话相关信息 json */
		public static class Serializer extends JsonSerializer<SessionModel> {

			/**
			 * Writes the keys in this fixed order, from statistics through audioFilterUsed.
			 * Example: only pushShownBaidu set, holding key "a" with 2, gives
			 * {"pushShownBaidu":{"a":2}}; a session with nothing set gives {}.
			 */
			@Override
			public void serialize(SessionModel value, JsonGenerator jgen,
					SerializerProvider provider) throws IOException {
				jgen.writeStartObject();
				if (!CollectionUtils.isEmpty(value.getStatistics())) {
					jgen.writeObjectField("statistics", value
							.getStatistics());
				}
				if (!CollectionUtils.isEmpty(value.getPushClickedBaidu())) {
					jgen.writeObjectField("pushClickedBaidu", value
							.getPushClickedBaidu());
				}
				if (!CollectionUtils.isEmpty(value.getPushClickedGetui())) {
					jgen.writeObjectField("pushClickedGetui", value
							.getPushClickedGetui());
				}
				// CollectionUtils.isEmpty is called here with a HashMap as well as with the Lists
				// above, so it must accept both kinds.
				if (!CollectionUtils
						.isEmpty(value.getPushReceivedBaidu())) {
					jgen.writeObjectField("pushReceivedBaidu", value
							.getPushReceivedBaidu());
				}
				if (!CollectionUtils
						.isEmpty(value.getPushReceivedGetui())) {
					jgen.writeObjectField("pushReceivedGetui", value
							.getPushReceivedGetui());
				}
				if (!CollectionUtils.isEmpty(value.getPushShownBaidu())) {
					jgen.writeObjectField("pushShownBaidu", value
							.getPushShownBaidu());
				}
				if (!CollectionUtils.isEmpty(value.getPushShownGetui())) {
					jgen.writeObjectField("pushShownGetui", value
							.getPushShownGetui());
				}
				// Nested objects are checked for null only, so a CountInfo with every counter at 0
				// still adds a countInfo key, whose value is whatever the codec writes for it.
				if (value.getMultiMedia() != null) {
					jgen.writeObjectField("multiMedia", value
							.getMultiMedia());
				}
				if (value.getCountInfo() != null) {
					jgen.writeObjectField("countInfo", value
							.getCountInfo());
				}
				// Each Count value is passed to the codec as an object, not as a bare number.
				if (!CollectionUtils.isEmpty(value.getViewControllers())) {
					jgen.writeObjectField("viewControllers", value
							.getViewControllers());
				}
				if (!CollectionUtils.isEmpty(value.getAudioFilterView())) {
					jgen.writeObjectField("audioFilterView", value
							.getAudioFilterView());
				}
				if (!CollectionUtils.isEmpty(value.getAudioFilterUsed())) {
					jgen.writeObjectField("audioFilterUsed", value
							.getAudioFilterUsed());
				}
				// Closes the object even when no key was written above.
				jgen.writeEndObject();
			}
		}
	}
}
