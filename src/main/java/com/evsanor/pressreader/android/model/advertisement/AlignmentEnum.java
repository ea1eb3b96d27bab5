/*
 * Maps the numeric openFrom codes of pop-up adverts to an edge, and that edge to an Android
 * Gravity constant for layout.
 */
package com.evsanor.pressreader.android.model.advertisement;

import android.view.Gravity;

public enum AlignmentEnum {
    NONE,
    TOP,
    RIGHT,
    BOTTOM,
    LEFT;

    public static AlignmentEnum parse(String text) {
        // Codes map 1 to TOP, 2 to BOTTOM, 3 to LEFT and 4 to RIGHT. Anything else, including null
        // (equalsIgnoreCase returns false for it), gives NONE.
        return "1".equalsIgnoreCase(text) ? AlignmentEnum.TOP :
                "2".equalsIgnoreCase(text) ? AlignmentEnum.BOTTOM :
                        "3".equalsIgnoreCase(text) ? AlignmentEnum.LEFT :
                                "4".equalsIgnoreCase(text) ? AlignmentEnum.RIGHT : AlignmentEnum.NONE;
    }

    public static int parseGravity(AlignmentEnum alignment) {
        switch (alignment) {
            case TOP:
                return Gravity.TOP;
            case BOTTOM:
                return Gravity.BOTTOM;
            case LEFT:
                return Gravity.LEFT;
            case RIGHT:
                return Gravity.RIGHT;
            // NONE gives 0, which means no gravity flags are set.
            default:
                return 0;
        }
    }
}
