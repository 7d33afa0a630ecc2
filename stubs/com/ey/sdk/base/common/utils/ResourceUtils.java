// Stand-in for the SDK core that hosts the plug-in (not served by any registry): only what the plug-in calls.
package com.ey.sdk.base.common.utils;

import android.content.Context;
import android.widget.Toast;

/** Resources looked up by name, as a plug-in has no R of the game's own. */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** name is "R.TYPE.NAME", e.g. "R.string.please_sign_in". */
    public static String getString(Context context, String name) {
        String[] parts = name.split("\\.");
        int id = context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
        return context.getString(id);
    }

    public static void showTipStr(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
