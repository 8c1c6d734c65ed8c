/*
 * Holds the account, client and user session tokens read from one JSON object; all three keys are
 * required. The session token can later be emptied or altered in place, and each change is logged.
 */
package pt.brarotor.eos.data.models;

import libs.com.blissapplications.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EOSUserAccountAuthorizationToken {

	private final String ACCOUNT_TOKEN_KEY="account_token";
	private final String CLIENT_TOKEN_KEY="client_token";
	private final String USER_SESSION_TOKEN_KEY="user_session_token";
	
	
	private String account_token;
	private String client_token;
	private String user_session_token;

	
	
	public EOSUserAccountAuthorizationToken(JSONObject jsonObject) throws JSONException {
		account_token = jsonObject.getString(ACCOUNT_TOKEN_KEY);
		client_token = jsonObject.getString(CLIENT_TOKEN_KEY);
		user_session_token = jsonObject.getString(USER_SESSION_TOKEN_KEY);
	}

	public String getAccountToken() {
		return account_token;
	}

	public String getClientToken() {
		return client_token;
	}
	
	public void clearUserSessionToken() {
		// Sets an empty string rather than null, so callers of getUserSessionToken() still get a
		// String.
		user_session_token = "";
		Logger.log("appmain", "Cleared User session token");
	}
	
	/**
	 * Appends a suffix so the stored token no longer matches the server's.
	 */
	public void invalidateUserSessionToken() {
		// Each call appends again: "abc" becomes "abc__", then "abc____".
		user_session_token = user_session_token + "__";
		Logger.log("appmain", "Invalidated User session token");
	}
	
	public String getUserSessionToken() {
		return user_session_token;
	}
}
