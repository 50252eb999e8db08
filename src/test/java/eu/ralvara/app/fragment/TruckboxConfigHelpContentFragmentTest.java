package eu.ralvara.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;

/** Each truck-box help topic of the workshop menu lists its document from the assets. */
@RunWith(RobolectricTestRunner.class)
public class TruckboxConfigHelpContentFragmentTest {

    @Test
    public void everyHelpTopicListsItsDocument() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String topic : new String[] {"Temp", "D8", "TCO_DL", "FMS", "Digin1_2", "Digin3_4"}) {
            main.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance(topic), topic).commit();
            shadowOf(Looper.getMainLooper()).idle();
            View view = main.getSupportFragmentManager().findFragmentByTag(topic).getView();
            assertEquals(topic, 1, ((RecyclerView) view.findViewById(R.id.documents)).getAdapter().getItemCount());
            assertEquals(topic, View.GONE, view.findViewById(R.id.doc_error).getVisibility());
        }
    }
}
