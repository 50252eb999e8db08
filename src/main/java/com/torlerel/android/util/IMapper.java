package com.torlerel.android.util;

import com.torlerel.rt.core.fvdata.IFvData;

/**
 * Single method, so an anonymous class or lambda can supply it.
 */
public interface IMapper {

    /**
     * Die Funktion, die zu jedem key einen String liefert
     */
    String map(String key, IFvData data);
}
