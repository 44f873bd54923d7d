package com.zenvetec.mdscanlite;

/**
 * One displayed row: its index in Projects.projectPaths and its highlight range, start inclusive
 * and end exclusive, with -1 meaning none.
 */
public class RowState {
    int index;
    int matchStart;
    int matchEnd;
    boolean dateMatch; // true=Search term was found in the date substring. false=Search term was found in the title substring
}
