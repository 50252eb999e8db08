/*
 * Holds the diagnostics-report data for one vehicle unit: a category state, texts entered by the
 * user, a signature file name, photo file names in fixed slots, and the signals last read from the
 * unit, on top of the install configuration it inherits. The UI sends changes through
 * applyDiagnosticsUiChange, which routes each field to its setter, and text setters cut their
 * input to the inherited length limits. init copies another instance (or resets everything for
 * null), getCopy builds on it, and clearValues wipes the fields for the complete-diagnostics
 * group. Photo file names are placed by the name part after "EIPL_", which
 * getEIPLArrayListPosition maps to a list index.
 */
package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.InstallConfig;

import java.util.ArrayList;
import java.util.Date;

public class ReportDataDiagnostics extends InstallConfig {

	/**
	 * Lists the 21 fixed photo slots in list order; getEIPLArrayListPosition returns the same
	 * positions (TEMP_1_CLOSE 0 through ADDITIONAL_IMAGES 20) from text prefixes, not from this
	 * enum.
	 */
	public static enum eiplIndex {
        TEMP_1_CLOSE, TEMP_1_TOTAL, TEMP_2_CLOSE, TEMP_2_TOTAL, TEMP_3_CLOSE, TEMP_3_TOTAL, TEMP_4_CLOSE, TEMP_4_TOTAL,
        TEMP_5_CLOSE, TEMP_5_TOTAL, TEMP_6_CLOSE, TEMP_6_TOTAL, TEMP_7_CLOSE, TEMP_7_TOTAL, TEMP_8_CLOSE, TEMP_8_TOTAL,
        NAME_PLATE, VIN, TEMP_REC_ORIENTATION, TEMP_VALUES_TCC, ADDITIONAL_IMAGES,
    }

	/**
	 * Signal names picked out of the unit's signals by updateSignalsFromObu.
	 */
	public static String[] signalNames = new String[] {"wwan_IMEI"};

	private GWProDiagnosticsCategories.CategoryState state; 
	private String comment;
	private String manufacturer;
	private String company;
	private String user;
	private String newEmail;
	private String signatureImageFileName;
	/**
	 * Set to false when a non-empty signature file name is stored, and by both reset paths.
	 */
	private Boolean bValuesChanged;

    /**
     * Starts empty. init(null, ...) and clearValues create the 21 slots, and storing a photo adds
     * the slots missing up to its own.
     */
    private ArrayList<String> eiplImageFilenames = new ArrayList<String>();

    private boolean mEiplPhotosEnabled = false;

	private ArrayList<OBUSignal> signals2Display = null;
	private Date signalTimestamp = null; 


	public void setSignalTimestamp(Date signalTimestamp) {
		this.signalTimestamp = signalTimestamp;
	}
	
	public Date getSignalTimestamp() {
		return signalTimestamp;
	}
	
	public void setState(GWProDiagnosticsCategories.CategoryState iState) {
		this.state = iState;
	}
	
	public GWProDiagnosticsCategories.CategoryState getState() {
		return state;
	}

	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = cutString(comment, getMaxLenLongText());
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = cutString(manufacturer, getMaxLenShortText());
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = cutString(user, getMaxLenShortText());
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setCompany(String company) {
		this.company = cutString(company, getMaxLenShortText());
	}

	public String getCompany() {
		return company;
	}
	
	public ArrayList<OBUSignal> getCategorySignals() {
		return signals2Display;
	}

	public void setCategorySignals(ArrayList<OBUSignal> signals2Display) {
		this.signals2Display = signals2Display;
	}

	public void setConfigFromObuConfig(InstallConfig oConfig, OBU mObu) {
		if (oConfig != null && (state == null || this.state == GWProDiagnosticsCategories.CategoryState.TODO)) {
			
			// extract data itself
			// manufacturer, company, user keep old value
			super.init(oConfig, mObu);
			
			// set init value as it depends on activation state
			this.state = GWProDiagnosticsCategories.getInitState(this.state, isActivated);
			
			if (this.user == null && getName() != null) {
				// Goes through setUser so the name is cut to the short-text limit.
				this.setUser(getName());
			}
		} // if there is a config
	}
	
	public void setValuesChanged(Boolean bChanged) {
		this.bValuesChanged = bChanged;
	}
	public Boolean getbValuesChanged() {
		return this.bValuesChanged;
	}
	
	/**
	 * Copies the signal and photo lists through the copy helpers rather than sharing them. With
	 * null, it resets every field, but the photo list is not replaced: 21 empty slots are appended
	 * to whatever it already holds, so a fresh object ends up with exactly 21.
	 */
	public void init(ReportDataDiagnostics oConfigIn, OBU mObu) {
		
		// init the fields of the parent class
		super.init(oConfigIn, mObu);

		if (oConfigIn != null) {
			this.state 					= oConfigIn.getState();
			this.comment 				= oConfigIn.getComment();
			this.manufacturer 			= oConfigIn.getManufacturer();
			this.company 				= oConfigIn.getCompany();
			this.user 					= oConfigIn.getUser();
			this.signatureImageFileName = oConfigIn.getSignatureImageFileName();
			this.signals2Display 		= GWProDiagnosticsCategories.copySignalsList(oConfigIn.getCategorySignals());
			this.signalTimestamp		= oConfigIn.getSignalTimestamp();
            this.eiplImageFilenames  = GWProDiagnosticsCategories.copyImageList(oConfigIn.getEiplImageFilenames());
            this.mEiplPhotosEnabled  = oConfigIn.isEiplPhotosEnabled();
            this.bValuesChanged	 		= oConfigIn.getbValuesChanged();
            this.newEmail               = oConfigIn.getNewEmail();

		} else { // no object provided - create empty container
			this.state 					= null;
			this.comment 				= null;
			this.signals2Display 		= null;
			this.company 				= null;
			this.manufacturer 			= null;
			this.user 					= null;
			this.signatureImageFileName = null;
			this.signalTimestamp		= null;
            getEIPLImagesArrayList();
            this.mEiplPhotosEnabled = false;
            this.bValuesChanged		 	= false;
            this.newEmail               = null;
		}
	}

    public boolean isEiplPhotosEnabled() {return this.mEiplPhotosEnabled;}

    /**
     * Appends 21 null entries, one per eiplIndex value, so each slot from 0 to 20 can be set with
     * set() without an index error.
     */
    private void getEIPLImagesArrayList(){
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
        this.eiplImageFilenames.add(null);
    }

    /**
     * Opens one more slot past the current end; an ADDITIONAL_IMAGES__n name can also grow the
     * list by itself in setEIPLImageFileName.
     */
    private void addAnotherEIPLImageListElement(){
        this.eiplImageFilenames.add(null);
    }

		
	/**
	 * Acts only for a null or empty group or the complete-diagnostics group; any other group
	 * leaves everything unchanged. For the complete group the parent is cleared for the install
	 * group, otherwise with null. Unlike init(null), the photo list is replaced before the 21
	 * slots are added, so it always ends with exactly 21.
	 */
	public void clearValues(String sGroup) {
		
		if (sGroup == null || sGroup.length() == 0 || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_COMPLETE_DIAGNOSTICS.toString().equals(sGroup)) {
			super.clearValues(GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_COMPLETE_DIAGNOSTICS.toString().equals(sGroup) ? GWProConfigCategories.UserInputFields.GROUP_INSTALL.toString() : null);
			this.state 					= null;
			this.comment 				= null;
			this.signals2Display 		= null;
			this.company 				= null;
			this.manufacturer 			= null;
			this.user 					= null;
			this.signatureImageFileName = null;
			this.signalTimestamp		= null;
            this.mEiplPhotosEnabled     = false;
            this.bValuesChanged	 		= false;
            this.newEmail               = null;
            this.eiplImageFilenames     = new ArrayList<String>();
            getEIPLImagesArrayList();
		}
		
	  }
	
	/**
	 * The copy shares the unit reference but gets its own signal and photo lists through init.
	 */
	public ReportDataDiagnostics getCopy() {
		ReportDataDiagnostics oOne = new ReportDataDiagnostics();
		oOne.init(this, this.mObu);
		return oOne;
	}
	

	/**
	 * Returns true when the field was one this class handles and the value was stored. For STATUS,
	 * a value that is not a CategoryState constant name (or null) throws in valueOf, is swallowed,
	 * and returns false with the state unchanged. Fields not listed fall to default and return
	 * false.
	 */
	public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields userInputfield, String mValue) {
		boolean wasSet = false;
		if (userInputfield != null) {
			switch (userInputfield) {
				case COMMENT:
					this.setComment(mValue);
					wasSet = true;
					break;
				
				case MANUFACTURER:
					this.setManufacturer(mValue);
					wasSet = true;
					break;
					
				case COMPANY:
					this.setCompany(mValue);
					wasSet = true;
					break;
					
				case USER:
					this.setUser(mValue);
					wasSet = true;
					break;

				case EMAIL:
					this.setNewEmail(mValue);
					wasSet = true;
					break;
					
				case STATUS:
					try {
						this.setState(GWProDiagnosticsCategories.CategoryState.valueOf(mValue));
						wasSet = true;
					}
					catch(Exception e) {
					}
					break;
					
				case FILENAME_SIGNATURE:
					this.setSignatureImageFileName(mValue);
					wasSet = true;
					break;

                // The value must be a file name containing "EIPL_"; see setEIPLImageFileName.
                case EIPL_IMAGE:
                    this.setEIPLImageFileName(mValue);
                    wasSet = true;
                    break;

                // Here the value is a slot index as decimal text, not a file name.
                case RESET_EIPL_IMAGE:
                    this.resetEIPLImageFileName(mValue);
                    wasSet = true;
                    break;

                case ADD_ADDITIONAL_EIPL_IMAGE:
                    this.addAnotherEIPLImageListElement();
                    wasSet= true;
                    break;

                case EIPL_ENABLED:
                    // Only the exact text "true" enables photos; anything else, null included,
                    // disables them.
                    this.mEiplPhotosEnabled = "true".equals(mValue) ? true : false;
                    wasSet = true;
                    break;

					
				default: break;
			}
		}
		return wasSet;
	}



	public String getNewEmail() {
		return newEmail;
	}

	private void setNewEmail(String aNewEmail) {
		this.newEmail = aNewEmail;
	}
	
	public ArrayList<String> getEiplImageFilenames() {
		return this.eiplImageFilenames;
	}

    /**
     * Requires "EIPL_" in the name, otherwise nameArray[1] does not exist and the call throws. The
     * part after it picks the slot, and the list is padded with nulls up to that index. For
     * example, "x_EIPL_ADDITIONAL_IMAGES__3_a.jpg" maps to 23, so a 21-entry list grows to 24
     * before set.
     */
    private void setEIPLImageFileName(String imageName) {
        String[] nameArray = imageName.split("EIPL_");
        int index = getEIPLArrayListPosition(nameArray[1]);
        while (this.eiplImageFilenames.size() <= index) {
            this.eiplImageFilenames.add(null);
        }
        this.eiplImageFilenames.set(index, imageName);
    }

    /**
     * Clears one slot; a non-numeric value or an index outside the list throws.
     */
    private void resetEIPLImageFileName(String pos) {
        int posInt = Integer.parseInt(pos);
        this.eiplImageFilenames.set(posInt, null);
    }

    /**
     * Compares prefixes in a fixed order and returns the first match. An unrecognised name returns
     * 0, so it overwrites the TEMP_1_CLOSE slot.
     */
    private int getEIPLArrayListPosition(String name) {
        if (name.startsWith("TEMP_1_CLOSE")) {
            return 0;
        }
        else if (name.startsWith("TEMP_1_TOTAL")) {
            return 1;
        }
        else if (name.startsWith("TEMP_2_CLOSE")) {
            return 2;
        }
        else if (name.startsWith("TEMP_2_TOTAL")) {
            return 3;
        }
        else if (name.startsWith("TEMP_3_CLOSE")) {
            return 4;
        }
        else if (name.startsWith("TEMP_3_TOTAL")) {
            return 5;
        }
        else if (name.startsWith("TEMP_4_CLOSE")) {
            return 6;
        }
        else if (name.startsWith("TEMP_4_TOTAL")) {
            return 7;
        }
        else if (name.startsWith("TEMP_5_CLOSE")) {
            return 8;
        }
        else if (name.startsWith("TEMP_5_TOTAL")) {
            return 9;
        }
        else if (name.startsWith("TEMP_6_CLOSE")) {
            return 10;
        }
        else if (name.startsWith("TEMP_6_TOTAL")) {
            return 11;
        }
        else if (name.startsWith("TEMP_7_CLOSE")) {
            return 12;
        }
        else if (name.startsWith("TEMP_7_TOTAL")) {
            return 13;
        }
        else if (name.startsWith("TEMP_8_CLOSE")) {
            return 14;
        }
        else if (name.startsWith("TEMP_8_TOTAL")) {
            return 15;
        }
        else if (name.startsWith("NAME_PLATE")) {
            return 16;
        }
        else if (name.startsWith("VIN")) {
            return 17;
        }
        else if (name.startsWith("TEMP_REC_ORIENTATION")) {
            return 18;
        }
        else if (name.startsWith("TEMP_VALUES_TCC")) {
            return 19;
        }
        else if (name.startsWith("ADDITIONAL_IMAGES__")) {
            // Splitting "ADDITIONAL_IMAGES__3_a.jpg" gives "3_a.jpg"; the digits before the next
            // underscore give 3, so the slot is 23. A name without an underscore after the number
            // throws.
            String[] nameArray = name.split("ADDITIONAL_IMAGES__");
            int number = Integer.parseInt(nameArray[1].substring(0, nameArray[1].indexOf("_")));
            return 20 + number;
        }
        else {
            return 0;
        }
    }

    /**
     * Throws if pos is null or not below the current list size.
     */
    public String getEIPLImageFileName(Integer pos) {
        return this.eiplImageFilenames.get(pos);
    }

	
	public String getSignatureImageFileName() {
		return signatureImageFileName;
	}

	/**
	 * Storing a non-empty signature name resets the changed flag to false; null or empty leaves
	 * the flag as it is.
	 */
	public void setSignatureImageFileName(String signatureImageFileName) {
		this.signatureImageFileName = signatureImageFileName;
		if (signatureImageFileName != null && signatureImageFileName.length() > 0) {
			setValuesChanged(false);
		}
	}

	/**
	 * Reads signals only when the failure flag is exactly Boolean.FALSE; a null flag or a failure
	 * keeps the previous signals and timestamp.
	 */
	public void updateSignalsFromObu(GWProSignals oSignals) {
		
		if (oSignals != null && oSignals.getDataFailure() == Boolean.FALSE) {
			this.signalTimestamp = oSignals.getTimestamp();
			setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(ReportDataDiagnostics.signalNames, oSignals));	
		}		
	}

	
}
