/*
 * Tracks the state of a Bluetooth authentication session for one device: its IMEI, QR activation
 * code, PIN handling, enabled services and the last device error. The setters for the QR code and
 * the new PIN also move the activation state and PIN state, so those values should go through them
 * rather than around them. updateBleErrorCode turns a one-byte response into an error code.
 * getCopy gives a field-by-field copy through the copy constructor.
 */
package eu.ralvara.common.model.connect;

import eu.ralvara.common.model.FleetDev;

import java.io.Serializable;

public class BleAuth implements Serializable {

    public static enum activation_state {NONE, OK, NOK,NOK_WRONG_CODE, NOK_CODE_NOT_FOUND, NOK_WRONG_TYPE, NOK_NOCONN, CODE_SET, RUNNING};
    public static enum pin_state {NONE, OK, NOK, NEW_PIN_SET, CHANGING, CHANGED};

    public static enum service_state {NONE,ERROR,WAIT4ACT,RUNNING,OK,NOK};

    public static enum service_value {NONE,SIGNALS,TEMPLOG,SIGNALS_TEMPLOG,UNKOWN};

    private BleAuth.activation_state actState=null;
    private BleAuth.pin_state pinState=null;
    private BleAuth.service_state servState=null;
    private service_value servValue=null;
    private FleetDev.ble_error_code ble_error=null;

    private String imei=null,qrCode=null, newPin=null,pin2Set=null;

    /**
     * A null source yields an instance with every field null, the same empty state as no data at
     * all.
     */
    public BleAuth(BleAuth bleAuth) {
        if (bleAuth!=null){
            this.imei=bleAuth.getImei();
            this.actState=bleAuth.getActState();
            this.pinState=bleAuth.getPinState();
            this.servState=bleAuth.getServState();
            this.servValue=bleAuth.getServValue();
            this.qrCode=bleAuth.getQrCode();
            this.newPin=bleAuth.getNewPin();
            this.pin2Set=bleAuth.getPin2Set();
            this.ble_error=bleAuth.getBleError();
        }else{
            this.imei=null;
            this.actState=null;
            this.pinState=null;
            this.servState=null;
            this.servValue=null;
            this.qrCode=null;
            this.newPin=null;
            this.pin2Set=null;
            this.ble_error=null;
        }
    }

    /**
     * Leaves qrCode, newPin, pin2Set, servValue and ble_error null.
     */
    public BleAuth(String imei,activation_state actState, pin_state pinState, service_state servState){
        this.imei=imei;
        this.actState=actState;
        this.pinState=pinState;
        this.servState=servState;

    }

    public BleAuth getCopy(){
        return new BleAuth(this);
    }

    public boolean hasImei(){
        return imei!=null && imei.length()>0;
    }

    public boolean hasQrCode(){
        return qrCode!=null && qrCode.length()>0;
    }

    /**
     * True only when a QR code is present and activation failed for one of the three code-related
     * reasons; plain NOK and NOK_NOCONN do not count here.
     */
    public boolean hasQrCodeError(){
        return hasQrCode() && (actState== BleAuth.activation_state.NOK_CODE_NOT_FOUND
                || actState==BleAuth.activation_state.NOK_WRONG_CODE
                || actState==BleAuth.activation_state.NOK_WRONG_TYPE);
    }

    public String getImei() {
        return imei;
    }

    public activation_state getActState() {
        return actState;
    }

    public void setActState(activation_state actState) {
        this.actState = actState;
    }

    public pin_state getPinState() {
        return pinState;
    }

    public void setPinState(pin_state pinState) {
        this.pinState = pinState;
    }

    public service_state getServState() {
        return servState;
    }

    public void setServState(service_state servState) {
        this.servState = servState;
    }

    public service_value getServValue() {
        return servValue;
    }

    public void setServValue(service_value servValue) {
        this.servValue = servValue;
    }

    public String getQrCode() {
        return qrCode;
    }

    /**
     * Setting the code always resets activation: exactly 12 characters gives CODE_SET, and
     * anything else, including null or empty, gives NONE. Either way any earlier OK or NOK result
     * is discarded.
     */
    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
        if (qrCode!=null && qrCode.length()==12){
            setActState(BleAuth.activation_state.CODE_SET);
        }else{
            setActState(BleAuth.activation_state.NONE);
        }
    }

    public String getNewPin() {
        return newPin;
    }

    /**
     * Only a non-null PIN that differs from the stored one updates the value and sets NEW_PIN_SET.
     * Passing the same PIN again leaves pinState as it is, so CHANGING stays CHANGING. Null clears
     * the PIN and sets NONE.
     */
    public void setNewPin(String newPin) {
        if (newPin!=null){
            if (!newPin.equals(this.newPin)){
                this.newPin=newPin;
                setPinState(BleAuth.pin_state.NEW_PIN_SET);
            }
        }else{
            this.newPin=null;
            setPinState(BleAuth.pin_state.NONE);
        }
    }

    public boolean hasPin2Set(){
        return pin2Set!=null && pin2Set.length()>0;
    }

    public String getPin2Set() {
        return pin2Set;
    }

    public void setPin2Set(String pin2Set) {
        this.pin2Set = pin2Set;
    }

    public FleetDev.ble_error_code getBleError() {
        return ble_error;
    }

    public void setBleError(FleetDev.ble_error_code ble_error) {
        this.ble_error = ble_error;
    }

    /**
     * Maps the response byte: 0 becomes OK, 2 becomes SERVICE_NOT_ENABLED and also sets the
     * service value to NONE, 3 becomes PIN_MISSING and 4 becomes PIN_WRONG. The value 1, negative
     * values and everything else become UNKONW_ERROR.
     */
    public void updateBleErrorCode(byte actResponse) {
        if (actResponse==0){
            setBleError(FleetDev.ble_error_code.OK);
        }else if (actResponse==2){
            setBleError(FleetDev.ble_error_code.SERVICE_NOT_ENABLED);
            setServValue(BleAuth.service_value.NONE);
        }else if (actResponse==3){
            setBleError(FleetDev.ble_error_code.PIN_MISSING);
        }else if (actResponse==4){
            setBleError(FleetDev.ble_error_code.PIN_WRONG);
        }else{
            setBleError(FleetDev.ble_error_code.UNKONW_ERROR);
        }
    }

    /**
     * Builds a multi-line state dump with "-" for null fields; the QR code and both PINs are not
     * included.
     */
    public String getDebugStateString() {
        return "imei:"           +(imei!=null ? imei :"-")+
                "\nble_error:"          +(ble_error!=null ? ble_error.toString() :"-")+
                "\nactState:"          +(actState!=null ? actState.toString() :"-")+
                "\npinState:"         +(pinState!=null ? pinState.toString() :"-")+
                "\nservState:"        +(servState!=null ? servState.toString() :"-")+
                "\nservValue:"        +(servValue!=null ? servValue.toString() :"-");
    }
}
