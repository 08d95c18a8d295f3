/*
 * Immutable pair of a Box access token and the refresh token stored with it; both are kept exactly
 * as given, null included.
 */
package dorberix.anoclite.service;

/**
 * The access and refresh token of a Box connection.
 */
public class BoxTokens {

    private final String accessToken;
    private final String refreshToken;

    public BoxTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
