/*
 * Shows PasswordConfigFragment in the window content for the username taken from the launch
 * intent, applies the saved language again on configuration changes, and closes on the home
 * action.
 */
package al.logic.android.mcore;

import al.logic.android.mcore.menufragments.PasswordConfigFragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class PasswordConfigActivity extends AppCompatActivity {
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Language.apply(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Language.apply(getBaseContext());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment is added only when the lookup on android.R.id.content returns null.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			// The value read here is the username extra, and it becomes the fragment's userId
			// argument.
			String userId = getIntent().getStringExtra("al.logic.mcore.username");
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, PasswordConfigFragment.newInstance(userId)).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: // chequear nese eshte zgjedhur opsioni kthehu mbrapa
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
