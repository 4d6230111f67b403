package unnamed;

import android.content.Context;
import android.os.Handler;

import com.welrinex.android.AdIdManager;

/**
 * The identity of this install: the user ID uploads go under, the API key and the API secret.
 * The single row of UserIdentityTable.
 */
public class UserIdentity extends BaseRecord {
    private String userId;
    public String apiKey;
    public String apiSecret;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean hasUserId() {
        // Null and empty both count as having no user ID.
        return userId != null && !userId.isEmpty();
    }

    /**
     * Sends the advertising ID to the callback from a new thread, the stored user ID given for
     * comparison.
     */
    public void refreshAdId(Context context, Handler callback) {
        AdIdManager.refreshAdIdAsync(context, userId, callback);
    }

    /**
     * Where the advertising ID is the user ID, its current value, stored when it changed;
     * otherwise, or when it can't be had, the stored user ID.
     */
    public String resolveUserId(Context context) {
        // The flag defaults to false, so without the preference the stored ID is returned
        // unchanged.
        if (context.getSharedPreferences("globalPrefs", Context.MODE_PRIVATE).getBoolean("userIdIsAdId", false)) {
            String adId = AdIdManager.refreshAdId(context, userId);
            // An empty advertising ID means it could not be had; the stored ID is returned and
            // nothing is written.
            if (!adId.isEmpty()) {
                // Given the stored ID, so the identity is rewritten only when the two differ.
                AdIdManager.updateUserIdentity(adId, userId);
                return adId;
            }
        }
        return userId;
    }
}
