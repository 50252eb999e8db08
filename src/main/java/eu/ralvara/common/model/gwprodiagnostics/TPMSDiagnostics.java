package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.TPMSConfig;
import eu.ralvara.common.model.gwproconfig.TPMSTire;
import eu.ralvara.common.model.gwproconfig.TPMSTireDiagnostics;

import java.util.ArrayList;
import java.util.Date;

public class TPMSDiagnostics extends TPMSConfig {

	/**
	 * Names picked out of the unit's signals; only arr_TpmsTireIntern and the two grp_ signals are
	 * decoded.
	 */
	public static String[] signalNames = new String[] {"arr_TpmsTireInternStatistics", "arr_TpmsTireIntern",
		"arr_TpmsTireInternUnconfigured", "arr_TpmsTireInternUnconfiguredSensors",
		"grp_TpmsTire12IvtmTwin", "grp_TpmsTire11IvtmSingle"};

	private GWProDiagnosticsCategories.CategoryState state; 
	private String comment;

	private ArrayList<OBUSignal> signals2Display = null;
	private Date signalTimestamp = null; 


	public void setSignalTimestamp(Date signalTimestamp) {
		this.signalTimestamp = signalTimestamp;
	}
	
	public Date getSignalTimestamp() {
		return signalTimestamp;
	}
	
	public ArrayList<OBUSignal> getCategorySignals() {
		return signals2Display;
	}

	public void setCategorySignals(ArrayList<OBUSignal> signals2Display) {
		this.signals2Display = signals2Display;
	}
	
	/**
	 * Expects exactly 10 hex tokens, otherwise it returns null, and any parse error also gives
	 * null. The first byte carries axle and tire: for "23" the axle is 2+1=3 and the tire is 3. A
	 * low nibble of 8 or more means axle 0, so for "1A" the tire is 10-8=2 on axle 0.
	 */
	private static TPMSTireDiagnostics getTireDataFromBytes(String[] arBytes) {
		TPMSTireDiagnostics oDiag = null;
		
		if (arBytes != null && arBytes.length ==  10) {
			try {
				int iTemp = 0;
				oDiag = new TPMSTireDiagnostics();
				
				iTemp = Integer.parseInt(arBytes[0].substring(0, 1), 16);
				oDiag.iTire = Integer.parseInt(arBytes[0].substring(1, 2), 16);
				if (oDiag.iTire >= 8) {
					oDiag.iTire -= 8;
					oDiag.iAxle = 0;
				} else {
					oDiag.iAxle = iTemp+1;
				}

				iTemp = Integer.parseInt(arBytes[1], 16);
				// Only raw values from 2 to 254 count: 0x40=64 gives 64*5.49=351.36, while 0, 1
				// and 0xff give null.
				oDiag.fPressure = iTemp > 1 && iTemp < 0xff ? iTemp * 5.49f : null;
				
				iTemp = Integer.parseInt(arBytes[2], 16);
				// Uses the same 2 to 254 range; 0x46=70 gives 70-50=20.0.
				oDiag.fTemperature = iTemp > 1 && iTemp < 0xff ? (float)(iTemp - 50) : null;
				
				iTemp = Integer.parseInt(arBytes[3], 16);
				oDiag.bBatteryLow = null;
				
				// Byte 7 is a bit field: 0x80 sets bLeakDetected, 0x40 bCommunicationLost and 0x20
				// bSensorDefect, so 0xC0 sets leak and lost.
				iTemp = Integer.parseInt(arBytes[7], 16);
				oDiag.bCommunicationLost = (iTemp & 0x40) == 0x40;
				oDiag.bSensorDefect = (iTemp & 0x20) == 0x20;
				oDiag.bLeakDetected = (iTemp & 0x80) == 0x80;
				
				iTemp = Integer.parseInt(arBytes[9], 16);
				// The raw byte is negated, so 0x50=80 gives -80.
				oDiag.rssi = iTemp * -1;
				
				
			} catch(Exception e) {
				oDiag = null;
			}
		}
		
		
		return oDiag;
	}

	/**
	 * Does nothing without signals or a non-empty axle list, and any exception ends the whole pass
	 * silently, with the tires done so far keeping their new diagnostics.
	 */
	public void updateSignalsFromObu() {
		// check input
		if (signals2Display != null && axleList != null && axleList.size() > 0) {
		
			try {
				if (getType() == tpmsType.IDEM_TPMS) {
				
					// search for signal containing subsystem info
					for (OBUSignal oSig : signals2Display) {
						
						if ("arr_TpmsTireIntern".equals(oSig.getName())) {
							
							String subS = oSig.getValue();
							if (subS != null && subS.length() > 0) {
								
								// Drops the first two characters; the rest is read in 30-character
								// blocks, each 10 bytes of 3 characters. The loop runs only while
								// more than 30 characters remain, so a final block of 30 or fewer
								// characters is not decoded.
								String sHead = subS.substring(2);
								int iLen = sHead.length();
								String sBody = null;
								
								while (iLen > 30) {
									sBody = sHead.substring(0, 30);
									TPMSTireDiagnostics oDiag = getTireDataFromBytes(sBody.split("\\s* \\s*"));
									
									if (oDiag != null && oDiag.iAxle < axleList.size()) {
										ArrayList<TPMSTire> sublist = axleList.get(oDiag.iAxle);
										// On axles with 4 tires, and on axle 0, the tire number is
										// used as the index; otherwise it is reduced by one, so
										// tire 1 on a 2-tire axle goes to index 0.
										int iIndex = sublist.size() ==  4 || oDiag.iAxle == 0 ? oDiag.iTire : oDiag.iTire - 1;
							
										if (sublist != null && sublist.size() > iIndex) {
											TPMSTire oTire = sublist.get(iIndex);
											if (oTire != null) {
												oTire.setTireDiagnostics(oDiag);
											}							
										} 
									}
									
									sHead = sHead.substring(30);
									iLen = sHead.length();
								}

							} // extract signal string
							break;
						}
					}
				} else if (getType() == tpmsType.EBS_PROVIDED) {
					
					int iCount = 0;
					for (OBUSignal oSig : signals2Display) {
						
						// Reads the twin-tire signal when twin tires are configured, and the
						// single-tire signal otherwise, null included.
						if ((!Boolean.TRUE.equals(areTwinTiresAvailable()) && "grp_TpmsTire11IvtmSingle".equals(oSig.getName())) ||
							(Boolean.TRUE.equals(areTwinTiresAvailable()) && "grp_TpmsTire12IvtmTwin".equals(oSig.getName()))) {
							
							// extract sub system data
							String sBytes = oSig.getValue();
							if (sBytes != null) {

								iCount = 0;
	
								// number of application bytes: skip the header, each byte takes 3 chars
								int iNumBytes = (sBytes.length() - 2 - 1) / 3;
								// For a 50-character value, (50-3)/3 = 15 bytes, which gives
								// 15/3/4 = 1 axle with twin tires or 15/3/2 = 2 axles without.
								int iNumAxles = iNumBytes / 3 / (Boolean.TRUE.equals(areTwinTiresAvailable()) ? 4 : 2);

								// Starts at axle 1, so axle 0 gets no data from this signal, and
								// stops at the end of the configured axle list.
								for (int i = 1; i <= iNumAxles && i < axleList.size(); i++) {
									ArrayList<TPMSTire> sublist = axleList.get(i);
									
									for (int j = 0; j < (Boolean.TRUE.equals(areTwinTiresAvailable()) ? 4 : 2) && j < sublist.size(); j++) {
										
										// Each tire takes 4 bytes in order: pressure (1),
										// temperature (2, swapped) and state (1); iCount keeps
										// advancing across axles. A byte beyond the string gives
										// null, and unboxing that null below throws and ends the
										// pass.
										Integer iPress		= getU8Value(sBytes, iCount++);
										Integer iTemp 		= getU16Value(sBytes, iCount, true);
										iCount += 2;
										Integer iState 		= getU8Value(sBytes, iCount++);
										
										TPMSTireDiagnostics oDiag = new TPMSTireDiagnostics();
										oDiag.iAxle =  i;
										oDiag.iTire = j;
										// For example, 100 gives 800.0, and anything over 250
										// gives null.
										oDiag.fPressure = iPress <= 250 ? iPress * 8.0f : null;
										// Integer division comes first: bytes "20 25" give 0x2520
										// = 9504, 9504/32 = 297, and 297-273 = 24.0; values above
										// 0xFAFF give null.
										oDiag.fTemperature = iTemp <= 0xFAFF ? (float) (iTemp / 32 - 273) : null;
										oDiag.iState = iState;
										
										if (oDiag.iState != 0.0) {	// the state != 0 -> all others are per definition invalid
											oDiag.fPressure = null;
											oDiag.fTemperature = null;
										}
										
										TPMSTire oTire = sublist.get(j);
										if (oTire != null) {
											oTire.setTireDiagnostics(oDiag);
										}
									} // all tires on the axle
									
								} // all axles
								
							} // bytes available
	
							break;
						}
					} // loop signals
				}
				
			} catch (Exception e) {
				
			}
		}
			
	}
	
	/**
	 * Byte n sits at character 2+3n, two hex digits after a 2-character head; a position beyond
	 * the string, or bad hex, gives null.
	 */
	private Integer getU8Value(String sAppBytes, int iPos) {
		Integer iValue = null;
		
		if (sAppBytes != null) {
			int iStart 	= 2 + 3*iPos;
			int iEnd	= iStart + 2;
			try {
				iValue = Integer.parseInt(sAppBytes.substring(iStart, iEnd), 16);		
			} catch (Exception e) {}
		}
		
		return iValue;
	}
	
	
	/**
	 * Reads five characters ("20 25"), drops the space to give "2025", and with swap reverses the
	 * two bytes to "2520".
	 */
	private Integer getU16Value(String sAppBytes, int iPos, boolean swap) {
		Integer iValue = null;
		
		if (sAppBytes != null) {
			int iStart 	= 2 + 3*iPos;
			int iEnd	= iStart + 5;
			try {
				// take both bytes, remove the separator and swap the byte order if requested
				String sNum = sAppBytes.substring(iStart, iEnd).replace(" ", "");
				sNum = swap ? sNum.substring(2, 4) + sNum.substring(0, 2) : sNum;
				iValue = Integer.parseInt(sNum, 16);
						
			} catch (Exception e) {}
		}
		
		return iValue;
	}

	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = cutString(comment, getMaxLenCommentText());
	}

	public void setState(GWProDiagnosticsCategories.CategoryState iState) {
		this.state = iState;
	}
	
	public GWProDiagnosticsCategories.CategoryState getState() {
		return state;
	}

	public TPMSDiagnostics getCopy() {
		TPMSDiagnostics oOne = new TPMSDiagnostics();
		oOne.init(this, this.mObu);
		return oOne;
	}

	public void setConfigFromObuConfig(TPMSConfig oConfig, OBU mObu) {
		if (oConfig != null) {
			
			// check state first - only do init if "todo"
			if (!hasCategoryActiveValueChanged(oConfig) && state != null && this.state != GWProDiagnosticsCategories.CategoryState.TODO) {
				
				// do nothing
				
			} else {
				
				// do the update of the config
				
				if (hasCategoryActiveValueChanged(oConfig)) {
					this.state = null;
				}
				
				// extract data itself
				super.init(oConfig, mObu);
	
				// set init value as it depends on activation state
				this.state = GWProDiagnosticsCategories.getInitState(this.state, isActivated);
			}
		}
	}
	
		
	/**
	 * Copies the signal list through copySignalsList; the timestamp is shared.
	 */
	public void init(TPMSDiagnostics oConfigIn, OBU mObu) {
		
		// init the fields of the parent class
		super.init(oConfigIn, mObu);

		if (oConfigIn != null) {
			this.state 				= oConfigIn.getState();
			this.comment 			= oConfigIn.getComment();
			this.signals2Display 	= GWProDiagnosticsCategories.copySignalsList(oConfigIn.getCategorySignals());
			this.signalTimestamp	= oConfigIn.getSignalTimestamp();

		} else { // no object provided - create empty container
			this.state 				= null;
			this.comment 			= null;
			this.signals2Display 	= null;
			this.signalTimestamp	= null;
		}
	}

		
	/**
	 * Acts only for a null or empty group or the TPMS group; the group is passed to the parent
	 * unchanged.
	 */
	public void clearValues(String sGroup) {
		if (sGroup == null || sGroup.length() == 0 || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_TPMS.toString().equals(sGroup)) {
			super.clearValues(sGroup, null);
			this.state 				= null;
			this.comment 			= null;
			this.signals2Display 	= null;
			this.signalTimestamp	= null;
		}
		
	  }


	/**
	 * Only COMMENT and STATUS are handled. A status text that is not a CategoryState name is
	 * ignored and returns false.
	 */
	public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields userInputfield, String mValue) {
		boolean wasSet = false;
		if (userInputfield != null) {
			switch (userInputfield) {
				case COMMENT:
					this.setComment(mValue);
					wasSet = true;
					break;
					
				case STATUS:
					try {
						this.setState(GWProDiagnosticsCategories.CategoryState.valueOf(mValue));
						wasSet = true;
					}
					catch(Exception e) {}
					break;
					
				default: break;
			}
		}
		return wasSet;
	}


	public void updateSignalsFromObu(GWProSignals oSignals) {

		if (oSignals != null && oSignals.getDataFailure() == Boolean.FALSE && this.state == GWProDiagnosticsCategories.CategoryState.TODO) {

			this.signalTimestamp = oSignals.getTimestamp();
			setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(TPMSDiagnostics.signalNames, oSignals));	
			updateSignalsFromObu();
		}		
	}
}
