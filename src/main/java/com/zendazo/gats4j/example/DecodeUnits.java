/*
 * Decodes a fixed hex-encoded sample through the unit parsers in wire order, each call starting at
 * the bit index the previous one returned, with unit0's originator identification type choosing
 * how unit0_2 is read. The test asserts nothing and passes if no call throws.
 */
package com.zendazo.gats4j.example;

import com.zendazo.gats4j.FleetUnit0;
import com.zendazo.gats4j.FleetUnit0_2;
import com.zendazo.gats4j.FleetUnit1;
import com.zendazo.gats4j.FleetUnit2;
import com.zendazo.gats4j.FleetUnit3_1;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DecodeUnits {
  
  public FleetUnit0 unit0 = new FleetUnit0();
  public FleetUnit0_2 unit02 = new FleetUnit0_2();
  public FleetUnit1 unit1 = new FleetUnit1();
  public FleetUnit2 unit2 = new FleetUnit2();
  public FleetUnit3_1 unit31 = new FleetUnit3_1();
  
  @Test
  public void decodePDU1() {
    Short[] array = hexStringToShortArray("0E010000029766D301F05800000014000101EA6C6D0CAD27E40CADCC6DEC8D2DCCE000012085540120855400");
    ArrayList<Short> list = new ArrayList<Short>(Arrays.asList(array));
    int startIndex = unit0.formatUnit(list, 0);
    startIndex = unit02.formatUnit(list, (int)unit0.originatorIdentificationType.getValue(), startIndex);
    startIndex = unit1.formatUnitIn(list, startIndex);
    startIndex = unit2.formatUnit(list, startIndex);
    startIndex = unit31.formatUnit(list, startIndex);
    
    unit1.textUnit.getText("UTF-8");
    unit1.macro.getValue();
  }
  
  public static Short[] hexStringToShortArray(String s) {
    int len = s.length();
    Short[] data = new Short[len / 2];
    // Two hex digits make one value, e.g. "7F" gives (7<<4)+15 = 127; an odd-length string throws
    // on charAt(i+1).
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (short) ((Character.digit(s.charAt(i), 16) << 4)
                            + Character.digit(s.charAt(i+1), 16));
    }
    return data;
  }

}
