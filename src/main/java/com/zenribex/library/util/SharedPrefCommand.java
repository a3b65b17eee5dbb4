/*
 * Callback that receives the opened SharedPreferences from Shared.doWithShared.
 */
package com.zenribex.library.util;

import android.content.SharedPreferences;

public interface SharedPrefCommand {

    public void execute(SharedPreferences sharedPreferences);
}
