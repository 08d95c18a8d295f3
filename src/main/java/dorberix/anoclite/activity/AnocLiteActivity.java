/*
 * Launcher screen whose base class offers the choice between local and remote projects; this
 * subclass fills in where each choice leads, opening the help, local project list, preference and
 * remote login screens with explicit intents.
 */
package dorberix.anoclite.activity;

import android.content.Intent;
import android.os.Bundle;

import dorberix.anoclite.activity.local.LocalProjectListActivity;
import dorberix.anoclite.activity.remote.RemoteLoginRegisterActivity;
import dorberix.anoclite.system.SystemInformation;

/**
 * The launcher: chooses between local projects and remote projects on the server.
 */
public class AnocLiteActivity extends LocalRemoteChooseActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The root folder name is set ahead of super.onCreate, so it is already in place when the
        // base class's creation steps run.
        SystemInformation.getInstance().setApplicationRootFolderName("Anoc");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void showHelp() {
        startActivity(new Intent(this, AnocLiteHelpActivity.class));
    }

    @Override
    protected void showLocalProjectListActivity() {
        startActivity(new Intent(this, LocalProjectListActivity.class));
    }

    @Override
    protected void showPreferences() {
        startActivity(new Intent(this, AnocLitePreferenceActivity.class));
    }

    @Override
    protected void showRemoteLoginRegisterActivity() {
        startActivity(new Intent(this, RemoteLoginRegisterActivity.class));
    }
}
