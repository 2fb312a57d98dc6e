// Stand-in for the Credential Manager (androidx.credentials: saved password credentials, and the
// Google ID token sign-in). Passwords are kept in memory per app; no Google account is on the
// device until a test's own call to setGoogleAccount adds one.
package credentials;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CredentialStore {
    private static final Map<String, String[]> passwords = new ConcurrentHashMap<>();
    private static volatile String googleAccount;

    private final String packageName;

    private CredentialStore(String packageName) {
        this.packageName = packageName;
    }

    public static CredentialStore create(Context context) {
        return new CredentialStore(context.getPackageName());
    }

    /** Adds a Google account to the device (null removes it). For tests only. */
    public static void setGoogleAccount(String accountId) {
        googleAccount = accountId;
    }

    /** The saved {id, password} pair, or null when none is saved. */
    public String[] getPassword() {
        return passwords.get(packageName);
    }

    public void savePassword(String id, String password) {
        passwords.put(packageName, new String[] {id, password});
    }

    public void clearCredentialState() {
        passwords.remove(packageName);
    }

    /** A new ID token for the device's Google account, or null when there is none. */
    public String getGoogleIdToken() {
        return googleAccount != null ? UUID.randomUUID().toString() : null;
    }
}
