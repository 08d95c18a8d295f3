/*
 * Fragment that shows the registration form from R.layout.register together with a simple sum
 * challenge. It hands the form values to the subclass's register method only once the typed answer
 * matches and an email is present. onCreateView inflates the layout; onActivityCreated then picks
 * the two numbers, shows them and wires the button.
 */
package dorberix.anoclite.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Date;
import java.util.Random;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.handler.IRegisterHandler;

public abstract class RegisterActivityBase extends Fragment implements IRegisterHandler {

    /**
     * Operands of the sum challenge; they are 1 until onActivityCreated replaces them with random
     * values.
     */
    private int number1 = 1;
    private int number2 = 1;

    protected abstract void register(String username, String password, String passwordAgain, String email, boolean acceptTerms);

    private void setRegisterBtnEventHandler() {
        Button btnRegister = getView().findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //Register user here.
                EditText username = getView().findViewById(R.id.tfUsername);
                CheckBox acceptTerms = getView().findViewById(R.id.cbAcceptTerms);
                EditText password = getView().findViewById(R.id.tfPassword);
                EditText passwordAgain = getView().findViewById(R.id.tfPasswordAgain);
                EditText email = getView().findViewById(R.id.tfEmail);
                EditText verification = getView().findViewById(R.id.tfVerification);

                int verificationNumber = number1 + number2;
                // The answer must match the sum exactly as a string, with no trimming: for 5 and
                // 7, only "12" passes.
                if (!verification.getText().toString().equals("" + verificationNumber)) {
                    final String message = getResources().getString(R.string.pleaseCheckResult, number1, number2);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                } else if (email == null || email.getText().length() == 0) {
                    Toast.makeText(getActivity(), R.string.missingEmail, Toast.LENGTH_SHORT).show();
                }
                else {
                    register(username.getText().toString(), password.getText().toString(), passwordAgain.getText().toString(),
                            email.getText().toString(), acceptTerms.isChecked());
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView tvVerification = getView().findViewById(R.id.lblVerification);

        Random rand = new Random(new Date().getTime());
        // nextInt(48) gives 0 to 47, so each operand is 1 to 48 and the answer 2 to 96; the
        // generator is seeded with the current time.
        number1 = rand.nextInt(48) + 1;
        number2 = rand.nextInt(48) + 1;
        tvVerification.setText(number1 + " + " + number2 + " = ");

        // The handler is wired only after the numbers are set, so clicks always compare against
        // the sum on screen.
        setRegisterBtnEventHandler();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.register, parent, false);
    }
}
