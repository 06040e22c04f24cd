package app.history;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class NotifyUtils {
    /**
     * The app's label from the package manager, "" when the package is unknown.
     */
    public static String getAppLabel(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (Exception e) {
            return "";
        }
    }
}
