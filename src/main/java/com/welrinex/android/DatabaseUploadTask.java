package com.welrinex.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.DatabaseGateway;
import unnamed.UserIdentity;

class DatabaseUploadTask extends AsyncTask<String, Void, String> {
	private static final String logTag = DatabaseUploadTask.class.getName();
	private JSONObject[] pendingRecords = null;
	private Context context = null;

	public DatabaseUploadTask(Context context) {
		this.context = context;
	}

	protected String upload(String... taskParams) {
		Logger.log(logTag, "AsyncTask Started: UPLOAD", Log.DEBUG);
		// The literal string "null" is used as the client ID when no identity record exists.
		String clientId = "null";
		UserIdentity idRecord = DatabaseGateway.loadConfig("ada69n74a332jf0sbhj");
		if (idRecord != null) {
			clientId = idRecord.resolveUserId(context);
		} else {
			Logger.log(logTag, "Null user identity", Log.ERROR);
		}

		PacketBuilder packetBuilder = new PacketBuilder(context, clientId);
		ArrayList<JSONObject> packets = packetBuilder.buildPackets();
		KinesisUploader.uploadRecords(packets, context, clientId);

		return null;
	}

	@Override
	protected String doInBackground(String... taskParams) {
		return upload(taskParams);
	}

	public void startUpload(String tag) {
		Logger.log(logTag, "Database upload initiated", Log.DEBUG);

		ThreadPoolExecutor threadPool = null;
		// executeOnExecutor requires Honeycomb; on older versions execute is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
			// A new pool of 10 threads is created on every call and shut down once its task is
			// submitted, so its threads end when the upload does.
			threadPool = new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, workQueue);
		}
		if (threadPool != null) {
			executeOnExecutor(threadPool, tag);
			threadPool.shutdown();
		} else {
			execute(tag);
		}
	}
}
