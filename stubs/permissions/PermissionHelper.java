// Stand-in for androidx.core.content.ContextCompat.checkSelfPermission, under the name the code writes.
package permissions;

import android.content.Context;
import android.os.Process;

public final class PermissionHelper {
    private PermissionHelper() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
