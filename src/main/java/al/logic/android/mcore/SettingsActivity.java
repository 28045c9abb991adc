/*
 * Shows SettingsFragment in the content view, tells it through the LOGGED_KEY extra whether the
 * caller is signed in, and closes on the home action.
 */
package al.logic.android.mcore;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

	public static final String LOGGED_KEY = "logged";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_settings);
		// Uses the platform fragment manager and replaces the fragment on every onCreate; a
		// missing LOGGED_KEY extra counts as false.
		getFragmentManager().beginTransaction().replace(android.R.id.content,
				SettingsFragment.newInstance(getIntent().getBooleanExtra(LOGGED_KEY, false))).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
