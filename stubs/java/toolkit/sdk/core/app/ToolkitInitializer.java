// Stand-in for toolkit.sdk.core.app.ToolkitInitializer, the start call of an outside crash/analytics SDK (LoginActivity):
// it only logs that the kit was started for the activity.
package toolkit.sdk.core.app;

import android.app.Activity;
import android.util.Log;

import com.analytics.kit.AnalyticsUser;

public class ToolkitInitializer {

    public static void init(Activity activity, AnalyticsUser kit) {
        Log.i("ToolkitInitializer", "init: " + activity.getClass().getSimpleName() + " with " + kit.getClass().getSimpleName());
    }
}
