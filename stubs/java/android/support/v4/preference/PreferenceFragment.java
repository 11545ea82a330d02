/*
 * Stand-in for android.support.v4.preference.PreferenceFragment (the support-library port of
 * PreferenceFragment), written from this project's calls: a support Fragment that inflates a
 * preferences XML into a PreferenceScreen and shows it in a ListView. The preferences read and
 * write the default SharedPreferences.
 */
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class PreferenceFragment extends Fragment {
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager mPreferenceManager;
	private PreferenceScreen mPreferenceScreen;
	private ListView mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mList = new ListView(getActivity());
		mList.setId(android.R.id.list);
		if (mPreferenceScreen != null)
			mPreferenceScreen.bind(mList);
		return mList;
	}

	/** Adds the preferences of the XML resource to the screen; call it from onCreate or later. */
	public void addPreferencesFromResource(int preferencesResId) {
		mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId, mPreferenceScreen);
		if (mList != null)
			mPreferenceScreen.bind(mList);
	}

	public PreferenceScreen getPreferenceScreen() {
		return mPreferenceScreen;
	}
}
