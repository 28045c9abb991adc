/*
 * Lets the user change their password. The button handler checks that the new password is not
 * empty and matches the confirmation, then starts PasswordChangeTask with the username, old
 * password and new password. The task posts these to ModifyPasswordV2 and turns the reply or
 * failure into one of four result codes, and onPostExecute shows a matching dialog. On success it
 * also starts SavePasswordTask and sends the user to LoginActivity with a LOGOUT extra when they
 * press OK.
 */
package al.logic.android.mcore.menufragments;

import al.logic.android.mcore.Api;
import al.logic.android.mcore.DataRetriever;
import al.logic.android.mcore.LoginActivity;
import al.logic.android.mcore.R;
import al.logic.android.mcore.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class PasswordConfigFragment extends MenuFragment {

    /**
     * Must equal the reply's "Message" exactly, and any other message counts as resultRejected.
     */
    public static final String successMessage = "U Modifikua me sukses!";

    /**
     * Result codes returned by doInBackground. onPostExecute maps each one to a dialog message.
     */
    public static final int resultSuccess = 0;
    public static final int resultError = 1;
    public static final int resultParseError = 2;
    public static final int resultRejected = 3;

    public Button confirmButton;
    public EditText oldPasswordInput;
    public EditText newPasswordInput;
    public EditText confirmPasswordInput;

    /**
     * Shown before the task starts and dismissed in onPostExecute, but only while the fragment is
     * still added.
     */
    public ProgressDialog progressDialog;

    /**
     * The username stored here in the arguments is not what gets sent. The click handler reads
     * usernameKey from the default shared preferences.
     */
    public static PasswordConfigFragment newInstance(String username) {
        PasswordConfigFragment fragment = new PasswordConfigFragment();
        Bundle args = new Bundle();
        args.putString(usernameKey, username);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_config, container, false);
        confirmButton = view.findViewById(R.id.buttonOK);
        oldPasswordInput = view.findViewById(R.id.old_password);
        newPasswordInput = view.findViewById(R.id.new_password);
        confirmPasswordInput = view.findViewById(R.id.confirm_password);

        // A single transformation instance masks all three fields.
        PasswordTransformationMethod passwordTransformation = new PasswordTransformationMethod();
        oldPasswordInput.setTransformationMethod(passwordTransformation);
        newPasswordInput.setTransformationMethod(passwordTransformation);
        confirmPasswordInput.setTransformationMethod(passwordTransformation);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // when password is empty
                if (newPasswordInput.getText().length() == 0) {
                    // Only the new password is checked for emptiness. An empty confirmation then
                    // fails the match check, while an empty old password is sent as it is.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error_dialog_header)
                            .setMessage(R.string.password_empty)
                            .setPositiveButton(R.string.text_ok, null);
                    builder.create().show();
                    return;
                }

                // when new password and confirm not match
                if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error_dialog_header)
                            .setMessage(R.string.password_mismatch)
                            .setPositiveButton(R.string.text_ok, null);
                    builder.create().show();
                }

                // send new password to server and change at server
                else {
                    // The dialog is not cancelable, so the user cannot work with the screen while
                    // the request is running.
                    progressDialog = ProgressDialog.show(getActivity(), getString(R.string.progress_title),
                            getString(R.string.password_progress_msg));
                    progressDialog.setCancelable(false);
                    // Falls back to an empty string when no username has been saved.
                    String username = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(usernameKey, "");
                    // The argument order must match doInBackground: params[0] is the user,
                    // params[1] the old password and params[2] the new password.
                    new PasswordChangeTask().execute(
                            username,
                            oldPasswordInput.getText().toString(),
                            newPasswordInput.getText().toString()
                    );
                }
            }
        });
        return view;
    }

    public class PasswordChangeTask extends AsyncTask<String, Void, Integer> {

        @Override
        public Integer doInBackground(String... params) {

            // Only ctl goes in the URL query.
            String url = Uri.parse(Api.getServiceUrl(getActivity()) + "ModifyPasswordV2")
                    .buildUpon()
                    .appendQueryParameter("ctl", Api.getCtl(getActivity()))
                    .build().toString();
            // the passwords go in the POST body, out of the URL and the server's logs
            String form = new Uri.Builder()
                    .appendQueryParameter("UserName", params[0])
                    .appendQueryParameter("OldPassword", params[1])
                    .appendQueryParameter("NewPassword", params[2])
                    .build().getEncodedQuery();
            try {
                String response = DataRetriever.retrieve(url, form);
                JSONArray array = new JSONArray(response);
                // Only the first object's "Message" is read. An empty array or a missing key
                // throws JSONException and gives resultParseError.
                String message = array.getJSONObject(0).getString("Message");
                Utils.log("mcore", message);
                if (message.equals(successMessage)) {
                    return resultSuccess;
                }
                return resultRejected;
            } catch (IOException e) {
                e.printStackTrace();

                return resultError;
            } catch (JSONException e) {
                e.printStackTrace();
                return resultParseError;
            } catch (NullPointerException e) {
                e.printStackTrace();

                return resultError;
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            // When the fragment is no longer added, the dialogs are skipped and the progress
            // dialog is not dismissed.
            if (isAdded()) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(R.string.text_ok, null);
                builder.setCancelable(false);
                // The error title is the default, and only the success case replaces it.
                builder.setTitle(R.string.error_dialog_header);

                switch (result) {
                    case resultSuccess:
                        builder.setTitle(R.string.success_title);
                        builder.setMessage(R.string.password_changed);
                        // Saves whatever the new-password field holds when the reply arrives.
                        new SavePasswordTask().execute(newPasswordInput.getText().toString());
                        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TOP and the LOGOUT extra go to
                                // LoginActivity, so the user signs in again with the new password.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("LOGOUT", true);
                                startActivity(intent);

                            }
                        });
                        break;
                    case resultError:
                        builder.setMessage(R.string.password_connection_error);
                        break;
                    case resultParseError:
                        builder.setMessage(R.string.unreadable_reply);
                        break;
                    case resultRejected:
                        builder.setMessage(R.string.password_refused);
                        break;
                }
                builder.create().show();
            }
        }
    }

    /**
     * Runs the preference write off the UI thread. The "al.logic.mcore" preferences file is opened
     * in MODE_PRIVATE, and apply() commits the write asynchronously.
     */
    public class SavePasswordTask extends AsyncTask<String, Void, Void> {

        @Override
        public Void doInBackground(String... params) {
            SharedPreferences prefs = getActivity().getSharedPreferences("al.logic.mcore", Context.MODE_PRIVATE);

            // store the new password only if the user chose to be remembered
            if(prefs.getBoolean("remember_user", false)){
                prefs.edit().putString("al.logic.mcore.password", params[0]).apply();
            }
            return null;
        }
    }

    /**
     * There is nothing to fetch for this screen, so the call from onResume does nothing.
     */
    @Override
    public void loadReport() {

    }

    @Override
    public void onResume() {
        super.onResume();
        loadReport();
    }

}
