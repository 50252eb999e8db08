/*
 * Holds the text fields of one report: order, customer and vehicle header data, reference
 * instrument, calibration certificate, completion location and auditor signature file, and
 * signature data. Completeness is checked in three nested stages, each calling the previous one,
 * so isComplete implies isReady4Signature, which in turn implies isHeaderDataComplete. A field
 * counts as filled only when it is non-null and has length above zero, so a string holding only
 * spaces passes. clearData resets the object for reuse, and getCopy produces a separate instance
 * whose later changes do not reach the original, because every field is a String.
 */
package eu.ralvara.common.model.gwprotrc;

import java.io.Serializable;

public class TRCAdditionalData implements Serializable {

    /**
     * Fields have package access, so other classes in this package can read or assign them
     * directly without the accessors below.
     */
    String orderNr;
    String customer;
    String customer_email;
    String licence_plate;
    String chassis_id;
    String type_report_number;

    //reference instrument data
    String ref_manufacturer;
    String ref_type;
    String ref_sn;

    //calibration data
    String calib_number;
    String calib_date;
    String calib_next_date;
    String calib_institute;

    //specialist  signature of completion report
    String location;
    /**
     * Checked together with location only from isReady4Signature onward, not by the header check.
     */
    String fileSignAuditor;

    //signature data
    String signature_date;
    String signature_date_next_calibration;
    String signature_filename;

    /**
     * Sets all 18 fields to null, after which every completeness check returns false.
     */
    public void clearData() {
        orderNr = null;
        customer = null;
        customer_email = null;
        licence_plate = null;
        chassis_id = null;
        type_report_number = null;
        ref_manufacturer = null;
        ref_type = null;
        ref_sn = null;
        calib_number = null;
        calib_date = null;
        calib_next_date = null;
        calib_institute = null;
        location = null;
        fileSignAuditor = null;
        signature_date = null;
        signature_date_next_calibration = null;
        signature_filename = null;
    }

    /**
     * Requires the first 13 fields, from orderNr through calib_institute, to be non-null and
     * non-empty. The && chain stops at the first missing field; for example, customer_email set to
     * "" makes the result false even when the other twelve are filled.
     */
    public boolean isHeaderDataComplete() {
        if ((orderNr != null && orderNr.length() > 0) &&
                (customer != null && customer.length() > 0) &&
                (customer_email != null && customer_email.length() > 0) &&
                (licence_plate != null && licence_plate.length() > 0) &&
                (chassis_id != null && chassis_id.length() > 0) &&
                (type_report_number != null && type_report_number.length() > 0) &&
                (ref_manufacturer != null && ref_manufacturer.length() > 0) &&
                (ref_type != null && ref_type.length() > 0) &&
                (ref_sn != null && ref_sn.length() > 0) &&
                (calib_number != null && calib_number.length() > 0) &&
                (calib_date != null && calib_date.length() > 0) &&
                (calib_next_date != null && calib_next_date.length() > 0) &&
                (calib_institute != null && calib_institute.length() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Second stage: the header must be complete and location and fileSignAuditor must be filled,
     * while the three signature fields are still ignored, so a report can qualify here before it
     * is signed.
     */
    public boolean isReady4Signature() {

        if (isHeaderDataComplete() &&
            (location != null && location.length() > 0) &&
            (fileSignAuditor != null && fileSignAuditor.length() > 0)) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * Final stage: everything required by isReady4Signature plus signature_date,
     * signature_date_next_calibration and signature_filename, giving 18 non-empty fields in total.
     */
    public boolean isComplete() {
        if (isReady4Signature() &&
                (signature_date != null && signature_date.length() > 0) &&
                (signature_date_next_calibration != null && signature_date_next_calibration.length() > 0) &&
                (signature_filename != null && signature_filename.length() > 0))
            return true;
        else
            return false;
    }

    /**
     * Copies all 18 field references one by one; since Strings cannot be changed, assigning a
     * field on either object afterwards leaves the other untouched. A field added to the class
     * must also be added here and in clearData, or copies and resets will skip it.
     */
    public TRCAdditionalData getCopy() {

        TRCAdditionalData ctmp = new TRCAdditionalData();
        ctmp.orderNr = orderNr;
        ctmp.customer = customer;
        ctmp.customer_email = customer_email;
        ctmp.licence_plate = licence_plate;
        ctmp.chassis_id = chassis_id;
        ctmp.type_report_number = type_report_number;

        ctmp.ref_manufacturer = ref_manufacturer;
        ctmp.ref_type = ref_type;
        ctmp.ref_sn = ref_sn;

        ctmp.calib_number = calib_number;
        ctmp.calib_date = calib_date;
        ctmp.calib_next_date = calib_next_date;
        ctmp.calib_institute = calib_institute;

        ctmp.location = location;
        ctmp.fileSignAuditor = fileSignAuditor;

        ctmp.signature_date = signature_date;
        ctmp.signature_date_next_calibration = signature_date_next_calibration;
        ctmp.signature_filename = signature_filename;

        return ctmp;
    }

    public String getOrderNr() {
        return orderNr;
    }

    public void setOrderNr(String orderNr) {
        this.orderNr = orderNr;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    /**
     * Stored as given; no address format is checked anywhere here, only non-emptiness in
     * isHeaderDataComplete.
     */
    public void setCustomer_email(String customer_email) {
        this.customer_email = customer_email;
    }

    public String getCustomer_email() {
        return customer_email;
    }

    public void setLicence_plate(String licence_plate) {
        this.licence_plate = licence_plate;
    }

    public String getLicence_plate() {
        return licence_plate;
    }

    public void setChassis_id(String chassis_id) {
        this.chassis_id = chassis_id;
    }

    public String getChassis_id() {
        return chassis_id;
    }

    public void setType_report_number(String type_report_number) {
        this.type_report_number = type_report_number;
    }

    public String getType_report_number() {
        return type_report_number;
    }

    public void setRef_manufacturer(String ref_manufacturer) {
        this.ref_manufacturer = ref_manufacturer;
    }

    public String getRef_manufacturer() {
        return ref_manufacturer;
    }

    public void setRef_type(String ref_type) {
        this.ref_type = ref_type;
    }

    public String getRef_type() {
        return ref_type;
    }

    public void setRef_sn(String ref_sn) {
        this.ref_sn = ref_sn;
    }

    public String getRef_sn() {
        return ref_sn;
    }

    public void setCalib_number(String calib_number) {
        this.calib_number = calib_number;
    }

    public String getCalib_number() {
        return calib_number;
    }

    public void setCalib_date(String calib_date) {
        this.calib_date = calib_date;
    }

    public String getCalib_date() {
        return calib_date;
    }

    public void setCalib_next_date(String calib_next_date) {
        this.calib_next_date = calib_next_date;
    }

    public String getCalib_next_date() {
        return calib_next_date;
    }

    public void setCalib_institute(String calib_institute) {
        this.calib_institute = calib_institute;
    }

    public String getCalib_institute() {
        return calib_institute;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFileSignAuditor() {
        return fileSignAuditor;
    }

    public void setFileSignAuditor(String fileSignAuditor) {
        this.fileSignAuditor = fileSignAuditor;
    }

    /**
     * The three signature fields are read through these accessors and take part only in
     * isComplete, not in the earlier stages.
     */
    public String getSignature_date() {
        return signature_date;
    }

    public String getSignature_date_next_calibration() {
        return signature_date_next_calibration;
    }

    public String getSignature_filename() {
        return signature_filename;
    }
}
