/*
 * ArrayAdapter that renders each ProjectBase as a list row showing its name and its document and
 * resource names. Each list is sorted and joined with commas, and a section is hidden when its
 * list is empty. The row layout comes from ThemeUtility, based on the default shared preferences,
 * and is chosen only when a new row has to be inflated.
 */
package dorberix.verblibrary.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import dorberix.verblibrary.R;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.utility.ThemeUtility;

public class ProjectListAdapter extends ArrayAdapter<ProjectBase> {

    public ProjectListAdapter(Context context, List<ProjectBase> array) {
        // Resource id 0 is passed because getView always inflates its own layout and never relies
        // on ArrayAdapter's default row creation.
        super(context, 0, array);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout is picked only on inflation, so a recycled row keeps the themed layout it was
        // created with.
        if (convertView == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            convertView = LayoutInflater.from(getContext()).inflate(ThemeUtility.getListViewItemTheme(sharedPreferences), parent, false);
        }
        // Every layout ThemeUtility can return must contain these five ids; otherwise findViewById
        // gives null and the calls below throw NullPointerException.
        TextView tvName = convertView.findViewById(R.id.tvProjectListItemName);
        TextView tvDocumentsTitle = convertView.findViewById(R.id.tvProjectListItemDocumentsTitle);
        TextView tvDocuments = convertView.findViewById(R.id.tvProjectListItemDocuments);
        TextView tvResourcesTitle = convertView.findViewById(R.id.tvProjectListItemResourcesTitle);
        TextView tvResources = convertView.findViewById(R.id.tvProjectListItemResources);
        ProjectBase project = getItem(position);
        // When the item is null, the row is returned unchanged, so a recycled view keeps its
        // earlier text.
        if (project != null) {
            tvName.setText(project.getName());
            // All four views are hidden first because convertView may be recycled from a project
            // that had entries; they are shown again only for non-empty lists.
            tvDocumentsTitle.setVisibility(View.GONE);
            tvDocuments.setVisibility(View.GONE);
            tvResourcesTitle.setVisibility(View.GONE);
            tvResources.setVisibility(View.GONE);
            // Both getters must return non-null lists, since size() is called on them directly.
            List<String> documents = project.getMetaDocuments();
            List<String> resources = project.getMetaResources();
            if (documents.size() > 0) {
                tvDocumentsTitle.setVisibility(View.VISIBLE);
                tvDocuments.setVisibility(View.VISIBLE);
                // Collections.sort reorders the returned list in place. String.compareTo is
                // case-sensitive and orders by UTF-16 code units, so ["b", "a", "A"] becomes "A,
                // a, b".
                Collections.sort(documents, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                });
                tvDocuments.setText(TextUtils.join(", ", documents));
            }
            if (resources.size() > 0) {
                tvResourcesTitle.setVisibility(View.VISIBLE);
                tvResources.setVisibility(View.VISIBLE);
                // Same in-place, case-sensitive sort as for documents, so "Zeta" comes before
                // "alpha".
                Collections.sort(resources, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                });
                tvResources.setText(TextUtils.join(", ", resources));
            }
        }
        return convertView;
    }
}
