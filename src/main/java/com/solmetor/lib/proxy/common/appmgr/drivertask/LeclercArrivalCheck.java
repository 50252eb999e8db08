/*
 * Builds an arrival checklist for a truck and an optional trailer, shows it as a task, and turns
 * the driver's answers into CSV strings sent as macros through GatsMacroSender. initCheckList
 * fills mCheckList once, in display order. createTask filters that list by the visibility flags
 * each time the task is rebuilt. handleChecklistItem updates those flags as dropdown and checkbox
 * answers arrive and returns a rebuilt task, so sub-questions appear or vanish. On submission,
 * handleStatusChange walks the same list under the same flags, sends up to four macros, then
 * clears the flags and calls resetCheckList.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Leclerc arrival check class, implements a checklist with dropdowns and checkboxes.
 * If arrival-check is finished -> the input data is sent as macros.
 */
public class LeclercArrivalCheck extends DriverTaskBase {

    /**
     * Log tag used with Trace when a submission of this task is recognised.
     */
    private static final String TAG = "LeclercArrCheck";

    // used to check which checklist entrys are visible
    boolean mTrailerExistent = false;
    /**
     * Becomes true once the vehicle body-damage checkbox is ticked. It gates the free-text damage
     * description, both in createTask and when the value is read on submission. Because that
     * field's id also starts with ac_fs_, the visual inspection section must be open as well.
     */
    boolean mShowBeschreibungBeschaedigung = false;
    /**
     * Trailer counterpart of the flag above, set from ac_tr_fs_beschaedigungKarosserie. It gates
     * ac_tr_fs_beschreibungBeschaedigung, which also needs the trailer inspection section open.
     */
    boolean mShowTrBeschreibungBeschaedigung = false;
    /**
     * Each section flag is true while its header dropdown is on the NOK choice. It reveals the
     * items whose id starts with the section prefix (ac_fd_, ac_fa_, ac_lm_, ac_fs_, ac_rn_) and
     * switches the header's description to the fault text.
     */
    boolean mShowFahrzeugDokumente = false;
    boolean mShowFahrzeugausruestung = false;
    boolean mShowLadungssicherungsmittel = false;
    boolean mShowFahrzeugSichtpruefung = false;
    boolean mShowReinigung = false;

    /**
     * Trailer section flags, matched against the prefixes ac_tr_fd_, ac_tr_fa_, ac_tr_lm_,
     * ac_tr_fs_ and ac_tr_rn_. They only take effect while mTrailerExistent is true. Otherwise
     * createTask stops at the trailer dropdown, and submission skips every ac_tr_ item.
     */
    boolean mShowTrFahrzeugDokumente = false;
    boolean mShowTrFahrzeugausruestung = false;
    boolean mShowTrLadungssicherungsmittel = false;
    boolean mShowTrFahrzeugSichtpruefung = false;
    boolean mShowTrReinigung = false;

    // CSV creation (mapping of values and results)
    private static final Map<Integer, String> CSV_CONSTANTS = new HashMap<>();
    static {
        // Keys are string resource ids, covering both item titles and dropdown choices. Values are
        // fixed tokens written into the CSV, so the message does not depend on the display
        // language. Lookups use the item's title id, or for dropdowns the chosen value's id, and
        // fall back to displayed text when no entry exists.
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fd, "FZG_DOKUMENTE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fd1, "FZG_AUSWEIS");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fd2,"TRANSPORTLIZENZ" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fd3, "TCO_PRUEFBERICHT");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fd4,"GRUENE_KARTE" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fd5, "LEERFAHRTBEW");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fd6,"EU_UNFALLPROTOKOLL" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fa, "FZG_AUSRUESTUNG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fa1,"ADR_AUSRUESTUNG" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fa2,"WARNWESTE" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fa3,"FEUERLOESCHER" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fa4,"KEIL" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fa5,"DREIECK" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fa6,"VERBAND" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fa7,"TCO_ROLLE" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fa8,"WINTERAUSRUESTUNG" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_lm,"LADUNGSSICHERUNG" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_lm1,"SPANNSET" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_lm2,"HOCHSTANGEN" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_lm3,"QUERSTANGEN" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fs,"FZG_SICHTPRUEFUNG" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fs1,"NIVEAUKONTROLLE" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fs2, "DIESELTANK");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fs3,"ADBLUETANK" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fs4,"REIFEN" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fs5,"LEUCHTEN" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fs6,"BREMSEN" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fs7, "TUEREN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_fs8, "SCHADEN_KAROSSERIE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_rn,"REINIGUNG" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_rn1,"KABINE_GEREINIGT" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_rn2, "LADERAUM_GEREINIGT");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_rn3,"LADERAUM_FISCH" );
        // trailer
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr,"TRAILER" );
        // The TRAILER entry above titles the ac_trailer dropdown. That id lacks the ac_tr_ prefix,
        // so its answer lands in the vehicle CSV, for example TRAILER:VORHANDEN. Trailer titles
        // from here reuse the vehicle tokens, such as FZG_DOKUMENTE. They are told apart only
        // because trailer answers travel in a separate CSV and macro.
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fd,"FZG_DOKUMENTE" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fd1,"FZG_AUSWEIS" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fd2,"EU_UNFALLPROTOKOLL" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fa,"FZG_AUSRUESTUNG" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fa1,"FEUERLOESCHER" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fa2,"KEIL" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_lm,"LADUNGSSICHERUNG" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_lm1,"SPANNSET" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_lm2,"HOCHSTANGEN" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_lm3,"QUERSTANGEN" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fs, "FZG_SICHTPRUEFUNG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fs1,"NIVEAUKONTROLLE" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fs2, "DIESELTANK");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fs3,"REIFEN" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fs4,"LEUCHTEN" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fs5,"BREMSEN" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fs6, "TUEREN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_fs7, "SCHADEN_KAROSSERIE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_rn,"REINIGUNG" );
        CSV_CONSTANTS.put(R.string.drvtask_lc_ac_tr_rn1,"FZG_SAUBERKEIT" );
        // Dropdown entries and Notime values (mapping of used strings)
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_2, "NOK");
        // NOK is the choice that opens a section in handleChecklistItem, and VORHANDEN is the
        // trailer choice that sets mTrailerExistent. drvtask_lc_dropdwn_0 has no entry here, so a
        // dropdown left on that choice is sent with its displayed text after the colon.
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_1, "OK");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_avail, "VORHANDEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_na, "NICHT_VORHANDEN");
    }

    /**
     * Creates the checklist with all contents (Vehicle Dokuments, Equipment etc.)
     * @param mContext context used for resources and preferences
     */
    public LeclercArrivalCheck(Context mContext) {
        // The context must be non-null. It is dereferenced right away for the main looper, and
        // later for preferences and resource strings.
        this.mContext = mContext;
        // The handler is bound to the main thread's looper and stored in the inherited
        // mMainThreadHandler field.
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        // The list is built last because every wrapper receives mContext, which must already be
        // assigned.
        initCheckList();
    }

    /**
     * create notime task (only to show checklist in UI and pass input data as a message)
     * @return notime task
     */
    @Override
    public Task createTask() {
        // create notime checklist out of defined checlist
        ArrayList<ChecklistItem> clis = new ArrayList<>();
        // pos is incremented before any visibility check, so it counts hidden items too. Each item
        // therefore keeps its list position as its number. For example, ac_fahrzeugausruestung is
        // always number 10, even when the six ac_fd_ items before it (numbers 4 to 9) are skipped.
        int pos = 0;
        for (ChecklistItemWrapper ciw : mCheckList) {
            pos++;
            // Get item pos and check visibility;
            // not nice way to provide "visibility" property for checkbox-item
            if (!mShowFahrzeugDokumente && ciw.id.startsWith("ac_fd_")) {
                // Skipped items are not added to the task at all. The vehicle prefixes cannot
                // match trailer ids, because those all begin with ac_tr_.
                continue;
            }
            if (!mShowFahrzeugausruestung && ciw.id.startsWith("ac_fa_")) {
                continue;
            }
            if (!mShowLadungssicherungsmittel && ciw.id.startsWith("ac_lm_")) {
                continue;
            }
            if (!mShowFahrzeugSichtpruefung && ciw.id.startsWith("ac_fs_")) {
                continue;
            }
            if (!mShowReinigung && ciw.id.startsWith("ac_rn_")) {
                continue;
            }

            // These are the trailer sub-item filters. Trailer headers such as
            // ac_tr_fahrzeugDokumente, and ac_tr_trailerName, carry none of these prefixes, so
            // they are shown whenever the loop reaches them.
            if (!mShowTrFahrzeugDokumente && ciw.id.startsWith("ac_tr_fd_")) {
                continue;
            }
            if (!mShowTrFahrzeugausruestung && ciw.id.startsWith("ac_tr_fa_")) {
                continue;
            }
            if (!mShowTrLadungssicherungsmittel && ciw.id.startsWith("ac_tr_lm_")) {
                continue;
            }
            if (!mShowTrFahrzeugSichtpruefung && ciw.id.startsWith("ac_tr_fs_")) {
                continue;
            }
            if (!mShowTrReinigung && ciw.id.startsWith("ac_tr_rn_")) {
                continue;
            }
            // Each header dropdown gets drvtask_lc_descFault while its section is open, and its
            // own section description otherwise. The value is written into the shared wrapper, so
            // it stays until the next createTask call sets it again.
            switch (ciw.id) {
                case "ac_ladungssicherungsmittel": {
                    if (mShowLadungssicherungsmittel)
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    else
                        ciw.resIdDescription = R.string.drvtask_lc_ac_lm_desc;
                    break;
                }
                case "ac_reinigung": {
                    if (mShowReinigung)
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    else
                        ciw.resIdDescription = R.string.drvtask_lc_ac_rn_desc;
                    break;
                }
                case "ac_fahrzeugSichtpruefung": {
                    if (mShowFahrzeugSichtpruefung)
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    else
                        ciw.resIdDescription = R.string.drvtask_lc_ac_fs_desc;
                    break;
                }
                case "ac_tr_fs_beschreibungBeschaedigung": {
                    // This continue applies to the enclosing for loop, not the switch. The trailer
                    // damage description is therefore left out until its checkbox reports true, in
                    // addition to the ac_tr_fs_ prefix check above.
                    if (!mShowTrBeschreibungBeschaedigung) continue;
                    break;
                }
                case "ac_fs_beschreibungBeschaedigung": {
                    // Same double gate for the vehicle: the ac_fs_ section must be open and the
                    // body-damage box ticked before the description field is shown.
                    if (!mShowBeschreibungBeschaedigung) continue;
                    break;
                }
                case "ac_tr_reinigung": {
                    if (mShowTrReinigung)
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    else
                        ciw.resIdDescription = R.string.drvtask_lc_ac_tr_rn_desc;
                    break;
                }

                case "ac_tr_fahrzeugausruestung": {
                    if (mShowTrFahrzeugausruestung)
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    else
                        ciw.resIdDescription = R.string.drvtask_lc_ac_tr_fa_desc;
                    break;
                }
                case "ac_tr_fahrzeugSichtpruefung": {
                    if (mShowTrFahrzeugSichtpruefung)
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    else
                        ciw.resIdDescription = R.string.drvtask_lc_ac_tr_fs_desc;
                    break;
                }
                case "ac_fahrzeugausruestung": {
                    if (mShowFahrzeugausruestung)
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    else
                        ciw.resIdDescription = R.string.drvtask_lc_ac_fa_desc;
                    break;
                }
                case "ac_fahrzeugDokumente": {
                    if (mShowFahrzeugDokumente)
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    else
                        ciw.resIdDescription = R.string.drvtask_lc_ac_fd_desc;
                    break;
                }
                case "ac_tr_fahrzeugDokumente": {
                    if (mShowTrFahrzeugDokumente)
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    else
                        ciw.resIdDescription = R.string.drvtask_lc_ac_tr_fd_desc;
                    break;
                }
                case "ac_tr_ladungssicherungsmittel": {
                    if (mShowTrLadungssicherungsmittel)
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    else
                        ciw.resIdDescription = R.string.drvtask_lc_ac_tr_lm_desc;
                    break;
                }
            }

            // The item is numbered by pos as traced above. ac_trailer is added before the check
            // below, so the trailer question itself is always shown.
            clis.add(ciw.createCLI(pos));
            // do not add trailer checks if no trailer is there
            if (!mTrailerExistent && ciw.id.equals("ac_trailer")) {
                // This is break, not continue. ac_trailer is the 37th list item and every trailer
                // item follows it, so with no trailer the task ends here without the trailer
                // number or any trailer section.
                break;
            }
        }
        // Create the description and append the driver info at the beginning
        String userName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("personalization_name", "");
        // Driver name and id come from default shared preferences and default to empty strings.
        // For example, name N and id 42 produce the driver label, then ": N (42)", a blank line
        // and the reminder text.
        String userId = PreferenceManager.getDefaultSharedPreferences(mContext).getString("personalization_id", "");
        String description = "";
        if (mContext != null)
            description += mContext.getResources().getString(R.string.refuel_driver_name) + ": ";
        description += userName + " (" + userId + ")\n\n" + mContext.getString(R.string.departurecheck_reminder);
        // The task uses getUniqueId(), which is how handleStatusChange later recognises its own
        // submission. It carries the filtered checklist clis, and the other list arguments are new
        // empty lists.
        Task t = Task.createDummy(getUniqueId(), Task.Type.VEHICLE_CHECK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, null,
                mContext.getString(R.string.arrivalcheck), description, "", clis,
                new ArrayList<>(), new ArrayList<>(), false, 1,
                new ArrayList<>());
        t.setSuppressProblems(true);
        t.setIconRes(R.drawable.ic_arrival_check);
        return t;
    }

    /**
     * handle created notime task and convert input data into macros
     * @param action task user feedback
     * @return true if the action was the submission of this task
     */
    @Override
    public boolean handleStatusChange(DriverAction action) {
        // A submission is recognised only when value1 is the literal "Task" and the id equals
        // getUniqueId(). Any other action returns false without touching the flags or the list.
        // value1 must not be null, since equals is called on it.
        if (action.getValue1().equals("Task") && action.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Arrival check submitted");

            informUser(R.string.arrival_check_send);

            // The personalization id is read from preferences here, not from the checklist, and is
            // the first argument of every macro sent below.
            String personalizationId = PreferenceManager.getDefaultSharedPreferences(mContext).getString("personalization_id", "");
            // pass data by using CSV Format
            String resultCsvVehicle = "#V2 ";
            String resultCsvTrailer = "#V2 ";
            // helper vars
            String trailerName = "";
            String mileageKm = "";
            String vehicleName = "";
            // These stay null unless the matching description field was visible at submission.
            // That null check later decides whether a multipart reference is fetched and whether
            // the damage macro is sent.
            String descriptionOfDamage = null;
            String trDescriptionOfDamage = null;

            // The loop walks the full list in order and mirrors createTask's visibility rules, so
            // only answers to items the driver could see reach the CSV. Unlike createTask, it does
            // not break at ac_trailer; it skips ac_tr_ items one by one.
            for (ChecklistItemWrapper ciw : mCheckList){
                // get vehiclename and mileage
                if (ciw.id.equals("ac_vehicleName")) {
                    // Vehicle name and mileage become macro arguments rather than CSV entries;
                    // continue keeps them out of the CSV.
                    vehicleName = ciw.getValue();
                    continue;
                } else if (ciw.id.equals("ac_mileageInKm")) {
                    mileageKm = ciw.getValue();
                    continue;
                }else if(ciw.id.equals("ac_tr_trailerName")){
                    // The trailer number is kept only when a trailer is present. It is used only
                    // by the trailer macros, which are sent only in that case.
                    if(mTrailerExistent) {
                        trailerName = ciw.getValue();
                    }
                    continue;
                } else if (!mTrailerExistent && ciw.id.startsWith("ac_tr_")) {
                    // Without a trailer, every ac_tr_ item is skipped. ac_trailer itself lacks
                    // that prefix and still reaches the vehicle CSV through the dropdown branch.
                    continue;
                }else if (!mShowFahrzeugDokumente && ciw.id.startsWith("ac_fd_")) {
                    continue;
                }else if (!mShowFahrzeugausruestung && ciw.id.startsWith("ac_fa_")) {
                    continue;
                }else if (!mShowLadungssicherungsmittel && ciw.id.startsWith("ac_lm_")) {
                    continue;
                }else if (!mShowFahrzeugSichtpruefung && ciw.id.startsWith("ac_fs_")) {
                    continue;
                }else if (!mShowReinigung && ciw.id.startsWith("ac_rn_")) {
                    continue;
                }

                // These trailer section filters are reached only when a trailer is present,
                // because the check above has already dropped all ac_tr_ items otherwise.
                if (!mShowTrFahrzeugDokumente && ciw.id.startsWith("ac_tr_fd_")) {
                    continue;
                }
                if (!mShowTrFahrzeugausruestung && ciw.id.startsWith("ac_tr_fa_")) {
                    continue;
                }
                if (!mShowTrLadungssicherungsmittel && ciw.id.startsWith("ac_tr_lm_")) {
                    continue;
                }
                if (!mShowTrFahrzeugSichtpruefung && ciw.id.startsWith("ac_tr_fs_")) {
                    continue;
                }
                if (!mShowTrReinigung && ciw.id.startsWith("ac_tr_rn_")) {
                    continue;
                }

                // create message; if boolean value is "no" don't send it
                String attribute = "";
                // A checkbox contributes only its title token, such as WARNWESTE, with no value
                // part. Because && binds tighter than ||, either a value resource of R.string.no
                // or a value text equal to that string skips the item.
                if (ciw.valueType == ChecklistItem.ValueType.BOOLEAN) {
                    Integer valRes = ciw.getValueResId();
                    if (valRes != null && valRes == R.string.no || ciw.getValue().equals(mContext.getString(R.string.no)))
                        continue;
                    else {
                        // A title with no constant falls back to the displayed title text, which
                        // then depends on the device language.
                        if (CSV_CONSTANTS.get(ciw.resIdTitle) != null)
                            attribute += CSV_CONSTANTS.get(ciw.resIdTitle);
                        else
                            attribute += ciw.getTitle();
                    }
                } else if (ciw.valueType == ChecklistItem.ValueType.DROPDOWN) {
                    // if constant for title is defined use it
                    if (CSV_CONSTANTS.get(ciw.resIdTitle) != null)
                        attribute += CSV_CONSTANTS.get(ciw.resIdTitle) + ":";
                    else
                        attribute += ciw.getTitle() + ":";
                    // if selection value is predefined use it; otherwise the raw value is passed
                    Integer ciwResId = ciw.getValueResId();
                    // Example: the vehicle documents header on its NOK choice yields
                    // FZG_DOKUMENTE:NOK. A choice with no constant, or a null value resource id,
                    // appends the raw value instead. Every dropdown that passes the filters
                    // produces an entry, whatever its choice.
                    if (ciwResId != null && CSV_CONSTANTS.get(ciwResId) != null)
                        attribute += CSV_CONSTANTS.get(ciwResId);
                    else
                        attribute += ciw.getValue();
                }
                else if(ciw.valueType == ChecklistItem.ValueType.STRING){
                    // Free-text fields never enter the CSV. The visible description is kept for
                    // its own macro, and both branches end at the continue below.
                    if (mShowBeschreibungBeschaedigung && ciw.id.equals("ac_fs_beschreibungBeschaedigung")){
                        descriptionOfDamage = ciw.getValue();
                        continue;
                    }
                    else if (mShowTrBeschreibungBeschaedigung && ciw.id.equals("ac_tr_fs_beschreibungBeschaedigung"))
                    {
                        trDescriptionOfDamage = ciw.getValue();
                    }
                    continue;
                }
                // Trailer items go to the trailer CSV only when a trailer exists. Everything else,
                // including ac_trailer, goes to the vehicle CSV. Each attribute passes through
                // LeclercDepartureCheck.escapeCsvString before its semicolon is added.
                if (mTrailerExistent && ciw.id.startsWith("ac_tr_"))
                    resultCsvTrailer += LeclercDepartureCheck.escapeCsvString(attribute) + ";";
                else
                    resultCsvVehicle += LeclercDepartureCheck.escapeCsvString(attribute) + ";";
            }

            String vehicleRef = null;
            // A reference is fetched only when a vehicle damage description exists. The same value
            // is then passed to both the vehicle macro and its damage macro. Without a
            // description, the vehicle macro gets a null reference.
            if (descriptionOfDamage != null)
                vehicleRef = LeclercDepartureCheck.getReferenceForMultiPartMacros();

            String trailerRef = null;
            // The trailer reference works the same way but is fetched separately, so the trailer
            // pair never shares the vehicle pair's reference.
            if (trDescriptionOfDamage != null)
                trailerRef = LeclercDepartureCheck.getReferenceForMultiPartMacros();


            // send macro ===================================================================
            GatsMacroSender.sendLeclercMacro31(personalizationId, mileageKm, GatsMacroSender.MACRO_31_TAETIGKEIT_LECLERC_ARRIVAL_CHECK_TRUCK, vehicleName, resultCsvVehicle.substring(0, resultCsvVehicle.length()-1), "", "", vehicleRef);
            // The damage text is sent as its own macro after the main one, with the same vehicle
            // name, mileage and reference.
            if (descriptionOfDamage != null)
                GatsMacroSender.sendLeclercMacro31(personalizationId, mileageKm, GatsMacroSender.MACRO_31_TAETIGKEIT_LECLERC_ARRIVAL_CHECK_TRUCK_DESC_DAMAGE, vehicleName, descriptionOfDamage, "", "", vehicleRef);
            // The trailer macros still carry vehicleName and mileageKm, and add trailerName. With
            // a trailer present, the five trailer headers always add entries, so the trimmed last
            // character is again a semicolon.
            if (mTrailerExistent) {
                GatsMacroSender.sendLeclercMacro31(personalizationId, mileageKm, GatsMacroSender.MACRO_31_TAETIGKEIT_LECLERC_ARRIVAL_CHECK_TRAILER, vehicleName, resultCsvTrailer.substring(0, resultCsvTrailer.length()-1), trailerName, "", trailerRef);
                if (trDescriptionOfDamage != null)
                    GatsMacroSender.sendLeclercMacro31(personalizationId, mileageKm, GatsMacroSender.MACRO_31_TAETIGKEIT_LECLERC_ARRIVAL_CHECK_TRAILER_DESC_DAMAGE, vehicleName, trDescriptionOfDamage, trailerName, "", trailerRef);
            }

            // reset values if completes
            mTrailerExistent = false;
            // Flags return to false only after a submission. A half-filled checklist therefore
            // keeps its open sections across createTask calls. After this reset, the next
            // createTask shows only the header rows and stops at the trailer dropdown.
            mShowBeschreibungBeschaedigung = false;
            mShowTrBeschreibungBeschaedigung = false;
            mShowFahrzeugDokumente = false;
            mShowFahrzeugausruestung = false;
            mShowLadungssicherungsmittel = false;
            mShowFahrzeugSichtpruefung = false;
            mShowReinigung = false;

            mShowTrFahrzeugDokumente = false;
            mShowTrFahrzeugausruestung = false;
            mShowTrLadungssicherungsmittel = false;
            mShowTrFahrzeugSichtpruefung = false;
            mShowTrReinigung = false;
            // resetCheckList is called only after every macro is sent, because the loop above
            // still reads the entered values from mCheckList.
            resetCheckList();
            return true;
        } else {
            return false;
        }
    }

    /**
     * handle values entered for checkboxes
     * @param action task user feedback
     * @return result of the handling, with the updated task if visibility changed
     */
    @Override
    public DriverTask.HandleCiResult handleChecklistItem(DriverAction action) {
        // The base class handles the action first. The flags below change only when it reports
        // mHandledAction; otherwise its result is returned untouched.
        DriverTask.HandleCiResult result = super.handleChecklistItem(action);

        String ciId = action.getId();
        if (result.mHandledAction) {

            // sub items are shown if "NOK" was selected
            boolean showFurtherQuestions = action.getValue1().equals(mContext.getString(R.string.drvtask_lc_dropdwn_2));

            switch (ciId) {
                case "ac_trailer": {
                    // A trailer counts as present only for the drvtask_lc_dropdwn_avail choice,
                    // sent as VORHANDEN. Any other choice hides all trailer items again on the
                    // rebuilt task.
                    mTrailerExistent = action.getValue1().equals(mContext.getString(R.string.drvtask_lc_dropdwn_avail));
                    break;
                }
                case "ac_fahrzeugDokumente": {
                    mShowFahrzeugDokumente = showFurtherQuestions;
                    break;
                }
                case "ac_fahrzeugausruestung": {
                    mShowFahrzeugausruestung = showFurtherQuestions;
                    break;
                }
                case "ac_ladungssicherungsmittel": {
                    mShowLadungssicherungsmittel = showFurtherQuestions;
                    break;
                }
                case "ac_fs_beschaedigungKarosserie": {
                    // The body-damage checkbox reports its state as the text "true". Any other
                    // value hides the description field.
                    mShowBeschreibungBeschaedigung = action.getValue1().equals("true");
                    break;
                }
                case "ac_fahrzeugSichtpruefung": {
                    mShowFahrzeugSichtpruefung = showFurtherQuestions;
                    break;
                }
                case "ac_reinigung": {
                    mShowReinigung = showFurtherQuestions;
                    break;
                }
                case "ac_tr_fahrzeugDokumente": {
                    mShowTrFahrzeugDokumente = showFurtherQuestions;
                    break;
                }
                case "ac_tr_fahrzeugausruestung": {
                    mShowTrFahrzeugausruestung = showFurtherQuestions;
                    break;
                }
                case "ac_tr_ladungssicherungsmittel": {
                    mShowTrLadungssicherungsmittel = showFurtherQuestions;
                    break;
                }
                case "ac_tr_fs_beschaedigungKarosserie": {
                    mShowTrBeschreibungBeschaedigung = action.getValue1().equals("true");
                    break;
                }
                case "ac_tr_fahrzeugSichtpruefung": {
                    mShowTrFahrzeugSichtpruefung = showFurtherQuestions;
                    break;
                }
                case "ac_tr_reinigung": {
                    mShowTrReinigung = showFurtherQuestions;
                    break;
                }
                default: {
                    // Other items do not affect visibility. The result is returned without
                    // rebuilding the task or setting mChangedTask.
                    return result;
                }
            }
            // Only this path rebuilds the whole task. The UI then receives both the changed item
            // set and the swapped header descriptions in one update.
            result.mChangedTask = createTask();
        }

        return result;
    }

    /**
     * initialize list with notime checklist items (components in UI)
     */
    private void initCheckList()
    {
        // Each call starts a fresh list. List order is display order and also the pos numbering
        // used in createTask, so inserting an item shifts every later number.
        mCheckList = new ArrayList<>();

        // Vehicle number and mileage come first and have no dropdown options. On submission they
        // are found by exact id.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_vehicleName",
                        R.string.vehicleNumber,
                        0,
                        ChecklistItem.ValueType.LECLERC_VEHICLE_NR,
                        null,
                        true,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_mileageInKm",
                        R.string.mileageInKm,
                        0,
                        ChecklistItem.ValueType.INTEGER,
                        null,
                        true,
                        null,
                        mContext
                ));



// ----------------------------------- vehicle --------------------------------------


        int[] dropDownDesc = {
                R.string.drvtask_lc_dropdwn_0,
                R.string.drvtask_lc_dropdwn_1,
                R.string.drvtask_lc_dropdwn_2,

        };

        // Every vehicle and trailer section header uses dropDownDesc, offering dropdwn_0,
        // dropdwn_1 (OK) and dropdwn_2 (NOK). Headers pass their section description as the third
        // argument, which createTask later overwrites.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fahrzeugDokumente",
                        R.string.drvtask_lc_ac_fd,
                        R.string.drvtask_lc_ac_fd_desc,
                        ChecklistItem.ValueType.DROPDOWN,
                        null,
                        true,
                        dropDownDesc,
                        mContext
                ));
        // Sub-items are BOOLEAN with the initial value "false", and pass false where headers pass
        // true. Their ac_fd_ prefix ties them to mShowFahrzeugDokumente; the id is never matched
        // in full.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fd_fahrzeugausweis",
                        R.string.drvtask_lc_ac_fd1,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fd_transportlizenz",
                        R.string.drvtask_lc_ac_fd2,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fd_tachopruefbericht",
                        R.string.drvtask_lc_ac_fd3,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fd_grueneVersicherungskarte",
                        R.string.drvtask_lc_ac_fd4,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fd_leerfahrtenbewilligung",
                        R.string.drvtask_lc_ac_fd5,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fd_europaeischesUnfallprotokoll",
                        R.string.drvtask_lc_ac_fd6,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));

        // The equipment header opens the eight ac_fa_ checkboxes that follow it when set to NOK.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fahrzeugausruestung",
                        R.string.drvtask_lc_ac_fa,
                        R.string.drvtask_lc_ac_fa_desc,
                        ChecklistItem.ValueType.DROPDOWN,
                        null,
                        true,
                        dropDownDesc,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fa_adrAusruestung",
                        R.string.drvtask_lc_ac_fa1,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fa_warnweste",
                        R.string.drvtask_lc_ac_fa2,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fa_gueltigeFeuerloescher",
                        R.string.drvtask_lc_ac_fa3,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fa_unterlegekeil",
                        R.string.drvtask_lc_ac_fa4,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fa_pannendreieck",
                        R.string.drvtask_lc_ac_fa5,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fa_verbandskasten",
                        R.string.drvtask_lc_ac_fa6,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fa_tachographErsatzrollen",
                        R.string.drvtask_lc_ac_fa7,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fa_winterausruestung",
                        R.string.drvtask_lc_ac_fa8,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        // The load securing header opens the three ac_lm_ checkboxes that follow it when set to
        // NOK.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_ladungssicherungsmittel",
                        R.string.drvtask_lc_ac_lm,
                        R.string.drvtask_lc_ac_lm_desc,
                        ChecklistItem.ValueType.DROPDOWN,
                        null,
                        true,
                        dropDownDesc,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_lm_spannset",
                        R.string.drvtask_lc_ac_lm1,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_lm_hochstangen",
                        R.string.drvtask_lc_ac_lm2,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_lm_querstangen",
                        R.string.drvtask_lc_ac_lm3,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        // The visual inspection header opens the ac_fs_ checkboxes that follow it when set to NOK,
        // including the body-damage box and its description field.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fahrzeugSichtpruefung",
                        R.string.drvtask_lc_ac_fs,
                        R.string.drvtask_lc_ac_fs_desc,
                        ChecklistItem.ValueType.DROPDOWN,
                        null,
                        true,
                        dropDownDesc,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fs_niveaukontrolle",
                        R.string.drvtask_lc_ac_fs1,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fs_dieseltank",
                        R.string.drvtask_lc_ac_fs2,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fs_adblueTank",
                        R.string.drvtask_lc_ac_fs3,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fs_reifen",
                        R.string.drvtask_lc_ac_fs4,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fs_beleuchtung",
                        R.string.drvtask_lc_ac_fs5,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fs_bremsanlage",
                        R.string.drvtask_lc_ac_fs6,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        // This id is matched only by its ac_fs_ prefix, so its remaining characters have no effect
        // on filtering or CSV output.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fs_t\u00fcrverschl\u00fcsse",
                        R.string.drvtask_lc_ac_fs7,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        // Ticking this box sets mShowBeschreibungBeschaedigung through handleChecklistItem, which
        // reveals the STRING item added next.
        mCheckList.add(
            new ChecklistItemWrapper(
                "ac_fs_beschaedigungKarosserie",
                R.string.drvtask_lc_ac_fs8,
                0,
                ChecklistItem.ValueType.BOOLEAN,
                "false",
                false,
                null,
                mContext
        ));
        // only shown if body damage was reported
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_fs_beschreibungBeschaedigung",
                        R.string.drvtask_lc_ac_fs_description_of_damage,
                        0,
                        ChecklistItem.ValueType.STRING,
                        null,
                        true,
                        null,
                        mContext
                ));
        // The cleaning header opens the three ac_rn_ checkboxes that follow it when set to NOK.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_reinigung",
                        R.string.drvtask_lc_ac_rn,
                        R.string.drvtask_lc_ac_rn_desc,
                        ChecklistItem.ValueType.DROPDOWN,
                        null,
                        true,
                        dropDownDesc,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_rn_kabineGereinigt",
                        R.string.drvtask_lc_ac_rn1,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_rn_laderaumGereinigt",
                        R.string.drvtask_lc_ac_rn2,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_rn_laderaumDesinfizier",
                        R.string.drvtask_lc_ac_rn3,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));

// ----------------------------------- trailer --------------------------------------
        // trailer arrival check
        int[] dropDownDescTrailer = {
                R.string.drvtask_lc_dropdwn_0,
                R.string.drvtask_lc_dropdwn_avail,
                R.string.drvtask_lc_dropdwn_na
        };
        // ac_trailer, the 37th item, is where createTask stops when no trailer is present. Its
        // choices are dropdwn_0, dropdwn_avail and dropdwn_na, not OK and NOK, and only
        // dropdwn_avail sets mTrailerExistent.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_trailer",
                        R.string.drvtask_lc_ac_tr,
                        0,
                        ChecklistItem.ValueType.DROPDOWN,
                        null,
                        true,
                        dropDownDescTrailer,
                        mContext
                ));
        // trailer number
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_trailerName",
                        R.string.trailerNumber,
                        0,
                        ChecklistItem.ValueType.LECLERC_VEHICLE_NR,
                        null,
                        true,
                        null,
                        mContext
                ));

        // Trailer sections mirror the vehicle ones with fewer sub-items and ac_tr_ prefixed ids.
        // Their header answers go to the trailer CSV, not the vehicle CSV.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fahrzeugDokumente",
                        R.string.drvtask_lc_ac_tr_fd,
                        R.string.drvtask_lc_ac_tr_fd_desc,
                        ChecklistItem.ValueType.DROPDOWN,
                        null,
                        true,
                        dropDownDesc,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fd_fahrzeugausweis",
                        R.string.drvtask_lc_ac_tr_fd1,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fd_europaeischesUnfallprotokoll",
                        R.string.drvtask_lc_ac_tr_fd2,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fahrzeugausruestung",
                        R.string.drvtask_lc_ac_tr_fa,
                        R.string.drvtask_lc_ac_tr_fa_desc,
                        ChecklistItem.ValueType.DROPDOWN,
                        null,
                        true,
                        dropDownDesc,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fa_gueltigeFeuerloescher",
                        R.string.drvtask_lc_ac_tr_fa1,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fa_unterlegekeil",
                        R.string.drvtask_lc_ac_tr_fa2,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_ladungssicherungsmittel",
                        R.string.drvtask_lc_ac_tr_lm,
                        R.string.drvtask_lc_ac_tr_lm_desc,
                        ChecklistItem.ValueType.DROPDOWN,
                        null,
                        true,
                        dropDownDesc,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_lm_spannset",
                        R.string.drvtask_lc_ac_tr_lm1,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_lm_hochstangen",
                        R.string.drvtask_lc_ac_tr_lm2,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_lm_querstangen",
                        R.string.drvtask_lc_ac_tr_lm3,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fahrzeugSichtpruefung",
                        R.string.drvtask_lc_ac_tr_fs,
                        R.string.drvtask_lc_ac_tr_fs_desc,
                        ChecklistItem.ValueType.DROPDOWN,
                        null,
                        true,
                        dropDownDesc,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fs_niveaukontrolle",
                        R.string.drvtask_lc_ac_tr_fs1,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fs_dieseltank",
                        R.string.drvtask_lc_ac_tr_fs2,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fs_reifen",
                        R.string.drvtask_lc_ac_tr_fs3,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fs_beleuchtung",
                        R.string.drvtask_lc_ac_tr_fs4,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fs_bremsanlage",
                        R.string.drvtask_lc_ac_tr_fs5,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fs_t\u00fcrverschl\u00fcsse",
                        R.string.drvtask_lc_ac_tr_fs6,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        // Ticking this box sets mShowTrBeschreibungBeschaedigung, which reveals the trailer damage
        // description that follows.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fs_beschaedigungKarosserie",
                        R.string.drvtask_lc_ac_tr_fs7,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
        // only shown if trailer body damage was reported
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_fs_beschreibungBeschaedigung",
                        R.string.drvtask_lc_ac_tr_fs_description_of_damage,
                        0,
                        ChecklistItem.ValueType.STRING,
                        null,
                        true,
                        null,
                        mContext
                ));
        // The trailer cleaning header, the 58th item, opens only the single ac_tr_rn_ checkbox
        // that ends the list.
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_reinigung",
                        R.string.drvtask_lc_ac_tr_rn,
                        R.string.drvtask_lc_ac_tr_rn_desc,
                        ChecklistItem.ValueType.DROPDOWN,
                        null,
                        true,
                        dropDownDesc,
                        mContext
                ));
        mCheckList.add(
                new ChecklistItemWrapper(
                        "ac_tr_rn_fzSauberkeit",
                        R.string.drvtask_lc_ac_tr_rn1,
                        0,
                        ChecklistItem.ValueType.BOOLEAN,
                        "false",
                        false,
                        null,
                        mContext
                ));
    }

    /**
     * This fixed id is shared by the task built in createTask and the submission check in
     * handleStatusChange, so changing it changes both.
     */
    @Override
    public String getUniqueId() {
        return "arrival_check";
    }

}
