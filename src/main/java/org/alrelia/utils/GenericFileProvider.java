/*
 * An empty subclass of androidx FileProvider; all of its behaviour comes from the base class.
 */
package org.alrelia.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
