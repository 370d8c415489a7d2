/*
 * Callback run once with the returned Intent of a successful activity result.
 */
package com.valretro.common.activity;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(Intent data);
}
