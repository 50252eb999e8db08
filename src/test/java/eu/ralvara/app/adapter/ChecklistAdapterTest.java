/*
 * Checks that binding a signature row a second time does not start another Picasso instance. It
 * counts instances by their dispatcher threads after the first bind and again after the rebind.
 */
package eu.ralvara.app.adapter;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ralvara.common.model.ChecklistItem;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChecklistAdapterTest {

    /**
     * Counts live threads named Picasso-Dispatcher. The test compares against the count after the
     * first bind, so threads left behind by other tests do not change the outcome.
     */
    private static long picassoInstances() {
        // each Picasso starts one dispatcher thread
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void signatureRowBoundAgainBuildsNoFurtherPicasso() {
        ChecklistItem item = ChecklistItem.createDummy("s", 1, "Signature", ChecklistItem.ValueType.SIGNATURE, "file:///signature.png", false);
        ChecklistAdapter adapter = new ChecklistAdapter(null, Arrays.asList(item), true, null, null, false);
        // The view type comes from the adapter itself, so the holder matches what binding position
        // 0 expects.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        long afterFirstBind = picassoInstances();

        adapter.bindViewHolder(row, 0);

        assertEquals(afterFirstBind, picassoInstances());
    }
}
