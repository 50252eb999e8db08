package eu.ralvara.app.viewmodel;

import static org.junit.Assert.assertEquals;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.StopShipmentsAdapter;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeclercShipmentsViewModelTest {

    @Test
    public void spinnerIndexOfEachStatusCodeIsItsPositionForPickupAndDelivery() {
        Application app = Application.getInstance();
        for (String stopType : new String[]{app.getString(R.string.job_collect), "delivery"}) {
            TourStop stop = new TourStop();
            stop.setStopType(stopType);
            stop.setShipments(new ArrayList<>());
            LeclercShipmentsViewModel viewModel = new LeclercShipmentsViewModel(stop, app, (id, status) -> { });
            int[] codes = ((StopShipmentsAdapter) viewModel.getAdapter()).getStatusCodes();
            for (int i = 0; i < codes.length; i++) {
                assertEquals(i, LeclercShipmentsViewModel.getLeclercStateSpinnerIndexFromStatus(codes[i]));
            }
        }
        assertEquals(0, LeclercShipmentsViewModel.getLeclercStateSpinnerIndexFromStatus(999));
    }
}
