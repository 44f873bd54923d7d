/*
 * Abstract DataSetObservable subclass that adds no members of its own.
 */
package com.zenvetec.mdscan;

import android.database.DataSetObservable;

public abstract class ObservableDataSet extends DataSetObservable {
}
