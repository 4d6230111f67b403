package com.welrinex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestSupport.logged;
import static unnamed.TestSupport.readPlayServicesVersion;
import static unnamed.TestSupport.waitFor;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AccelTable;
import unnamed.ConnectivityRecord;
import unnamed.CustomerEvent;
import unnamed.CustomerEventDao;
import unnamed.DatabaseGateway;
import unnamed.DemographicTable;
import unnamed.UserIdentity;
import unnamed.VectorSample;

/**
 * Robolectric tests of the upload path. Rows stored through DatabaseGateway are built into packets
 * and written as gzipped records to the stream directory, which sentPackets reads back. The rows
 * must then be gone from the pending tables.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String KEY = "ada69n74a332jf0sbhj";
    private Application app;
    private File stream;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        readPlayServicesVersion(app);
        // Every test starts from an identity whose user ID is "user-7", the client ID each packet
        // is expected to carry.
        DatabaseGateway.initDatabase(app, KEY);
        UserIdentity identity = DatabaseGateway.loadConfig(KEY);
        identity.setUserId("user-7");
        DatabaseGateway.storeIdentity(KEY, identity);
        // The stream directory under the temp dir that the upload writes its records to.
        stream = new File(new File(System.getProperty("java.io.tmpdir"), "kinesis"), "SDKStream");
        // Also runs after each test. Calling it here means a test never sees records left by an
        // earlier run.
        clearStream();
    }

    @After
    public void clearStream() {
        // listFiles gives null when the path is missing or is a plain file, so the loop then runs
        // over an empty array.
        File[] records = stream.listFiles();
        for (File record : records == null ? new File[0] : records) {
            record.delete();
        }
        // A directory is only deleted once empty, hence the records go first. This also removes
        // the plain file that failedPutKeepsTheRowsForTheNextUpload puts at this path.
        stream.delete();
    }

    private static byte[] gunzip(byte[] bytes) throws IOException {
        return new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
    }

    /**
     * The packets the stream holds, by type.
     */
    private Map<String, JSONObject> sentPackets() throws Exception {
        // Keyed by "type", so two records of one type keep only whichever listFiles returned last.
        Map<String, JSONObject> packets = new HashMap<String, JSONObject>();
        File[] records = stream.listFiles();
        for (File record : records == null ? new File[0] : records) {
            JSONObject packet = new JSONObject(new String(gunzip(Files.readAllBytes(record.toPath())), StandardCharsets.UTF_8));
            packets.put(packet.getString("type"), packet);
        }
        return packets;
    }

    /**
     * True if any entry of the packet's "records" array has the field equal to the value. equals
     * compares types as well, so 1.25 only matches a double and "opened" only a string.
     */
    private static boolean holds(JSONObject packet, String field, Object value) throws Exception {
        JSONArray records = packet.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            if (value.equals(records.getJSONObject(i).get(field))) {
                return true;
            }
        }
        return false;
    }

    private void upload() {
        // startUpload runs as an AsyncTask, so the test polls until its status is FINISHED.
        final DatabaseUploadTask task = new DatabaseUploadTask(app);
        task.startUpload("test");
        waitFor("the upload", () -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static VectorSample accelSample(double x) {
        VectorSample sample = new VectorSample();
        sample.timestamp = System.currentTimeMillis();
        sample.x = x;
        return sample;
    }

    @Test
    public void uploadSendsThePendingRowsUnderTheClientIdAndDeletesThem() throws Exception {
        // The advertising ID would be the client ID, but this host has none: the stored ID stays
        app.getSharedPreferences("globalPrefs", 0).edit().putBoolean("userIdIsAdId", true).commit();
        DatabaseGateway.storeAccel("YOUR_APP_KEY", accelSample(1.25));
        CustomerEvent event = new CustomerEvent();
        event.eventName = "opened";
        event.timestamp = System.currentTimeMillis();
        DatabaseGateway.storeEvent(KEY, event);
        ConnectivityRecord demographics = new ConnectivityRecord();
        demographics.gender = "f";
        demographics.timestamp = System.currentTimeMillis();
        DatabaseGateway.storeConnectivity(KEY, demographics);

        upload();

        Map<String, JSONObject> packets = sentPackets();
        // Every packet, whatever its type, carries the client ID and the SDK version.
        for (JSONObject packet : packets.values()) {
            assertEquals("user-7", packet.getString("clientId"));
            assertEquals(WelrinexApi.getSdkVersion(), packet.getInt("sdkVersion"));
        }
        assertTrue(holds(packets.get("ACCEL"), "x", 1.25));
        assertTrue(holds(packets.get("EVENT"), "eventName", "opened"));
        assertTrue(holds(packets.get("DEMOGRAPHIC"), "gender", "f"));
        assertEquals(Build.MODEL, packets.get("OS").getString("model"));
        assertEquals(0, packets.get("OS").getInt("adIdResets"));

        // getPending returns null, not an empty list, when nothing is pending.
        assertNull(new AccelTable().getPending(0));
        assertNull(new CustomerEventDao().getPendingCustomerEvents(0));
        assertNull(new DemographicTable().getPending(0));
    }

    @Test
    public void failedPutKeepsTheRowsForTheNextUpload() throws Exception {
        DatabaseGateway.storeAccel("YOUR_APP_KEY", accelSample(2.5));
        // An empty plain file where the stream directory belongs makes the upload fail.
        stream.getParentFile().mkdirs();
        Files.write(stream.toPath(), new byte[0]);

        upload();
        assertNotNull(logged("Upload failure"));
        // The failed upload leaves the row pending.
        assertEquals(1, new AccelTable().getPending(0).size());

        // With the file gone, the same row is sent on the next upload and then removed.
        stream.delete();
        upload();
        assertTrue(holds(sentPackets().get("ACCEL"), "x", 2.5));
        assertNull(new AccelTable().getPending(0));
    }

    @Test
    public void packetsAreMadeOnlyForKindsWithPendingRows() throws Exception {
        DatabaseGateway.storeGyro("YOUR_APP_KEY", accelSample(0.5));
        // Survey and Question rows are written with uploaded = 0. The question points to its
        // survey through surveyTimestamp 100 and comes out nested under "questions".
        SQLiteDatabase db = app.openOrCreateDatabase("welrinex.db", 0, null);
        db.execSQL("INSERT INTO Survey (timestamp, surveyId, uploaded) VALUES (100, 's1', 0)");
        db.execSQL("INSERT INTO Question (timestamp, surveyTimestamp, id, response, uploaded) VALUES (101, 100, 'q1', 'yes', 0)");
        db.close();

        List<String> types = new ArrayList<String>();
        Map<String, JSONObject> packets = new HashMap<String, JSONObject>();
        for (JSONObject packet : new PacketBuilder(app, "client-1").buildPackets()) {
            types.add(packet.getString("type"));
            packets.put(packet.getString("type"), packet);
        }
        for (String empty : Arrays.asList("ACCEL", "LUX", "SOUND", "ACTIVITY", "GPS", "SCREEN_STATE", "DEMOGRAPHIC")) {
            assertFalse(empty + " has nothing pending", types.contains(empty));
        }
        assertTrue(holds(packets.get("GYRO"), "x", 0.5));
        JSONObject survey = packets.get("SURVEY").getJSONArray("records").getJSONObject(0);
        assertEquals("s1", survey.getString("surveyId"));
        assertEquals("yes", survey.getJSONArray("questions").getJSONObject(0).getString("response"));
        // The OS packet is built even though no OS rows were stored.
        assertTrue(types.contains("OS"));
    }

    @Test
    public void uploadBytesAreUtf8JsonGzippedWhenAsked() throws Exception {
        // "ü" takes two bytes in UTF-8, so the string comparison below checks the encoding as
        // well.
        JSONObject packet = new JSONObject().put("place", "Zürich");
        byte[] plain = PacketBuilder.toUploadBytes(packet, false);
        assertEquals(packet.toString(), new String(plain, StandardCharsets.UTF_8));
        byte[] compressed = PacketBuilder.toUploadBytes(packet, true);
        // 0x1f is the first byte of every gzip stream.
        assertEquals((byte) 0x1f, compressed[0]);
        assertArrayEquals(plain, gunzip(compressed));
    }
}
