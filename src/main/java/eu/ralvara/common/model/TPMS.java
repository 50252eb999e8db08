/*
 * Snapshot for one asset: update timestamp, overall and system states, supplier type, update
 * interval, a list of Tire objects, an airsave state and the set and limit pressures held in
 * TpmsSetPressures. The setters store the passed objects and lists by reference, and createDummy
 * assembles a complete test snapshot.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class TPMS implements java.io.Serializable
{
	private static final long serialVersionUID = Constants.serialVersionUID;

	private String assetName;
	private Date timestamp;		// The latest update from the vehicle
	private boolean dataFailure; // If something was wrong in our data/mapping
	/**
	 * Starts at 1, while tpmsState starts at 0; both are plain int codes.
	 */
	private int signal_state = 1;

	private int tpmsState = 0;		// Global tpms state of this system
	private String  tpmsType = null; // Type depends on supplier

	/**
	 * Boxed, so it is null until set; the dummy uses 5.
	 */
	private Integer updateInterval;

  private boolean mShowDetailedTimestamp = false;

	/**
	 * Null until setTires is called; the list reference is shared with whoever passed it.
	 */
	private ArrayList<Tire> tires;
	
	private AirsaveState mAirsaveState;
	
	private TpmsSetPressures mSetPressures = null;

	/**
	 * Builds six Tire dummies in three pairs and sets the current timestamp, interval 5, state 0,
	 * type "dummy" and set pressures. Asset name, airsave state and dataFailure stay unset.
	 */
	public static TPMS createDummy( )
	{
		ArrayList<Tire> tireList = new ArrayList<Tire>( );

        // Create a dummy, for testing, with useful data
        tireList.add( Tire.createDummy(0, 1, 20.8, 6.3, 1 ) );
        tireList.add( Tire.createDummy(0, 4, 21.3, 6.1, 1 ) );

        tireList.add( Tire.createDummy(1, 1, 24.1, 9.7, 1 ) );
        tireList.add( Tire.createDummy(1, 4, 20.2, 9.4, 1 ) );

        tireList.add( Tire.createDummy(2, 1, 20.7, 10.5, 1 ) );
        tireList.add( Tire.createDummy(2, 4, 21.5, 9.9, 1 ) );

        TPMS tpms = new TPMS( );
        tpms.setTimestamp( new Date( ) );
        tpms.setTires( tireList );
        tpms.setUpdateInterval( 5 );

        tpms.setTpmsState( 0 );
        tpms.setTpmsType( "dummy" );

		TpmsSetPressures setPressures = new TpmsSetPressures( );
		// The argument order is set, warning low, warning high, alert low and alert high, giving a
		// 9.0 set pressure with warnings at 8 and 10 and alerts at 6 and 12.
		setPressures.setValues(9.0d, 8d, 10d, 6d, 12d);

		tpms.setSetPressures(setPressures);

		tpms.setShowDetailedTimestamp( false );

		return( tpms );
	}

	/**
	 * A null asset name comes back as an empty string, so this getter never returns null.
	 */
	public String getAssetName() { return( assetName != null ? assetName : ""); }
	public void setAssetName( String assetName ) 	{ this.assetName = assetName; }

	public Date getTimestamp() { return( timestamp ); }
	public void setTimestamp( Date timestamp ) 		{ this.timestamp = timestamp; }

    // This is our overall state
	public int getSignalState() { return( signal_state ); }
	public void setSignalState( int signal_state )	{ this.signal_state = signal_state; 	}

	public int getTpmsState() 						{ return( tpmsState ); }
	/**
	 * Null maps to 0, matching the field default.
	 */
	public void setTpmsState( Integer tpmsState ) 	{ this.tpmsState = (tpmsState != null ? tpmsState.intValue() : 0 ); }

	public String getTpmsType() 				{ return( tpmsType ); }
	public void setTpmsType( String tpmsType ) 	{ this.tpmsType = tpmsType; }

	public Integer getUpdateInterval() 				{ return( updateInterval ); }
	public void setUpdateInterval( Integer updateInterval ) 	{ this.updateInterval = updateInterval; }

	public ArrayList<Tire> getTires() 							{ return( tires); }
	public void setTires( ArrayList<Tire> tires ) 		{ this.tires = tires; }

	public TpmsSetPressures getSetPressures() { return( mSetPressures ); }
	public void setSetPressures( TpmsSetPressures setPresures ) { this.mSetPressures = setPresures; }
	
	public boolean getDataFailure() 			{ return( dataFailure ); }
	/**
	 * The Boolean is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setDataFailure( Boolean dataFailure ) { this.dataFailure = dataFailure; }

  public boolean getShowDetailedTimestamp() { return( mShowDetailedTimestamp ); }
  public void setShowDetailedTimestamp( boolean showDetailedTimestamp ) { this.mShowDetailedTimestamp = showDetailedTimestamp; }
	
	public AirsaveState getAirsaveState() { return( mAirsaveState ); }
	public void setAirsaveState( AirsaveState airsaveState ) { this.mAirsaveState = airsaveState; }

	/**
	 * All five pressures are null until setValues replaces them together. They are stored as
	 * given, with no check that the low values lie under the high ones.
	 */
	public static class TpmsSetPressures implements Serializable
	{
		private Double mSetPressure = null;
		private Double mSetPressureWarningLow = null;
		private Double mSetPressureWarningHigh = null;
		private Double mSetPressureAlertLow = null;
		private Double mSetPressureAlertHigh = null;

		public void setValues( Double setPressure, Double warningLow, Double warningHigh, Double alertLow, Double alertHigh )
		{
			mSetPressure = setPressure;
			
			mSetPressureWarningLow = warningLow;
			mSetPressureWarningHigh = warningHigh;
			
			mSetPressureAlertLow = alertLow;
			mSetPressureAlertHigh = alertHigh;
		}
		
		public Double getSetPressure( ){ return( mSetPressure ); }
		
		public Double getSetPressureWarningLow( ){ return( mSetPressureWarningLow ); }
		public Double getSetPressureWarningHigh( ){ return( mSetPressureWarningHigh ); }
		
		public Double getSetPressureAlertLow( ){ return( mSetPressureAlertLow ); }
		public Double getSetPressureAlertHigh( ){ return( mSetPressureAlertHigh ); }
	}
}
