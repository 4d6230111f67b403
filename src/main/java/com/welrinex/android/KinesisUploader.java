package com.welrinex.android;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Process;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.DatabaseGateway;

/**
 * Sends pending records to the Kinesis stream SDKStream in us-east-1, then purges local data
 * according to the result.
 */
class KinesisUploader {
	private static final String logTag = KinesisUploader.class.getName();
	private static final Regions region = Regions.US_EAST_1;
	private static AmazonKinesisClient kinesisClient;

	private static void createKinesisClient(Context context) {
		CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
				context, "YOUR_AWS_ACCOUNT_ID", "YOUR_IDENTITY_POOL_ID",
				"YOUR_UNAUTH_ROLE_ARN",
				"YOUR_AUTH_ROLE_ARN",
				region);
		kinesisClient = new AmazonKinesisClient(credentialsProvider);
		kinesisClient.setEndpoint("kinesis.us-east-1.amazonaws.com");
	}

	static void uploadRecords(ArrayList<JSONObject> packets, Context context, String clientId) {
		boolean success = false;

		// A new client and credentials provider is built on every upload call, replacing the
		// static client used by putRecord.
		createKinesisClient(context);

		try {
			// All of a client's records share one partition key. hashCode gives at most 11
			// characters, for example "-1234567890", so the 256-character cap never cuts it.
			String partitionKey = "" + clientId.hashCode();
			if (partitionKey.length() > 256) {
				partitionKey = partitionKey.substring(0, 256);
			}
			for (JSONObject record : packets) {
				byte[] strBytes = PacketBuilder.toUploadBytes(record, true);
				putRecord(strBytes, partitionKey);
			}
			success = true;
			Logger.log("NetworkStats", "Bytes uploaded: " + TrafficStats.getUidTxBytes(Process.myUid()), Log.INFO);
		} catch (AmazonClientException e) {
			String exError = e.toString();

			// Known network failures are reduced to a short exception name, and other messages are
			// logged unchanged.
			if (exError.contains("Unable to resolve host") && exError.contains("No address associated with hostname")) {
				exError = "java.net.UnknownHostException";
			} else if (exError.contains("Unable to execute HTTP request: Connect to kinesis.us-east-1.amazonaws.com") && exError.contains("timed out")) {
				exError = "com.amazonaws.org.apache.http.conn.ConnectTimeoutException";
			} else if (exError.contains("java.net.SocketTimeoutException")) {
				exError = "java.net.SocketTimeoutException";
			} else if (exError.contains("Unable to execute HTTP request: Connection to https://kinesis.us-east-1.amazonaws.com") && exError.contains("refused")) {
				exError = "com.amazonaws.org.apache.http.conn.HttpHostConnectException";
			} else if (exError.contains("javax.net.ssl.SSLPeerUnverifiedException")) {
				exError = "javax.net.ssl.SSLPeerUnverifiedException";
			}

			exError += ", failed to establish network connection";

			Logger.log(logTag, exError, Log.ERROR);
		} catch (Exception e) {
			Logger.log(logTag, "putRecord(): " + e.toString(), Log.ERROR);
		} finally {
			// Only success purges uploaded rows. Any exception, even after some records were sent,
			// takes the not-uploaded purge path.
			if (success) {
				Logger.log(logTag, "Upload success", Log.DEBUG);
				DatabaseGateway.purgeUploaded("ada69n74a332jf0sbhj");
			} else {
				Logger.log(logTag, "Upload failure", Log.ERROR);
				DatabaseGateway.purgeNotUploaded("ada69n74a332jf0sbhj");
			}
		}
	}

	private static void putRecord(byte[] strBytes, String partitionKey) {
		PutRecordRequest putRecordRequest = new PutRecordRequest();
		putRecordRequest.withStreamName("SDKStream").withData(ByteBuffer.wrap(strBytes)).withPartitionKey(partitionKey);
		PutRecordResult result = kinesisClient.putRecord(putRecordRequest);
		Logger.log(logTag, "Successful PutRecordRequest to SDKStream, partition key: " + putRecordRequest.getPartitionKey() + ", ShardID: " + result.getShardId() + ", Sequence Number: " + result.getSequenceNumber(), Log.DEBUG);
	}
}
