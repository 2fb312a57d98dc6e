/*
 * Per (name, folder id) key: a folder's creation state and its found node.
 */
package app.drive;

import android.util.Pair;

import java.util.HashMap;

public final class LockMap extends HashMap<Pair<String, String>, Pair<CreationState, DriveNode>> {
}
