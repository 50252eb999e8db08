/*
 * Holds a temperature log configuration: an id, a licence plate and one comma-separated config
 * string per sensor. The sensor helpers split an entry into at most six fields. A sensor counts as
 * used when its first field is non-empty and not NONE, and its id comes from the fourth field.
 */
package eu.ralvara.common.model.connect;

import java.io.Serializable;

public class TempLogConfig  implements Serializable {
    private int id=0;
    private String licPlate=null;
    private String[] sensorConfigs=null;

    public TempLogConfig(int id, String licPlate, String[] sensorConfigs){
        this.id=id;
        this.licPlate=licPlate;
        // Copies into a new array, so later changes to the caller's array do not reach this
        // object; a null array stays null.
        if (sensorConfigs!=null){
            this.sensorConfigs=new String[sensorConfigs.length];
            for (int i=0; i<sensorConfigs.length; i++){
                this.sensorConfigs[i]=sensorConfigs[i];
            }
        }else{
            this.sensorConfigs=null;
        }
    }

    public int getId() {
        return id;
    }

    public String getLicPlate() {
        return licPlate;
    }

    public String[] getSensorConfigs() {
        return sensorConfigs;
    }

    /**
     * Lists each sensor as its derived id followed by the full config in brackets, or just the
     * config when no id can be derived.
     */
    public String toString(){
        String out="TempLogConfig id:"+id+
                "\nLicPlate:"+(licPlate!=null ? licPlate :"");
        if (sensorConfigs!=null && sensorConfigs.length>0){
            for (int i=0; i<sensorConfigs.length; i++){
                out+="\nsensor["+i+"]:";
                String sensorId=getSensorId(i);
                if (sensorId!=null){
                    out+=sensorId+
                            " ("+(sensorConfigs[i]!=null ? sensorConfigs[i]:"")+")";
                }else{
                    out+=(sensorConfigs[i]!=null ? sensorConfigs[i]:"");
                }
            }
        }
        return out;
    }

    /**
     * Returns the fourth field cut at its last underscore, so "x,b,c,T12_3" gives "T12". It
     * returns null for a bad index, an unused sensor, a fourth field without an underscore, or any
     * exception during parsing.
     */
    public String getSensorId(int sensorNumber){
        if (sensorConfigs!=null && sensorNumber>=0 && sensorConfigs.length>sensorNumber && sensorConfigs[sensorNumber]!=null){
            try{
                // The limit of 6 keeps any commas after the fifth inside the sixth field.
                String[] config=sensorConfigs[sensorNumber].split(",",6);
                if (isSensorUsedInternal(config)){
                    String fullSensorId=config[3];
                    if (fullSensorId!=null){
                        int lastIndex=fullSensorId.lastIndexOf("_");
                        if (lastIndex>=0 && lastIndex<fullSensorId.length()){
                            return fullSensorId.substring(0,lastIndex);
                        }
                    }
                }
            }catch(Exception e){
            }

        }
        return null;
    }

    public boolean isSensorUsed(int sensorNumber){
        if (sensorConfigs!=null && sensorNumber>=0 && sensorConfigs.length>sensorNumber && sensorConfigs[sensorNumber]!=null){
            String[] config=sensorConfigs[sensorNumber].split(",",6);
            return isSensorUsedInternal(config);
        }
        return false;
    }

    /**
     * Requires at least four fields even though only the first is tested, which lets getSensorId
     * read index 3 without going out of bounds.
     */
    private boolean isSensorUsedInternal(String[] sensorConfig){
        if (sensorConfig!=null && sensorConfig.length>=4 && sensorConfig[0]!=null && sensorConfig[0].length()>0 && !"NONE".equals(sensorConfig[0])){
            return true;
        }
        return false;
    }

}
