/*
 * Lists documents by title in a RecyclerView and opens the chosen one as a PDF in an external
 * viewer. The path suffix given to the constructor decides the icon, the telemetry event sent on
 * click, and where the file is read. Documents shipped with the app are copied on first open from
 * the assets folder of the same name into app-specific external storage; other documents are read
 * from the device's external storage directory. Files are handed to other apps as FileProvider
 * URIs under the package name plus .fileProvider.
 */
package eu.ralvara.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.solmetor.app.android.core.helper.IntentHelper;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.TelemetryUiHelper;
import eu.ralvara.common.model.Document;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mButtonView;
        TextView mTitleView;
        ImageView mImageView;

        public ViewHolder(View view) {
            super(view);
            mButtonView = view.findViewById(R.id.action_button);
            mTitleView = view.findViewById(R.id.doc_title);
            mImageView = view.findViewById(R.id.doc_icon);
        }
    }

    private List<Document> mDocuments;
    private Context mContext;
    /**
     * Relative folder used both as the asset path and as the storage path, and compared against
     * fixed strings to choose the icon and the telemetry event.
     */
    private final String mPathSuffix;
    /**
     * True when documents are bundled as assets and copied out before viewing; showPDFContent
     * unboxes it, so it must not be null.
     */
    private final Boolean mInCludedInApp;

    /**
     * Initialize the dataset of the Adapter
     *
     * @param documents Content of this list will be shown
     */
    public DocumentsAdapter(Context context, List<Document> documents, String path, Boolean inCludedInApp) {
        mDocuments = documents;
        mPathSuffix = path;
        mInCludedInApp = inCludedInApp;
        mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document_menu, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Document doc = mDocuments.get(position);
        // Rows whose document has no title are left as inflated, with no text, click handler or
        // icon set.
        if (holder == null || holder.mTitleView == null || doc.mTitle == null) return;
        holder.mTitleView.setText(doc.mTitle);
        // set the click handler for the button

        holder.mButtonView.setOnClickListener(view -> {
            // The PDF is opened first. The telemetry event follows only for the three folders
            // mapped below, and the cast requires the constructor's context to be an Activity.
            showPDFContent(doc.mTitle, view.getContext());
            String docType = "";
            switch (mPathSuffix) {
                case "install_docs":
                    docType = "doctype_installation_docu";
                    break;
                case "/Documents/idem_calibration":
                    docType = "doctype_calibration_reports";
                    break;
                case "/Documents/idem_installation":
                    docType = "doctype_install_reports";
                    break;
            }
            if(!docType.isEmpty())
                TelemetryUiHelper.sendEvent((Activity) mContext, "docs/" + docType + "/doc");
        });

        // The tour icon is the fallback for any other folder; the installation, calibration and
        // temperature folders share the report icon.
        Drawable tempDrawable = mContext.getResources().getDrawable(R.drawable.ic_drawer_tour);
        if (mPathSuffix.equals("/Documents/idem_installation") || mPathSuffix.equals("/Documents/idem_calibration")) {
            tempDrawable = mContext.getResources().getDrawable(R.drawable.ic_installation_report);
        } else if (mPathSuffix.equals("install_docs")) {
            tempDrawable = mContext.getResources().getDrawable(R.drawable.ic_installation_documentation);
        } else if (mPathSuffix.equals("/Documents/idem_temperature")) {
            tempDrawable = mContext.getResources().getDrawable(R.drawable.ic_installation_report);
        }
        holder.mImageView.setImageDrawable(tempDrawable);
    }

    @Override
    public int getItemCount() {
        return mDocuments.size();
    }

    private void showPDFContent(String fileName, Context context) {
        File f = null;
        if (mInCludedInApp) {
            // When the copy in app storage is missing, the folder is created and the asset copied
            // in; if the file still does not exist afterwards, the method returns without opening
            // anything.
            f = FileAccessHelper.getExternalFile(Application.getInstance(), null, mPathSuffix + "/" + fileName);
            if (!f.exists()) {
                FileAccessHelper.getExternalFile(Application.getInstance(), null, mPathSuffix).mkdirs();
                copyAsset(context, fileName);
                if (!f.exists()) return;
            }
        } else {
            f = FileAccessHelper.getFile(FileAccessHelper.getExternalStorageDirectory(), mPathSuffix + "/" + fileName);
        }

        // getUriForFile throws when the file lies outside the paths configured for this provider.
        Uri file_uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", f);
        boolean result = IntentHelper.startContentShareActivity(context, Intent.ACTION_VIEW, file_uri, "application/pdf");
        if (!result) {
            Toast.makeText(context, context.getResources().getString(R.string.hint_install_pdf_viewer), Toast.LENGTH_LONG).show();
        }
    }

    private void copyAsset(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        // An empty file name copies nothing.
        if (!StringUtils.isEmpty(fileName)) {
            File target = null;
            try {
                in = assetManager.open(mPathSuffix + "/" + fileName);
                // The target is the same relative path under the app's external files directory.
                // Each stream is set to null after closing, so the finally block does not close it
                // a second time.
                target = new File(mContext.getExternalFilesDir(null), mPathSuffix + "/" + fileName).getAbsoluteFile();
                out = new FileOutputStream(target);
                copyFile(in, out);
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch (Exception e) {
                closeQuietly(out);
                out = null;
                if (target != null) target.delete();
                Log.e("tag", e.getMessage());
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }

        }
    }

    /**
     * Closes a stream while ignoring null and any IOException, for cleanup paths where a second
     * error must not mask the first.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the bytes read in each pass so the
     * last short chunk is not padded.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Builds a URI for the named file under a fixed folder of the external storage root and passes
     * it to IntentHelper with ACTION_SEND as a PDF; the file's existence is not checked first.
     */
    public void shareAssetFile(Context context, String fileName) {
        File root = Environment.getExternalStorageDirectory();
        File privateRootDir = new File(root.getAbsolutePath() + "/X/Y/Z/", fileName);

        Uri as_uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", privateRootDir);
        IntentHelper.startAssetFileShareActivity(context, Intent.ACTION_SEND, as_uri, "application/pdf", "Share Asset");
    }

}
