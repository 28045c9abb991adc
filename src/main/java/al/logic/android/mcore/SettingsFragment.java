/*
 * The settings screen: the report language and, for a signed-in user, the password change.
 */
package al.logic.android.mcore;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment {

	/**
	 * The logged flag travels in the arguments bundle, so it survives the fragment being
	 * recreated.
	 */
	public static SettingsFragment newInstance(boolean logged) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putBoolean(SettingsActivity.LOGGED_KEY, logged);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		Preference changePassword = findPreference("change_password");
		// Only a signed-in user gets the password screen, which is handed the username from the
		// host activity's own intent. For anyone else the entry is removed from the screen.
		if (getArguments().getBoolean(SettingsActivity.LOGGED_KEY)) {
			Intent intent = new Intent(getActivity(), PasswordConfigActivity.class);
			intent.putExtra("al.logic.mcore.username", getActivity().getIntent().getStringExtra("al.logic.mcore.username"));
			changePassword.setIntent(intent);
		} else {
			getPreferenceScreen().removePreference(changePassword);
		}
	}
}
