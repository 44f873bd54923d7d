/*
 * Empty interface with no members, usable only as a type tag.
 */
package com.zenvetec.mdscan;

public interface ScanMarker {
}
