/*
 * Holds a result string and an identifier in public, mutable fields.
 */
package eu.ralvara.app.event;

public class TempChartEvent {

    public String mResult;
    public String mIdentifier;

    public TempChartEvent(String result, String identifier){
        mResult = result;
        mIdentifier = identifier;
    }
}
