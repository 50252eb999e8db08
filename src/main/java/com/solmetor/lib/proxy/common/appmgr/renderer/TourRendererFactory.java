/*
 * Picks a TourRenderer implementation from a configuration key and hands it the Android Context
 * before returning it. Each of eleven known keys maps to its own renderer class, and any other key
 * gets a CargoFleetTourRenderer.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;

import com.solmetor.lib.proxy.common.appmgr.TourRenderer;

public class TourRendererFactory
{
  public static TourRenderer createTourRenderer(String conCustom, Context context) {
    TourRenderer tourRenderer;
    // A String switch matches exactly and is case-sensitive, so "CCG" falls to the default, and a
    // null key throws NullPointerException instead of reaching default.
    switch (conCustom) {
      case "ccg":
        tourRenderer = new CcgTourRenderer();
        break;
      case "geldhauser":
        tourRenderer = new GeldhauserTourRenderer();
        break;
      case "frigo":
        tourRenderer = new FrigoTourRenderer();
        break;
      case "fiwa":
        tourRenderer = new FiwaTourRenderer();
        break;
      case "demo":
        tourRenderer = new DemoTourRenderer();
        break;
      case "friedsped":
        tourRenderer = new FriedspedTourRenderer();
        break;
      case "scalabrin":
        tourRenderer = new ScalabrinTourRenderer();
        break;
      case "pistor":
        tourRenderer = new PistorTourRenderer();
        break;
      case "leclerc":
        tourRenderer = new LeclercTourRenderer();
        break;
      case "haecker":
        tourRenderer = new HaeckerTourRenderer();
        break;
      case "nobilia":
        tourRenderer = new NobiliaTourRenderer();
        break;
      default:
        tourRenderer = new CargoFleetTourRenderer();
        break;
    }

    // setContext runs after every branch, so callers always receive a renderer that already holds
    // the Context.
    tourRenderer.setContext(context);
    return tourRenderer;
  }
}
