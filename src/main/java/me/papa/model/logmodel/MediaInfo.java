/*
 * Holds download statistics for one kind of media on one kind of network: the total time as a
 * preformatted string, time-slot buckets, names of failed images and a success count. The nested
 * Serializer omits empty lists and a zero count.
 */
package me.papa.model.logmodel;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

import me.papa.utils.CollectionUtils;

public class MediaInfo {
	/** 总时长 */
	private String totalTimeSpent = "0.00";

	/** 时间段 */
	private List<TimeSlotInfo> timeSlots;

	/** 下载失败的图片列表 */
	private List<String> failedImages;

	/** 图片下载成功数量 */
	private int totalSuccessCount;

	public List<String> getFailedImages() {
		return failedImages;
	}

	public List<TimeSlotInfo> getTimeSlots() {
		return timeSlots;
	}

	public int getTotalSuccessCount() {
		return totalSuccessCount;
	}

	public String getTotalTimeSpent() {
		return totalTimeSpent;
	}

	public void setFailedImages(List<String> failedImages) {
		this.failedImages = failedImages;
	}

	public void setTimeSlots(List<TimeSlotInfo> timeSlots) {
		this.timeSlots = timeSlots;
	}

	public void setTotalSuccessCount(int totalSuccessCount) {
		this.totalSuccessCount = totalSuccessCount;
	}

	public void setTotalTimeSpent(String totalTimeSpent) {
		this.totalTimeSpent = totalTimeSpent;
	}

	public static class MediaInfoJson {
		/** 多媒体信息 Json */
		public static class Serializer extends JsonSerializer<MediaInfo> {

			@Override
			public void serialize(MediaInfo value, JsonGenerator jgen,
					SerializerProvider provider) throws IOException {
				jgen.writeStartObject();
				// totalTimeSpent starts as "0.00", which is not empty, so this key is written even
				// when nothing was recorded; only setting it to null or "" drops it.
				if (!TextUtils.isEmpty(value.getTotalTimeSpent())) {
					jgen.writeStringField("totalTimeSpent",
							value.getTotalTimeSpent());
				}
				// The slots go to the codec and are written as an array of TimeSlotInfo objects.
				if (!CollectionUtils.isEmpty(value.getTimeSlots())) {
					jgen.writeObjectField("timeSlots", value.getTimeSlots());
				}
				if (!CollectionUtils.isEmpty(value.getFailedImages())) {
					jgen.writeObjectField("failedImages",
							value.getFailedImages());
				}
				// A count of 0 is left out, so a missing totalSuccessCount key means 0.
				if (value.getTotalSuccessCount() != 0) {
					jgen.writeNumberField("totalSuccessCount",
							value.getTotalSuccessCount());
				}
				jgen.writeEndObject();
			}
		}
	}
}
