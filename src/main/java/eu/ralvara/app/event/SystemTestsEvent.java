package eu.ralvara.app.event;

import com.solmetor.app.android.core.test.SystemTestsData;

/**
 * This EventBus event is to pass SystemTests data
 */

public class SystemTestsEvent {

    private SystemTestsData testData = null;

    /**
     * Replaces the null default; the getter returns exactly this reference.
     */
    public SystemTestsEvent( SystemTestsData data ) {
        testData = data;
    }

    public SystemTestsData getTestData() {
        return testData;
    }
}
