/*
 * Lists the entries of one document folder, either inside the app's assets or under external
 * storage, and shows them in a RecyclerView inflated from the document menu layout.
 * createDocumentView gets the names from createDocumentList and hands them to DocumentsAdapter
 * with the folder path and source flag. When no documents are found, it shows the error text
 * instead.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.adapter.DocumentsAdapter;
import eu.ralvara.common.model.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class DocumentsHelper {
    /**
     * label and error are string resource ids, and 0 leaves the layout's own text in place. The
     * adapter and layout manager are attached only when at least one document is found.
     */
    public static View createDocumentView(Context context, LayoutInflater inflater, ViewGroup container, String folderPath, Boolean isInAssets, int label, int error) {
        View fragmentView = inflater.inflate(R.layout.fragment_document_menu, container, false);

        RecyclerView docs = fragmentView.findViewById(R.id.documents);
        RecyclerView.Adapter docsViewAdapter;
        RecyclerView.LayoutManager docsViewLayoutManager;

        ArrayList<Document> docsList;

        TextView txtViewError = fragmentView.findViewById(R.id.doc_error);
        TextView txtViewDocList = fragmentView.findViewById(R.id.doc_list_label);

        if (txtViewDocList != null && label != 0) {
            txtViewDocList.setText(label);
        }

        docsList = createDocumentList(context, folderPath, isInAssets);

        if (!docsList.isEmpty()) {
            docsViewAdapter = new DocumentsAdapter(context, docsList, folderPath, isInAssets);
            docs.setAdapter(docsViewAdapter);

            docsViewLayoutManager = new LinearLayoutManager(context);
            docs.setLayoutManager(docsViewLayoutManager);

            if (txtViewError != null) {
                txtViewError.setVisibility(View.GONE);
            }
        } else {
            if (txtViewError != null) {
                if (error != 0) {
                    txtViewError.setText(error);
                }
                txtViewError.setVisibility(View.VISIBLE);
            }
        }

        return fragmentView;
    }

    /**
     * Returns entry names only. An IOException while listing assets is printed and yields whatever
     * was collected so far. A missing or unreadable external folder yields an empty list.
     */
    public static ArrayList<Document> createDocumentList(Context context, String root, Boolean isInAssets) {
        ArrayList<Document> list = new ArrayList<>();

        boolean isDocumentFoldersSortingEnabled = true;

        if (isInAssets) {
            AssetManager am = context.getAssets();

            try {
                String[] items = am.list(root);

                if (isDocumentFoldersSortingEnabled && items != null && items.length > 1) {
                    // Asset names are sorted in String order, which is case-sensitive, so "Z.pdf"
                    // comes before "a.pdf".
                    Arrays.sort(items);
                }

                for (String item : items) {
                    Document doc = new Document(item);
                    list.add(doc);
                }
            } catch (
                    IOException e) {
                e.printStackTrace();
            }
        } else {
            // The folder path is resolved relative to the external storage root, not the app's
            // private directory.
            File target = new File(Environment.getExternalStorageDirectory(), root);
            File[] contents = target.listFiles();

            if (isDocumentFoldersSortingEnabled && contents != null && contents.length > 1) {
                // newest files first
                Arrays.sort(contents, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        // Example: f1 changed at 200 and f2 at 100 gives -1, putting f1 first;
                        // equal times give 0 and keep their relative order.
                        return (f2.lastModified() < f1.lastModified()) ? -1 : ((f2.lastModified() == f1.lastModified()) ? 0 : 1);
                    }
                });
            }

            if (contents != null) {
                for (File file : contents) {
                    Document doc = new Document(file.getName());
                    list.add(doc);
                }
            }
        }

        return list;
    }
}
