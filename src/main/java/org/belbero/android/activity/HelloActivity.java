/*
 * Runs a first-launch intro as a swipeable pager of fragment pages with back, next and done
 * buttons. onCreate first works out whether an import page and an account page are needed. The
 * adapter then maps pager positions onto four fixed slots (first, import, account, preferences),
 * shifting past any slot that is not needed. Next and done ask the current page through
 * OnHelloPageListener whether to proceed; the page may allow this at once or call back later. Each
 * resume records that the intro was shown.
 */
package org.belbero.android.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;

import org.belbero.android.R;
import org.belbero.android.fragments.AccountFragment;
import org.belbero.android.fragments.HelloFirstFragment;
import org.belbero.android.fragments.HelloImportFragment;
import org.belbero.android.fragments.HelloPreferencesFragment;
import org.welvovan.common.AppUtils;

public class HelloActivity extends BaseActivity {
	private ViewPager pager;
	private FragmentPagerAdapter adapter;

	/**
	 * Import is offered only when the library holds no manga and the matching other package is
	 * installed.
	 */
	private boolean needImportFromLite;
	private boolean needImportFromFull;
	private boolean needAccount;

	public static final String PREF_HELLO_SHOWED = "prefHelloShowed";

	/**
	 * Moves one page forward with animation; pages receive it so they can advance themselves after
	 * work that finishes later.
	 */
	AppUtils.OnCallback nextCallback = new AppUtils.OnCallback() {
		@Override
		public void callback() {
			pager.setCurrentItem(pager.getCurrentItem() + 1, true);
		}
	};

	AppUtils.OnCallback doneCallback = new AppUtils.OnCallback() {
		@Override
		public void callback() {
			finish();
		}
	};

	/**
	 * Every pager page must implement this, since the page is cast to it. onAllowNext returns true
	 * to proceed now; a page returning false may invoke the given callback later. onSelect runs
	 * when the page becomes current.
	 */
	public interface OnHelloPageListener {
		boolean onAllowNext(AppUtils.OnCallback callback);

		void onSelect();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hello);

		needImportFromLite = mApp.globalData.mangas.size() == 0 && AppUtils.appInstalledOrNot(mApp, "org.welvovan.mangawatchman");
		needImportFromFull = mApp.globalData.mangas.size() == 0 && AppUtils.appInstalledOrNot(mApp, "org.welvovan.mangawatchman.full");
		needAccount = !mApp.mw7sync.isAuth();


		final Button back = (Button) findViewById(R.id.back_button);
		final Button next = (Button) findViewById(R.id.next_button);
		Button done = (Button) findViewById(R.id.close_button);

		pager = (ViewPager) findViewById(R.id.pager);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

		adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			Fragment firstPage;
			Fragment importPage;
			Fragment accountPage;
			Fragment prefsPage;

			// Example with no import needed but an account needed: position 1 shifts to 2
			// (account) and position 2 shifts to 3 (preferences). If both are skipped, position 1
			// shifts twice to 3. Each fragment is created once and then reused from its field.
			@Override
			public Fragment getItem(int position) {
				Fragment page = null;

				if (position == 0) {
					if (firstPage == null)
						firstPage = new HelloFirstFragment();

					page = firstPage;
				} else {
					// skip the import page when there is nothing to import
					if (!needImportFromLite && !needImportFromFull)
						++position;

					if (position == 1) {
						if (importPage == null)
							importPage = new HelloImportFragment();

						page = importPage;
					} else {
						// skip the account page when already signed in
						if (!needAccount)
							++position;

						if (position == 2) {
							if (accountPage == null) {
								accountPage = new AccountFragment();
								((AccountFragment)accountPage).setOnFinishListener(new AccountFragment.OnFinishListener() {
									@Override
									public void finish()
									{
									}
								});
							}

							page = accountPage;
						} else if (position == 3) {
							if (prefsPage == null)
								prefsPage = new HelloPreferencesFragment();

							page = prefsPage;
						}
					}
				}

				return page;
			}

			@Override
			public int getCount() {
				// The first and preferences pages are always counted, plus one for each needed
				// page, so the count ranges from 2 to 4.
				return 2 + (needAccount ? 1 : 0) + (needImportFromLite || needImportFromFull ? 1 : 0);
			}
		};

		// A limit of 5 exceeds the largest page count of 4, so every page stays alive and
		// instantiateItem keeps returning the existing fragments.
		pager.setOffscreenPageLimit(5);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// instantiateItem returns the fragment already held by the fragment manager, so
				// onSelect reaches the page on screen; every page must implement OnHelloPageListener.
				OnHelloPageListener page = (OnHelloPageListener) adapter.instantiateItem(pager, position);

				if (page != null)
					page.onSelect();

				// On the first page back is disabled and its text is drawn white.
				back.setEnabled(position > 0);
				back.setTextColor(position > 0 ? Color.BLACK : Color.WHITE);

				// Next is disabled on the last page; done has no such check.
				next.setEnabled(position < adapter.getCount() - 1);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		back.setEnabled(false);
		back.setTextColor(Color.WHITE);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the page allows next immediately, advance here; otherwise the page may call
				// nextCallback itself.
				OnHelloPageListener page = (OnHelloPageListener) adapter.instantiateItem(pager, pager.getCurrentItem());

				if (page.onAllowNext(nextCallback))
					nextCallback.callback();
			}
		});

		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnHelloPageListener page = (OnHelloPageListener) adapter.instantiateItem(pager, pager.getCurrentItem());

				// Same handshake as next, but the callback closes the intro.
				if (page.onAllowNext(doneCallback))
					doneCallback.callback();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set on every resume, so it is stored even if the user leaves without pressing done.
		mApp.prefStore.setPrefBool(PREF_HELLO_SHOWED, true);
	}
}
