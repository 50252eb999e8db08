/*
 * Parsed configuration of one digital input, whose isActive reports whether it matches one fixed
 * active setup.
 */
package eu.ralvara.common.model;

public class DigInDevCfg {
    public Long  p_Active = null; /* de-/aktiviere Eingang (0/1) */
    public Long  p_Debounce = null; /* Unterdrückung von Schaltimpulsen in ms */
    public String p_ConfigType = null;
    public String p_BaseId = null; /* Name des Eingangssignals */

    /**
     * Returns false when p_Active is 0. It returns true only for p_Active 1, type "SimpleStdSig",
     * a matching base id and 1000 ms debounce. Every other case returns null, including any null
     * field.
     */
    public Boolean isActive(String baseId) {
        if(p_Active != null)
        {
            if(p_Active == 0)
            {
                return false;
            } else if (p_Active == 1 && p_ConfigType != null && p_BaseId != null && p_Debounce != null)
            {
                if(p_ConfigType.equals("SimpleStdSig") && p_BaseId.equals(baseId) && p_Debounce == 1000)
                {
                    return true;
                }
            }
        }

        return null;
    }
}
