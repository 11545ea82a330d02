/*
 * Drives a three-mode account form (sign in, sign up, password recovery) chosen by radio buttons.
 * It checks the entered email and password on the main thread, then hands them to a background
 * task. The chosen mode lives in currentId, set through setCurrentId by both the radio listener
 * and the recovery success path, and it is read when the button is pressed. SignInner calls the
 * matching client method and shows any failure as a toast. On success it either returns to sign-in
 * mode (recovery) or calls finish, which shows the account name and then closes the activity or
 * notifies an OnFinishListener.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.HelloActivity;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalStringUtils;

public class AccountFragment extends Fragment implements HelloActivity.OnHelloPageListener {

    private Activity mActivity;
    private ApplicationEx mApp;

    private EditText editLogin;
    private EditText editPass;
    private View passConfirmLayout;
    private Button btSignIn;
    private ViewGroup formGroup;
    private TextView accountNameText;

    /**
     * Holds the view id of the active mode's radio button; the button handler's checks, the label
     * and confirm-row visibility, and SignInner's switch all compare against these three ids.
     */
    private int currentId = R.id.radio_signin;

    private View mContent;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mActivity = getActivity();
        mApp = (ApplicationEx) mActivity.getApplication();

        mContent = inflater.inflate(R.layout.account, null);
        assert mContent != null;

        editLogin = (EditText) mContent.findViewById(org.belbero.android.R.id.account_email);
        editPass = (EditText) mContent.findViewById(org.belbero.android.R.id.account_pass);
        final EditText editPassConfirm = (EditText) mContent.findViewById(org.belbero.android.R.id.account_pass_confirm);
        passConfirmLayout = mContent.findViewById(org.belbero.android.R.id.layout_pass_confirm);
        btSignIn = (Button) mContent.findViewById(org.belbero.android.R.id.account_signin);

        formGroup = (ViewGroup) mContent.findViewById(R.id.signin_form);

        accountNameText = (TextView) mContent.findViewById(org.belbero.android.R.id.text_account_name);

        mContent.findViewById(org.belbero.android.R.id.radio_signin).setOnClickListener(onRadioButtonClicked);
        mContent.findViewById(org.belbero.android.R.id.radio_signup).setOnClickListener(onRadioButtonClicked);
        mContent.findViewById(org.belbero.android.R.id.radio_recovery).setOnClickListener(onRadioButtonClicked);

        final Context appContext = mActivity.getApplicationContext();
        assert appContext != null;

        btSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are trimmed first, so a login of only spaces counts as empty and leading
                // or trailing spaces never reach the password rules.
                String email = AppUtils.getEditText(editLogin).trim();
                String pass = AppUtils.getEditText(editPass).trim();
                String confirm = AppUtils.getEditText(editPassConfirm).trim();

                // The login check applies in all three modes; in sign-in mode the task starts
                // right after it.
                if (GlobalStringUtils.isEmpty(email)) {
                    editLogin.requestFocus();
                    Toast.makeText(appContext, "Please fill login field!", Toast.LENGTH_LONG).show();
                } else {
                    // Only sign-up requires a well-formed email and a non-empty password; an empty
                    // password is reported here before the shared length rule below could report
                    // it differently.
                    if (currentId == org.belbero.android.R.id.radio_signup) {
                        if (!isEmailValid(email)) {
                            Toast.makeText(appContext, "Please enter valid email!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (GlobalStringUtils.isEmpty(pass)) {
                            Toast.makeText(appContext, "Please fill password field!", Toast.LENGTH_LONG).show();
                            return;
                        }

                    }
                    if (currentId == org.belbero.android.R.id.radio_signup || currentId == org.belbero.android.R.id.radio_recovery) {
                        if (pass.length() < 6) {
                            Toast.makeText(mActivity.getApplicationContext(), "Error: Password must contain at least six characters!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (pass.equalsIgnoreCase(email)) {
                            Toast.makeText(mActivity.getApplicationContext(), "Error: Password must be different from Username!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (pass.contains(" ")) {
                            Toast.makeText(mActivity.getApplicationContext(), "Error: Password cannot contain spaces!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (GlobalStringUtils.isEmpty(confirm)) {
                            Toast.makeText(mActivity.getApplicationContext(), "Please fill password confirm field!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!pass.equals(confirm)) {
                            Toast.makeText(mActivity.getApplicationContext(), "Error: Password fields not equals!", Toast.LENGTH_LONG).show();
                            return;
                        }

                    }
                    // A new task is created per click; email and password become strings[0] and
                    // strings[1] in doInBackground, and the mode is captured in the constructor,
                    // so later radio changes do not affect a running task.
                    new SignInner(currentId).execute(email, pass);
                }
            }
        });

        setCurrentId(org.belbero.android.R.id.radio_signin);

        return mContent;
    }



    private OnFinishListener onFinishListener;
    public void setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
    }
    /**
     * Called after a successful sign-in or sign-up; it swaps the form for the account name read
     * from mw7sync, then ends the hosting activity with RESULT_OK when no listener is set, or
     * leaves closing to the listener.
     */
    void finish() {
        formGroup.setVisibility(View.GONE);
        accountNameText.setVisibility(View.VISIBLE);
        accountNameText.setText(mApp.mw7sync.getName());

        if (onFinishListener == null) {
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
        } else {
            onFinishListener.finish();
        }
    }
    public static interface OnFinishListener {
        public void finish();
    }
    /**
     * Runs one account request off the main thread; the result is null on success and an error
     * message otherwise, and onPostExecute chooses between a toast and the success path by that.
     */
    class SignInner extends AsyncTaskEx<String, Void, String> {

        ProgressDialog progressDialog;
        int enterId;

        public SignInner(int enterId) {
            this.enterId = enterId;
            int msg = 0;
            if (enterId == org.belbero.android.R.id.radio_signin) {
                msg = org.belbero.android.R.string.account_process_sign_in;
            } else if (enterId == org.belbero.android.R.id.radio_signup) {
                msg = org.belbero.android.R.string.account_process_sign_up;
            } else if (enterId == org.belbero.android.R.id.radio_recovery) {
                msg = org.belbero.android.R.string.account_process_recovery;
            }
            String text = msg == 0 ? "" : getString(msg);
            // Clearing the field when the dialog is dismissed lets onPostExecute and onCancelled
            // skip a second dismiss.
            progressDialog = AppUtils.progressDialog(mActivity, text, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    progressDialog = null;
                }
            });

        }



        @Override
        protected String doInBackground(String... strings) {
            boolean result = false;
            try {
                // If enterId matches no case, result stays false and the generic error below is
                // returned.
                switch (enterId) {
                    case org.belbero.android.R.id.radio_signin:
                        result = mApp.mw7sync.client.signIn(strings[0], strings[1]);
                        break;
                    case org.belbero.android.R.id.radio_signup:
                        result = mApp.mw7sync.client.signUp(strings[0], strings[1]);
                        break;
                    case org.belbero.android.R.id.radio_recovery:
                        result = mApp.mw7sync.client.recoveryStart(strings[0], strings[1]);
                        break;
                }
                if (!result) return "Unknown error!";
            } catch (Exception e) {
                e.printStackTrace();
                String message = e.getMessage();
                // Some exceptions carry no message, so toString is used instead and the toast
                // always has text.
                return message != null ? message : e.toString();
            }
            // Reached only after the client call returned true; sync data for globalData.mangas is
            // cleared through DBAdapter before success is reported.
            mApp.DBAdapter.clearSync(mApp.globalData.mangas);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A non-null result is an error text and is shown without changing the form, so the
            // user can edit the fields and press again.
            if (result != null) {
                Toast.makeText(mApp, result, Toast.LENGTH_LONG).show();
            } else {
                // Recovery does not close the screen: it reveals the success view if the layout
                // has one and switches back to sign-in mode so the user can log in next.
                if (enterId == org.belbero.android.R.id.radio_recovery) {
                    View v = mContent.findViewById(org.belbero.android.R.id.recovery_success);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    setCurrentId(org.belbero.android.R.id.radio_signin);
                } else {
                    finish();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    View.OnClickListener onRadioButtonClicked = new View.OnClickListener() {
        public void onClick(View view) {
            // Only a checked state changes the mode, so a click that leaves the button unchecked
            // is ignored.
            boolean checked = ((RadioButton) view).isChecked();
            if (checked) {
                setCurrentId(view.getId());
            }
        };
    };
    /**
     * Stores the mode and updates the button label; the confirm row is shown only for sign-up and
     * recovery, the two modes whose checks read it. An unknown id is still stored but changes
     * nothing on screen.
     */
    private void setCurrentId(int value) {
        currentId = value;
        switch (value) {
            case org.belbero.android.R.id.radio_signin:
                btSignIn.setText(R.string.sign_in);

                passConfirmLayout.setVisibility(View.GONE);
                break;
            case org.belbero.android.R.id.radio_signup:
                btSignIn.setText(R.string.sign_up);

                passConfirmLayout.setVisibility(View.VISIBLE);
                break;
            case org.belbero.android.R.id.radio_recovery:
                btSignIn.setText(R.string.recovery);
                passConfirmLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    Pattern emailPattern;
    Pattern passPattern;
    public boolean isEmailValid(String value) {
        if (emailPattern == null) {
            emailPattern = Pattern.compile("^[-a-z0-9!#$%&'*+/=?^_`{|}~]+(\\.[-a-z0-9!#$%&'*+/=?^_`{|}~]+)*@([a-z0-9]([-a-z0-9]{0,61}[a-z0-9])?\\.)*(aero|arpa|asia|biz|cat|com|coop|edu|gov|info|int|jobs|mil|mobi|museum|name|net|org|pro|tel|travel|[a-z][a-z])$", Pattern.CASE_INSENSITIVE);
        }
        Matcher matcher = emailPattern.matcher(value);
        return matcher.matches();
    }

    @Override
    public void onSelect() {

    }

    @Override
    public boolean onAllowNext(AppUtils.OnCallback callback) {
        if (formGroup.getVisibility() == View.VISIBLE) {
        }
        return true;
    }
}
