/*
 * Hosts the main reporting screen: a navigation drawer whose rows are the stored reports, and a
 * content frame that shows the fragment for the chosen report. onCreate loads and sorts the
 * reports, places each label at reportOffset + index, and calls selectItem(0) on a fresh start.
 * Drawer clicks and the show-report action both go through selectItem or showSelectedReport, which
 * pick a fragment class from substrings of the report type; selectedPosition and fragmentArgs
 * carry the last choice between these methods. A background version check can offer an update or
 * return to the login screen, and back must be pressed twice within EXIT_DELAY_MS to leave.
 */
package al.logic.android.mcore;

import al.logic.android.mcore.Dialogs.YesNoDialog;
import al.logic.android.mcore.menufragments.CustomReport;
import al.logic.android.mcore.menufragments.MenuFragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.MultiReportFragment;
import unnamed.TopReportFragment;

public class MenuActivity extends FragmentActivity {

	/**
	 * Window that ExitDelayTask waits before clearing backPressed; a second back press inside
	 * these 2000 ms goes to the login screen.
	 */
	public static final int EXIT_DELAY_MS = 2000; // lexon cdo qe ka ne variabel kohen ne milisekonda
	public DrawerLayout drawerLayout;
	public ListView menuList;
	public androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
	/**
	 * Set once from getTitle() in onCreate, while currentTitle follows every setTitle call; the
	 * two drawer callbacks in onCreate put one or the other on the toolbar.
	 */
	public CharSequence originalTitle;
	public CharSequence currentTitle;
	public String[] labels;
	public MenuItem selectedMenuItem;
	/**
	 * Once an optional update has been offered, later checks in this activity return SUCCESS
	 * instead of UPDATE; a critical update is reported regardless of this flag.
	 */
	public boolean updatePrompted = false;
	public ProgressDialog progressDialog;
	/**
	 * A new task is created on every checkForUpdate call that finds a network.
	 */
	public VersionCheckTask versionTask;
	/**
	 * Drawer row last passed to selectItem, starting at 0; showSelectedReport and
	 * showDefaultFragment read it again later.
	 */
	public int selectedPosition = 0;
	/**
	 * Company, username and user id bundle from the last selectItem or showSelectedReport; it
	 * stays null until one of them runs, and showDefaultFragment passes it on as it is.
	 */
	public Bundle fragmentArgs = null;
	public String pendingTitle;
	public String titleBuffer = "";
	// drawer entries that come before the reports
	public int reportOffset;
	/**
	 * Sorted by loadReports; report i is shown at drawer row reportOffset + i, and a click at row
	 * p maps back to index p - reportOffset.
	 */
	public ArrayList<Report> reports;
	public String[] menuValues;
	/**
	 * True from a first back press until ExitDelayTask finishes and resets it.
	 */
	public boolean backPressed = false;
	public RelativeLayout drawerContainer;
	/**
	 * Pending delay started by the first back press; kept so that a second press can cancel it.
	 */
	public ExitDelayTask exitTask = null;
	public Toolbar toolbar;

	/**
	 * Rebuilds the fragment for selectedPosition with fresh preference values and stores them in
	 * fragmentArgs, but unlike selectItem it neither checks the drawer row nor changes the title.
	 * Any exception, such as an index outside reports, is printed and swallowed.
	 */
	public void showSelectedReport() {
		try {
			String companyName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("al.logic.mcore.company_name", "");
			String userTxt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("al.logic.mcore.username", "");
			String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("user_id",
					"");

			Bundle bundle = new Bundle();
			bundle.putString("al.logic.mcore.company_name", companyName);
			bundle.putString("al.logic.mcore.username", userTxt);
			bundle.putString("user_id", userId);
			fragmentArgs = bundle;
			Utils.logDebug("Position ", "" + selectedPosition);

			// Rows before reportOffset are not reports, so nothing is shown for them. The first
			// matching substring wins, tested in the order Custom, Multi, Top; a type such as
			// "CustomTop" therefore takes the Custom branch.
			if (selectedPosition >= reportOffset) {
				MenuFragment fragment = null;
				if (reports.get(selectedPosition - reportOffset).getType().contains("Custom")) {
					fragment = CustomReport.newInstance(companyName, userId,
							reports.get(selectedPosition - reportOffset).getCategory(),
							reports.get(selectedPosition - reportOffset).getType(),
							reports.get(selectedPosition - reportOffset).getLocalizedTitle(getApplicationContext()));
				} else if (reports.get(selectedPosition - reportOffset).getType().contains("Multi")) {
					fragment = MultiReportFragment.newInstance(companyName, userId,
							reports.get(selectedPosition - reportOffset).getCategory(),
							reports.get(selectedPosition - reportOffset).getType(),
							reports.get(selectedPosition - reportOffset).getLocalizedTitle(getApplicationContext()));
				}

				else if (reports.get(selectedPosition - reportOffset).getType().contains("Top")) {
					// Only the Top variant also receives the report's extra field.
					fragment = TopReportFragment.newInstance(companyName, userId,
							reports.get(selectedPosition - reportOffset).getCategory(),
							reports.get(selectedPosition - reportOffset).getType(),
							reports.get(selectedPosition - reportOffset).getLocalizedTitle(getApplicationContext()),
							reports.get(selectedPosition - reportOffset).getExtra());
				} else {
					// Any other type goes to MenuFragment.createForType, with the whole argument
					// bundle in place of the separate values.
					fragment = MenuFragment.createForType(reports.get(selectedPosition).getType(), bundle,
							reports.get(selectedPosition).getLocalizedTitle(getApplicationContext()));
				}
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
			}

		} catch (Exception aex) {
			aex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the generic MenuFragment for selectedPosition from whatever fragmentArgs holds. The
	 * type substrings are not tested, so every report goes through createForType, including
	 * Custom, Multi and Top types.
	 */
	public void showDefaultFragment() {
		MenuFragment fragment = MenuFragment.createForType(reports.get(selectedPosition).getType(), fragmentArgs,
				reports.get(selectedPosition).getLocalizedTitle(getApplicationContext()));
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	/**
	 * Shows message under the error header on the given context. The OK listener dismisses the
	 * dialog first and then passes drawerContainer to drawerLayout.
	 */
	public void showErrorDialog(String message, Context context) {
		new androidx.appcompat.app.AlertDialog.Builder(context).setTitle(R.string.error_dialog_header).setMessage(message)
				.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						drawerLayout.openDrawer(drawerContainer);
					}
				}).create().show();
	}

	/**
	 * Passes the clicked row index straight to selectItem, so list positions and selectItem
	 * positions share one numbering, including any reportOffset rows.
	 */
	public class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * With no active network it only shows a notice and starts no task. Otherwise it starts a
	 * fresh VersionCheckTask with the installed versionCode and the package name, in the order
	 * doInBackground reads them as params[0] and params[1]. If reading the package info fails, the
	 * error is printed and no check runs.
	 */
	public final void checkForUpdate() {
		if (!isNetworkAvailable()) {
			new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.no_internet_title).setMessage(R.string.connection_error_msg)
					.setPositiveButton(R.string.text_ok, null).create().show();
		} else {
			versionTask = new VersionCheckTask();
			try {
				String packageName = getPackageName();
				// AsyncTask takes String parameters here, so the int is sent as decimal text and
				// parsed back with Integer.parseInt in doInBackground.
				String verCode = Integer.toString(getPackageManager().getPackageInfo(packageName, 0).versionCode);
				versionTask.execute(verCode, packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Runs the version query off the main thread and turns its outcome into a VersionCheckResult,
	 * which onPostExecute handles on the main thread.
	 */
	public class VersionCheckTask extends AsyncTask<String, Void, VersionCheckResult> {

		/**
		 * Holds the message of an unexpected exception; it is set only on the final catch path,
		 * which returns ERROR_EXC.
		 */
		public String extraError;

		@Override
		public void onPreExecute() {
		}

		@Override
		public VersionCheckResult doInBackground(String... params) {
			try {
				VersionController task = new VersionController();
				task.setVersionCode(Integer.parseInt(params[0]));
				task.setPackageName(params[1]);
				Utils.logDebug("MC", "waiting");
				task = Api.checkVersion(task, getApplicationContext());
				// A null reply from Api.checkVersion is treated like an unexpected exception.
				if (task == null)
					return VersionCheckResult.ERROR_EXC;
				if (task.hasUpdate()) {
					// A critical update is returned on every run. An optional update is returned
					// only while updatePrompted is false, and the flag is set before returning, so
					// later runs fall through to SUCCESS.
					if (task.isCriticalUpdate())
						return VersionCheckResult.CRITICAL_UPDATE;
					if (!updatePrompted) {
						updatePrompted = true;
						return VersionCheckResult.UPDATE;
					}
				}
			} catch (IOException e) {
				// The checked exceptions map to ERROR_IO, ERROR_URL and ERROR_JSON respectively.
				// Anything else, including a NumberFormatException from a bad params[0], becomes
				// ERROR_EXC.
				e.printStackTrace();
				return VersionCheckResult.ERROR_IO;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return VersionCheckResult.ERROR_URL;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return VersionCheckResult.ERROR_JSON;
			} catch (Exception e) {
				e.printStackTrace();
				extraError = e.getMessage();
				return VersionCheckResult.ERROR_EXC;
			}
			// Reached when there is no update, or when an optional update was already offered.
			return VersionCheckResult.SUCCESS;
		}

		@Override
		public void onPostExecute(VersionCheckResult result) {
			// The progress dialog is dismissed and cleared before any branch, so it closes
			// whatever the result.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			try {
				if (result == VersionCheckResult.SUCCESS) {
					// no update needed
				} else if (result == VersionCheckResult.UPDATE) {
					updatePrompted = true;
					// The positive listener opens the store details page for this package through
					// an ACTION_VIEW intent; the negative one only dismisses the dialog.
					YesNoDialog.showDialog(getSupportFragmentManager(), R.string.update_available,
							R.string.update_available_msg, 0, 0, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent marketLaunch = new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=" + getPackageName()));
									startActivity(marketLaunch);
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
				} else if (result == VersionCheckResult.CRITICAL_UPDATE) {
					// A critical update offers no choice: it relaunches the login activity with
					// the EXIT_FOR_VERSION extra.
					relaunchLoginForVersion();
				} else {
					String errorMsg = null;
					if (result == VersionCheckResult.ERROR_IO) {
						errorMsg = getString(R.string.io_error_msg);
					} else if (result == VersionCheckResult.ERROR_EXC) {
						errorMsg = getString(R.string.updateCheckError);
					} else if (result == VersionCheckResult.ERROR_JSON) {
						errorMsg = getString(R.string.updateCheckError);
					}
					if (errorMsg != null)
						Utils.showMessage(getApplicationContext(), errorMsg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * doInBackground only ever returns ERROR_IO, ERROR_URL, ERROR_JSON, ERROR_EXC, UPDATE,
	 * CRITICAL_UPDATE and SUCCESS.
	 */
	public enum VersionCheckResult {
		ERROR_IO, ERROR_JSON, ERROR_URL, WRONG_CREDS, LICENSE_EXP, NO_PERMS, SUCCESS, ERROR_UNKNOWN, UPDATE, CRITICAL_UPDATE, ERROR_EXC, NULL_CAT
	}

	/**
	 * Times the back-press window. doInBackground keeps looping until EXIT_DELAY_MS have passed
	 * since the Date it was given, then onPostExecute clears backPressed on the main thread. For
	 * example, started at t, it is still looping at t+1999 ms and returns at t+2000 ms.
	 */
	public class ExitDelayTask extends AsyncTask<Date, Void, Void> {

		@Override
		public Void doInBackground(Date... params) {

			// params[0] is the moment of the first back press, supplied by onBackPressed.
			Date time = params[0];
			while ((new Date().getTime() - time.getTime()) < EXIT_DELAY_MS) {
			}

			return null;
		};

		@Override
		public void onPostExecute(Void v) {
			try {
				backPressed = false;
			} catch (Exception aex) {
			}
		};
	}

	/**
	 * Any non-null active network info counts as available; the connection state itself is not
	 * read.
	 */
	public final boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Both this method and exitToLogin start LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, which
	 * removes activities above an existing LoginActivity in the task. The two differ only in the
	 * boolean extra: EXIT_FOR_VERSION here, EXIT there.
	 */
	public final void relaunchLoginForVersion() {
		Intent launch = new Intent(getApplicationContext(), LoginActivity.class);
		launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launch.putExtra("EXIT_FOR_VERSION", true);
		startActivity(launch);
	}

	public final void exitToLogin() {
		Intent launch = new Intent(getApplicationContext(), LoginActivity.class);
		launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launch.putExtra("EXIT", true);
		startActivity(launch);
	}

	@Override
	public void onBackPressed() {
		// A first press starts ExitDelayTask, shows the press-again message and sets backPressed.
		// A second press before the task resets the flag goes to login. The superclass is never
		// called, so back never simply finishes this activity.
		if (backPressed) {
			// A cancelled AsyncTask skips onPostExecute, so backPressed is not reset while the
			// exit is under way.
			if (exitTask != null)
				exitTask.cancel(true);
			exitToLogin();
		} else {
			exitTask = new ExitDelayTask();
			exitTask.execute(new Date());
			Utils.showMessage(getApplicationContext(), getResources().getString(R.string.press_again));
			backPressed = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the saved language again after the configuration change, then passes newConfig
		// on to drawerToggle.
		Language.apply(this);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language is applied before the layout is inflated, the toolbar exists before the
		// drawer callbacks that use it, and reports are loaded before labels is sized.
		Language.apply(getBaseContext());
		setContentView(R.layout.activity_menu);

		toolbar = findViewById(R.id.mcore_toolbar);
		toolbar.setTitle(R.string.mcore);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.inflateMenu(R.menu.actionbar_menu); // i fryfte menun e thelle ne right top
		toolbar.setLogo(R.drawable.drawer_menu);
		// Handles the same three actions as onOptionsItemSelected, but any other id is also
		// reported as handled because the method ends by returning true.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_show_report:
						showSelectedReport();
						return true;
					case R.id.action_settings:
						Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
						// Username and user id come from this activity's launch intent, not from
						// preferences as in selectItem; SettingsActivity passes the LOGGED_KEY
						// value on to SettingsFragment.newInstance.
						i.putExtra("al.logic.mcore.username", getIntent().getStringExtra("al.logic.mcore.username"));
						i.putExtra("user_id", getIntent().getStringExtra("user_id"));
						i.putExtra(SettingsActivity.LOGGED_KEY, true);
						startActivity(i);
						return true;
					case R.id.menu_toggle_layout_drawable:
						if (drawerLayout.isDrawerOpen(drawerContainer)) {
							drawerLayout.closeDrawer(drawerContainer);
						} else {
							drawerLayout.openDrawer(drawerContainer);
						}
						return true;
				}
				return true;
			}
		});

		// Both titles start from the activity title; later setTitle calls change only
		// currentTitle.
		originalTitle = currentTitle = getTitle();

		reports = loadReports();
		// One slot for each of the reportOffset leading rows plus one per report; this method
		// never fills the leading slots. Example: reportOffset 0 and four reports give four
		// labels, with report i at row i.
		labels = new String[reportOffset + reports.size()];
		if (reports != null) {
			for (int i = 0; i < reports.size(); i++) {
				labels[reportOffset + i] = reports.get(i).getLocalizedTitle(getApplicationContext());
				Utils.logDebug("menu_items live =", reports.get(i).getLocalizedTitle(getApplicationContext()) + "");
			}
		}

		drawerLayout = findViewById(R.id.menu_drawer);
		menuList = findViewById(R.id.left_drawer);
		drawerContainer = findViewById(R.id.menu_drawer_container);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// The adapter wraps labels directly, so a row position equals its label index.
		menuList.setAdapter(new ArrayAdapter<String>(this, R.layout.menu_item, labels));
		Utils.logDebug("menu_items", "=" + labels.length);
		menuList.setOnItemClickListener(new DrawerItemClickListener());
		drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open,
				R.string.drawer_close) {

			@Override
			public void onDrawerOpened(View drawerView) {
				toolbar.setTitle(originalTitle);
				MenuActivity.this.invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				toolbar.setTitle(currentTitle);
				MenuActivity.this.invalidateOptionsMenu();
			}
		};
		// disable opening drawer via drawer icon
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerListener(drawerToggle);
		if (savedInstanceState == null) {
			// Only a fresh start selects row 0; after recreation, the title comes back through
			// onRestoreInstanceState instead.
			selectItem(0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action buttons
		switch (item.getItemId()) {
			// Same actions as the toolbar listener, except that unknown ids fall through to the
			// superclass here.
			case R.id.action_settings:
				Intent i = new Intent(this, SettingsActivity.class);
				i.putExtra("al.logic.mcore.username", getIntent().getStringExtra("al.logic.mcore.username"));
				i.putExtra("user_id", getIntent().getStringExtra("user_id"));
				i.putExtra(SettingsActivity.LOGGED_KEY, true);
				startActivity(i);
				return true;
			case R.id.action_show_report:
				showSelectedReport();
				return true;

			case R.id.menu_toggle_layout_drawable:
				if (drawerLayout.isDrawerOpen(drawerContainer)) {
					drawerLayout.closeDrawer(drawerContainer);
				} else {
					drawerLayout.openDrawer(drawerContainer);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	/** Swaps fragments in the main content view */
	public final void selectItem(int position) {
		// Preferences are read on every call. Both the position and the bundle are recorded, so a
		// later showSelectedReport or showDefaultFragment reuses them.
		String companyName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("al.logic.mcore.company_name", "");
		String userTxt = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("al.logic.mcore.username", "");
		String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("user_id", "");
		Bundle bundle = new Bundle();
		bundle.putString("al.logic.mcore.company_name", companyName);
		bundle.putString("al.logic.mcore.username", userTxt);
		bundle.putString("user_id", userId);
		Log.d("MCore", "CompanyName:" + companyName + "\n userTxt:" + userTxt + "\nUserId:" + userId);

		// Stored even when position is below reportOffset, where nothing else happens.
		selectedPosition = position;
		fragmentArgs = bundle;

		if (position >= reportOffset) {
			MenuFragment fragment = null;

			// Same Custom, Multi, Top substring order as showSelectedReport. Each branch also
			// checks the drawer row and sets the title, which goes through the setTitle override
			// and so updates currentTitle and the toolbar.
			if (reports.get(position - reportOffset).getType().contains("Custom")) {
				fragment = CustomReport.newInstance(companyName, userId,
						reports.get(position - reportOffset).getCategory(), reports.get(position - reportOffset).getType(),
						reports.get(position - reportOffset).getLocalizedTitle(getApplicationContext()));
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

				// Highlight the selected item
				menuList.setItemChecked(position, true);
				// Change the UI to reflect the fragment transition
				this.setTitle(reports.get(position - reportOffset).getLocalizedTitle(getApplicationContext()));
			} else if (reports.get(position - reportOffset).getType().contains("Multi")) {
				fragment = MultiReportFragment.newInstance(companyName, userId,
						reports.get(position - reportOffset).getCategory(), reports.get(position - reportOffset).getType(),
						reports.get(position - reportOffset).getLocalizedTitle(getApplicationContext()));
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

				// Highlight the selected item
				menuList.setItemChecked(position, true);
				// Change the UI to reflect the fragment transition
				this.setTitle(reports.get(position - reportOffset).getLocalizedTitle(getApplicationContext()));
			}

			else if (reports.get(position - reportOffset).getType().contains("Top")) {
				fragment = TopReportFragment.newInstance(companyName,
						userId, reports.get(position - reportOffset).getCategory(),
						reports.get(position - reportOffset).getType(),
						reports.get(position - reportOffset).getLocalizedTitle(getApplicationContext()),
						reports.get(position - reportOffset).getExtra());
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

				// Highlight the selected item
				menuList.setItemChecked(position, true);
				// Change the UI to reflect the fragment transition
				this.setTitle(reports.get(position - reportOffset).getLocalizedTitle(getApplicationContext()));
			}

			else {
				fragment = MenuFragment.createForType(reports.get(position).getType(), bundle,
						reports.get(position).getLocalizedTitle(getApplicationContext()));
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
				// Highlight the selected item
				menuList.setItemChecked(position, true);
				// Change the UI to reflect the fragment transition
				this.setTitle(reports.get(position).getLocalizedTitle(getApplicationContext()));
			}

			drawerLayout.closeDrawer(drawerContainer);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the shown title under TITLE_KEY before the superclass saves its own state;
		// onRestoreInstanceState reads the same key back.
		outState.putString("TITLE_KEY", currentTitle.toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A missing bundle or key leaves the title as onCreate set it.
		if (savedInstanceState != null) {
			String title = savedInstanceState.getString("TITLE_KEY");
			if (title != null) {
				this.setTitle(title);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		// Inflates actionbar_menu into the options menu; clicks on its items reach
		// onOptionsItemSelected.
		return true;
	}

	@Override
	public void setTitle(CharSequence title) {
		currentTitle = title;
		toolbar.setTitle(title);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The language is applied again each time the activity returns to the foreground; any
		// failure is ignored so that resuming always goes on.
		try {
			Language.apply(getApplicationContext());
		} catch (Exception ex) {

		}
		// the update check runs again each time the menu returns
		checkForUpdate();

	}

	public final ArrayList<Report> loadReports() {
		// Sorts the stored list in place with compareReports, so the six fixed types come first in
		// their set order and the rest follow by ascending rank.
		ArrayList<Report> reports = SettingsManager.getReports(getApplicationContext());
		Collections.sort(reports, new Comparator<Report>() {
			@Override
			public int compare(Report r1, Report r2) {
				return r1.compareReports(r2);
			}
		});
		return reports;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
