package org.alrelia.ui;

/**
 * The app's name for Glide's CustomTarget: a target that is not a view, for loads whose result the
 * caller places itself. Glide serves the class; this one adds nothing to it.
 */
public abstract class CustomTarget<Z> extends com.bumptech.glide.request.target.CustomTarget<Z> {
}
