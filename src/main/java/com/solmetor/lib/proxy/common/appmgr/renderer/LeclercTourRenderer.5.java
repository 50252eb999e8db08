package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;

import java.util.ArrayList;

/**
 * Renderer whose only member here rebuilds the tour start checklist from scratch on each call,
 * carrying earlier answers over by item id so that a changed dropdown can add or remove its detail
 * rows.
 */
class LeclercTourRenderer extends CargoFleetTourRenderer {

    // Builds the tour start checklist for the truck and, if selected, the trailer.
    // Dropdown index: 0 = not yet chosen, 1 = all fine, 2 = details shown below.
    private ArrayList<ChecklistItem> createTourStartChecklist(String vehicleNumber,
                                                              String trailerNumber,
                                                              ArrayList<ChecklistItem> existingChecklist) {
        // Decides only the trailer dropdown's default; once the earlier checklist has a trailer
        // choice, that choice wins over whether a trailer number was passed in.
        boolean hasTrailer = !StringUtils.isEmpty(trailerNumber);
        ArrayList<ChecklistItem> checklist = new ArrayList<>();

        // trailer dropdown: 1 = available, 2 = not available
        int trailerSel = hasTrailer ? 1 : 2;
        // Each of these values later picks a row of options, so it must stay 0, 1 or 2; 0 is the
        // not-yet-chosen row.
        int fahrzeugDokAct = 0;
        int fahrzeugAusAct = 0;
        int lademittelAct = 0;
        int sichtprAct = 0;
        int tr_fahrzeugDokAct = 0;
        int tr_fahrzeugAusAct = 0;
        int tr_lademittelAct = 0;
        int tr_sichtprAct = 0;
        int tr_reinigungAct = 0;

        // Restores earlier answers so a rebuild keeps what the driver entered. An earlier value is
        // taken only when it is a real selection (index 1 or more) or a non-empty string;
        // otherwise the parameter or default stays.
        if (existingChecklist != null) {
            ChecklistItem initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_vehicleName");
            String newValue = initItem != null ? initItem.getValue() : null;
            if (!StringUtils.isEmpty(newValue)) {
                // The value typed into the checklist beats the number passed in, so a rebuild
                // never resets a corrected vehicle number to the assigned one.
                vehicleNumber = newValue; // override with last actual value
            }
            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_trailer");
            int idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            // Index 0 (nothing chosen) is ignored here, so the default from hasTrailer stays: 1
            // with a trailer number, otherwise 2.
            if (idx >= 1) {
                trailerSel = idx;
            }
            // A stored trailer name is reused only while the trailer is marked available; with
            // "not available" the trailer rows are not built at all.
            if (trailerSel == 1) {
                initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_trailerName");
                newValue = initItem != null ? initItem.getValue() : null;
                if (!StringUtils.isEmpty(newValue)) {
                    trailerNumber = newValue; // override with last actual value
                }
            }

            // Every block below follows the same pattern: look up the item by id, read its
            // selected dropdown index and keep it only if at least 1.
            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fahrzeugDokumente");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            fahrzeugDokAct = idx >= 1 ? idx : fahrzeugDokAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fahrzeugausruestung");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            fahrzeugAusAct = idx >= 1 ? idx : fahrzeugAusAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_ladungssicherungsmittel");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            lademittelAct = idx >= 1 ? idx : lademittelAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fahrzeugSichtpruefung");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            sichtprAct = idx >= 1 ? idx : sichtprAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fahrzeugDokumente");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            tr_fahrzeugDokAct = idx >= 1 ? idx : tr_fahrzeugDokAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fahrzeugausruestung");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            tr_fahrzeugAusAct = idx >= 1 ? idx : tr_fahrzeugAusAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_ladungssicherungsmittel");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            tr_lademittelAct = idx >= 1 ? idx : tr_lademittelAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fahrzeugSichtpruefung");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            tr_sichtprAct = idx >= 1 ? idx : tr_sichtprAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_reinigung");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            tr_reinigungAct = idx >= 1 ? idx : tr_reinigungAct;
        }

        // Positions are handed out in the order items are added. Detail rows that appear or vanish
        // shift the positions of every later item, so the order of the add calls sets the display
        // order.
        int pos = 0;

        // An empty number is passed as null rather than as an empty string.
        ChecklistItem checklistItem = ChecklistItem.createInstance("dc_vehicleName", pos++, mContext.getString(R.string.vehicleNumber),
                ChecklistItem.ValueType.LECLERC_VEHICLE_NR, StringUtils.isEmpty(vehicleNumber) ? null : vehicleNumber, true, null);
        // The "truck:" prefix separates this number field from the trailer number field, which
        // uses "trailer:".
        checklistItem.setRefId("truck:");
        checklist.add(checklistItem);

        // Mileage is the one truck field outside the restore block above: its earlier value is
        // read straight from existingChecklist.
        checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_mileageInKm");
        checklist.add(ChecklistItem.createInstance("dc_mileageInKm", pos++, mContext.getString(R.string.mileageInKm),
                ChecklistItem.ValueType.INTEGER, checklistItem != null ? checklistItem.getValue() : null, false, null));

        // Row i is the option list with entry i marked by "*"; the marked entry is the current
        // selection. For example, options[2] is "<not chosen>,<fine>,<details>*", joined with
        // commas below.
        String[][] options = new String[][]{
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_1), mContext.getString(R.string.drvtask_lc_dropdwn_2)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_1) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_2)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_1), mContext.getString(R.string.drvtask_lc_dropdwn_2) + "*"}
        };

        // The label is the heading and its description separated by an HTML line break.
        checklist.add(ChecklistItem.createInstance("dc_fahrzeugDokumente", pos++, mContext.getString(R.string.drvtask_lc_dc_fd) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fd_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[fahrzeugDokAct]), true, null));
        // Detail checkboxes exist only while "details" (index 2) is selected. Picking index 1
        // later drops them from the rebuilt list, and their earlier values are not carried into
        // it.
        if (fahrzeugDokAct == 2) {
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fd_fahrzeugausweis");
            checklist.add(ChecklistItem.createInstance("dc_fd_fahrzeugausweis", pos++, mContext.getString(R.string.drvtask_lc_dc_fd1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fd_tachopruefbericht");
            checklist.add(ChecklistItem.createInstance("dc_fd_tachopruefbericht", pos++, mContext.getString(R.string.drvtask_lc_dc_fd2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fd_grueneVersicherungskarte");
            checklist.add(ChecklistItem.createInstance("dc_fd_grueneVersicherungskarte", pos++, mContext.getString(R.string.drvtask_lc_dc_fd3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fd_leerfahrtenbewilligung");
            checklist.add(ChecklistItem.createInstance("dc_fd_leerfahrtenbewilligung", pos++, mContext.getString(R.string.drvtask_lc_dc_fd4), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fd_europaeischesUnfallprotokoll");
            checklist.add(ChecklistItem.createInstance("dc_fd_europaeischesUnfallprotokoll", pos++, mContext.getString(R.string.drvtask_lc_dc_fd5), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
        }

        checklist.add(ChecklistItem.createInstance("dc_fahrzeugausruestung", pos++, mContext.getString(R.string.drvtask_lc_dc_fa) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fa_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[fahrzeugAusAct]), true, null));
        if (fahrzeugAusAct == 2) {
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_adrAusruestung");
            checklist.add(ChecklistItem.createInstance("dc_fa_adrAusruestung", pos++, mContext.getString(R.string.drvtask_lc_dc_fa1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_warnweste");
            checklist.add(ChecklistItem.createInstance("dc_fa_warnweste", pos++, mContext.getString(R.string.drvtask_lc_dc_fa2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_gueltigeFeuerloescher");
            checklist.add(ChecklistItem.createInstance("dc_fa_gueltigeFeuerloescher", pos++, mContext.getString(R.string.drvtask_lc_dc_fa3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_unterlegekeil");
            checklist.add(ChecklistItem.createInstance("dc_fa_unterlegekeil", pos++, mContext.getString(R.string.drvtask_lc_dc_fa4), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_pannendreieck");
            checklist.add(ChecklistItem.createInstance("dc_fa_pannendreieck", pos++, mContext.getString(R.string.drvtask_lc_dc_fa5), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_verbandskasten");
            checklist.add(ChecklistItem.createInstance("dc_fa_verbandskasten", pos++, mContext.getString(R.string.drvtask_lc_dc_fa6), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_tachographErsatzrollen");
            checklist.add(ChecklistItem.createInstance("dc_fa_tachographErsatzrollen", pos++, mContext.getString(R.string.drvtask_lc_dc_fa7), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_winterausruestung");
            checklist.add(ChecklistItem.createInstance("dc_fa_winterausruestung", pos++, mContext.getString(R.string.drvtask_lc_dc_fa8), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
        }

        checklist.add(ChecklistItem.createInstance("dc_ladungssicherungsmittel", pos++, mContext.getString(R.string.drvtask_lc_dc_lm) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_lm_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[lademittelAct]), true, null));
        if (lademittelAct == 2) {
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_lm_spannset");
            checklist.add(ChecklistItem.createInstance("dc_lm_spannset", pos++, mContext.getString(R.string.drvtask_lc_dc_lm1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_lm_hochstangen");
            checklist.add(ChecklistItem.createInstance("dc_lm_hochstangen", pos++, mContext.getString(R.string.drvtask_lc_dc_lm2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_lm_querstangen");
            checklist.add(ChecklistItem.createInstance("dc_lm_querstangen", pos++, mContext.getString(R.string.drvtask_lc_dc_lm3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
        }

        checklist.add(ChecklistItem.createInstance("dc_fahrzeugSichtpruefung", pos++, mContext.getString(R.string.drvtask_lc_dc_fs) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fs_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[sichtprAct]), true, null));
        if (sichtprAct == 2) {
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_niveaukontrolle");
            checklist.add(ChecklistItem.createInstance("dc_fs_niveaukontrolle", pos++, mContext.getString(R.string.drvtask_lc_dc_fs1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_dieseltank");
            checklist.add(ChecklistItem.createInstance("dc_fs_dieseltank", pos++, mContext.getString(R.string.drvtask_lc_dc_fs2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_adblueTank");
            checklist.add(ChecklistItem.createInstance("dc_fs_adblueTank", pos++, mContext.getString(R.string.drvtask_lc_dc_fs3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_reifen");
            checklist.add(ChecklistItem.createInstance("dc_fs_reifen", pos++, mContext.getString(R.string.drvtask_lc_dc_fs4), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_beleuchtung");
            checklist.add(ChecklistItem.createInstance("dc_fs_beleuchtung", pos++, mContext.getString(R.string.drvtask_lc_dc_fs5), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_bremsanlage");
            checklist.add(ChecklistItem.createInstance("dc_fs_bremsanlage", pos++, mContext.getString(R.string.drvtask_lc_dc_fs6), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_t\u00fcrverschl\u00fcsse");
            checklist.add(ChecklistItem.createInstance("dc_fs_t\u00fcrverschl\u00fcsse", pos++, mContext.getString(R.string.drvtask_lc_dc_fs7), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_beschaedigungKarosserie");
            checklist.add(ChecklistItem.createInstance("dc_fs_beschaedigungKarosserie", pos++, mContext.getString(R.string.drvtask_lc_dc_fs8), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            // checklistItem still holds the earlier damage checkbox from existingChecklist, not
            // the one just added. So the description field appears only after a rebuild that
            // follows ticking the box, and only while the stored value is exactly the string
            // "true".
            if (checklistItem != null && "true".equals(checklistItem.getValue())) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_beschreibungBeschaedigung");
                // This description is the only free-text field in the truck details; it passes
                // true in the flag position that every checkbox leaves false.
                checklist.add(ChecklistItem.createInstance("dc_fs_beschreibungBeschaedigung", pos++, mContext.getString(R.string.drvtask_lc_dc_fs_description_of_damage), ChecklistItem.ValueType.STRING, checklistItem != null ? checklistItem.getValue() : null, true, null));
            }

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_fzSauberkeit");
            checklist.add(ChecklistItem.createInstance("dc_fs_fzSauberkeit", pos++, mContext.getString(R.string.drvtask_lc_dc_fs9), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_laderaum");
            checklist.add(ChecklistItem.createInstance("dc_fs_laderaum", pos++, mContext.getString(R.string.drvtask_lc_dc_fs10), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
        }

        // Restores the earlier picture value by id, like the other fields.
        checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_photos");
        checklistItem = ChecklistItem.createInstance("dc_photos", pos++, mContext.getString(R.string.lc_dc_photos_truck), ChecklistItem.ValueType.PICTURE, checklistItem != null ? checklistItem.getValue() : null, false, null);
        // "dc_truck" keys the truck photos; the trailer photos use "dc_trailer", the same key that
        // is cleared further down when no trailer is present.
        checklistItem.setRefId("dc_truck");
        // Caps this picture item at three entries.
        checklistItem.setMaxEntries(3);
        checklist.add(checklistItem);

        // Same layout as options, but with available and not-available entries. Row 2 is the
        // default whenever no trailer number was given and nothing was chosen earlier.
        String[][] trailerOptions = new String[][]{
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_avail), mContext.getString(R.string.drvtask_lc_dropdwn_na)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_avail) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_na)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_avail), mContext.getString(R.string.drvtask_lc_dropdwn_na) + "*"}
        };
        // The trailer dropdown always appears, even when its dependent rows below are left out.
        checklist.add(ChecklistItem.createInstance("dc_trailer", pos++, mContext.getString(R.string.drvtask_lc_dc_tr), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", trailerOptions[trailerSel]), true, null));
        // Every trailer item, including the trailer photos, is built only for "available". Index 0
        // also lands in the else branch, but the restore logic above never leaves trailerSel at 0.
        if (trailerSel == 1) {
            // The trailer number falls back to the trailerNumber parameter when no non-empty name
            // was stored; an empty value becomes null, as for the truck.
            checklistItem = ChecklistItem.createInstance("dc_tr_trailerName", pos++, mContext.getString(R.string.trailerNumber),
                    ChecklistItem.ValueType.LECLERC_VEHICLE_NR, StringUtils.isEmpty(trailerNumber) ? null : trailerNumber, true, null);
            checklistItem.setRefId("trailer:");
            checklist.add(checklistItem);

            // Trailer dropdowns reuse the truck option rows, so they share the meaning 0 = not
            // chosen, 1 = all fine, 2 = details.
            checklist.add(ChecklistItem.createInstance("dc_tr_fahrzeugDokumente", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fd) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fd_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[tr_fahrzeugDokAct]), true, null));
            if (tr_fahrzeugDokAct == 2) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fd_fahrzeugausweis");
                checklist.add(ChecklistItem.createInstance("dc_tr_fd_fahrzeugausweis", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fd1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fd_transportlizenz");
                checklist.add(ChecklistItem.createInstance("dc_tr_fd_transportlizenz", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fd2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fd_europaeischesUnfallprotokoll");
                checklist.add(ChecklistItem.createInstance("dc_tr_fd_europaeischesUnfallprotokoll", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fd3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            }

            checklist.add(ChecklistItem.createInstance("dc_tr_fahrzeugausruestung", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fa) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fa_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[tr_fahrzeugAusAct]), true, null));
            if (tr_fahrzeugAusAct == 2) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fa_gueltigeFeuerloescher");
                checklist.add(ChecklistItem.createInstance("dc_tr_fa_gueltigeFeuerloescher", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fa1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fa_unterlegekeil");
                checklist.add(ChecklistItem.createInstance("dc_tr_fa_unterlegekeil", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fa2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            }

            checklist.add(ChecklistItem.createInstance("dc_tr_ladungssicherungsmittel", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_lm) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_lm_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[tr_lademittelAct]), true, null));
            if (tr_lademittelAct == 2) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_lm_spannset");
                checklist.add(ChecklistItem.createInstance("dc_tr_lm_spannset", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_lm1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_lm_hochstangen");
                checklist.add(ChecklistItem.createInstance("dc_tr_lm_hochstangen", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_lm2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_lm_querstangen");
                checklist.add(ChecklistItem.createInstance("dc_tr_lm_querstangen", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_lm3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            }

            checklist.add(ChecklistItem.createInstance("dc_tr_fahrzeugSichtpruefung", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fs_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[tr_sichtprAct]), true, null));
            if (tr_sichtprAct == 2) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_niveaukontrolle");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_niveaukontrolle", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_dieseltank");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_dieseltank", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_reifen");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_reifen", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_beleuchtung");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_beleuchtung", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs4), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_bremsanlage");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_bremsanlage", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs5), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_t\u00fcrverschl\u00fcsse");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_t\u00fcrverschl\u00fcsse", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs6), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_beschaedigungKarosserie");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_beschaedigungKarosserie", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs7), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
                // Same rule as for the truck: the description appears only when the stored damage
                // checkbox was "true", so it follows the box by one rebuild.
                if (checklistItem != null && "true".equals(checklistItem.getValue())) {
                    checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_beschreibungBeschaedigung");
                    checklist.add(ChecklistItem.createInstance("dc_tr_fs_beschreibungBeschaedigung", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs_description_of_damage), ChecklistItem.ValueType.STRING, checklistItem != null ? checklistItem.getValue() : null, true, null));
                }
            }

            // The cleaning dropdown exists only for the trailer; it has a single detail checkbox.
            checklist.add(ChecklistItem.createInstance("dc_tr_reinigung", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_rn) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_rn_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[tr_reinigungAct]), true, null));
            if (tr_reinigungAct == 2) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_rn_fzSauberkeit");
                checklist.add(ChecklistItem.createInstance("dc_tr_rn_fzSauberkeit", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_rn1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            }

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_photos");
            // Trailer pictures go in a separate item with the same three-entry cap as the truck
            // pictures.
            checklistItem = ChecklistItem.createInstance("dc_tr_photos", pos++, mContext.getString(R.string.lc_dc_photos_trailer), ChecklistItem.ValueType.PICTURE, checklistItem != null ? checklistItem.getValue() : null, false, null);
            // Must match the key passed to deletePictures below, or switching to "not available"
            // would leave these pictures behind.
            checklistItem.setRefId("dc_trailer");
            checklistItem.setMaxEntries(3);
            checklist.add(checklistItem);
        } else {
            // no trailer available: remove its pictures
            IPictureMgr pm = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
            // If the picture component is not registered, the deletion is skipped and the
            // checklist is still returned.
            if (pm != null) {
                pm.deletePictures("dc_trailer");
            }
        }

        // The result holds only the items valid for the current selections; nothing from
        // existingChecklist is put into it directly, only copies of its values.
        return checklist;
    }
}
