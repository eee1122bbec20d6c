/*
 * Holds a list of PInfo items. serialized turns the object into a string with the shared
 * CustomObjectMapper and returns null after printing any write error.
 */
package me.papa.model;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

import me.papa.service.CustomObjectMapper;

public class PListInfo {
	private List<PInfo> pList;

	public List<PInfo> getPList() {
		return pList;
	}

	public String serialized() {
		String result = null;
		try {
			result = CustomObjectMapper.getInstance().writeValueAsString(this);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setPList(List<PInfo> pList) {
		this.pList = pList;
	}

	/**
	 * Writes the list as a flat JSON array of each item's string rather than an object. For
	 * example, items holding "a" and "b" become ["a","b"].
	 */
	public static class PListJsonSerializer extends JsonSerializer<PListInfo> {
		@Override
		public void serialize(PListInfo value, JsonGenerator gen,
				SerializerProvider serializers) throws IOException {
			gen.writeStartArray();
			List<PInfo> lList = value.getPList();
			for (PInfo lInfo : lList) {
				gen.writeString(lInfo.getP());
			}
			gen.writeEndArray();
		}

	}
}
