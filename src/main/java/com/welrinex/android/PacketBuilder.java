package com.welrinex.android;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccelTable;
import unnamed.ActivityDao;
import unnamed.CustomerEventDao;
import unnamed.DemographicTable;
import unnamed.GpsTable;
import unnamed.GyroTable;
import unnamed.LightTable;
import unnamed.LogEntryTable;
import unnamed.QuestionTable;
import unnamed.ScreenStateTable;
import unnamed.SoundTable;
import unnamed.SummaryRecord;
import unnamed.SurveyDao;

/**
 * Turns the pending rows of every table into upload packets: one per kind of data, each with the
 * client ID, the SDK version and its records' fields, and an OS packet.
 */
class PacketBuilder {
	private static final String logTag = PacketBuilder.class.getName();
	private final Context context;
	private final String clientId;

	PacketBuilder(Context context, String clientId) {
		this.context = context;
		this.clientId = clientId;
	}

	/**
	 * Packets come in a fixed order, with OS last. A JSONException stops the build, and the
	 * packets made before it are still returned, so the OS packet can be missing.
	 */
	ArrayList<JSONObject> buildPackets() {
		ArrayList<JSONObject> packets = new ArrayList<JSONObject>();
		try {
			addPacket(packets, SensorType.ACCEL.name(), new AccelTable().getPending(0));
			addPacket(packets, SensorType.GYRO.name(), new GyroTable().getPending(0));
			addPacket(packets, SensorType.LUX.name(), new LightTable().getPending(0));
			addPacket(packets, SensorType.SOUND.name(), new SoundTable().getPending(0));
			addPacket(packets, SensorType.ACTIVITY.name(), new ActivityDao().getPendingActivities(0));
			addPacket(packets, SensorType.GPS.name(), new GpsTable().loadPending(0));
			addPacket(packets, SensorType.SCREEN_STATE.name(), new ScreenStateTable().loadPending(0));
			addPacket(packets, "EVENT", new CustomerEventDao().getPendingCustomerEvents(0));
			addPacket(packets, "LOG", new LogEntryTable().loadPending(0));
			addPacket(packets, "DEMOGRAPHIC", new DemographicTable().getPending(0));

			// The list is kept so the survey at index i lines up with records[i]. toJson adds one
			// object per record, in list order.
			List<SummaryRecord> surveys = new SurveyDao().getPendingSurveys(0);
			JSONObject surveyPacket = addPacket(packets, "SURVEY", surveys);
			if (surveyPacket != null) {
				JSONArray records = surveyPacket.getJSONArray("records");
				for (int i = 0; i < surveys.size(); i++) {
					List<?> questions = new QuestionTable().findBySurveyTimestamp(surveys.get(i).timestamp);
					// A survey whose question lookup gives null gets no questions key.
					if (questions != null) records.getJSONObject(i).put("questions", toJson(questions));
				}
			}

			JSONObject os = packet(SensorType.OS.name());
			os.put("androidVersion", Build.VERSION.RELEASE);
			os.put("model", Build.MODEL);
			// This is 0 when the count was never stored.
			os.put("adIdResets", context.getSharedPreferences("globalPrefs", Context.MODE_PRIVATE).getInt("adIdResets", 0));
			packets.add(os);
		} catch (JSONException e) {
			Logger.log(logTag, "Building packets: " + e.toString(), Log.ERROR);
		}
		return packets;
	}

	private JSONObject packet(String type) throws JSONException {
		JSONObject packet = new JSONObject();
		packet.put("type", type);
		packet.put("clientId", clientId);
		packet.put("sdkVersion", WelrinexApi.getSdkVersion());
		return packet;
	}

	/**
	 * A null list, which the tables give when nothing is pending, makes no packet.
	 */
	private JSONObject addPacket(ArrayList<JSONObject> packets, String type, List<?> records) throws JSONException {
		// An empty list still makes a packet, with an empty records array.
		if (records == null) return null;
		JSONObject packet = packet(type);
		packet.put("records", toJson(records));
		packets.add(packet);
		return packet;
	}

	/**
	 * Each record as an object of its public fields.
	 */
	private static JSONArray toJson(List<?> records) throws JSONException {
		JSONArray array = new JSONArray();
		for (Object record : records) {
			JSONObject json = new JSONObject();
			// getFields lists public fields only, inherited ones included, so BaseRecord's private
			// row id is never sent. A null field leaves its key out, since org.json's put removes
			// the key for a null value.
			for (Field field : record.getClass().getFields()) {
				try {
					json.put(field.getName(), field.get(record));
				} catch (IllegalAccessException e) {
					// A field that cannot be read is logged and skipped, and the record is still
					// added.
					Logger.log(logTag, "Reading " + field.getName() + ": " + e.toString(), Log.ERROR);
				}
			}
			array.put(json);
		}
		return array;
	}

	/**
	 * The packet's JSON in UTF-8, gzipped when compress is true.
	 */
	static byte[] toUploadBytes(JSONObject packet, boolean compress) throws IOException {
		byte[] bytes = packet.toString().getBytes(StandardCharsets.UTF_8);
		if (!compress) return bytes;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(bytes);
		// close writes the gzip trailer, so it must come before toByteArray or the data is cut
		// short.
		gzip.close();
		return out.toByteArray();
	}
}
