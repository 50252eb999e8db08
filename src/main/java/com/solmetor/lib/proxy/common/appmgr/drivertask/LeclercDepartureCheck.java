/*
 * Builds a driver's departure checklist for a truck and an optional trailer, shows it as a task,
 * and sends the submitted answers as macros. A fixed list of wrappers is built once.
 * handleChecklistItem sets flags from each answer that opens or closes a group or reports a
 * trailer, then rebuilds the visible task through createTask. When the task is submitted,
 * handleStatusChange applies the same flags to the full list. It encodes the answers as
 * semicolon-separated tokens, sends them, and clears every flag. Both filters rely on the id
 * prefixes in Id and on the order of items in initCheckList, so those must stay in step.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Its state is the inherited mCheckList plus the boolean flags below. Each public entry point
 * reads or writes that state, and nothing here synchronises access to it.
 */
public class LeclercDepartureCheck extends DriverTaskBase {
    /**
     * Log tag for the Trace message written when the check is submitted.
     */
    private static final String TAG = "LeclercDepCheck";

    /**
     * The context has to be stored before initCheckList runs, because every wrapper is constructed
     * with it and createTask and handleStatusChange resolve strings through it.
     */
    public LeclercDepartureCheck(Context context) {
        this.mContext = context;

        // Handler bound to the main looper of the given context, kept in the inherited field.
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        // Builds the complete list of 57 wrappers. Nothing is hidden here; visibility is decided
        // later from the flags.
        initCheckList();
    }

    /**
     * Becomes true only when the trailer dropdown is answered with the "available" option. While
     * it is false, createTask stops right after the trailer dropdown, and handleStatusChange drops
     * the trailer name and every id starting with dc_tr_.
     */
    boolean mTrailerExistent = false;

    // State of value dependencies
    boolean mShowBeschreibungBeschaedigung = false;     // dc_fs_beschreibungBeschaedigung
    /**
     * Trailer counterpart of mShowBeschreibungBeschaedigung. It is set from the trailer
     * body-damage boolean, shows the trailer damage text item, and lets that text go out as its
     * own macro.
     */
    boolean mShowTrBeschreibungBeschaedigung = false;   // dc_tr_fs_beschreibungBeschaedigung
    /**
     * Each group flag turns true when its header dropdown gets the option that CSV_CONSTANTS maps
     * to "NOK". While a flag is false, the items whose ids share the listed prefix are hidden in
     * createTask and skipped in the CSV, and the header shows its normal description instead of
     * the fault text.
     */
    boolean mShowFahrzeugDokumente = false;             // dc_fd_fahrzeugausweis,
                                                        // dc_fd_tachopruefbericht,
                                                        // dc_fd_grueneVersicherungskarte,
                                                        // dc_fd_leerfahrtenbewilligung,
                                                        // dc_fd_europaeischesUnfallprotokoll
    boolean mShowFahrzeugausruestung = false;           // dc_fa_adrAusruestung,
                                                        // dc_fa_warnweste,
                                                        // dc_fa_gueltigeFeuerloescher,
                                                        // dc_fa_unterlegekeil,
                                                        // dc_fa_pannendreieck,
                                                        // dc_fa_verbandskasten,
                                                        // dc_fa_tachographErsatzrollen,
                                                        // dc_fa_winterausruestung,
    boolean mShowLadungssicherungsmittel = false;       // dc_lm_spannset,
                                                        // dc_lm_hochstangen,
                                                        // dc_lm_querstangen
    boolean mShowFahrzeugSichtpruefung = false;         // dc_fs_niveaukontrolle,
                                                        // dc_fs_adblueTank,
                                                        // dc_fs_dieseltank,
                                                        // dc_fs_reifen,
                                                        // dc_fs_beleuchtung,
                                                        // dc_fs_bremsanlage,
                                                        // dc_fs_türverschlüsse,
                                                        // dc_fs_beschaedigungKarosserie,
                                                        // dc_fs_fzSauberkeit,
                                                        // dc_fs_laderaum

    boolean mShowTrFahrzeugDokumente = false;           // dc_tr_fd_fahrzeugausweis,
                                                        // dc_tr_fd_transportlizenz,
                                                        // dc_tr_fd_europaeischesUnfallprotokoll
    boolean mShowTrFahrzeugausruestung = false;         // dc_tr_fa_gueltigeFeuerloescher,
                                                        // dc_tr_fa_unterlegekeil,
    boolean mShowTrLadungssicherungsmittel = false;     // dc_tr_lm_spannset,
                                                        // dc_tr_lm_hochstangen,
                                                        // dc_tr_lm_querstangen
    boolean mShowTrFahrzeugSichtpruefung = false;       // dc_tr_fs_niveaukontrolle,
                                                        // dc_tr_fs_dieseltank,
                                                        // dc_tr_fs_reifen,
                                                        // dc_tr_fs_beleuchtung,
                                                        // dc_tr_fs_bremsanlage,
                                                        // dc_tr_fs_türverschlüsse,
                                                        // dc_tr_fs_beschaedigungKarosserie
    boolean mShowTrReinigung = false;                   // dc_tr_rn_fzSauberkeit

    /**
     * Maps string resource ids of titles and dropdown answers to fixed CSV tokens, so the data
     * sent does not depend on the display language; a lookup that misses falls back to the
     * displayed text. Trailer titles reuse truck tokens such as FZG_DOKUMENTE because trailer
     * lines go into their own CSV. The map is filled once in the static block and only read after
     * that.
     */
    private static final Map<Integer, String> CSV_CONSTANTS = new HashMap<>();
    static {
        // Truck document header followed by the tokens of its five items, in list order.
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fd, "FZG_DOKUMENTE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fd1, "FZG_AUSWEIS");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fd2, "TCO_PRUEFBERICHT");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fd3, "GRUENE_KARTE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fd4, "LEERFAHRTBEW");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fd5, "EU_UNFALLPROTOKOLL");

        // Truck equipment header and its eight item tokens.
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fa, "FZG_AUSRUESTUNG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fa1, "ADR_AUSRUESTUNG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fa2, "WARNWESTE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fa3, "FEUERLOESCHER");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fa4, "KEIL");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fa5, "DREIECK");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fa6, "VERBAND");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fa7, "TCO_ROLLE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fa8, "WINTERAUSRUESTUNG");

        // Load-securing header and its three item tokens.
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_lm, "LADUNGSSICHERUNG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_lm1, "SPANNSET");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_lm2, "HOCHSTANGEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_lm3, "QUERSTANGEN");

        // Visual inspection header and its ten boolean item tokens. The free-text damage item has
        // no entry because text items are never written to the CSV.
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fs, "FZG_SICHTPRUEFUNG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fs1, "NIVEAUKONTROLLE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fs2, "DIESELTANK");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fs3, "ADBLUETANK");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fs4, "REIFEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fs5, "LEUCHTEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fs6, "BREMSEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fs7, "TUEREN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fs8, "SCHADEN_KAROSSERIE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fs9, "LADERAUM_FISCH");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_fs10, "FZG_SAUBERKEIT");

        // Token for the trailer presence dropdown. Its answer always lands in the truck CSV, for
        // example "AUFLIEGER:VORHANDEN".
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr, "AUFLIEGER");
        // Trailer group tokens repeat the truck ones; they are told apart only by being sent in
        // the separate trailer macro.
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fd, "FZG_DOKUMENTE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fd1, "FZG_AUSWEIS");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fd2, "TRANSPORTLIZENZ");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fd3, "EU_UNFALLPROTOKOLL");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fa, "FZG_AUSRUESTUNG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fa1, "FEUERLOESCHER");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fa2, "KEIL");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_lm, "LADUNGSSICHERUNG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_lm1, "SPANNSET");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_lm2, "HOCHSTANGEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_lm3, "QUERSTANGEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fs, "FZG_SICHTPRUEFUNG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fs1, "NIVEAUKONTROLLE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fs2, "DIESELTANK");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fs3, "REIFEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fs4, "LEUCHTEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fs5, "BREMSEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fs6, "TUEREN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_fs7, "SCHADEN_KAROSSERIE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_rn, "REINIGUNG");

        // Answer tokens for group headers and for trailer presence. drvtask_lc_dropdwn_0 has no
        // entry, so that answer is sent as its displayed text.
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_2, "NOK");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_1, "OK");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_avail, "VORHANDEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_na, "NICHT_VORHANDEN");
        // Title token for the trailer cleaning item. It sits among the answers but is looked up
        // like any other title.
        CSV_CONSTANTS.put(R.string.drvtask_lc_dc_tr_rn1, "FZG_SAUBERKEIT");
    }

    /**
     * Turns an HTML title into a one-line label of at most 30 characters: markup is removed,
     * colons are deleted and newlines become spaces. A result of 45 characters keeps its first 27
     * and gets "...", giving 27 + 3 = 30; a result of exactly 30 is kept whole.
     */
    public static String cleanAndShortenTitle(String title) {
        String result = Html.fromHtml(title).toString().replace(":", "").replace("\n", " ");
        if (result.length() > 30)
            result = result.substring(0, 27) + "...";

        return result;
    }

    /**
     * Fixed id of the created task. handleStatusChange compares submitted actions against this
     * same value, so the two must stay equal.
     */
    @Override
    public String getUniqueId() {
        return "departure_check";
    }

    /**
     * Rebuilds the whole visible task from mCheckList and the current flags. It runs after every
     * answer that changes a flag, so the list is recreated rather than patched. Header
     * descriptions are written into the wrappers as a side effect.
     */
    @Override
    public Task createTask() {
        // lineNumber rises for every wrapper visited, including skipped ones. Each item therefore
        // keeps its 1-based position in mCheckList whatever is hidden: vehicle name is 1, mileage
        // 2, the truck document header 3 and the trailer dropdown 34.
        int lineNumber = 0;
        ArrayList<ChecklistItem> checkList = new ArrayList<>();
        for (ChecklistItemWrapper ciw : mCheckList) {
            lineNumber += 1;
            // Hides the children of closed groups. Headers have ids without their group prefix
            // (dc_fahrzeugDokumente against dc_fd_), so they are always shown. Truck prefixes such
            // as dc_fd_ never match trailer ids such as dc_tr_fd_. The truck damage text item
            // starts with dc_fs_, so it is hidden while visual inspection is closed, even if body
            // damage is ticked.
            if (
                    (!mShowFahrzeugDokumente && ciw.id.startsWith(Id.DC_FAHRZEUG_DOKUMENTE_PREFIX)) ||
                            (!mShowFahrzeugausruestung && ciw.id.startsWith(Id.DC_FAHRZEUGAUSRUESTUNG_PREFIX)) ||
                            (!mShowLadungssicherungsmittel && ciw.id.startsWith(Id.DC_LADUNGSSICHERUNGSMITTEL_PREFIX)) ||
                            (!mShowFahrzeugSichtpruefung && ciw.id.startsWith(Id.DC_FAHRZEUG_SICHTPRUEFUNG_PREFIX)) ||
                            (!mShowTrFahrzeugDokumente && ciw.id.startsWith(Id.DC_TR_FAHRZEUG_DOKUMENTE_PREFIX)) ||
                            (!mShowTrFahrzeugausruestung && ciw.id.startsWith(Id.DC_TR_FAHRZEUGAUSRUESTUNG_PREFIX)) ||
                            (!mShowTrLadungssicherungsmittel && ciw.id.startsWith(Id.DC_TR_LADUNGSSICHERUNGSMITTEL_PREFIX)) ||
                            (!mShowTrFahrzeugSichtpruefung && ciw.id.startsWith(Id.DC_TR_FAHRZEUG_SICHTPRUEFUNG_PREFIX)) ||
                            (!mShowTrReinigung && ciw.id.startsWith(Id.DC_TR_REINIGUNG_PREFIX))
              ) {
                continue;
            }

            // Add the details when needed
            switch (ciw.id) {
                // An opened header shows the fault description in place of its own. The value is
                // stored in the wrapper, so each rebuild must set it again in both directions;
                // that is why every header case has an else branch.
                case Id.DC_FAHRZEUGDOKUMENTE:
                    if (mShowFahrzeugDokumente) {
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    } else {
                        ciw.resIdDescription = R.string.drvtask_lc_dc_fd_desc;
                    }
                    break;
                case Id.DC_FAHRZEUGAUSRUESTUNG:
                    if (mShowFahrzeugausruestung) {
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    } else {
                        ciw.resIdDescription = R.string.drvtask_lc_dc_fa_desc;
                    }
                    break;
                case Id.DC_LADUNGSSICHERUNGSMITTEL:
                    if (mShowLadungssicherungsmittel) {
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    } else {
                        ciw.resIdDescription = R.string.drvtask_lc_dc_lm_desc;
                    }
                    break;
                case Id.DC_FAHRZEUGSICHTPRUEFUNG:
                    if (mShowFahrzeugSichtpruefung) {
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    } else {
                        ciw.resIdDescription = R.string.drvtask_lc_dc_fs_desc;
                    }
                    break;
                case Id.DC_TR_FAHRZEUGDOKUMENTE:
                    if (mShowTrFahrzeugDokumente) {
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    } else {
                        ciw.resIdDescription = R.string.drvtask_lc_dc_tr_fd_desc;
                    }
                    break;
                case Id.DC_TR_FAHRZEUGAUSRUESTUNG:
                    if (mShowTrFahrzeugausruestung) {
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    } else {
                        ciw.resIdDescription = R.string.drvtask_lc_dc_tr_fa_desc;
                    }
                    break;
                case Id.DC_TR_LADUNGSSICHERUNGSMITTEL:
                    if (mShowTrLadungssicherungsmittel) {
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    } else {
                        ciw.resIdDescription = R.string.drvtask_lc_dc_tr_lm_desc;
                    }
                    break;
                case Id.DC_TR_FAHRZEUGSICHTPRUEFUNG:
                    if (mShowTrFahrzeugSichtpruefung) {
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    } else {
                        ciw.resIdDescription = R.string.drvtask_lc_dc_tr_fs_desc;
                    }
                    break;
                case Id.DC_TR_REINIGUNG:
                    if (mShowTrReinigung) {
                        ciw.resIdDescription = R.string.drvtask_lc_descFault;
                    } else {
                        ciw.resIdDescription = R.string.drvtask_lc_dc_tr_rn_desc;
                    }
                    break;

                // A continue inside this switch moves to the next wrapper of the loop. The damage
                // text item is therefore added only while body damage is ticked, on top of the
                // prefix rule above.
                case Id.DC_FS_BESCHREIBUNG_BESCHAEDIGUNG:
                    if (!mShowBeschreibungBeschaedigung) continue;
                    break;
                // Same rule for the trailer damage text, which also needs the trailer visual
                // inspection group open.
                case Id.DC_TR_FS_BESCHREIBUNG_BESCHAEDIGUNG:
                    if (!mShowTrBeschreibungBeschaedigung) continue;
                    break;
            }

            // A new checklist item is created from each wrapper on every call, carrying the list
            // position as its line number.
            checkList.add(ciw.createCLI(lineNumber));

            // Without a trailer, the trailer dropdown itself is still added but the loop ends
            // there. This only works because every trailer item follows DC_TRAILER in
            // initCheckList.
            if (!mTrailerExistent && ciw.id.equals(Id.DC_TRAILER)) break;
        }

        // Driver name and id come from the default shared preferences and fall back to empty
        // strings. With both unset, the description line ends in " ()".
        String personName = PreferenceManager
                .getDefaultSharedPreferences(mContext)
                .getString("personalization_name", "");
        String personId = PreferenceManager
                .getDefaultSharedPreferences(mContext)
                .getString("personalization_id", "");
        // The driver label is prefixed only when mContext is not null. It is followed by name, id
        // in brackets, a blank line and the reminder text.
        String taskDescription = (mContext != null ? mContext.getResources().getString(R.string.refuel_driver_name) + ": " : "") + personName + " (" + personId + ")"
                + "\n\n" + mContext.getString(R.string.departurecheck_reminder);
        // Wraps the filtered items into a vehicle-check task in confirm-complete mode and open
        // state, with the fixed title and empty further lists.
        Task res = Task.createDummy(getUniqueId(),
                Task.Type.VEHICLE_CHECK,
                Task.Mode.CONFIRM_COMPLETE,
                Task.State.OPEN,
                null,
                mContext.getString(R.string.departurecheck),
                taskDescription,
                "",
                checkList,
                new ArrayList<>(),
                new ArrayList<>(),
                false,
                1,
                new ArrayList<>());
        // The finished task suppresses problems and uses the departure check icon.
        res.setSuppressProblems(true);
        res.setIconRes(R.drawable.ic_departure_check);
        return res;
    }

    /**
     * Handles submission of this task: the action's first value must be "Task" and its id must
     * equal getUniqueId(), otherwise false is returned and nothing changes. On submission it sends
     * two to four macros and then resets all state.
     */
    @Override
    public boolean handleStatusChange(DriverAction action) {
        if (action.getValue1().equals("Task") && action.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Departure check submitted");
            // The user is informed before the macros are built and sent.
            informUser(R.string.departure_check_send);

            // Driver id from preferences, empty if unset, passed as the first argument of every
            // macro.
            String personId = PreferenceManager
                    .getDefaultSharedPreferences(mContext)
                    .getString("personalization_id", "");
            // Both CSV strings start with "#V2 " and then collect "token;" entries. The last
            // character is cut off before sending.
            String csv = "#V2" + " ";
            String mileageInKm = "";
            String vehicleName = "";
            String trailerName = "";
            String csvTr = "#V2" + " ";
            // The damage texts stay null unless captured below. Null means no damage macro and no
            // reference id.
            String description = null;
            String descriptionTr = null;
            // Walks the full mCheckList rather than the task from createTask, applying the same
            // visibility rules itself.
            for (ChecklistItemWrapper ciw : mCheckList) {
                // Vehicle name and mileage are captured for macro arguments and never become CSV
                // tokens.
                if (ciw.id.equals(Id.DC_VEHICLE_NAME)) {
                    vehicleName = ciw.getValue();
                    continue;
                } else if (ciw.id.equals(Id.DC_MILEAGE_IN_KM)) {
                    mileageInKm = ciw.getValue();
                    continue;
                } else if (ciw.id.equals(Id.DC_TR_TRAILER_NAME)) {
                    // The trailer name is used only with a trailer present; otherwise it stays
                    // empty even if a value was entered earlier.
                    if (mTrailerExistent)
                        trailerName = ciw.getValue();
                    continue;
                }

                // Same group filter as createTask, plus all dc_tr_ ids when there is no trailer.
                // The dc_trailer dropdown does not match dc_tr_, so its answer always reaches the
                // truck CSV, for example "AUFLIEGER:NICHT_VORHANDEN".
                if ((!mTrailerExistent && ciw.id.startsWith(Id.DC_TR_PREFIX)) ||
                        (!mShowFahrzeugDokumente && ciw.id.startsWith(Id.DC_FAHRZEUG_DOKUMENTE_PREFIX)) ||
                        (!mShowFahrzeugausruestung && ciw.id.startsWith(Id.DC_FAHRZEUGAUSRUESTUNG_PREFIX)) ||
                        (!mShowLadungssicherungsmittel && ciw.id.startsWith(Id.DC_LADUNGSSICHERUNGSMITTEL_PREFIX)) ||
                        (!mShowFahrzeugSichtpruefung && ciw.id.startsWith(Id.DC_FAHRZEUG_SICHTPRUEFUNG_PREFIX)) ||
                        (!mShowTrFahrzeugDokumente && ciw.id.startsWith(Id.DC_TR_FAHRZEUG_DOKUMENTE_PREFIX)) ||
                        (!mShowTrFahrzeugausruestung && ciw.id.startsWith(Id.DC_TR_FAHRZEUGAUSRUESTUNG_PREFIX)) ||
                        (!mShowTrLadungssicherungsmittel && ciw.id.startsWith(Id.DC_TR_LADUNGSSICHERUNGSMITTEL_PREFIX)) ||
                        (!mShowTrFahrzeugSichtpruefung && ciw.id.startsWith(Id.DC_TR_FAHRZEUG_SICHTPRUEFUNG_PREFIX)) ||
                        (!mShowTrReinigung && ciw.id.startsWith(Id.DC_TR_REINIGUNG_PREFIX))
                        ) continue;

                // Collects one token, which is escaped and terminated below.
                String title = "";
                // A boolean sends only its title token. Items answered with the "no" resource,
                // matched by resource id or by its text, are left out.
                if (ciw.valueType == ChecklistItem.ValueType.BOOLEAN) {
                    Integer valResId = ciw.getValueResId();
                    if ((valResId != null && valResId == R.string.no) ||
                            ciw.getValue().equals(mContext.getString(R.string.no))) {
                        // Don't send those ones
                        continue;
                    }

                    // Title token by resource id, or the display title when the resource has no
                    // CSV entry.
                    if (CSV_CONSTANTS.get(ciw.resIdTitle) != null)
                        title += CSV_CONSTANTS.get(ciw.resIdTitle);
                    else
                        title += ciw.getTitle();    // fall-back
                } else if (ciw.valueType == ChecklistItem.ValueType.DROPDOWN) {
                    // Dropdowns send "TITLE:ANSWER". A truck document header answered with
                    // drvtask_lc_dropdwn_2 gives "FZG_DOKUMENTE:NOK", which is also the answer
                    // that opened the group.
                    if (CSV_CONSTANTS.get(ciw.resIdTitle) != null)
                        title += CSV_CONSTANTS.get(ciw.resIdTitle) + ":";
                    else
                        title += ciw.getTitle() + ":";      // fall-back

                    // The answer token is found by the value's resource id. A null id or an
                    // unmapped answer such as drvtask_lc_dropdwn_0 sends the displayed value
                    // instead.
                    Integer valResId = ciw.getValueResId();
                    if (valResId != null && CSV_CONSTANTS.get(valResId) != null)
                        title += CSV_CONSTANTS.get(valResId);
                    else
                        title += ciw.getValue();            // Fall-back
                } else if (ciw.valueType == ChecklistItem.ValueType.STRING) {
                    // Free-text items never enter the CSV. Their text is kept for a separate
                    // macro, and only while its flag is set, so text left after body damage was
                    // unticked is not sent.
                    if (mShowBeschreibungBeschaedigung && ciw.id.equals(Id.DC_FS_BESCHREIBUNG_BESCHAEDIGUNG)) {
                        description = ciw.getValue();
                    } else if (mShowTrBeschreibungBeschaedigung && ciw.id.equals(Id.DC_TR_FS_BESCHREIBUNG_BESCHAEDIGUNG)) {
                        descriptionTr = ciw.getValue();
                    }
                    // This skips the escape and append steps for every text item, captured or not.
                    continue;
                }
                // Escaping happens before ";" is appended, so the separator itself is never
                // escaped.
                title = escapeCsvString(title);
                title += ";";

                // Trailer ids go to csvTr. Without a trailer they were already skipped, so in that
                // case everything here goes to csv.
                if (mTrailerExistent && ciw.id.startsWith(Id.DC_TR_PREFIX)) {
                    csvTr += title;
                } else {
                    csv += title;
                }
            }

            // A reference id is made only when a damage text exists. The same id goes with the
            // report and with its text macro, linking the pair; otherwise null is passed.
            String ref1 = description != null ? getReferenceForMultiPartMacros() : null;
            String ref2 = descriptionTr != null ? getReferenceForMultiPartMacros() : null;

            // The truck report is always sent. The substring drops the final ";", or the trailing
            // space when no token was collected, which leaves just "#V2".
            GatsMacroSender.sendLeclercMacro31(personId, mileageInKm, GatsMacroSender.MACRO_31_TAETIGKEIT_LECLERC_DEPARTURE_CHECK_TRUCK, vehicleName, csv.substring(0, csv.length() - 1), "", "", ref1);
            // Truck damage text, sent right after the report with the same reference.
            if (description != null)
                GatsMacroSender.sendLeclercMacro31(personId, mileageInKm, GatsMacroSender.MACRO_31_TAETIGKEIT_LECLERC_DEPARTURE_CHECK_TRUCK_DESC_DAMAGE, vehicleName, description, "", "", ref1);
            // The trailer report also carries trailerName, is sent only with a trailer present,
            // and uses its own reference ref2.
            if (mTrailerExistent) {
                GatsMacroSender.sendLeclercMacro31(personId, mileageInKm, GatsMacroSender.MACRO_31_TAETIGKEIT_LECLERC_DEPARTURE_CHECK_TRAILER, vehicleName, csvTr.substring(0, csvTr.length() - 1), trailerName, "", ref2);
                if (descriptionTr != null)
                    GatsMacroSender.sendLeclercMacro31(personId, mileageInKm, GatsMacroSender.MACRO_31_TAETIGKEIT_LECLERC_DEPARTURE_CHECK_TRAILER_DESC_DAMAGE, vehicleName, descriptionTr, trailerName, "", ref2);
            }

            // Reset to default
            mTrailerExistent = false;
            // Flags return to their defaults before resetCheckList, so the next createTask starts
            // with all groups closed and no trailer items.
            mShowBeschreibungBeschaedigung = false;
            mShowTrBeschreibungBeschaedigung = false;
            mShowFahrzeugDokumente = false;
            mShowFahrzeugausruestung = false;
            mShowLadungssicherungsmittel = false;
            mShowFahrzeugSichtpruefung = false;
            mShowTrFahrzeugDokumente = false;
            mShowTrFahrzeugausruestung = false;
            mShowTrLadungssicherungsmittel = false;
            mShowTrFahrzeugSichtpruefung = false;
            mShowTrReinigung = false;
            resetCheckList();

            // true tells the caller that this action was consumed.
            return true;
        }

        return false;
    }

    /**
     * Lets the base class process the answer first, and updates flags only when it reports the
     * action handled. Answers to ordinary items return the base result untouched. Answers to
     * headers, the trailer dropdown or body-damage booleans also rebuild the task into
     * mChangedTask, so the shown list follows the new flags.
     */
    @Override
    public DriverTask.HandleCiResult handleChecklistItem(DriverAction action) {
        DriverTask.HandleCiResult res = super.handleChecklistItem(action);
        String id = action.getId();
        if (res.mHandledAction) {
            // Only the option mapped to "NOK" opens a group. Choosing any other option closes it
            // again at the next rebuild.
            boolean showDetails = action.getValue1().equals(mContext.getString(R.string.drvtask_lc_dropdwn_2));
            switch (id) {
                case Id.DC_TRAILER:
                    // A trailer counts as present only for the "available" option. The first
                    // option and "not available" both hide trailer items.
                    mTrailerExistent = action.getValue1().equals(mContext.getString(R.string.drvtask_lc_dropdwn_avail));
                    break;
                case Id.DC_FAHRZEUGDOKUMENTE:
                    mShowFahrzeugDokumente = showDetails;
                    break;
                case Id.DC_FAHRZEUGAUSRUESTUNG:
                    mShowFahrzeugausruestung = showDetails;
                    break;
                case Id.DC_LADUNGSSICHERUNGSMITTEL:
                    mShowLadungssicherungsmittel = showDetails;
                    break;
                case Id.DC_FAHRZEUGSICHTPRUEFUNG:
                    mShowFahrzeugSichtpruefung = showDetails;
                    break;
                case Id.DC_TR_FAHRZEUGDOKUMENTE:
                    mShowTrFahrzeugDokumente = showDetails;
                    break;
                case Id.DC_TR_FAHRZEUGAUSRUESTUNG:
                    mShowTrFahrzeugausruestung = showDetails;
                    break;
                case Id.DC_TR_LADUNGSSICHERUNGSMITTEL:
                    mShowTrLadungssicherungsmittel = showDetails;
                    break;
                case Id.DC_TR_FAHRZEUGSICHTPRUEFUNG:
                    mShowTrFahrzeugSichtpruefung = showDetails;
                    break;
                case Id.DC_TR_REINIGUNG:
                    mShowTrReinigung = showDetails;
                    break;

                // The damage description is shown when body damage is checked
                case Id.DC_FS_BESCHAEDIGUNG_KAROSSERIE:
                    // Compared with the literal "true", the text form of a ticked boolean. Any
                    // other value hides the damage text item.
                    mShowBeschreibungBeschaedigung = action.getValue1().equals("true");
                    break;
                case Id.DC_TR_FS_BESCHAEDIGUNG_KAROSSERIE:
                    mShowTrBeschreibungBeschaedigung = action.getValue1().equals("true");
                    break;

                // Items that drive no visibility return here without the cost of a rebuild.
                default:
                    return res;
            }

            // Update checklist to apply the new visibility state
            res.mChangedTask = createTask();
        }

        return res;
    }

    /**
     * Creates the fixed list once, from the constructor. Order is a contract: createTask numbers
     * items by position and stops after DC_TRAILER, so all trailer items must follow it. Each
     * header comes before its children, and damage text comes directly after its damage boolean.
     * Headers pass their normal description resource, which createTask swaps for the fault text
     * while the group is open.
     */
    private void initCheckList() {
        mCheckList = new ArrayList<>();
        // Vehicle number, captured by id in handleStatusChange and sent as a macro argument rather
        // than a CSV token.
        mCheckList.add(new ChecklistItemWrapper(Id.DC_VEHICLE_NAME, R.string.vehicleNumber, 0, ChecklistItem.ValueType.LECLERC_VEHICLE_NR, null, true, null, mContext));
        // Mileage, also captured by id and sent as a macro argument.
        mCheckList.add(new ChecklistItemWrapper(Id.DC_MILEAGE_IN_KM, R.string.mileageInKm, 0, ChecklistItem.ValueType.INTEGER, null, true, null, mContext));

        // Options of every group header: a first option without a CSV token, the one sent as "OK",
        // and the one sent as "NOK", which opens the group.
        int dropdownValuesInt[] = new int[] { R.string.drvtask_lc_dropdwn_0, R.string.drvtask_lc_dropdwn_1, R.string.drvtask_lc_dropdwn_2 };

        // Fahrzeugdokumente
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FAHRZEUGDOKUMENTE, R.string.drvtask_lc_dc_fd, R.string.drvtask_lc_dc_fd_desc, ChecklistItem.ValueType.DROPDOWN, null, true, dropdownValuesInt, mContext));
        // Children start as "false" booleans and stay hidden until their header gets the "NOK"
        // option.
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FD_FAHRZEUGAUSWEIS, R.string.drvtask_lc_dc_fd1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FD_TACHOPRUEFBERICHT, R.string.drvtask_lc_dc_fd2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FD_GRUENE_VERSICHERUNGSKARTE, R.string.drvtask_lc_dc_fd3, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FD_LEERFAHRTENBEWILLIGUNG, R.string.drvtask_lc_dc_fd4, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FD_EUROPAEISCHES_UNFALLPROTOKOLL, R.string.drvtask_lc_dc_fd5, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));

        // Fahrzeugausrüstung
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FAHRZEUGAUSRUESTUNG, R.string.drvtask_lc_dc_fa, R.string.drvtask_lc_dc_fa_desc, ChecklistItem.ValueType.DROPDOWN, null, true, dropdownValuesInt, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FA_ADR_AUSRUESTUNG, R.string.drvtask_lc_dc_fa1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FA_WARNWESTE, R.string.drvtask_lc_dc_fa2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FA_GUELTIGE_FEUERLOESCHER, R.string.drvtask_lc_dc_fa3, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FA_UNTERLEGEKEIL, R.string.drvtask_lc_dc_fa4, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FA_PANNENDREIECK, R.string.drvtask_lc_dc_fa5, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FA_VERBANDSKASTEN, R.string.drvtask_lc_dc_fa6, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FA_TACHOGRAPH_ERSATZROLLEN, R.string.drvtask_lc_dc_fa7, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FA_WINTERAUSRUESTUNG, R.string.drvtask_lc_dc_fa8, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));

        // Ladungssicherungsmittel
        mCheckList.add(new ChecklistItemWrapper(Id.DC_LADUNGSSICHERUNGSMITTEL, R.string.drvtask_lc_dc_lm, R.string.drvtask_lc_dc_lm_desc, ChecklistItem.ValueType.DROPDOWN, null, true, dropdownValuesInt, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_LM_SPANNSET, R.string.drvtask_lc_dc_lm1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_LM_HOCHSTANGEN, R.string.drvtask_lc_dc_lm2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_LM_QUERSTANGEN, R.string.drvtask_lc_dc_lm3, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));

        // Fahrzeugsichtkontrolle
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FAHRZEUGSICHTPRUEFUNG, R.string.drvtask_lc_dc_fs, R.string.drvtask_lc_dc_fs_desc, ChecklistItem.ValueType.DROPDOWN, null, true, dropdownValuesInt, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FS_NIVEAUKONTROLLE, R.string.drvtask_lc_dc_fs1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FS_DIESELTANK, R.string.drvtask_lc_dc_fs2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FS_ADBLUE_TANK, R.string.drvtask_lc_dc_fs3, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FS_REIFEN, R.string.drvtask_lc_dc_fs4, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FS_BELEUCHTUNG, R.string.drvtask_lc_dc_fs5, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FS_BREMSANLAGE, R.string.drvtask_lc_dc_fs6, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FS_TUERVERSCHLUESSE, R.string.drvtask_lc_dc_fs7, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        // Ticking this sets mShowBeschreibungBeschaedigung, which shows the text item that
        // follows.
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FS_BESCHAEDIGUNG_KAROSSERIE, R.string.drvtask_lc_dc_fs8, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        // The text item's id starts with dc_fs_, so it is also hidden whenever the visual
        // inspection group is closed.
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FS_BESCHREIBUNG_BESCHAEDIGUNG, R.string.drvtask_lc_dc_fs_description_of_damage, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FS_FZ_SAUBERKEIT, R.string.drvtask_lc_dc_fs9, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_FS_LADERAUM, R.string.drvtask_lc_dc_fs10, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));

        // Anhänger
        int dropdownValuesIntTr[] = new int[] { R.string.drvtask_lc_dropdwn_0, R.string.drvtask_lc_dropdwn_avail, R.string.drvtask_lc_dropdwn_na };
        // Trailer presence uses its own options. Its answer sets mTrailerExistent, and it is
        // position 34, the last item shown without a trailer.
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TRAILER, R.string.drvtask_lc_dc_tr, 0, ChecklistItem.ValueType.DROPDOWN, null, true, dropdownValuesIntTr, mContext));
        // Trailer number, captured by id and sent as a macro argument, only with a trailer
        // present.
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_TRAILER_NAME, R.string.trailerNumber, 0, ChecklistItem.ValueType.LECLERC_VEHICLE_NR, null, true, null, mContext));

        // Fahrzeugdokumente Anhänger
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FAHRZEUGDOKUMENTE, R.string.drvtask_lc_dc_tr_fd, R.string.drvtask_lc_dc_tr_fd_desc, ChecklistItem.ValueType.DROPDOWN, null, true, dropdownValuesInt, mContext));
        // Trailer groups mirror the truck groups with fewer items. All ids start with dc_tr_, so
        // they are hidden together when there is no trailer.
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FD_FAHRZEUGAUSWEIS, R.string.drvtask_lc_dc_tr_fd1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FD_TRANSPORTLIZENZ, R.string.drvtask_lc_dc_tr_fd2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FD_EUROPAEISCHES_UNFALLPROTOKOLL, R.string.drvtask_lc_dc_tr_fd3, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));

        // Fahrzeugausrüstung Anhänger
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FAHRZEUGAUSRUESTUNG, R.string.drvtask_lc_dc_tr_fa, R.string.drvtask_lc_dc_tr_fa_desc, ChecklistItem.ValueType.DROPDOWN, null, true, dropdownValuesInt, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FA_GUELTIGE_FEUERLOESCHER, R.string.drvtask_lc_dc_tr_fa1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FA_UNTERLEGEKEIL, R.string.drvtask_lc_dc_tr_fa2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));

        // Ladungssicherungsmittel Anhänger
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_LADUNGSSICHERUNGSMITTEL, R.string.drvtask_lc_dc_tr_lm, R.string.drvtask_lc_dc_tr_lm_desc, ChecklistItem.ValueType.DROPDOWN, null, true, dropdownValuesInt, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_LM_SPANNSET, R.string.drvtask_lc_dc_tr_lm1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_LM_HOCHSTANGEN, R.string.drvtask_lc_dc_tr_lm2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_LM_QUERSTANGEN, R.string.drvtask_lc_dc_tr_lm3, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));

        // Fahrzeugsichtkontrolle Anhänger
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FAHRZEUGSICHTPRUEFUNG, R.string.drvtask_lc_dc_tr_fs, R.string.drvtask_lc_dc_tr_fs_desc, ChecklistItem.ValueType.DROPDOWN, null, true, dropdownValuesInt, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FS_NIVEAUKONTROLLE, R.string.drvtask_lc_dc_tr_fs1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FS_DIESELTANK, R.string.drvtask_lc_dc_tr_fs2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FS_REIFEN, R.string.drvtask_lc_dc_tr_fs3, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FS_BELEUCHTUNG, R.string.drvtask_lc_dc_tr_fs4, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FS_BREMSANLAGE, R.string.drvtask_lc_dc_tr_fs5, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FS_TUERVERSCHLUESSE, R.string.drvtask_lc_dc_tr_fs6, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        // Ticking this sets mShowTrBeschreibungBeschaedigung, which shows the trailer text item
        // after it.
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FS_BESCHAEDIGUNG_KAROSSERIE, R.string.drvtask_lc_dc_tr_fs7, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_FS_BESCHREIBUNG_BESCHAEDIGUNG, R.string.drvtask_lc_dc_tr_fs_description_of_damage, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext));

        // Reinigung Anhänger
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_REINIGUNG, R.string.drvtask_lc_dc_tr_rn, R.string.drvtask_lc_dc_tr_rn_desc, ChecklistItem.ValueType.DROPDOWN, null, true, dropdownValuesInt, mContext));
        // Last of the 57 wrappers, at line number 57. Any new trailer item must also stay after
        // DC_TRAILER.
        mCheckList.add(new ChecklistItemWrapper(Id.DC_TR_RN_FZ_SAUBERKEIT, R.string.drvtask_lc_dc_tr_rn1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
    }

    /**
     * Delegates to StringUtils. It is applied to each CSV token before its ";" separator is added.
     */
    public static String escapeCsvString(String input) {
        return StringUtils.escapeCsvString(input);
    }

    /**
     * Delegates to StringUtils. It is called once for each damage text present, so truck and
     * trailer pairs get separate ids.
     */
    public static String getReferenceForMultiPartMacros() {
        return StringUtils.createReferenceId();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private class Id {
        /**
         * These ids are matched with startsWith as well as equals. Each group's children share a
         * prefix ending in "_" that the header lacks, and every trailer id except dc_trailer
         * starts with dc_tr_. Renaming an id can silently move it into or out of a group.
         */
        static final String DC_VEHICLE_NAME = "dc_vehicleName";
        static final String DC_MILEAGE_IN_KM = "dc_mileageInKm";
        static final String DC_FAHRZEUGDOKUMENTE = "dc_fahrzeugDokumente";
        /**
         * No truck prefix is a prefix of a trailer id, because trailer ids continue with "tr_"
         * after "dc_".
         */
        static final String DC_FAHRZEUG_DOKUMENTE_PREFIX = "dc_fd_";
        static final String DC_FD_FAHRZEUGAUSWEIS = "dc_fd_fahrzeugausweis";
        static final String DC_FD_TACHOPRUEFBERICHT = "dc_fd_tachopruefbericht";
        static final String DC_FD_GRUENE_VERSICHERUNGSKARTE = "dc_fd_grueneVersicherungskarte";
        static final String DC_FD_LEERFAHRTENBEWILLIGUNG = "dc_fd_leerfahrtenbewilligung";
        static final String DC_FD_EUROPAEISCHES_UNFALLPROTOKOLL = "dc_fd_europaeischesUnfallprotokoll";
        static final String DC_FAHRZEUGAUSRUESTUNG_PREFIX = "dc_fa_";
        static final String DC_FAHRZEUGAUSRUESTUNG = "dc_fahrzeugausruestung";
        static final String DC_FA_ADR_AUSRUESTUNG = "dc_fa_adrAusruestung";
        static final String DC_FA_WARNWESTE = "dc_fa_warnweste";
        static final String DC_FA_GUELTIGE_FEUERLOESCHER = "dc_fa_gueltigeFeuerloescher";
        static final String DC_FA_UNTERLEGEKEIL = "dc_fa_unterlegekeil";
        static final String DC_FA_PANNENDREIECK = "dc_fa_pannendreieck";
        static final String DC_FA_VERBANDSKASTEN = "dc_fa_verbandskasten";
        static final String DC_FA_TACHOGRAPH_ERSATZROLLEN = "dc_fa_tachographErsatzrollen";
        static final String DC_FA_WINTERAUSRUESTUNG = "dc_fa_winterausruestung";
        static final String DC_LADUNGSSICHERUNGSMITTEL_PREFIX = "dc_lm_";
        static final String DC_LADUNGSSICHERUNGSMITTEL = "dc_ladungssicherungsmittel";
        static final String DC_LM_SPANNSET = "dc_lm_spannset";
        static final String DC_LM_HOCHSTANGEN = "dc_lm_hochstangen";
        static final String DC_LM_QUERSTANGEN = "dc_lm_querstangen";
        static final String DC_FAHRZEUG_SICHTPRUEFUNG_PREFIX = "dc_fs_";
        static final String DC_FAHRZEUGSICHTPRUEFUNG = "dc_fahrzeugSichtpruefung";
        static final String DC_FS_NIVEAUKONTROLLE = "dc_fs_niveaukontrolle";
        static final String DC_FS_DIESELTANK = "dc_fs_dieseltank";
        static final String DC_FS_ADBLUE_TANK = "dc_fs_adblueTank";
        static final String DC_FS_REIFEN = "dc_fs_reifen";
        static final String DC_FS_BELEUCHTUNG = "dc_fs_beleuchtung";
        static final String DC_FS_BREMSANLAGE = "dc_fs_bremsanlage";
        static final String DC_FS_TUERVERSCHLUESSE = "dc_fs_türverschlüsse";
        static final String DC_FS_BESCHAEDIGUNG_KAROSSERIE = "dc_fs_beschaedigungKarosserie";
        static final String DC_FS_BESCHREIBUNG_BESCHAEDIGUNG = "dc_fs_beschreibungBeschaedigung";
        static final String DC_FS_FZ_SAUBERKEIT = "dc_fs_fzSauberkeit";
        static final String DC_FS_LADERAUM = "dc_fs_laderaum";
        /**
         * Does not start with dc_tr_, so the trailer dropdown stays visible and is reported even
         * without a trailer.
         */
        static final String DC_TRAILER = "dc_trailer";
        /**
         * Covers the trailer name, the trailer headers and all trailer children.
         */
        static final String DC_TR_PREFIX = "dc_tr_";
        static final String DC_TR_TRAILER_NAME = "dc_tr_trailerName";
        static final String DC_TR_FAHRZEUGDOKUMENTE = "dc_tr_fahrzeugDokumente";
        static final String DC_TR_FAHRZEUG_DOKUMENTE_PREFIX = "dc_tr_fd_";
        static final String DC_TR_FD_FAHRZEUGAUSWEIS = "dc_tr_fd_fahrzeugausweis";
        static final String DC_TR_FD_TRANSPORTLIZENZ = "dc_tr_fd_transportlizenz";
        static final String DC_TR_FD_EUROPAEISCHES_UNFALLPROTOKOLL = "dc_tr_fd_europaeischesUnfallprotokoll";
        static final String DC_TR_FAHRZEUGAUSRUESTUNG = "dc_tr_fahrzeugausruestung";
        static final String DC_TR_FAHRZEUGAUSRUESTUNG_PREFIX = "dc_tr_fa_";
        static final String DC_TR_FA_GUELTIGE_FEUERLOESCHER = "dc_tr_fa_gueltigeFeuerloescher";
        static final String DC_TR_FA_UNTERLEGEKEIL = "dc_tr_fa_unterlegekeil";
        static final String DC_TR_LADUNGSSICHERUNGSMITTEL = "dc_tr_ladungssicherungsmittel";
        static final String DC_TR_LADUNGSSICHERUNGSMITTEL_PREFIX = "dc_tr_lm_";
        static final String DC_TR_LM_SPANNSET = "dc_tr_lm_spannset";
        static final String DC_TR_LM_HOCHSTANGEN = "dc_tr_lm_hochstangen";
        static final String DC_TR_LM_QUERSTANGEN = "dc_tr_lm_querstangen";
        static final String DC_TR_FAHRZEUGSICHTPRUEFUNG = "dc_tr_fahrzeugSichtpruefung";
        static final String DC_TR_FAHRZEUG_SICHTPRUEFUNG_PREFIX = "dc_tr_fs_";
        static final String DC_TR_FS_NIVEAUKONTROLLE = "dc_tr_fs_niveaukontrolle";
        static final String DC_TR_FS_DIESELTANK = "dc_tr_fs_dieseltank";
        static final String DC_TR_FS_REIFEN = "dc_tr_fs_reifen";
        static final String DC_TR_FS_BELEUCHTUNG = "dc_tr_fs_beleuchtung";
        static final String DC_TR_FS_BREMSANLAGE = "dc_tr_fs_bremsanlage";
        static final String DC_TR_FS_TUERVERSCHLUESSE = "dc_tr_fs_türverschlüsse";
        static final String DC_TR_FS_BESCHAEDIGUNG_KAROSSERIE = "dc_tr_fs_beschaedigungKarosserie";
        static final String DC_TR_FS_BESCHREIBUNG_BESCHAEDIGUNG = "dc_tr_fs_beschreibungBeschaedigung";
        static final String DC_TR_REINIGUNG = "dc_tr_reinigung";
        static final String DC_TR_REINIGUNG_PREFIX = "dc_tr_rn_";
        static final String DC_TR_RN_FZ_SAUBERKEIT = "dc_tr_rn_fzSauberkeit";
    }
}
