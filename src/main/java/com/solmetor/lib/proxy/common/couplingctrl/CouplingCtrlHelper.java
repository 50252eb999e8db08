/*
 * Turns a coupling response, which is a JSON array of asset entries, into a CouplingState tree,
 * and offers null-tolerant readers over that tree. getCouplingStateFromResponse treats entry 0 as
 * the own asset and resolves the ids it references through parseCoupledAsset. parseCoupledAsset
 * searches entries from index 1 by ASSET.ID and recurses, each nested call accepting fewer kinds
 * of link, so the depth stays bounded. In every entry, EVENT holds the parallel arrays
 * AD_COUPLED_ASSETS and AD_COUPLING_TYPES, and the type string at each position decides whether
 * that id becomes a child link or a coupled link. The other static methods read truck, trailer and
 * request values back out of a CouplingState, or map coupling actions to request states and
 * strings.
 */
package com.solmetor.lib.proxy.common.couplingctrl;

import com.torlerel.rt.core.Trace;

import eu.ralvara.common.model.BaseAsset;
import eu.ralvara.common.model.CoupledAsset;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.CouplingState;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouplingCtrlHelper {

	/**
	 * Log tag passed to every Trace call in this class.
	 */
	private static final String TAG = "CouplingCtrl";

	/**
	 * Builds the state from entry 0 only, then resolves its links. When a CHILD_FIXED_MOBILE id is
	 * present, it becomes the parent and any coupled id on entry 0 is ignored. Otherwise the first
	 * ON_DEMAND, AUTOMATIC or FIXED id becomes the coupled asset, and its type string becomes the
	 * coupling mode. Any exception is logged, and the state built so far is returned.
	 */
	public static CouplingState getCouplingStateFromResponse(JSONArray array){
		// Created before parsing, so callers always get a non-null state, even for a null or empty
		// array or after an exception.
		CouplingState result = new CouplingState(null);
		CoupledAsset ownAsset = null;
		try{
			if(array != null && array.length() > 0){
				JSONObject assetObj = array.getJSONObject(0);
				String ownName = null;
				String ownId = null;
				String ownTypeString= null;
				BaseAsset.AssetType ownAssetType = null;
				Boolean ownAssetIsTruck = null;
				String childId = null;
				String coupledId = null;
				String couplingTypeString = null;

				if(assetObj != null){
					JSONObject ownAssetObj = null;
					if(assetObj.has("ASSET"))
						ownAssetObj = assetObj.getJSONObject("ASSET");
					if(ownAssetObj != null){
						if(ownAssetObj.has("NAME"))
							ownName = ownAssetObj.getString("NAME");
						if(ownAssetObj.has("ID"))
							ownId = ownAssetObj.getString("ID");
						if(ownAssetObj.has("TYPE")){
							ownTypeString = ownAssetObj.getString("TYPE");
						}
						// Runs even when TYPE is absent, in which case it yields null.
						ownAssetType = getAssetTypeFromString(ownTypeString);
						if(ownAssetObj.has("IS_TRUCK"))
							ownAssetIsTruck = "true".equalsIgnoreCase(ownAssetObj.getString("IS_TRUCK"));


					}
					JSONObject couplingObj = null;
					if(assetObj.has("EVENT"))
						couplingObj = assetObj.getJSONObject("EVENT");
					if(couplingObj != null){
						JSONArray coupledAssetArray = null;
						if(couplingObj.has("AD_COUPLED_ASSETS"))
							coupledAssetArray = couplingObj.getJSONArray("AD_COUPLED_ASSETS");
						JSONArray couplingTypesArray = null;
						if(couplingObj.has("AD_COUPLING_TYPES"))
							couplingTypesArray = couplingObj.getJSONArray("AD_COUPLING_TYPES");
						// Both arrays must be present and of equal, non-zero length, because
						// position i in one pairs with position i in the other; otherwise no links
						// are read.
						if(couplingTypesArray != null && coupledAssetArray != null && coupledAssetArray.length() > 0 &&
								coupledAssetArray.length() == couplingTypesArray.length()){
							for(int i = 0; i < coupledAssetArray.length(); i++){
								String assetTypeString = couplingTypesArray.getString(i);
								String assetIdFromArray = coupledAssetArray.getString(i);
								if(assetIdFromArray != null && assetIdFromArray.length() > 0){
									if("CHILD_FIXED_MOBILE".equals(assetTypeString)){
										// Only the first CHILD_FIXED_MOBILE id counts; later ones
										// are skipped.
										if(childId == null){
											childId = assetIdFromArray;
										}
									}
									else if("ON_DEMAND".equals(assetTypeString) || "AUTOMATIC".equals(assetTypeString)
											|| "FIXED".equals(assetTypeString)){
										// Only the first coupling-type id is kept, together with
										// the type string at the same position.
										if(coupledId == null){
											couplingTypeString = assetTypeString;
											coupledId = assetIdFromArray;
										}
									}

								}
							}
						}


					}
				// The raw type string is passed only when it matched no AssetType constant, so an
				// unknown type is kept as text; a known type passes null there.
				ownAsset = new CoupledAsset(true, ownName, ownId, ownAssetType, ownAssetType != null ? null : ownTypeString, ownAssetIsTruck);


				}
				if(ownAsset != null){
					if(childId != null)
						ownAsset.setParent(parseCoupledAsset(childId, array, true, true, ownId));
					else if(coupledId != null){
						// acceptCoupled is false here, so the coupled asset can pick up its own
						// CHILD_FIXED_BOX child but no further coupled asset.
						CoupledAsset coupledAsset = parseCoupledAsset(coupledId, array, true, false, ownId);
						if(coupledAsset != null)
							ownAsset.setCoupled(coupledAsset, getCouplingModeFromString(couplingTypeString));
					}
					result.updateAsset(ownAsset);
				}

			}
			else
				Trace.d(TAG, "getCouplingStateFromResponse: responseArray missing or empty");
		}
		catch(Exception e){
			Trace.e(TAG,"getCouplingStateFromResponse: exception trying to parse coupling state from restData", e);
		}
		return result;
	}


	/**
	 * Returns the first entry at index 1 or later whose ASSET.ID equals id, or null when none
	 * matches or parsing throws. The flags decide which links are followed: acceptParent gates
	 * CHILD_FIXED_BOX ids and acceptCoupled gates coupling-type ids. Ids equal to nodeToIgnore are
	 * skipped. For example, called with (true, true, ownId) from the top level, the entry's
	 * CHILD_FIXED_BOX pointing back to ownId is skipped, while an ON_DEMAND id is followed.
	 */
	private static CoupledAsset parseCoupledAsset(String id, JSONArray array, boolean acceptParent, boolean acceptCoupled, String nodeToIgnore){
		CoupledAsset ownAsset = null;
		String couplingTypeString = null;
		String childId = null;
		String coupledId = null;
		String ownId = null;
		try{
			// Index 0 holds the top-level own asset, so at least two entries are needed to find
			// anything.
			if(array != null && array.length() > 1 && id != null){
				int assetIdx = 1;

				// the first entry with an asset object and a matching id is taken
				while(ownAsset == null && assetIdx < array.length()){
					JSONObject assetObj = array.getJSONObject(assetIdx);
					JSONObject ownAssetObj = null;
					if(assetObj.has("ASSET"))
						ownAssetObj = assetObj.getJSONObject("ASSET");
					String ownName = null;
					String ownTypeString= null;
					BaseAsset.AssetType ownAssetType = null;
					Boolean ownAssetIsTruck = null;
					// Entries without an ASSET object are skipped instead of failing the search.
					if(ownAssetObj == null){
						assetIdx++;
						continue;
					}
					if(ownAssetObj != null){
						// Reset for each entry, so that after the loop ownId is the matched
						// entry's id, which is used as the node to ignore further down.
						ownId = null;
						if(ownAssetObj.has("ID"))
							ownId = ownAssetObj.getString("ID");

						if(!id.equals(ownId)){
							assetIdx++;
							continue;
						}
						if(ownAssetObj.has("NAME"))
							ownName = ownAssetObj.getString("NAME");
						if(ownAssetObj.has("TYPE")){
							ownTypeString = ownAssetObj.getString("TYPE");
						}
						ownAssetType = getAssetTypeFromString(ownTypeString);
						if(ownAssetObj.has("IS_TRUCK"))
							ownAssetIsTruck = "true".equalsIgnoreCase(ownAssetObj.getString("IS_TRUCK"));
					}

					JSONObject couplingObj = null;
					if(assetObj.has("EVENT"))
						couplingObj = assetObj.getJSONObject("EVENT");
					if(couplingObj != null){
						JSONArray coupledAssetArray = null;
						if(couplingObj.has("AD_COUPLED_ASSETS"))
							coupledAssetArray = couplingObj.getJSONArray("AD_COUPLED_ASSETS");
						JSONArray couplingTypesArray = null;
						if(couplingObj.has("AD_COUPLING_TYPES"))
							couplingTypesArray = couplingObj.getJSONArray("AD_COUPLING_TYPES");
						if(couplingTypesArray != null && coupledAssetArray != null && coupledAssetArray.length() > 0 &&
								coupledAssetArray.length() == couplingTypesArray.length()){
							for(int i = 0; i < coupledAssetArray.length(); i++){
								String assetTypeString = couplingTypesArray.getString(i);
								String assetIdFromArray = coupledAssetArray.getString(i);
								if((nodeToIgnore == null || !nodeToIgnore.equals(assetIdFromArray)) && assetIdFromArray != null && assetIdFromArray.length() > 0){
									// Child links here use CHILD_FIXED_BOX, unlike the
									// CHILD_FIXED_MOBILE type read for entry 0.
									if("CHILD_FIXED_BOX".equals(assetTypeString)){
										if(childId == null && acceptParent){
											childId = assetIdFromArray;
										}
									}
									else if("ON_DEMAND".equals(assetTypeString) || "AUTOMATIC".equals(assetTypeString)
											|| "FIXED".equals(assetTypeString)){
										if(coupledId == null && acceptCoupled){
											couplingTypeString = assetTypeString;
											coupledId = assetIdFromArray;
										}
									}

								}
							}
						}


					}
					// Built for the first entry with an ASSET object that matches, which ends the
					// loop.
					ownAsset = new CoupledAsset(false, ownName, ownId, ownAssetType, ownAssetType != null ? null : ownTypeString, ownAssetIsTruck);
				}
			}
			else
				Trace.d(TAG, "getCouplingStateFromResponse: responseArray missing or empty");
		}
		catch(Exception e){
			Trace.e(TAG,"getCouplingStateFromResponse: exception trying to parse coupling state from restData", e);
			// Unlike the top-level method, a parse failure here drops the whole asset.
			return null;
		}
		// Links are resolved outside the search's try block, so a failure while resolving a link
		// is logged and the asset is still returned.
		if(ownAsset != null){
			try{
				if(childId != null)
					ownAsset.setChild(parseCoupledAsset(childId, array, false, false, null));
				if(coupledId != null){
					// Follows the coupled asset, letting it take a child but not another coupled
					// asset, and ignoring this asset's id so the link is not followed back.
					CoupledAsset coupledAsset = parseCoupledAsset(coupledId, array, true, false, ownId);
					if(coupledAsset != null)
						ownAsset.setCoupled(coupledAsset, getCouplingModeFromString(couplingTypeString));
				}
			}
			catch(Exception e){
				Trace.e(TAG,"getCouplingStateFromResponse: exception trying to parse coupling state from restData", e);
			}
		}
		return ownAsset;
	}

	/**
	 * Needs an exact, case-sensitive constant name; null input or an unknown name gives null.
	 */
	private static BaseAsset.AssetType getAssetTypeFromString(String ownTypeString) {
		try{
			if(ownTypeString != null){
				return BaseAsset.AssetType.valueOf(ownTypeString);
			}
			else
				return null;
		}
		catch(Exception e){
			return null;
		}
	}

	/**
	 * Null input gives null, but an unknown name gives UNKOWN, so callers can tell a missing mode
	 * from an unrecognised one.
	 */
	private static CoupledAsset.CouplingMode getCouplingModeFromString(String couplingModeString) {
		try{
			if(couplingModeString != null){
				return CoupledAsset.CouplingMode.valueOf(couplingModeString);
			}
			else
				return null;
		}
		catch(Exception e){
			return CoupledAsset.CouplingMode.UNKOWN;
		}
	}

	public static String getCurrentTruckNameFromCouplingState(CouplingState couplingState){
		// The truck is read as the own asset's parent.
		CoupledAsset ownAsset = couplingState != null ? couplingState.getOwnAsset() : null;
		return ownAsset != null && ownAsset.getParentAsset() != null ? ownAsset.getParentAsset().getAssetName() : null;
	}

	public static String getCurrentTrailerNameFromCouplingState(CouplingState couplingState){
		CoupledAsset ownAsset = couplingState != null ? couplingState.getOwnAsset() : null;
		// When the own asset has a parent, the trailer is the parent's coupled asset; otherwise it
		// is the own asset's coupled asset.
		if(ownAsset != null){
			if(ownAsset.getParentAsset() != null)
				ownAsset = ownAsset.getParentAsset();
			return ownAsset != null && ownAsset.getCoupledAsset() != null ? ownAsset.getCoupledAsset().getAssetName() : null;
		}
		else
			return null;
	}

	public static String getRequestedTrailerNameFromCouplingState(CouplingState couplingState){
		CouplingRequest request = couplingState != null ? couplingState.getCouplingRequest() : null;
		return request != null ? request.getOnDemandName() : null;
	}

	public static CouplingRequest.CouplingRequestState getRequestedTrailerStateFromCouplingState(CouplingState couplingState){
		CouplingRequest request = couplingState != null ? couplingState.getCouplingRequest() : null;
		return request != null ? request.getOnDemandState() : null;
	}

	public static CouplingRequest.CouplingRequestState getRequestedTruckStateFromCouplingState(CouplingState couplingState){
		CouplingRequest request = couplingState != null ? couplingState.getCouplingRequest() : null;
		return request != null ? request.getChildFixedMobileState() : null;
	}

	public static String getRequestedTruckNameFromCouplingState(CouplingState couplingState){
		CouplingRequest request = couplingState != null ? couplingState.getCouplingRequest() : null;
		return request != null ? request.getChildFixedMobileName() : null;
	}


	public static CoupledAsset getCurrentTruckFromCouplingState(CouplingState couplingState){
		CoupledAsset ownAsset = couplingState != null ? couplingState.getOwnAsset() : null;
		return ownAsset != null && ownAsset.getParentAsset() != null ? ownAsset.getParentAsset() : null;
	}

	public static CoupledAsset getCurrentTrailerFromCouplingState(CouplingState couplingState){
		CoupledAsset ownAsset = couplingState != null ? couplingState.getOwnAsset() : null;
		if(ownAsset != null){
			if(ownAsset.getParentAsset() != null)
				ownAsset = ownAsset.getParentAsset();
			return ownAsset != null && ownAsset.getCoupledAsset() != null ? ownAsset.getCoupledAsset() : null;
		}
		else
			return null;
	}

	public static CoupledAsset.CouplingMode getCurrentTrailerCouplingModeFromCouplingState(CouplingState couplingState){
		CoupledAsset ownAsset = couplingState != null ? couplingState.getOwnAsset() : null;
		if(ownAsset != null){
			if(ownAsset.getParentAsset() != null)
				ownAsset = ownAsset.getParentAsset();
			// Returns the mode stored on the asset that holds the coupled link, and only when that
			// coupled asset exists.
			return ownAsset != null && ownAsset.getCoupledAsset() != null ? ownAsset.getCouplingMode() : null;
		}
		else
			return null;
	}

	/**
	 * Any action other than COUPLE or DECOUPLE, including null, gives null.
	 */
	public static CouplingRequest.CouplingRequestState getRequestStateFromAction(CouplingRequest.CouplingAction couplingAction){
		if(couplingAction == CouplingRequest.CouplingAction.COUPLE)
			return CouplingRequest.CouplingRequestState.REQUESTED;
		else if(couplingAction == CouplingRequest.CouplingAction.DECOUPLE)
			return CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED;
		else
			return null;
	}

	/**
	 * Any action other than COUPLE or DECOUPLE, including null, gives "0".
	 */
	public static String getStringFromAction(CouplingRequest.CouplingAction couplingAction){
		if(couplingAction == CouplingRequest.CouplingAction.COUPLE)
			return "1";
		else if(couplingAction == CouplingRequest.CouplingAction.DECOUPLE)
			return "2";
		else
			return "0";
	}

	/**
	 * A null list gives an empty list. Each asset's name is passed as both of the first two
	 * arguments to createDummy.
	 */
	public static ArrayList<ListItem> getLegacyAssetList(ArrayList<BaseAsset> list){
		ArrayList<ListItem> itemList = new ArrayList<ListItem>();
		if(list != null){
			for(BaseAsset asset : list){
				itemList.add(ListItem.createDummy(asset.getAssetName(), asset.getAssetName(), null));
			}
		}
		return itemList;
	}
}
