/*
 * Stand-in for the support library's ContextCompat, which the registries here do not serve:
 * only the call the app makes, handed on to the platform's own permission check.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
