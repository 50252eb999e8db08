package eu.ralvara.common.model.gwprodiagnostics;

/**
 * Activation and progress of one diagnostics category; subclasses extend the change check and
 * parameter handling.
 */
public class GWProDiagnosticsCategoryBase {

    public Boolean isActivated; // defines if diagnosis should be executed/shown (tri state)
    public int progress; // current progress information
    public int maxProgress; // final progress information

    // concept to init a diagnostics category with corresponding values from config
    //  a subclass item needs to implement (overwrite) ->
    //      void initConfigFromDiagnostics(GWProDiagnosticsCategoryBase diagCat)
    //      boolean isChangeDetectedSubItems(GWProDiagnosticsCategoryBase diagOld)
    //      boolean applyParamChange(String paramId, String valueChanged)

    // copies the values from ahead saved DiagnosticsCategory data
    public void init(GWProDiagnosticsCategoryBase diagOld) {
        // A null source leaves isActivated null but keeps the current progress values.
        this.isActivated = null;
        if(diagOld != null) {
            this.isActivated = diagOld.isActivated;
            this.progress = diagOld.progress;
            this.maxProgress = diagOld.maxProgress;
        }
    }

    // clears the category
    public void clearValues() {
        this.isActivated = null;
        this.progress = 0;
        this.maxProgress = 0;
     }

    // compare the values between config item this object is holding with a given diagnosis item
    public boolean isChangeDetected(GWProDiagnosticsCategoryBase oldDiagItem) {
        // Counts as a change when activation went from set to null or flipped between true and
        // false; null to set does not count. Subclass items are checked only if neither applies,
        // and a null old item always gives false.
        if(oldDiagItem != null) {
            // entry for subclass item to check for specific items
            if ((oldDiagItem.isActivated != null && this.isActivated == null) ||
                    (oldDiagItem.isActivated != null && this.isActivated != null && (oldDiagItem.isActivated ^ this.isActivated)) ||
                    (isChangeDetectedSubItems(oldDiagItem))
            )
                return true;
        }
        return false;
    }

    // standard base sub item diagnosis option change - will be implemented by subclass item
    public boolean applyParamChange(String paramId, String valueChanged) {
        // The base class accepts no parameters.
        return false;
    }

    public void initConfigFromDiagnostics(GWProDiagnosticsCategoryBase diagCat) {}


    // base sub item compare for isChangeDetected - will be implemented by subclass item
    public boolean isChangeDetectedSubItems(GWProDiagnosticsCategoryBase diagOld) {return false; }
}
