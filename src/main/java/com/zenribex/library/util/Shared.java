/*
 * Runs a caller's SharedPrefCommand against a private preferences file, named "prefs" unless
 * another name is given. Both methods lock on the class, so commands run one at a time on the
 * calling thread, including any disk commit they make.
 */
package com.zenribex.library.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Shared {

    private static final String DEFAULT_FILE = "prefs";

    private static SharedPreferences preferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static synchronized void doWithShared(Context context, SharedPrefCommand command) {
        SharedPreferences preferences = preferences(context, DEFAULT_FILE);
        command.execute(preferences);
    }

    public static synchronized void doWithShared(Context context, SharedPrefCommand command, String preferenceFile) {
        SharedPreferences preferences = preferences(context, preferenceFile);
        command.execute(preferences);
    }
}
