package com.facebook;

import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * Plays the part of Facebook's login page, which can't run here: signs the user in at the stubs/
 * server's sign-in with the permissions the SDK asked for, and gives back the result that the
 * SDK's LoginActivity returns.
 */
public class FacebookSignIn {
    public static Intent finish(Intent loginIntent, String user) throws IOException {
        AuthorizationClient.AuthorizationRequest request =
                (AuthorizationClient.AuthorizationRequest) loginIntent.getSerializableExtra("request");
        List<String> permissions = new ArrayList<String>(request.getPermissions());
        // The granted list always holds public_profile as well as what the SDK requested.
        permissions.add("public_profile");
        String page = "https://graph.facebook.com/dialog/oauth?user=" + URLEncoder.encode(user, "UTF-8")
                + "&scope=" + TextUtils.join(",", permissions);
        String answer;
        try (InputStream in = new URL(page).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // With \A as delimiter the whole response is read as one token.
            answer = scanner.useDelimiter("\\A").next();
        }
        // The answer reads access_token=TOKEN&...; this takes the part between "=" and the first
        // "&". An answer without "&" throws.
        String token = answer.substring("access_token=".length(), answer.indexOf('&'));
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token,
                new Date(System.currentTimeMillis() + 3600000L), new Date(), AccessTokenSource.WEB_VIEW, permissions);
        return new Intent().putExtra(LoginActivity.RESULT_KEY, AuthorizationClient.Result.createTokenResult(request, accessToken));
    }
}
