/*
 * Shows a signature pad in a dialog stretched to the full display size. onCreateView sizes the
 * dialog window to the display's pixel width and height, then inflates the layout and exposes the
 * SignatureView publicly for the host.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.widget.SignatureView;

public class SignatureTemperatureFragment extends DialogFragment {

    public SignatureView mSignatureView;

    public SignatureTemperatureFragment() {}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get screen dimensions
        int mWidth = getResources().getDisplayMetrics().widthPixels;
        // getDialog() is dereferenced next, so this fragment must be shown as a dialog, not
        // embedded as a plain fragment.
        int mHeight = getResources().getDisplayMetrics().heightPixels;

        getDialog().getWindow().setLayout(mWidth, mHeight);

        View v = inflater.inflate(R.layout.dialog_signature, container, false);
        mSignatureView = (SignatureView) v.findViewById(R.id.signature);

        return v;
    }
}
