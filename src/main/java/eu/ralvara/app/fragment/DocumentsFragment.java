/*
 * Shows one kind of stored document list, chosen by a doc-type string in the fragment arguments.
 * newInstance stores the type. onCreateView maps it to a path suffix, a boolean flag, a title
 * string and an empty-state string, and lets DocumentsHelper build the whole view. onResume sets
 * the action bar title from the same type. The two mappings are kept apart, so adding a type means
 * editing both the if-chain and the switch.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.DocumentsHelper;

public class DocumentsFragment extends Fragment {

    /**
     * Accepted doc-type values; onCreateView and getTitleStringFromDocType both compare against
     * these exact strings.
     */
    public static final String DOCTYPE_DOCUMENT = "doctype_document";
    public static final String DOCTYPE_TEMPERATURE = "doctype_temp";
    public static final String DOCTYPE_INSTALLATION_DOCU ="doctype_installation_docu";
    public static final String DOCTYPE_INSTALL_REPORT = "doctype_install_reports";
    public static final String DOCTYPE_CALIBRATION_REPORT = "doctype_calibration_reports";
    public static final String DOCTYPE_TEMPLOGS_CFC = "doctype_temp_cfc";

    public static final String FRAGMENT_TAG_DOCUMENT = "document";
    public static final String FRAGMENT_TAG_TEMP = "templog";
    public static final String FRAGMENT_TAG_TEMP_CFC = "templog_cfc";
    public static final String FRAGMENT_TAG_INSTALL_REPORT =  "install_reports";
    public static final String FRAGMENT_TAG_CALIBRATION_REPORT = "calibration_reports";
    public static final String FRAGMENT_TAG_INSTALLATION_DOCU = "installation_docu";

    /**
     * Path suffixes handed to DocumentsHelper.createDocumentView. The installation-docs suffix has
     * no leading slash, and it is the only one passed with the boolean flag set to true.
     */
    private static final String PATH_SUFFIX_DOCS = "/Cargofleet/Documents";
    private static final String PATH_SUFFIX_TEMP = "/Documents/Temperaturberichte";
    private static final String PATH_SUFFIX_INSTALL_REPORT = "/Documents/idem_installation";
    private static final String PATH_SUFFIX_TEMPLOG_CFC = "/Documents/idem_temperature";
    private static final String PATH_SUFFIX_CALIBRATION = "/Documents/idem_calibration";
    private static final String PATH_SUFFIX_INSTALLATION_DOCU = "install_docs";
    private static final String ARG_DOC_TYPE = "doc_type";
    /**
     * Per-instance type, read from the fragment arguments set by newInstance.
     */
    private String mDocType;

    /**
     * The type is kept in the arguments so it is still there when the framework recreates the
     * fragment.
     */
    public static DocumentsFragment newInstance(String docType) {
        DocumentsFragment fragment = new DocumentsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DOC_TYPE, docType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mDocType is only set here, so onResume relies on onCreateView having run first. The
        // arguments must come from newInstance; a null type throws NullPointerException on equals.
        mDocType = getArguments().getString(ARG_DOC_TYPE);
        if (mDocType.equals(DOCTYPE_TEMPERATURE)) {
            return DocumentsHelper.createDocumentView(getContext(), inflater, container, PATH_SUFFIX_TEMP, false, R.string.temp_log_temperature_report, R.string.docs_not_available);
        } else if (mDocType.equals(DOCTYPE_DOCUMENT)) {
            return DocumentsHelper.createDocumentView(getContext(), inflater, container, PATH_SUFFIX_DOCS, false, R.string.nav_drawer_item_documents, R.string.docs_not_available);
        } else if (mDocType.equals(DOCTYPE_INSTALL_REPORT)){
            return DocumentsHelper.createDocumentView(getContext(), inflater, container, PATH_SUFFIX_INSTALL_REPORT, false, R.string.gw_pro_diagnostics_reports, R.string.reports_not_available);
        } else if (mDocType.equals(DOCTYPE_CALIBRATION_REPORT)) {
            return DocumentsHelper.createDocumentView(getContext(), inflater, container, PATH_SUFFIX_CALIBRATION, false, R.string.gw_pro_calibration_reports, R.string.docs_not_available);
        } else if (mDocType.equals(DOCTYPE_INSTALLATION_DOCU)) {
            return DocumentsHelper.createDocumentView(getContext(), inflater, container, PATH_SUFFIX_INSTALLATION_DOCU, true, R.string.gw_pro_label_manuals, R.string.docs_not_available);
        } else if (mDocType.equals(DOCTYPE_TEMPLOGS_CFC)) {
            return DocumentsHelper.createDocumentView(getContext(), inflater, container, PATH_SUFFIX_TEMPLOG_CFC, false, R.string.temp_log_temperature_report, R.string.docs_not_available);
        } else {
            // An unknown type yields no view, so the fragment shows nothing; onResume then falls
            // back to the documents title.
            return null;
        }
    }


    @Override
    public void onResume() {
        Common.updateActionbarTitle(getActivity(), getTitleStringFromDocType(mDocType), true);
        super.onResume();
    }

    /**
     * Temperature reports and CFC temperature logs share one title, and unknown types fall back to
     * the documents title. A null docType throws NullPointerException in the string switch.
     */
    private static int getTitleStringFromDocType(String docType) {
        switch (docType){
            case DOCTYPE_DOCUMENT:
                return R.string.nav_drawer_item_documents;
            case DOCTYPE_TEMPERATURE:
            case DOCTYPE_TEMPLOGS_CFC:
                return R.string.temp_log_temperature_report;
            case DOCTYPE_INSTALL_REPORT:
                return R.string.gw_pro_diagnostics_reports;
            case DOCTYPE_CALIBRATION_REPORT:
                return R.string.gw_pro_calibration_reports;

            case DOCTYPE_INSTALLATION_DOCU:
                return R.string.gw_pro_label_manuals;
            default:
                return R.string.nav_drawer_item_documents;
        }
    }
}
