/*
 * Screen that edits the stored git credentials and offers removal of a project's repository. The
 * two fields start from the saved credentials, OK saves whatever is typed and closes the screen,
 * and Remove opens a confirmation dialog that receives the project name taken from this screen's
 * intent.
 */
package dorberix.anoclite.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.dialog.DialogGitRemoveGit;
import dorberix.anoclite.service.GitCredentials;
import dorberix.anoclite.service.GitUtility;

/**
 * Git settings of the project passed under "project": the stored remote credentials, and removing
 * the project's git repository.
 */
public class GitSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_git_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        EditText etUsername = findViewById(R.id.etUsername);
        EditText etPassword = findViewById(R.id.etPassword);
        // With no saved credentials both fields stay empty.
        GitCredentials credentials = GitUtility.getCredentials(this);
        if (credentials != null) {
            etUsername.setText(credentials.getUsername());
            etPassword.setText(credentials.getPassword());
        }

        findViewById(R.id.btnOk).setOnClickListener(v -> {
            // Empty fields are saved as empty strings; nothing here checks them before storing.
            GitUtility.setCredentials(new GitCredentials(etUsername.getText().toString(), etPassword.getText().toString()), this);
            finish();
        });

        findViewById(R.id.btnRemove).setOnClickListener(v -> {
            DialogGitRemoveGit dialog = new DialogGitRemoveGit();
            Bundle args = new Bundle();
            // The project extra is passed on unchanged, so the dialog gets null when the launching
            // intent carried none.
            args.putString("project", getIntent().getStringExtra("project"));
            dialog.setArguments(args);
            tryShowDialog(dialog, "dialogGitRemoveGit");
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
