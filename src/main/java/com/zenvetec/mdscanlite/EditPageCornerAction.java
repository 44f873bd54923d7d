/*
 * Corner update modes; the corners handler passes RESET to EditPage.updateCorners.
 */
package com.zenvetec.mdscanlite;

public enum EditPageCornerAction {
    CALCULATE, RESET;
}
