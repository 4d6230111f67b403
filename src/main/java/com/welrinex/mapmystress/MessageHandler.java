/*
 * Takes a user id string from each message and stores it in HomeScreenActivity's static userId.
 * Once that id, deviceModel and apiKey are all non-empty, it saves the three through
 * PreferencesStore, using the context given at construction.
 */
package com.welrinex.mapmystress;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import unnamed.PreferencesStore;

public class MessageHandler extends Handler {

	private Context context;

	public MessageHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {

		super.handleMessage(msg);

		// This overwrites the shared id even when obj is null, and a non-String obj throws
		// ClassCastException.
		HomeScreenActivity.userId = (String) msg.obj;

		if (HomeScreenActivity.userId != null && HomeScreenActivity.deviceModel != null && HomeScreenActivity.apiKey != null && HomeScreenActivity.userId.length() > 0 && !HomeScreenActivity.deviceModel.isEmpty() && HomeScreenActivity.apiKey.length() > 0) {
			
			PreferencesStore store = new PreferencesStore(context);
			store.saveCredentials(HomeScreenActivity.userId, HomeScreenActivity.deviceModel, HomeScreenActivity.apiKey);
		}
	}
}
