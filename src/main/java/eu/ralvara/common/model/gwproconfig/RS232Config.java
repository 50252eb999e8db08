/*
 * Holds the configuration of one numbered RS232 interface as a type and product pair, plus an
 * activation flag inherited from the category base class, and fills it from two sources. User
 * edits arrive as key/value strings through applyParamChange. setConfigFromOBU rebuilds the pair
 * from device parameters by parsing the temperature reader settings and checking whether the ELB
 * door lock signals are listed in an additional config string. setType and setProduct keep the
 * pair consistent: a type change drops the product and the product decides the activation flag, so
 * the type must be set before the product.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;

public class RS232Config extends GWProConfigCategoryBase {
	
	
	/**
	 * Products an interface can carry. applyParamChange accepts only NONE and the products it
	 * pairs with a type, while setConfigFromOBU can also yield TCONTROL; UKNOWN and NONE leave the
	 * interface deactivated.
	 */
	public enum rs232_product {
		UKNOWN,
		NONE, 
		IBOX, 
		DATATRAC, 
		MBTDJS_EL, 
		MBTDJS, 
		MB_TU85_100, 
		MB_TEJ100, 
		TRS, 
		TE30, 
		TFV150, 
		DATACOLD500, 
		DATACOLD600,
		DATACOLD600ID42, 
		TRANSCAN, 
		TRANSCAN_ADVANCED,
		EUROSCAN_X2, 
		EUROSCAN_X3,
		TOUCHPRINT,
		TCONTROL,
		VANLOXX,
		TRANSP_ELB_LOCK,
		TRANSPARENT
	};	
	
	/**
	 * Interface categories; applyParamChange accepts only COOLING_SYSTEM, DATA_RECORDER and
	 * LOCK_SYSTEM as type values, never UNKNOWN or NONE.
	 */
	public enum rs232_type {
		UNKNOWN,
		NONE,
		COOLING_SYSTEM,
		DATA_RECORDER,
		LOCK_SYSTEM
	};
	
	/**
	 * Substrings looked for in parameter keys by applyParamChange. A key is handled only when it
	 * contains RS232_ followed by this interface's index, and the other three then sort it into
	 * activation, type or product.
	 */
	private static String RS232FILTER = "RS232_";
	private static String RS232GROUPFILTER = "GROUP_RS232_";
	private static String PRODUCTFILTER = "_PRODUCT";
	private static String TYPEFILTER = "_TYPE";
	
	/**
	 * setConfigFromOBU acts only for index 1 or 2; interfaces with any other index keep their type
	 * and product there.
	 */
	private int index;
	private rs232_type rs232Type;
	private rs232_product rs232Product;
	/**
	 * Additional config string read from the p_MOMsgAddMod3DIs parameter; it is carried over by
	 * init and getCopy and is null after a first fetch that does not keep user values.
	 */
	private String strAddDis;
	
	// signals that must all be listed in the additional config string for the ELB door lock to count as enabled
	public static final String requiredSignalNamesELB[] = {
		"arr_ELB_ICMState"			
	};
	
	/**
	 * Type and product stay null until init, setConfigFromOBU or the setters assign them.
	 */
	public RS232Config(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
	
	public rs232_type getType() {
		return rs232Type;
	}
	
	/**
	 * Clears the product whenever the type changes, so a product chosen for another type cannot
	 * survive. Switching to LOCK_SYSTEM selects TRANSP_ELB_LOCK, which also activates the
	 * interface. Setting the same type again keeps the current product, and clearing the product
	 * here leaves the activation flag as it was.
	 */
	public void setType(rs232_type type) {
		// on change in RS232_X_TYPE value we always reset the product value otherwise it may not match
		if (rs232Type != type) {
			rs232Product = null;

			// some types of sensors imply some typical products !
			if (type == rs232_type.LOCK_SYSTEM) {
				setProduct(rs232_product.TRANSP_ELB_LOCK);
			}
		}
		rs232Type = type;
	}
	
	public rs232_product getProduct() {
		return rs232Product;
	}
	
	/**
	 * Derives the activation flag from the product alone: any product other than null, NONE or
	 * UKNOWN activates, so TRANSP_ELB_LOCK gives true and NONE gives false.
	 */
	public void setProduct(rs232_product product) {
		rs232Product = product;
		
		if (product != null && product != rs232_product.NONE && product != rs232_product.UKNOWN) {
			isActivated = true;	
		}
		else
			isActivated = false;
	}

	/**
	 * Copies type, product and additional string straight from the stored settings without the
	 * setters, so the activation flag comes only from the base class init. With no stored settings
	 * the interface falls back to type NONE and no product.
	 */
	public void init(RS232Config dbSettings, OBU obu) {
		super.init(dbSettings, obu);
		if (dbSettings != null) {
			rs232Type = dbSettings.getType();
			rs232Product = dbSettings.getProduct();
			strAddDis = dbSettings.getAddDis();
		}
		else {
			rs232Type = rs232_type.NONE;
			rs232Product = null;
			strAddDis = null;
		}
	}
	
	public String getAddDis() {
		return strAddDis;
	}
	
	/**
	 * Builds a new instance with the same index and fills it through init from this one, handing
	 * over the same OBU reference.
	 */
	public RS232Config getCopy() {
		RS232Config rs232 = new RS232Config(this.index);
		rs232.init(this, mObu);
		return rs232;
	}
	
	/**
	 * Resets only when the group name is null, empty, or names the RS232 group or the all group;
	 * any other group leaves this interface unchanged.
	 */
	public void clearValues(String subGroupName) {
		if (subGroupName == null || subGroupName.length() == 0 || GWProConfigCategories.UserInputFields.GROUP_RS232.toString().equals(subGroupName) || GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(subGroupName)) {
			super.clearValues();

			rs232Type = rs232_type.NONE;
			rs232Product = null;
		}
	}
	
	@Override
	public boolean isChangeDetectedSubItems(GWProConfigCategoryBase compareItem) {
		RS232Config ch2 = (RS232Config)compareItem;
		if ((ch2.getType() != null && ch2.getType() != rs232_type.NONE) && (rs232Type != ch2.getType()))
			return true;
		if ((ch2.getProduct() != null && rs232Product !=ch2.getProduct()))
			return true;
		return false;
	}
	
	@Override
	public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase compareItem) {
		// an active interface needs a known product
		if (compareItem.isActivated == Boolean.TRUE || (compareItem.isActivated == null && this.isActivated == Boolean.TRUE)) {
			RS232Config ch2 = (RS232Config)compareItem;
			// Picks the product that would be in effect. The other item's own product comes first.
			// If the other item only gives a type equal to ours, our product is used. If it gives
			// a different type without a product, there is none, so a new type with no product is
			// incomplete. With neither, our product is used. For example, other type DATA_RECORDER
			// against ours LOCK_SYSTEM with TRANSP_ELB_LOCK gives none and returns false.
			rs232_product prod_active = null;
			if (ch2.getProduct() != null && ch2.getProduct() != rs232_product.NONE)
				prod_active = ch2.getProduct();
			else if (ch2.getType() != null && ch2.getType() != rs232_type.NONE && getType() == ch2.getType())
				prod_active = getProduct();
			else if (ch2.getType() != null && ch2.getType() != rs232_type.NONE)
				prod_active = null;
			else
				prod_active = getProduct();
			if (prod_active == null || prod_active == rs232_product.NONE || prod_active == rs232_product.UKNOWN)
				return false;
		}
		
		return true;
	}
	
	@Override
	public boolean applyParamChange(String pszKey, String pszValue) {
		boolean bOK = true;
		if (pszKey == null)
			return false;
		
		// Matching is by substring anywhere in the key, not by prefix.
		if (pszKey.contains((RS232FILTER+ Integer.toString(this.index)))) {
			// activation state
			if (pszKey.contains(RS232GROUPFILTER)) {
				// Any value other than exactly "true", including null, deactivates.
				isActivated = "true".equals(pszValue);
				// if the RS232 interface is deactiated we reset the type and product to empty
				if (isActivated == Boolean.FALSE) {
					// Both calls are needed: setType(null) drops the product only when the type
					// actually changes, and setProduct(null) clears the product and keeps the flag
					// false.
					setType(null);
					setProduct(null);
				}
			}
			else if (pszKey.contains(TYPEFILTER)) {
				// NONE and UNKNOWN are rejected here; a type is cleared only through the group
				// key.
				if (rs232_type.COOLING_SYSTEM.toString().equals(pszValue))
					setType(rs232_type.COOLING_SYSTEM);
				else if (rs232_type.DATA_RECORDER.toString().equals(pszValue))
					setType(rs232_type.DATA_RECORDER);
				else if (rs232_type.LOCK_SYSTEM.toString().equals(pszValue))
					setType(rs232_type.LOCK_SYSTEM);
				else
					bOK = false;
			}
			else if (pszKey.contains(PRODUCTFILTER)) {
				// Each accepted product sets its matching type before the product, because setType
				// clears the product on a type change and the reverse order would leave the
				// product null. TCONTROL, VANLOXX, TRANSPARENT and UKNOWN are not accepted and
				// return false.
				if (rs232_product.NONE.toString().equals(pszValue))
					setProduct(rs232_product.NONE);
				else if (rs232_product.IBOX.toString().equals(pszValue)) {
					setType(rs232_type.COOLING_SYSTEM);
					setProduct(rs232_product.IBOX);					
				}
				else if (rs232_product.DATATRAC.toString().equals(pszValue)) {
					setType(rs232_type.COOLING_SYSTEM);
					setProduct(rs232_product.DATATRAC);					
				}
				else if (rs232_product.MBTDJS_EL.toString().equals(pszValue)) {
					setType(rs232_type.COOLING_SYSTEM);
					setProduct(rs232_product.MBTDJS_EL);					
				}
				else if (rs232_product.MBTDJS.toString().equals(pszValue)) {
					setType(rs232_type.COOLING_SYSTEM);
					setProduct(rs232_product.MBTDJS);					
				}
				else if (rs232_product.MB_TU85_100.toString().equals(pszValue)) {
					setType(rs232_type.COOLING_SYSTEM);
					setProduct(rs232_product.MB_TU85_100);					
				}
				else if (rs232_product.MB_TEJ100.toString().equals(pszValue)) {
					setType(rs232_type.COOLING_SYSTEM);
					setProduct(rs232_product.MB_TEJ100);					
				}
				else if (rs232_product.TRS.toString().equals(pszValue)) {
					setType(rs232_type.COOLING_SYSTEM);
					setProduct(rs232_product.TRS);					
				}
				else if (rs232_product.TE30.toString().equals(pszValue)) {
					setType(rs232_type.COOLING_SYSTEM);
					setProduct(rs232_product.TE30);					
				}
				else if (rs232_product.TFV150.toString().equals(pszValue)) {
					setType(rs232_type.COOLING_SYSTEM);
					setProduct(rs232_product.TFV150);					
				}
				else if (rs232_product.DATACOLD500.toString().equals(pszValue)) {
					setType(rs232_type.DATA_RECORDER);
					setProduct(rs232_product.DATACOLD500);					
				}
				else if (rs232_product.DATACOLD600.toString().equals(pszValue)) {
					setType(rs232_type.DATA_RECORDER);
					setProduct(rs232_product.DATACOLD600);					
				}
				else if (rs232_product.DATACOLD600ID42.toString().equals(pszValue)) {
					setType(rs232_type.DATA_RECORDER);
					setProduct(rs232_product.DATACOLD600ID42);					
				}
				else if (rs232_product.TRANSCAN.toString().equals(pszValue)) {
					setType(rs232_type.DATA_RECORDER);
					setProduct(rs232_product.TRANSCAN);					
				}
				else if (rs232_product.TRANSCAN_ADVANCED.toString().equals(pszValue)) {
					setType(rs232_type.DATA_RECORDER);
					setProduct(rs232_product.TRANSCAN_ADVANCED);					
				}
				else if (rs232_product.EUROSCAN_X2.toString().equals(pszValue)) {
					setType(rs232_type.DATA_RECORDER);
					setProduct(rs232_product.EUROSCAN_X2);					
				}
				else if (rs232_product.EUROSCAN_X3.toString().equals(pszValue)) {
					setType(rs232_type.DATA_RECORDER);
					setProduct(rs232_product.EUROSCAN_X3);					
				}
				else if (rs232_product.TOUCHPRINT.toString().equals(pszValue)) {
					setType(rs232_type.DATA_RECORDER);
					setProduct(rs232_product.TOUCHPRINT);					
				}				
				else if (rs232_product.TRANSP_ELB_LOCK.toString().equals(pszValue)) {
					setType(rs232_type.LOCK_SYSTEM);
					setProduct(rs232_product.TRANSP_ELB_LOCK);					
				}			
				else
					bOK = false;
			}
			else
				bOK = false;
		}
		else 
			bOK = false;
		
		return bOK;
	}
	
	/**
	 * Does nothing when no parameters are given. The additional config string is taken from the
	 * p_MOMsgAddMod3DIs parameter only when that parameter has string type; otherwise it is null.
	 */
	public void setConfigFromOBU(GWProParams gwProParams, GWProSignals gwProSignals, boolean isFetchingFirstValues, boolean keepUserValues) {

		if (gwProParams == null) 
			return;

		OBUParam param = null;

		param = gwProParams.getParam("p_MOMsgAddMod3DIs", gwProParams.getParams());
		String tmpString = null;
		if (param != null && param.getOrgType() == OBUParam.fv_type.STRING)
			tmpString = param.getValue();

		// On a first fetch without kept user values the stored string is dropped. The
		// unfiltered value still drives ELB lock detection below.
		if (isFetchingFirstValues && !keepUserValues)
			strAddDis = null;
		else
			strAddDis = tmpString;

		// When no helper is returned, the type and product stay unchanged.
		TempReaderConfigHelper tmpHelper = TempReaderConfigHelper.parseFvParams(gwProParams);

		if (tmpHelper != null) {
			// Each index reads a different temperature reader and serial port.
			if (index == 1)
				setRs232_1_TypeAndProduct(tmpHelper, tmpString);
			else if (index == 2)
				setRs232_2_TypeAndProduct(tmpHelper, tmpString);
		}
	}

	/**
	 * Maps temperature reader 1 onto this interface, then lets an ELB lock on the same port take
	 * precedence. The index guard repeats the caller's check so a direct call cannot fill the
	 * wrong interface.
	 */
	private void setRs232_1_TypeAndProduct(TempReaderConfigHelper helper, String strAddDis) {

		if (index != 1)
			return;

		// These NONE defaults remain when any reader condition fails, for example a null value or
		// a poll interval other than 10, or when the type string is not recognised.
		rs232_type snsType = rs232_type.NONE;
		rs232_product snsProduct = rs232_product.NONE;

		// temperature reader 1 must be active and configured for port /dev/ttymxc6
		if (helper.tempReader1Active != null && helper.tempReader1Active == 1 && helper.tempReader1Type != null
				&& helper.tempReader1Type.length() > 0 && helper.tempReader1PollInt != null && helper.tempReader1PollInt == 10
				&& helper.tempReader1SendMakro != null && helper.tempReader1SendMakro == 0 && helper.tempReader1SendAed != null && helper.tempReader1SendAed == 0
				&& helper.tempReaderSendExtAed != null && helper.tempReaderSendExtAed == 1
				&& helper.tempReader1Port != null && helper.tempReader1Port.length() > 0 && "/dev/ttymxc6".equals(helper.tempReader1Port)) {
			// Type strings are compared exactly and case-sensitively; an unlisted string reaches
			// the final branch and leaves NONE for both.
			if ("Euroscan".equals(helper.tempReader1Type)) {
				snsType = rs232_type.DATA_RECORDER;
				snsProduct = rs232_product.EUROSCAN_X2;
			}
			else if ("Euroscan X3".equals(helper.tempReader1Type)) {
				snsType = rs232_type.DATA_RECORDER;
				snsProduct = rs232_product.EUROSCAN_X3;
			}
			else if ("Transcan".equals(helper.tempReader1Type)) {
				snsType = rs232_type.DATA_RECORDER;
				snsProduct = rs232_product.TRANSCAN;
			}
			else if ("TControl".equals(helper.tempReader1Type)) {
				snsType = rs232_type.DATA_RECORDER;
				snsProduct = rs232_product.TCONTROL;
			}
			else if ("DataCOLD500".equals(helper.tempReader1Type)) {
				snsType = rs232_type.DATA_RECORDER;
				snsProduct = rs232_product.DATACOLD500;
			}
			else if ("DC600".equals(helper.tempReader1Type)) {
				snsType = rs232_type.DATA_RECORDER;
				snsProduct = rs232_product.DATACOLD600;
			}
			else if ("Touchprint".equals(helper.tempReader1Type)) {
				snsType = rs232_type.DATA_RECORDER;
				snsProduct = rs232_product.TOUCHPRINT;
			}
			else if ("IBox".equals(helper.tempReader1Type)) {
				snsType = rs232_type.COOLING_SYSTEM;
				snsProduct = rs232_product.IBOX;
			}
			else if ("CarrierDirect".equals(helper.tempReader1Type)) {
				snsType = rs232_type.COOLING_SYSTEM;
				snsProduct = rs232_product.DATATRAC;
			}
			else if ("TDJS2017".equals(helper.tempReader1Type)) {
				snsType = rs232_type.COOLING_SYSTEM;
				snsProduct = rs232_product.MBTDJS_EL;
			}
			else if ("TDJS".equals(helper.tempReader1Type)) {
				snsType = rs232_type.COOLING_SYSTEM;
				snsProduct = rs232_product.MBTDJS;
			}
			else if ("Mitsubishi".equals(helper.tempReader1Type)) {
				snsType = rs232_type.COOLING_SYSTEM;
				snsProduct = rs232_product.MB_TU85_100;
			}
			else if ("TEJ100".equals(helper.tempReader1Type)) {
				snsType = rs232_type.COOLING_SYSTEM;
				snsProduct = rs232_product.MB_TEJ100;
			}
			else if ("TRS".equals(helper.tempReader1Type)) {
				snsType = rs232_type.COOLING_SYSTEM;
				snsProduct = rs232_product.TRS;
			}
			else if ("TE30".equals(helper.tempReader1Type)) {
				snsType = rs232_type.COOLING_SYSTEM;
				snsProduct = rs232_product.TE30;
			}
			else if ("TFV150".equals(helper.tempReader1Type)) {
				snsType = rs232_type.COOLING_SYSTEM;
				snsProduct = rs232_product.TFV150;
			}
			else if ("TranscanAdvance".equals(helper.tempReader1Type)) {
				snsType = rs232_type.DATA_RECORDER;
				snsProduct = rs232_product.TRANSCAN_ADVANCED;
			}
			else {
				snsProduct = rs232_product.NONE;
				snsType = rs232_type.NONE;
			}

		}

		// an ELB lock on this port is only taken when no recorder / cooling system is configured there
		if ("/dev/ttymxc6".equals(helper.serialPortELB) && isELBDoorLockEnabledInConfigString(strAddDis)) {
			// When a reader is also configured on this port, the two conflict and both type and
			// product become NONE instead of either one.
			if (snsType == rs232_type.NONE && snsProduct == rs232_product.NONE) {
				// setProduct is still needed because setType selects TRANSP_ELB_LOCK only when the
				// type changes; if the type was already LOCK_SYSTEM, the earlier product would
				// otherwise remain.
				setType(rs232_type.LOCK_SYSTEM);
				setProduct(rs232_product.TRANSP_ELB_LOCK);
			}
			else {
				setType(rs232_type.NONE);
				setProduct(rs232_product.NONE);
			}
		}
		else {
			// setType may drop the old product, and setProduct then sets the new one together with
			// the activation flag; NONE for both leaves the interface deactivated.
			setType(snsType);
			setProduct(snsProduct);
		}

	}

	/**
	 * Same mapping as for interface 1, but reads temperature reader 2 and the /dev/ttymxc1 port;
	 * both mappings need the same entries when products are added.
	 */
	private void setRs232_2_TypeAndProduct(TempReaderConfigHelper helper, String strAddDis) {

		if (index != 2)
			return;

		rs232_type snsType = rs232_type.NONE;
		rs232_product snsProduct = rs232_product.NONE;

		// temperature reader 2 must be active and configured for port /dev/ttymxc1
		if (helper.tempReader2Active != null && helper.tempReader2Active == 1 && helper.tempReader2Type != null
				&& helper.tempReader2Type.length() > 0 && helper.tempReader2PollInt != null && helper.tempReader2PollInt == 10
				&& helper.tempReader2SendMakro != null && helper.tempReader2SendMakro == 0 && helper.tempReader2SendAed != null && helper.tempReader2SendAed == 0
				&& helper.tempReaderSendExtAed != null && helper.tempReaderSendExtAed == 1
				&& helper.tempReader2Port != null && helper.tempReader2Port.length() > 0 && "/dev/ttymxc1".equals(helper.tempReader2Port)) {
			// Type strings are compared exactly and case-sensitively; an unlisted string leaves
			// NONE for both.
			if ("Euroscan".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.DATA_RECORDER;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.EUROSCAN_X2;
			}
			else if ("Euroscan X3".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.DATA_RECORDER;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.EUROSCAN_X3;
			}
			else if ("Transcan".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.DATA_RECORDER;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.TRANSCAN;
			}
			else if ("TControl".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.DATA_RECORDER;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.TCONTROL;
			}
			else if ("DataCOLD500".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.DATA_RECORDER;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.DATACOLD500;
			}
			else if ("DC600".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.DATA_RECORDER;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.DATACOLD600;
			}
			else if ("Touchprint".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.DATA_RECORDER;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.TOUCHPRINT;
			}
			else if ("IBox".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.COOLING_SYSTEM;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.IBOX;
			}
			else if ("CarrierDirect".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.COOLING_SYSTEM;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.DATATRAC;
			}
			else if ("TDJS2017".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.COOLING_SYSTEM;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.MBTDJS_EL;
			}
			else if ("TDJS".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.COOLING_SYSTEM;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.MBTDJS;
			}
			else if ("Mitsubishi".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.COOLING_SYSTEM;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.MB_TU85_100;
			}
			else if ("TEJ100".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.COOLING_SYSTEM;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.MB_TEJ100;
			}
			else if ("TRS".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.COOLING_SYSTEM;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.TRS;
			}
			else if ("TE30".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.COOLING_SYSTEM;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.TE30;
			}
			else if ("TFV150".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.COOLING_SYSTEM;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.TFV150;
			}
			else if ("TranscanAdvance".equals(helper.tempReader2Type)) {
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.DATA_RECORDER;
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.TRANSCAN_ADVANCED;
			}
			else {
				snsProduct = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.NONE;
				snsType = eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.NONE;
			}

		}

		// an ELB lock on this port is only taken when no recorder / cooling system is configured there
		if ("/dev/ttymxc1".equals(helper.serialPortELB) && isELBDoorLockEnabledInConfigString(strAddDis)) {
			// A reader configured on the same port conflicts with the lock, and then both type and
			// product become NONE.
			if (snsType == rs232_type.NONE && snsProduct == rs232_product.NONE) {
				setType(eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.LOCK_SYSTEM);
				setProduct(eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.TRANSP_ELB_LOCK);
			}
			else {
				setType(eu.ralvara.common.model.gwproconfig.RS232Config.rs232_type.NONE);
				setProduct(eu.ralvara.common.model.gwproconfig.RS232Config.rs232_product.NONE);
			}
		}
		else {
			setType(snsType);
			setProduct(snsProduct);
		}

	}

	/**
	 * Splits on commas, ignoring whitespace around them, and requires each name in
	 * requiredSignalNamesELB to appear as an exact, case-sensitive part. A null string gives
	 * false. For example, "x , arr_ELB_ICMState" splits into x and arr_ELB_ICMState and returns
	 * true, while "arr_elb_icmstate" returns false.
	 */
	private boolean isELBDoorLockEnabledInConfigString(String configString) {
		String[] configParts = null;

		if (configString != null)
			configParts = configString.split("\\s*,\\s*");

		// A string with fewer parts than required names cannot contain them all, so it is rejected
		// before the search.
		if (!(requiredSignalNamesELB != null && configParts != null && configParts.length >= requiredSignalNamesELB.length))
				return false;

		// but all signals used by transport client ELB must be available
		for (String needle : requiredSignalNamesELB) {
			boolean found = false;
			for (String configPart : configParts) {
				if (needle.equals(configPart)) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}

		return true;
	}
}
