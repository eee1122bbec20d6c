/*
 * Groups four MediaInfo records, split by audio or image and by wifi or not. The accessors use
 * underscore names such as getAudio_wifi, and the nested Serializer writes the same underscore
 * keys. Each key is written only when its MediaInfo is not null, and the nested object itself is
 * left to the generator's codec.
 */
package me.papa.model.logmodel;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class MultiMediaInfo {
	/** wifi下音频下载统计信息 */
	private MediaInfo audioWifi;
	/** 非wifi下音频下载统计 */
	private MediaInfo audioNotwifi;
	/** wifi下图片下载统计 */
	private MediaInfo imageWifi;
	/** 非wifi下图片下载统计 */
	private MediaInfo imageNotwifi;

	public MediaInfo getAudio_notwifi() {
		return audioNotwifi;
	}

	public MediaInfo getAudio_wifi() {
		return audioWifi;
	}

	public MediaInfo getImage_notwifi() {
		return imageNotwifi;
	}

	public MediaInfo getImage_wifi() {
		return imageWifi;
	}

	public void setAudio_notwifi(MediaInfo audioNotwifi) {
		this.audioNotwifi = audioNotwifi;
	}

	public void setAudio_wifi(MediaInfo audioWifi) {
		this.audioWifi = audioWifi;
	}

	public void setImage_notwifi(MediaInfo imageNotwifi) {
		this.imageNotwifi = imageNotwifi;
	}

	public void setImage_wifi(MediaInfo imageWifi) {
		this.imageWifi = imageWifi;
	}

	public static class MultiMediaJson {
		/** 多媒体信息 Json */
		public static class Serializer extends JsonSerializer<MultiMediaInfo> {

			@Override
			public void serialize(MultiMediaInfo value, JsonGenerator jgen,
					SerializerProvider provider) throws IOException {
				jgen.writeStartObject();
				if (value.getAudio_wifi() != null) {
					jgen.writeObjectField("audio_wifi",
							value.getAudio_wifi());
				}
				if (value.getAudio_notwifi() != null) {
					jgen.writeObjectField("audio_notwifi",
							value.getAudio_notwifi());
				}
				if (value.getImage_wifi() != null) {
					jgen.writeObjectField("image_wifi",
							value.getImage_wifi());
				}
				if (value.getImage_notwifi() != null) {
					jgen.writeObjectField("image_notwifi",
							value.getImage_notwifi());
				}
				jgen.writeEndObject();
			}
		}
	}
}
