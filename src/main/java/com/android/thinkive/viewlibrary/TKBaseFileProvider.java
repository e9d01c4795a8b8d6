/*
 * An empty FileProvider subclass; a distinct class lets it be registered as its own provider.
 */
package com.android.thinkive.viewlibrary;

import android.support.v4.content.FileProvider;

public class TKBaseFileProvider extends FileProvider {

}
