/*
 * Carries one int delay, which the field name gives in seconds; for example, new
 * RefreshAssetEvent(5) makes getRefreshDelay return 5.
 */
package eu.ralvara.app.event;

public class RefreshAssetEvent {

    private int refreshInDelaySeconds = 0;

    public RefreshAssetEvent(int delay){
        refreshInDelaySeconds = delay;
    }

    public int getRefreshDelay(){
        return refreshInDelaySeconds;
    }
}
