/*
 * Public-field holder for an access token, refresh token, expiry time and token type.
 */
package dorberix.anoclite.service.box;

public class CustomAuthData {

    public String access_token;

    public Integer expires_in;

    public String refresh_token;

    public String token_type;
}
