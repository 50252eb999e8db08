/*
 * Contract for moving focus to a view, chosen by kind and position, and reading its scroll offset.
 */
package eu.ralvara.common.model.templog;

public interface TempLogFocusReqHandler {
    public enum TempLogViews{
        INTERVAL,
        STATE,
        FILTERS,
        RESULT,
        PDF
    }

    void requestFocus(TempLogViews view, int position);
    int getScrollOffset(TempLogViews view, int position);
}
