/*
 * Fetches API constants and, when due, a response template from the server on a background thread,
 * and stores both in Preferences. The constants request runs on every execution. The template
 * request runs on first use (stored time zero), once twelve hours have passed since the stored
 * time, or when the application flag asks for it. Both requests read the body as text, parse it as
 * JSON and take its "response" node, and a failure is only logged.
 */
package me.papa.task;

import android.content.Context;
import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.model.ApiConstants;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.Log;

public class InitConstAndTemplateTask extends
		AsyncTask<Void, Void, Void> {
	/**
	 * Twelve hours in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
	 */
	private final long refreshInterval = 12 * 60 * 60 * 1000L;
	private Context context;
	ApiConstants constants = null;
	private String template = null;

	public InitConstAndTemplateTask(Context context) {
		this.context = context;
	}

	protected Void initAll(Void... params) {
		sendConstRequest();
		// The timestamp is saved before the request is sent, so a failed fetch still waits for the
		// next interval or the flag before another try.
		if (Preferences.getInstance().getTemplateTime() == 0) {
			Preferences.getInstance().saveTemplateTime(
					System.currentTimeMillis());
			sendTemplateRequest();
		} else {

			if (System.currentTimeMillis()
					- Preferences.getInstance().getTemplateTime() >= refreshInterval
					|| PapaApplication.isNeedFetchTemplate()) {
				// The flag is cleared here so that a forced fetch happens once.
				PapaApplication.setNeedFetchTemplate(false);
				Preferences.getInstance().saveTemplateTime(
						System.currentTimeMillis());
				sendTemplateRequest();
			}
		}
		return null;
	}

	protected void onInitResult(Void result) {
	}

	@Override
	protected Void doInBackground(Void... params) {
		return initAll(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		onInitResult(result);
	}

	public void sendConstRequest() {
		String url = ApiUrlHelper.expandPath("extra/constants");
		try {
			HttpResponse response = ApiHttpClient.getInstance().get(url);

			if (response != null) {

				try {
					// A response with no status line is treated like a 200 and parsed.
					if (response.getStatusLine() == null
							|| response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						String responseText = EntityUtils.toString(entity);
						// The body is already read into a string; consuming afterwards releases
						// the connection.
						EntityUtils.consume(entity);

						CustomObjectMapper objectMapper = CustomObjectMapper
								.getInstance();

						JsonNode responseNode = null;
						try {
							responseNode = objectMapper.readValue(responseText,
									JsonNode.class);
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Only a parsed body is mapped; if mapping throws, the catch below leaves
						// constants null on a fresh task and nothing is saved.
						if (responseNode != null) {
							JsonNode rn = responseNode.get("response");

							constants = objectMapper.treeToValue(rn,
									ApiConstants.class);
						}
					} else {
						EntityUtils.consume(response.getEntity());
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (constants != null) {
					Preferences.getInstance().saveConstants(
							constants.getApiConstantsSerialized());
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendTemplateRequest() {
		String url = ApiUrlHelper.expandPath("template");
		try {
			HttpResponse response = ApiHttpClient.getInstance().get(url);
			if (response != null) {
				try {
					if (response.getStatusLine() == null
							|| response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						String responseText = EntityUtils.toString(entity);
						EntityUtils.consume(entity);

						CustomObjectMapper objectMapper = CustomObjectMapper
								.getInstance();

						JsonNode responseNode = null;
						try {
							responseNode = objectMapper.readValue(responseText,
									JsonNode.class);
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (responseNode != null) {
							JsonNode rn = responseNode.get("response");

							// If the "response" key is absent, rn is null and this throws into the
							// catch below, leaving template null so nothing is saved.
							template = rn.toString();
						}
					} else {
						EntityUtils.consume(response.getEntity());
						Log.e("InitConstAndTemplateTask",
								"Response code for path: " + url
										+ ", StatusCode="
										+ response.getStatusLine()
												.getStatusCode());
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				if (template != null) {
					// Each %@ placeholder becomes %s, the form Java's String.format takes, before
					// the template is stored.
					String json = template
							.replace(
									"%@",
									"%s");
					Preferences.getInstance().saveTemplate(json);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
}
