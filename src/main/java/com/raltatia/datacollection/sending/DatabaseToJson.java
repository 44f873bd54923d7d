/*
 * Turns the rows of a measurement cursor into calls on the writer under the name "reports",
 * choosing for each column whether it goes out as a double, long, float or string. Before it
 * writes anything, it records the first and last row ids and timestamps of the cursor in the given
 * RowInserter, so the caller can later delete exactly the rows it sent. Session databases keep
 * their timestamp in a column whose name is TIME plus the START suffix. The cursor must hold at
 * least one row, and it is closed once the rows have been written.
 */
package com.raltatia.datacollection.sending;

import android.database.Cursor;
import android.os.Build;

import com.e.a.a.f;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.base.CellInfoMeasurementResult;
import com.raltatia.datacollection.measurements.base.DataUsageMeasurementResult;
import com.raltatia.datacollection.measurements.base.HumidityMeasurementResult;
import com.raltatia.datacollection.measurements.base.LightMeasurementResult;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.base.PressureMeasurementResult;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurementResult;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurementResult;
import com.raltatia.datacollection.measurements.base.TemperatureMeasurementResult;
import com.raltatia.datacollection.measurements.base.TimeMeasurementResult;
import com.raltatia.datacollection.measurements.templates.SessionMeasurementDatabase;
import com.raltatia.datacollection.utils.Database;

public class DatabaseToJson {
    private static final String TAG = DatabaseToJson.class.getSimpleName();

    /**
     * The cursor must not be empty, because moveToLast followed by getInt would fail on zero rows.
     * The caller checks this first. Its position when passed in does not matter, since the method
     * moves it itself. SendSingleDb calls this after writing the installation info and before the
     * writer's closing f() call.
     */
    public static void writeCursorAsJson(f jsonWriter, Cursor cursor, SendingDatabase.RowInserter rowInserter, Database db) {
        jsonWriter.e("reports");

        // Session tables store a start and end value for each field, so their timestamp column is
        // TIME with the START columnIdentifier appended. Other tables use plain TIME.
        String timeStampsIdentifier = TimeMeasurementResult.SaveableField.TIME.name();

        if (db instanceof SessionMeasurementDatabase) {
            timeStampsIdentifier = timeStampsIdentifier.concat(MeasurementManager.SessionPoint.START.columnIdentifier);
        }

        // The last row is read before the first so that the loop below can start from moveToFirst
        // with no further repositioning. "First" and "last" follow the cursor's order, not the
        // smallest or largest id.
        cursor.moveToLast();
        int lastRowId = cursor.getInt(cursor.getColumnIndex("_id"));
        long lastTime = cursor.getLong(cursor.getColumnIndex(timeStampsIdentifier));

        cursor.moveToFirst();
        long firstTime;
        int firstRowId = cursor.getInt(cursor.getColumnIndex("_id"));
        firstTime = cursor.getLong(cursor.getColumnIndex(timeStampsIdentifier));

        long firstId = firstRowId;
        long lastId = lastRowId;
        if (lastId > firstId) {
            String tag = SendingDatabase.TAG;
        }

        // SendSingleDb passes these bounds to table.deleteRows after a response outside the 5xx
        // range.
        rowInserter.firstId = firstId;
        rowInserter.lastId = lastId;

        if (lastTime > firstTime) {
            String tag = SendingDatabase.TAG;
        }

        rowInserter.firstTime = firstTime;
        rowInserter.lastTime = lastTime;

        // Each pass of this loop writes one row: it calls e(), then one call per column, then f().
        while (!cursor.isAfterLast()) {

            int colCount = cursor.getColumnCount();
            jsonWriter.e();

            for (int i = 0; i < colCount; i++) {
                // Columns with no name are skipped entirely, so they never reach the writer.
                if (cursor.getColumnName(i) == null) {
                    continue;
                }

                String columnName = cursor.getColumnName(i);

                // A SQL NULL, or a value whose string form is null, is passed by name alone to
                // d(), whatever the column's type.
                if (cursor.isNull(i) || cursor.getString(i) == null) {
                    jsonWriter.d(columnName);
                } else if (cursor.getColumnName(i).equals("LATITUDE") ||
                        cursor.getColumnName(i).equals("LONGITUDE")) {
                    // Only the exact names LATITUDE and LONGITUDE reach this branch. They are
                    // compared without removing session suffixes, so LATITUDE with a START suffix
                    // falls through to the type-based branches below.
                    jsonWriter.a(columnName, cursor.getDouble(i));
                } else if (
                        matchesColumnName(cursor.getColumnName(i), LocationMeasurementResult.SaveableField.LOC_AGE.name()) ||
                                matchesColumnName(cursor.getColumnName(i), TimeMeasurementResult.SaveableField.TIME.name()) ||
                                matchesColumnName(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CDMA_LAT.name()) ||
                                matchesColumnName(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CDMA_LNG.name()) ||
                                matchesColumnName(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.CDMA_ECIO.name()) ||
                                matchesColumnName(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.CDMA_DBM.name()) ||
                                matchesColumnName(cursor.getColumnName(i), ServiceStateMeasurementResult.SaveableField.SS_STATE.name()) ||
                                matchesColumnName(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.CDMA_ECIO.name()) ||
                                matchesColumnName(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CDMA_SYS_ID.name()) ||
                                matchesColumnName(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CDMA_NET_ID.name()) ||
                                matchesColumnName(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CDMA_BSID.name()) ||
                                matchesColumnName(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CS_CDMA_ASU.name()) ||
                                matchesColumnName(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CS_CDMA_DBM.name()) ||
                                matchesColumnName(cursor.getColumnName(i), CellInfoMeasurementResult.SaveableField.CS_CDMA_ECIO.name()) ||
                                matchesColumnName(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.EVDO_DBM.name()) ||
                                matchesColumnName(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.EVDO_ECIO.name()) ||
                                matchesColumnName(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.EVDO_SNR.name()) ||
                                matchesColumnName(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.GSM_BIT_ERROR_RATE.name()) ||
                                matchesColumnName(cursor.getColumnName(i), SignalStrengthMeasurementResult.SaveableField.GSM_SIGNAL_STRENGTH.name()) ||
                                matchesColumnName(cursor.getColumnName(i), PressureMeasurementResult.SaveableField.PRESSURE_ACC.name()) ||
                                matchesColumnName(cursor.getColumnName(i), LightMeasurementResult.SaveableField.LIGHT_ACC.name()) ||
                                matchesColumnName(cursor.getColumnName(i), HumidityMeasurementResult.SaveableField.HUMIDITY_ACC.name()) ||
                                matchesColumnName(cursor.getColumnName(i), TemperatureMeasurementResult.SaveableField.TEMPERATURE_ACC.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_BYTES_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_BYTES_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_BYTES_CELL.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_BYTES_CELL.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_BYTES_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_BYTES_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_BYTES_CELL.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_BYTES_CELL.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_DROPS_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_PACKETS_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_DROPS_CELL.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_PACKETS_CELL.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_DROPS_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_PACKETS_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_DROPS_CELL.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_PACKETS_CELL.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_DROPS_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_PACKETS_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_DROPS_CELL.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_TX_PACKETS_CELL.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_DROPS_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_PACKETS_WIFI.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_DROPS_CELL.name()) ||
                                matchesColumnName(cursor.getColumnName(i), DataUsageMeasurementResult.SaveableField.DT_TOT_RX_PACKETS_CELL.name())
                        ) {
                    // The fields listed above are forced to long whatever their stored type.
                    // matchesColumnName first removes a START or END suffix, so TIME, TIME+START
                    // and TIME+END all land here.
                    jsonWriter.a(columnName, cursor.getLong(i));
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 &&
                        cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                    // Cursor.getType exists only from API 11. On API 10 (GINGERBREAD_MR1) and
                    // below, both type checks are skipped and every remaining column falls to the
                    // string branch.
                    jsonWriter.a(columnName, cursor.getFloat(i));
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 &&
                        cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                    // Integer columns that are not in the list above still go out as long, read
                    // with getLong.
                    jsonWriter.a(columnName, cursor.getLong(i));
                } else {
                    // Used for text and blob columns, and for every remaining column on old API
                    // levels.
                    jsonWriter.a(columnName, cursor.getString(i));
                }
            }

            // f() marks the end of the current row, and the cursor then advances. When the last
            // row has been written, isAfterLast ends the loop.
            jsonWriter.f();
            cursor.moveToNext();
        }

        // The cursor is closed here, so callers must not read it afterwards. SendSingleDb checks
        // isClosed before closing it again.
        jsonWriter.d();
        cursor.close();
    }

    /**
     * Removes at most one suffix, checking START before END, and then compares exactly and
     * case-sensitively. For example, a cursor name of LOC_AGE plus END's columnIdentifier becomes
     * LOC_AGE and matches, while LOC_AGE plus some other suffix does not.
     */
    private static boolean matchesColumnName(String columnNameFromCursor, String columnNameToMatch) {
        if (columnNameFromCursor.endsWith(MeasurementManager.SessionPoint.START.columnIdentifier)) {
            columnNameFromCursor = columnNameFromCursor.substring(
                    0,
                    columnNameFromCursor.length() - MeasurementManager.SessionPoint.START.columnIdentifier.length());
        } else if (columnNameFromCursor.endsWith(MeasurementManager.SessionPoint.END.columnIdentifier)) {
                columnNameFromCursor = columnNameFromCursor.substring(
                        0,
                        columnNameFromCursor.length() - MeasurementManager.SessionPoint.END.columnIdentifier.length()
                );
        }

        return columnNameFromCursor.equals(columnNameToMatch);
    }
}
