/*
 * Holds the three-state activation flag shared by configuration categories, with the checks built
 * on it: null means undefined, while TRUE and FALSE are explicit choices. Most checks take a
 * second configuration whose explicit flag overrides this object's, and they fall back to this
 * object's flag only when the other is null. Subclasses fill the no-op hooks for signal updates,
 * parameter changes and sub-item checks, which the base checks reach only when the category counts
 * as active. The length-limit getters read the OBU that init stores, so init has to run first.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.helper.IOBUCapabilities;
import eu.ralvara.common.helper.OBUHelper;
import eu.ralvara.common.model.OBU;

public class GWProConfigCategoryBase {

    /**
     * Null means not defined, and the checks treat only TRUE as active.
     */
    public Boolean isActivated = null;

    protected OBU mObu = null;

    public boolean requiresSignalUpdates() {
        return false;
    }

    public boolean requiresSignalUpdates( GWProConfigCategoryBase configuration ) {
        // configuration must be non-null. Example: configuration flag null and this TRUE counts as
        // active, but the result is still false unless a subclass makes the no-argument hook
        // return true.
        return ( configuration.isActivated == Boolean.TRUE || ( isActivated == Boolean.TRUE && configuration.isActivated != Boolean.FALSE )) && requiresSignalUpdates();
    }

    public boolean isConfigComplete( GWProConfigCategoryBase configuration ) {

        Boolean activated = ( configuration != null ) ? configuration.isActivated : null;

        // The effective flag is the given one, or this one when the given flag or configuration is
        // null; e.g. given null with this TRUE falls through to the sub-item check with a null
        // argument.
        if( activated == Boolean.FALSE || ( activated == null && isActivated != Boolean.TRUE )) {

            // configuration is not activated or nothing is defined, check is OK!
            return true;

        } else {

            return isConfigCompleteSubItmes( configuration );
        }
    }

    public boolean applyParamChange( String param, String value ) {
        return false;
    }

    public void init( GWProConfigCategoryBase defaultConfig, OBU obu ) {

        // Cleared first so that a null default leaves the category undefined instead of keeping an
        // earlier flag.
        isActivated = null;
        mObu = obu;

        if( defaultConfig != null ) {

            isActivated = defaultConfig.isActivated;
        }
    }

    public void initConfigFromConfig( GWProConfigCategoryBase actualConfig ) {
    }

    public void clearValues() {
        isActivated = null;
    }

    public boolean hasCategoryActiveValueChanged( GWProConfigCategoryBase categoryToCompare ) {

        // checks if a change for "is Activated" occurred
        if(( categoryToCompare != null ) && ( isActivated != null ) && ( categoryToCompare.isActivated != null ) && ( isActivated.booleanValue() != categoryToCompare.isActivated.booleanValue() )) {
            return true;
        }

        // An undefined flag here against a defined one counts as a change, but the reverse, this
        // TRUE against null, returns false.
        if(( categoryToCompare != null ) && ( isActivated == null ) && ( categoryToCompare.isActivated != null ) ) {
            return true;
        }

        return false;
    }

    public boolean isChangeDetected( GWProConfigCategoryBase configuration ) {

        if( configuration != null ) {

            Boolean activated = configuration.isActivated;

            // Sub-items are compared only while this object is TRUE, whatever the given flag is.
            if(   // activation status is changing
                    ( activated != null && isActivated == null ) ||
                            ( activated != null && isActivated != null && ( activated ^ isActivated )) ||

                            // change in subfields?
                            (( isActivated == Boolean.TRUE ) && isChangeDetectedSubItems( configuration ))) {
                return true;
            }
        }
        return false;
    }

    public boolean isChangeDetectedSubItems( GWProConfigCategoryBase configuration ) {
        return false;
    }

    public boolean isConfigCompleteSubItmes( GWProConfigCategoryBase configuration ) {
        return true;
    }

    protected int getMaxLenShortText() {

        // Without an OBU the lookup gets a null type, and when no capabilities are found the limit
        // is 0.
        IOBUCapabilities obuCapabilities = OBUHelper.getCapabilities( mObu != null ? mObu.getType() : null );

        return ( obuCapabilities != null ) ? obuCapabilities.getInstallConfigMaxShortText() : 0;
    }

    protected int getMaxLenLongText() {

        IOBUCapabilities obuCapabilities = OBUHelper.getCapabilities( mObu != null ? mObu.getType() : null );

        return ( obuCapabilities != null ) ? obuCapabilities.getInstallConfigMaxLongText() : 0;
    }

    protected int getMaxLenCommentText() {

        IOBUCapabilities obuCapabilities = OBUHelper.getCapabilities( mObu != null ? mObu.getType() : null );

        return ( obuCapabilities != null ) ? obuCapabilities.getCommentMaxLength() : 0;
    }

    protected int getMaxLenEmailText() {

        IOBUCapabilities obuCapabilities = OBUHelper.getCapabilities( mObu != null ? mObu.getType() : null );

        return ( obuCapabilities != null ) ? obuCapabilities.getEmailMaxLength() : 0;
    }

    protected static String cutString( String value, int cutLen ) {

        // Null passes through; e.g. "abcdef" with 4 gives "abcd", and shorter or equal strings
        // come back unchanged.
        return ( value != null && ( value.length() > cutLen )) ? value.substring( 0, cutLen ) : value;
    }

    public boolean isCategoryEnabled( GWProConfigCategoryBase backupConfig ) {
        // Unlike the other activation checks, a null backup always gives false.
        return (backupConfig != null) && (( backupConfig.isActivated == Boolean.TRUE ) || ( backupConfig.isActivated == null && isActivated == Boolean.TRUE ));
    }

    public OBU.OBUType getObuType() {

        return mObu != null ? mObu.getType() : null;
    }
}
