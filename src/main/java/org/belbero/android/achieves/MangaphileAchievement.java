/*
 * Grants the collection achievement once the app's manga list holds at least 50 entries.
 */
package org.belbero.android.achieves;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;

public class MangaphileAchievement extends BaseAchievement {
	public MangaphileAchievement(ApplicationEx app) {
		super(app, "mangaphile", R.string.achieve_title_mangaphile, R.string.achieve_short_mangaphile);
		iconGranted = R.drawable.mangaphile;
		iconNotGranted = R.drawable.transparent;
	}

	@Override
	protected String calcCondition() {
		// With 49 mangas this returns null; with 50 it returns the award text.
		return app.globalData.mangas.size() >= 50 ? "The award for making a large collection of manga." : null;
	}
}
