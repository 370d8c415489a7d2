/*
 * Marks the app's Glide module and turns off Glide's manifest scan for legacy module entries.
 */
package com.obratra.app.core;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class ObraTraGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

}
