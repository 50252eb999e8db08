/*
 * Maps an evaluation state code to a drawable or a colour resource: 2 is yellow and 3 is red. Code
 * 1, and any other value, falls to green.
 */
package eu.ralvara.app.fragment;

import eu.ralvara.app.R;

public class EcoWidgetBuilder {

    public static int getResIdForEcoStatus(int evalState) {
        switch (evalState) {
            case 2:
                return R.drawable.background_eco_state_yellow;
            case 3:
                return R.drawable.background_eco_state_red;
            case 1:
            default:
                return R.drawable.background_eco_state_green;
        }
    }

    public static int getResColorIdForEcoStatus(int evalState) {
        switch (evalState) {
            case 2:
                return R.color.eco_state_yellow;
            case 3:
                return R.color.eco_state_red;
            case 1:
            default:
                return R.color.eco_state_green;
        }
    }
}
