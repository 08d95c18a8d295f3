/*
 * Renders each ProjectBase as a list row showing its name, a sorted comma-separated list of its
 * documents, a sorted list of its resources, and a git icon. getView reuses a recycled row when it
 * is given one and otherwise inflates a themed layout. It then hides every optional part before
 * showing only the parts the entry needs. The git icon appears only for valid git projects: a
 * click hands the project to the injected DataHolder and then opens GitActivity, so the holder is
 * filled before that activity starts. Invalid projects have their name drawn in grey italics.
 */
package dorberix.anoclite.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.GitActivity;
import dorberix.anoclite.backend.task.DataHolder;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.ThemeUtility;

public class ProjectListAdapter extends ArrayAdapter<ProjectBase> {
    /**
     * Kept so the git icon's click handler can start GitActivity from this activity.
     */
    private Activity activity;

    public ProjectListAdapter(Activity activity, List<ProjectBase> projectList) {
        // Resource id 0 is passed because getView inflates its own layout rather than using
        // ArrayAdapter's default one.
        super(activity, 0, projectList);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItemView = convertView;

        // Only fresh rows are inflated. The layout comes from the theme setting in the default
        // shared preferences, so a recycled row keeps the layout it was first inflated with.
        if (listItemView == null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            listItemView = LayoutInflater.from(getContext()).inflate(ThemeUtility.getListViewItemTheme(sharedPref), parent, false);
        }

        TextView tvName = listItemView.findViewById(R.id.tvProjectListItemName);

        ImageView ivGit = listItemView.findViewById(R.id.ivGit);

        TextView tvDocumentTitle = listItemView.findViewById(R.id.tvProjectListItemDocumentsTitle);
        TextView tvDocuments = listItemView.findViewById(R.id.tvProjectListItemDocuments);

        TextView tvResourceTitle = listItemView.findViewById(R.id.tvProjectListItemResourcesTitle);
        TextView tvResources = listItemView.findViewById(R.id.tvProjectListItemResources);

        ProjectBase currentEntry = getItem(position);

        if (currentEntry != null) {
            tvName.setText(currentEntry.getName());

            // Every optional part is hidden first because a recycled row may still show the
            // documents, resources or git icon of the entry it displayed before.
            ivGit.setVisibility(View.GONE);

            tvDocumentTitle.setVisibility(View.GONE);
            tvDocuments.setVisibility(View.GONE);

            tvResourceTitle.setVisibility(View.GONE);
            tvResources.setVisibility(View.GONE);

            List<String> documents = currentEntry.getMetaDocuments();
            List<String> resources = currentEntry.getMetaResources();

            // documents & resources
            if (!documents.isEmpty()) {
                tvDocumentTitle.setVisibility(View.VISIBLE);
                tvDocuments.setVisibility(View.VISIBLE);

                // Sorts the returned list in place in natural String order, so [b, a] becomes "a,
                // b" after the join below. The order is case-sensitive, with ASCII uppercase
                // sorting before lowercase.
                Collections.sort(documents, new Comparator<String>() {
                    public int compare(String str1, String str2) {
                        return str1.compareTo(str2);
                    }
                });

                tvDocuments.setText(TextUtils.join(", ", documents));
            }

            if (!resources.isEmpty()) {
                tvResourceTitle.setVisibility(View.VISIBLE);
                tvResources.setVisibility(View.VISIBLE);

                // Same in-place natural ordering as the documents, written with a method
                // reference.
                resources.sort(String::compareTo);

                tvResources.setText(TextUtils.join(", ", resources));
            }

            // git
            if (currentEntry.isGit() && currentEntry.isValid()) {
                ivGit.setVisibility(View.VISIBLE);

                // The lambda captures currentEntry, so a click always publishes the project this
                // row was last bound to.
                ivGit.setOnClickListener(v -> {
                    DataHolder dataHolder = Injector.inject(DataHolder.class);
                    dataHolder.setProject(currentEntry);

                    Intent intent = new Intent(activity, GitActivity.class);
                    activity.startActivity(intent);
                });
            }

            // invalid project
            if (!currentEntry.isValid()) {
                // The plain name set above replaces any earlier spans, so the grey italic styling
                // appears only while the entry is invalid, even on a recycled row.
                SpannableString spannableString = new SpannableString(tvName.getText());
                spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spannableString.length(), 0);

                tvName.setText(spannableString);
            }
        }

        // When getItem returns null, the row is returned without any of the rebinding above.
        return listItemView;
    }
}
