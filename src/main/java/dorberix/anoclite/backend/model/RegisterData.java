/*
 * Registration form values, all strings defaulting to null, including both recaptcha fields, the
 * repeated password and lang.
 */
package dorberix.anoclite.backend.model;

public class RegisterData
{
	public String username = null;
	public String email = null;
	public String password = null;
	public String passwordAgain = null;
	public String acceptTerms = null;
	public String recaptcha_challenge_field = null;
	public String recaptcha_response_field = null;
	public String lang = null;
}
