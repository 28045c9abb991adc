/*
 * The start: signs the user in against the report server, saves the company, user and reports,
 * and opens MenuActivity. "Remember me" keeps the password in the "al.logic.mcore" preferences
 * and fills the form next time. Started again with EXIT or EXIT_FOR_VERSION it finishes; with
 * LOGOUT it shows the form with the password cleared.
 */
package al.logic.android.mcore;

import al.logic.android.mcore.MenuActivity.VersionCheckResult;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The click handler and LoginTask share the four views and loginPrefs. onCreate sets them before
 * any click can happen, and LoginTask touches them only in onPostExecute, which runs on the main
 * thread.
 */
public class LoginActivity extends AppCompatActivity {

	public EditText usernameInput;
	public EditText passwordInput;
	public CheckBox rememberInput;
	public Button signInButton;
	/**
	 * This file holds only the remember flag and the password. The username is read from the
	 * default preferences, so clearing this file drops the flag and password but leaves the saved
	 * username.
	 */
	public SharedPreferences loginPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This check comes before Language.apply and setContentView, so an exit start builds no
		// views. The return keeps the rest of onCreate from using views that were never looked up.
		if (getIntent().getBooleanExtra("EXIT", false) || getIntent().getBooleanExtra("EXIT_FOR_VERSION", false)) {
			finish();
			return;
		}
		// The language is applied before setContentView, so the layout's strings are inflated in
		// the chosen language.
		Language.apply(getBaseContext());
		setContentView(R.layout.activity_login);
		usernameInput = findViewById(R.id.username);
		passwordInput = findViewById(R.id.password);
		rememberInput = findViewById(R.id.remember_me);
		signInButton = findViewById(R.id.sign_in);

		loginPrefs = getSharedPreferences("al.logic.mcore", Context.MODE_PRIVATE);
		// Without the remember flag the fields start empty and the box stays unchecked.
		if (loginPrefs.getBoolean("remember_user", false)) {
			rememberInput.setChecked(true);
			usernameInput.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("al.logic.mcore.username", ""));
			// A LOGOUT start keeps the remembered username and the checked box but leaves the
			// password empty, so it must be typed again.
			if (!getIntent().getBooleanExtra("LOGOUT", false))
				passwordInput.setText(loginPrefs.getString("al.logic.mcore.password", ""));
		}

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = usernameInput.getText().toString().trim();
				String password = passwordInput.getText().toString();
				// The username is trimmed but the password is not, so a password of spaces alone
				// passes this check and is sent as typed.
				if (username.isEmpty() || password.isEmpty()) {
					Utils.showMessage(LoginActivity.this, getString(R.string.empty_fields));
					return;
				}
				// The button stays disabled until onPostExecute enables it again, so a second tap
				// cannot start a second task while one runs.
				signInButton.setEnabled(false);
				new LoginTask().execute(username, password);
			}
		});
	}

	/**
	 * doInBackground fills the fields on a worker thread, and onPostExecute reads them afterwards;
	 * AsyncTask guarantees that order.
	 */
	public class LoginTask extends AsyncTask<String, Void, VersionCheckResult> {

		public String username;
		public String password;
		public String userId;
		public String companyName;
		public ArrayList<Report> reports = new ArrayList<Report>();

		@Override
		public VersionCheckResult doInBackground(String... params) {
			username = params[0];
			password = params[1];
			// ctl travels in the URL. Passing a non-null form makes DataRetriever.retrieve send a
			// POST.
			String url = Uri.parse(Api.getServiceUrl(LoginActivity.this) + "LoginAndroid").buildUpon()
					.appendQueryParameter("ctl", Api.getCtl(LoginActivity.this))
					.build().toString();
			// the password goes in the POST body, out of the URL and the server's logs
			String form = new Uri.Builder().appendQueryParameter("UserName", username)
					.appendQueryParameter("Password", password).build().getEncodedQuery();
			try {
				JSONArray reply = new JSONArray(DataRetriever.retrieve(url, form));
				// An empty array is the server's refusal of the credentials. Otherwise only the
				// first element is read.
				if (reply.length() == 0)
					return VersionCheckResult.WRONG_CREDS;
				JSONObject user = reply.getJSONObject(0);
				userId = user.getString("UserId");
				companyName = user.getString("CompanyName");
				JSONArray lines = user.getJSONArray("Reports");
				// Lines that Report.parse turns into null are dropped. A user whose lines all fail
				// to parse therefore ends as NO_PERMS, the same as a user with none.
				for (int i = 0; i < lines.length(); i++) {
					Report report = Report.parse(lines.getString(i));
					if (report != null)
						reports.add(report);
				}
				return reports.isEmpty() ? VersionCheckResult.NO_PERMS : VersionCheckResult.SUCCESS;
			} catch (IOException e) {
				e.printStackTrace();
				return VersionCheckResult.ERROR_IO;
			} catch (JSONException e) {
				e.printStackTrace();
				return VersionCheckResult.ERROR_JSON;
			}
		}

		@Override
		public void onPostExecute(VersionCheckResult result) {
			signInButton.setEnabled(true);
			if (result != VersionCheckResult.SUCCESS) {
				// doInBackground's only other result is ERROR_JSON, which also covers a missing
				// UserId, CompanyName or Reports key; it falls through to unreadable_reply.
				int message = result == VersionCheckResult.WRONG_CREDS ? R.string.wrong_creds
						: result == VersionCheckResult.NO_PERMS ? R.string.no_perms
						: result == VersionCheckResult.ERROR_IO ? R.string.io_error_msg : R.string.unreadable_reply;
				Utils.showMessage(LoginActivity.this, getString(message));
				return;
			}
			// These values are written before MenuActivity starts. apply() writes to disk later,
			// but the in-memory preferences already hold them.
			PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
					.putString("al.logic.mcore.company_name", companyName)
					.putString("al.logic.mcore.username", username)
					.putString("user_id", userId).apply();
			SettingsManager.saveReports(LoginActivity.this, reports);
			// Leaving the box unchecked clears the whole al.logic.mcore file, which drops a
			// password saved by an earlier sign-in.
			if (rememberInput.isChecked())
				loginPrefs.edit().putBoolean("remember_user", true).putString("al.logic.mcore.password", password).apply();
			else
				loginPrefs.edit().clear().apply();

			// The username and user id go both as extras and into the preferences. This activity
			// is not finished here.
			Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
			intent.putExtra("al.logic.mcore.username", username);
			intent.putExtra("user_id", userId);
			startActivity(intent);
		}
	}
}
