/*
 * Stand-in for the screen of a reader extension app, another program on the device. The reader
 * finds installed extensions by the activities answering "belbero.extension.CHECK_EXTENTIONS",
 * and then asks the provider "provider.<package>" of each (see ExtensionProvider). Not in the
 * app's manifest: tests register it as another package's activity.
 */
package org.example.mangaext;

import android.app.Activity;
import android.os.Bundle;

public class ExtensionActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
