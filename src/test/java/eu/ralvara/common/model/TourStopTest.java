/*
 * Checks TourStop's final-state rule for every State value. It also checks that a dummy tour with
 * a modified first stop survives Java serialization. Before writing, the first stop gets a paused
 * state, an additional NavDest and a Consignment holding the tour's shipments. These are read back
 * together with the problem checklist the dummy provides.
 */
package eu.ralvara.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class TourStopTest {

    @Test
    public void onlyCompletedErrorsRejectedAndDeletedStopsAreFinal() {
        TourStop stop = new TourStop();
        // Each State is checked, so any value other than the four listed below is expected to be
        // non-final.
        for (TourStop.State s : TourStop.State.values()) {
            stop.setState(s);
            boolean expected = s == TourStop.State.COMPLETED || s == TourStop.State.ERRORS
                    || s == TourStop.State.REJECTED || s == TourStop.State.DELETED;
            assertEquals(s.name(), expected, stop.isInFinalState());
        }
    }

    @Test
    public void dummyTourSurvivesSerializationWithItsStops() throws Exception {
        Tour tour = Tour.createDummy2("1000");
        TourStop first = tour.getStops().get(0);
        // PAUSED is chosen as a non-final state, which the copy must keep.
        first.setState(TourStop.State.PAUSED);
        first.setAdditionalNavDest(new NavDest("Disposer", "Muster AG", "Weg 1", "Ort", "DE", "12345", null, null, null));
        Consignment c = new Consignment("c1", "Sendung");
        c.setShipments(tour.getShipments());
        first.setConsignments(new ArrayList<>(Collections.singletonList(c)));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(tour);
        Tour copy = (Tour) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(4, copy.getStops().size());
        TourStop stop = copy.getStops().get(0);
        assertEquals("Beispielwerk AG", stop.getName());
        assertEquals(TourStop.State.PAUSED, stop.getState());
        assertFalse(stop.isInFinalState());
        assertEquals("Muster AG", stop.getAdditionalNavDest().getName());
        // Five shipments: the consignment holds the whole shipment list that createDummy2 gave the
        // tour.
        assertEquals(5, stop.getConsignments().get(0).getShipments().size());
        // the first stop is created without coordinates, the second with them
        assertEquals(null, stop.getLat());
        // A delta of 0 demands the exact double back, which serialization of the coordinate keeps.
        assertEquals(48.04387d, copy.getStops().get(1).getLat(), 0);
        ChecklistItem problem = stop.getProblemChecklist().get(0);
        assertEquals(ChecklistItem.ValueType.DROPDOWN, problem.getValueType());
        assertTrue(problem.isCompulsory());
    }
}
