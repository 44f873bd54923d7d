/*
 * Declares no constants, so code naming any member here fails to compile.
 */
package com.zenvetec.mdscan;

public final class R$interpolator {
}
