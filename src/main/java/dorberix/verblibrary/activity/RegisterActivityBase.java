/*
 * Registration fragment. It inflates the register layout, then in onActivityCreated shows a sum of
 * two random numbers and wires the register button. A click checks the typed sum first, then that
 * an email was entered, and only then passes every field to the abstract register. Both steps look
 * up views through getView, so they depend on onCreateView having run.
 */
package dorberix.verblibrary.activity;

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

import dorberix.verblibrary.R;
import dorberix.verblibrary.activity.handler.IRegisterHandler;

public abstract class RegisterActivityBase extends Fragment implements IRegisterHandler
{
	/**
	 * The two addends; they stay 1 until onActivityCreated replaces them.
	 */
	private int number1 = 1;
    private int number2 = 1;

	/**
	 * Request the registration of the new user.
	 *
	 * @param username
	 * @param password
	 * @param passwordAgain
	 * @param email
	 * @param acceptTerms
	 */
	protected abstract void register(String username, String password, String passwordAgain, String email, boolean acceptTerms);

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		TextView lblVerification = (TextView)getView().findViewById(R.id.lblVerification);

		// The Verification fields shows the sum between these numbers
		Random r = new Random(new Date().getTime());
		// nextInt(48) + 1 gives 1 to 48, so the sum is 2 to 96; for 17 and 30 the label reads "17
		// + 30 = " and the expected answer is "47".
		number1 = r.nextInt(24 * 2) + 1;
		number2 = r.nextInt(24 * 2) + 1;
		String verifyNumbers = number1 + " + " + number2 + " = ";
		lblVerification.setText(verifyNumbers);

		setRegisterBtnEventHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.register, container, false);
	}

	// Handle the click on the REGISTER button
	private void setRegisterBtnEventHandler()
	{
		Button btnRegister = (Button)getView().findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText tfUsername = (EditText)getView().findViewById(R.id.tfUsername);
				CheckBox cbAcceptTerms = (CheckBox)getView().findViewById(R.id.cbAcceptTerms);
				EditText tfPassword = (EditText)getView().findViewById(R.id.tfPassword);
				EditText tfPasswordAgain = (EditText)getView().findViewById(R.id.tfPasswordAgain);
				EditText tfEmail = (EditText)getView().findViewById(R.id.tfEmail);
				EditText tfVerification = (EditText)getView().findViewById(R.id.tfVerification);

				int result = number1 + number2;

				// The text must equal the sum exactly, with no trimming, so " 47" or "047" fail.
				if (!tfVerification.getText().toString().equals(result + ""))
				{
					Toast.makeText(getActivity(), getResources().getString(R.string.pleaseCheckResult, number1, number2), Toast.LENGTH_SHORT).show();
				}
				else
				if (tfEmail == null || tfEmail.getText().length() == 0)
				{
					Toast.makeText(getActivity(), R.string.missingEmail, Toast.LENGTH_SHORT).show();
				}
				else
				{
					register(
						tfUsername.getText().toString(),
						tfPassword.getText().toString(),
						tfPasswordAgain.getText().toString(),
						tfEmail.getText().toString(),
						cbAcceptTerms.isChecked()
					);
				}
			}
		});
	}
}
