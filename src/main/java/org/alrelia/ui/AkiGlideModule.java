package org.alrelia.ui;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's annotation processor generates GlideApp in this package from this module. It keeps
 * Glide's default setup.
 */
@GlideModule
public final class AkiGlideModule extends AppGlideModule {
}
