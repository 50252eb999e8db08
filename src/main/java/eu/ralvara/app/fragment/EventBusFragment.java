package eu.ralvara.app.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.greenrobot.event.EventBus;

/**
 * Base of the screens that receive EventBus events through their onEventMainThread methods. The
 * fragment is registered from onCreate to onDestroy, so it also receives events while it waits on
 * the back stack without a view.
 */
public class EventBusFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
