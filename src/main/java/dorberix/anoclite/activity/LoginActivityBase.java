/*
 * Login form fragment that inflates the login layout and, once its activity exists, wires the
 * login button and the remember-me checkbox, then fills in saved credentials. Input that passes
 * the check goes to the abstract login method. Saved values live in default shared preferences
 * under four keys, which setRememberMe writes and unsetRememberMe clears, and the password is kept
 * only in encrypted, Base64-encoded form.
 */
package dorberix.anoclite.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.handler.ILoginHandler;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.encryption.Encryption;

public abstract class LoginActivityBase extends Fragment implements ILoginHandler {

    private void fillRememberMeFields() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // When the flag is false, the fields keep whatever the layout gives them.
        boolean rememberMe = prefs.getBoolean("prefRememberMe", false);
        CheckBox cbRememberMe = getView().findViewById(R.id.cbRememberMe);

        if (rememberMe) {
            cbRememberMe.setChecked(true);

            String username = prefs.getString("prefRememberMeUsername", "");
            // A password in clear text comes from an earlier version; it is stored encrypted now.
            String password = prefs.getString("prefRememberMePassword", null);
            // A plain-text value is saved again through setRememberMe, which removes the plain key
            // and stores the encrypted form, while the field still shows the plain value just
            // read.
            if (password != null) {
                setRememberMe(username, password);
            } else {
                try {
                    Encryption encryption = Injector.inject(Encryption.class);
                    // setRememberMe's password.getBytes and this new String both use the platform
                    // default charset, so the round trip matches. Any exception here leaves the
                    // password field empty.
                    password = new String(encryption.decrypt(Base64.decode(prefs.getString("prefRememberMePasswordEnc", ""), Base64.DEFAULT)));
                } catch (Exception e) {
                    password = "";
                }
            }
            EditText tfUsername = getView().findViewById(R.id.tfUsername);
            EditText tfPassword = getView().findViewById(R.id.tfPassword);

            tfUsername.setText(username);
            tfPassword.setText(password);
        }
    }

    private void setLoginBtnEventHandler() {
        Button btnLogin = getView().findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = ((EditText) getView().findViewById(R.id.tfUsername)).getText().toString();
                String password = ((EditText) getView().findViewById(R.id.tfPassword)).getText().toString();

                // If either field is empty, a toast is shown and login is not called.
                if (username != null && password != null && username.length() > 0 && password.length() > 0) {
                    login(username, password);
                } else {
                    Toast.makeText(getActivity(), R.string.errorLoginMissingField, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setRememberMeCheckboxHandler() {
        CheckBox cbRememberMe = getView().findViewById(R.id.cbRememberMe);
        cbRememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only unchecking acts. Checking the box saves nothing by itself.
                if (!isChecked) {
                    unsetRememberMe();
                }
            }
        });
    }

    protected abstract void login(String username, String password);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The checkbox listener is attached before the fields are filled. Because only unchecking
        // triggers it, fillRememberMeFields setting the box to checked removes nothing.
        setLoginBtnEventHandler();
        setRememberMeCheckboxHandler();
        fillRememberMeFields();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login, container, false);
    }

    protected void setRememberMe(String username, String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefRememberMe", true);
        editor.putString("prefRememberMeUsername", username);
        // Both password keys are cleared first, so after this call at most the encrypted key
        // exists.
        editor.remove("prefRememberMePassword");
        editor.remove("prefRememberMePasswordEnc");
        // The password is stored encrypted and Base64-encoded, as the git credentials are; if it
        // cannot be encrypted, it is not stored.
        try {
            Encryption encryption = Injector.inject(Encryption.class);
            editor.putString("prefRememberMePasswordEnc", Base64.encodeToString(encryption.encrypt(password.getBytes()), Base64.DEFAULT));
        } catch (Exception e) {
        }
        // commit writes synchronously, so a later fillRememberMeFields sees the new values.
        editor.commit();
    }

    protected void unsetRememberMe() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("prefRememberMe");
        editor.remove("prefRememberMeUsername");
        editor.remove("prefRememberMePassword");
        // All four remember-me keys are removed, including any leftover plain-text password.
        editor.remove("prefRememberMePasswordEnc");
        editor.commit();
    }
}
