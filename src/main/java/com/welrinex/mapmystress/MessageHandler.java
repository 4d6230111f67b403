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

		HomeScreenActivity.messageText = (String) msg.obj;

		if (HomeScreenActivity.messageText != null && HomeScreenActivity.storedName != null && HomeScreenActivity.storedValue != null && HomeScreenActivity.messageText.length() > 0 && !HomeScreenActivity.storedName.isEmpty() && HomeScreenActivity.storedValue.length() > 0) {
			
			PreferencesStore store = new PreferencesStore(context);
			store.saveCredentials(HomeScreenActivity.messageText, HomeScreenActivity.storedName, HomeScreenActivity.storedValue);
		}
	}
}
