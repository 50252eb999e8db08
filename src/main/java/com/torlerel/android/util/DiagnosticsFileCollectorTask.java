/*
 * Builds the diagnostics archive on a background thread and then reports the outcome in a dialog
 * on the UI thread. execute needs four arguments in this order: a Context, the string resource id
 * for success, the id for failure, and the progress Dialog. doInBackground stores them in fields
 * that onPostExecute reads.
 */
package com.torlerel.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

public class DiagnosticsFileCollectorTask extends AsyncTask<Object, Void, String> {

    private Context mContext;
    private int dialog_diagnostics_report_ready;
    private int dialog_diagnostics_report_error;
    private Dialog mProgressDialog;

    @Override
    protected String doInBackground(Object... params) {
        // A different argument order or type throws ClassCastException here.
        mContext = (Context) params[0];
        dialog_diagnostics_report_ready = (Integer) params[1];
        dialog_diagnostics_report_error = (Integer) params[2];
        mProgressDialog = (Dialog) params[3];

        return DiagnosticsFileCollector.buildDiagnosticsReportArchive(mContext);
    }

    /**
     * Predominantly used to display dialogs.
     */
    @Override
    protected void onPostExecute(String zipFileName) {

        String msg;
        if (zipFileName != null) {
            // A null file name means the archive could not be created or closed.
            msg = mContext.getResources().getString(dialog_diagnostics_report_ready) + "\n" + zipFileName;
        } else {
            msg = mContext.getResources().getString(dialog_diagnostics_report_error);
        }

        // Show dialog with the file name of the ZIP file.
        mProgressDialog.hide();

        new AlertDialog.Builder(mContext).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
    }
}
