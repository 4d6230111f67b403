package unnamed;

import android.content.Context;

/**
 * Keeps the user's credentials where the question screen and the hourly upload read them.
 */
public class PreferencesStore {
	private final Context context;

	public PreferencesStore(Context context) {
		this.context = context;
	}

	/**
	 * All three keys go in one edit; apply() updates memory at once and writes to disk in the
	 * background.
	 */
	public void saveCredentials(String userId, String deviceModel, String apiKey) {
		context.getSharedPreferences("welrinexParameter", Context.MODE_PRIVATE).edit()
				.putString("welrinexUserId", userId)
				.putString("deviceModel", deviceModel)
				.putString("welrinexApiKey", apiKey)
				.apply();
	}
}
