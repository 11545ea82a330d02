package org.belbero.android;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.parser.ParserItems;
import org.robolectric.RuntimeEnvironment;
import org.welvovan.mangawatchman.TestSite;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * Puts the test site's template into the app's parser folder, as a downloaded template lies there,
 * and loads the parsers again the way the app does at its start.
 */
public class SiteFixture {
	public static final long SITE_ID = 4660;

	public static ParserClass install(TestSite site) throws Exception {
		File f = new File(StorageHelper.ParserDir, "testsite.json");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), site.text("/template.json").getBytes(StandardCharsets.UTF_8));
		ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
		app.Parsers = new ParserItems(app);
		app.Parsers.init();
		return app.Parsers.getParserByLocalId(SITE_ID);
	}
}
