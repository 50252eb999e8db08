/*
 * Shows the fixed success layout once activation has been accepted; it holds no state or logic.
 */
package com.solmetor.app.proxy.standalone.activation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solmetor.app.proxy.standalone.R;

/**
 * Replaces the activation screen once the server has accepted the code.
 */
public class ActivationSuccessFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        return inflater.inflate(R.layout.fragment_activation_success, container, false);
    }
}
