/*
 * Sends an "update" broadcast through LocalBroadcastManager, so only receivers registered in this
 * process get it. Both overloads put the action's value under "action"; the longer one also adds
 * the repository URL, base path, user name and password. A null context sends nothing.
 */
package dorberix.anoclite.activity.dialog;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dorberix.anoclite.service.GitAction;

public class DialogHelper {
    public static void notifyCaller(Context context, GitAction gitAction) {
        Intent intent = new Intent("update");
        intent.putExtra("action", gitAction.value);

        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public static void notifyCaller(Context context, GitAction gitAction, String gitUrl, String gitBasePath, String gitUsername, String gitPassword) {
        Intent intent = new Intent("update");
        intent.putExtra("action", gitAction.value);
        intent.putExtra("url", gitUrl);
        intent.putExtra("basePath", gitBasePath);
        intent.putExtra("userName", gitUsername);
        intent.putExtra("password", gitPassword);

        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
