/*
 * Uploads a measurement table in batches. Each pass opens a fresh cursor, writes installation
 * invariants and the table's rows as gzip-compressed JSON, and attaches an HMAC-SHA256 of those
 * compressed bytes. It then sends the request and deletes the sent id range unless the status is
 * 5xx. Passes stop after ten rounds, after two failures in a row, when the table is empty, or when
 * fewer than ten rows remain after the first pass. buildAccountingJson separately gathers the
 * invariants and accounting fields into a JSONObject. SendSingleDbTask runs sendTableData on an
 * AsyncTask worker.
 */
package com.raltatia.datacollection.sending;

import android.Manifest;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import c.t;
import c.x;
import c.y;
import c.z;

import com.e.a.a.d_2;
import com.raltatia.datacollection.CollectionRoutines;
import com.raltatia.datacollection.CollectionRoutinesService;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.AccountingFields;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.utils.DbExporter;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.PreferenceManager;

import d.f;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSingleDb {
    static final String TAG = SendSingleDb.class.getSimpleName();
    /**
     * Indexed by a 4-bit value to give one uppercase hexadecimal digit.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Counts failures in a row for the batch loop. It is static, so all sendTableData calls share
     * it, and each call resets it to zero at the start.
     */
    private static int failureCount = 0;

    /**
     * Returns the MAC of payload as uppercase hex: 32 bytes give 64 characters. The key bytes come
     * from f.c(key).h(). If the algorithm is missing or the key is rejected, it returns an empty
     * string instead of throwing.
     */
    public static String computeHmac(byte[] payload, String key) {
        try {
            Mac hmacSHA256 = Mac.getInstance("HmacSHA256");

            byte[] keyBytes = f.c(key).h();

            hmacSHA256.init(new SecretKeySpec(keyBytes, "HmacSHA256"));

            return new String(toHexChars(hmacSHA256.doFinal(payload)));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            return "";
        }
    }

    /**
     * The MAC is computed over the same gzipped bytes that make up the request body, not over the
     * uncompressed JSON. It is passed with the version value "2".
     */
    static void addHmacHeaders(byte[] payload, x.a_2 builder) {
        String hmac = computeHmac(payload,
                ConfigurationManager.getInstance().exceptions.getHmacKey());
        builder.b("X-hmac", hmac);
        builder.b("X-hmac-version", "2");
    }

    /**
     * Writes each Installation.Invariant by enum name with its value, between f("installation")
     * and the closing f().
     */
    private static void writeInstallationInfo(com.e.a.a.f jsonWriter) {
        jsonWriter.f("installation");

        for (Installation.Invariant invariant : Installation.Invariant.values()) {
            jsonWriter.a(invariant.name(),
                    Installation.getInvariantValue(invariant));
        }

        jsonWriter.f();
    }

    /**
     * Each byte becomes two characters, high nibble first. The mask 0xFF keeps negative bytes from
     * producing a negative index. For example, byte -91 gives v = 165, so 165 >>> 4 = 10 maps to
     * 'A' and 165 & 0xF = 5 maps to '5', giving "A5".
     */
    private static char[] toHexChars(byte[] byteArray) {
        char[] result = new char[2 * byteArray.length];
        for (int i = 0; i < byteArray.length; i++) {
            int v = byteArray[i] & 0xFF;
            result[2 * i] = HEX_DIGITS[v >>> 4];
            result[2 * i + 1] = HEX_DIGITS[v & 0xF];
        }
        return result;
    }

    /**
     * The measurementClass picks the upload URL and decides whether a local export is made. The
     * table supplies the cursor and performs the deletion. The schedule is only recorded in each
     * pass's RowInserter.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    static void sendTableData(MeasurementManager.MeasurementClass measurementClass,
                               HasDbTable table, MeasurementDb db, SendSchedule schedule) {

        // When the collection speed is NONE, nothing is prepared or sent.
        if (Installation.getCollectionSpeedDenominator() == CollectionRoutinesService.CollectionSpeed.NONE.denominator) {
            return;
        }

        // Only table preparation holds the db lock. The cursor reads and deletions below run
        // without it.
        synchronized (db) {
            DbUtils.prepareTable(db,
                    table.getTableName());
        }

        failureCount = 0;

        // i runs from -1 to 8, which allows at most ten passes. On the first pass (i = -1) any
        // non-empty table is sent. Later passes need at least ten rows. The loop also ends once
        // two failures in a row have been counted.
        for (int i = -1; i < 9 && failureCount < 2; ++i) {

            // Each pass gets its own RowInserter, and finish() is called on it in the finally
            // block below.
            SendingDatabase.RowInserter rowInserter = new SendingDatabase.RowInserter();
            rowInserter.schedule = schedule;
            rowInserter.timestamp = System.currentTimeMillis();
            rowInserter.table = table.getTableName();

            // A new cursor is opened on every pass, so rows deleted after the previous response no
            // longer appear.
            Cursor cursor = table.getCursor();
            cursor.moveToFirst();

            int totalRowCount = cursor.getCount();

            // After the first batch, stop once fewer than 10 rows are left
            if (totalRowCount == 0 ||
                    (i >= 0 && totalRowCount < 10)
                    ) {
                cursor.close();
                return;
            }

            // A local export is made only for CORE or CORE_X_SPEED, when shouldExportDb allows it,
            // and either below API 23 or with write-storage permission. An IOException from the
            // export is ignored, so sending still goes ahead.
            if ((measurementClass == MeasurementManager.MeasurementClass.CORE ||
                    measurementClass == MeasurementManager.MeasurementClass.CORE_X_SPEED) && (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                            PermissionsManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) && CollectionRoutines.shouldExportDb()) {
                DbExporter dbExporter = new DbExporter(RaltaTiaNdcSdk.context,
                        table.getTableName());
                try {
                    // Where the export leaves the cursor does not matter, because
                    // writeCursorAsJson moves it to the last and then the first row itself.
                    dbExporter.export(cursor);
                } catch (IOException e) {
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                GZIPOutputStream go = new GZIPOutputStream(baos);
                com.e.a.a.f jsonWriter = new d_2().a(go);
                jsonWriter.e();
                writeInstallationInfo(jsonWriter);
                DatabaseToJson.writeCursorAsJson(jsonWriter, cursor, rowInserter, db);
                jsonWriter.f();
                jsonWriter.close();

                byte[] gzippedJson = baos.toByteArray();

                SendingConfig.getInstance();
                String receivingLibUrl = SendingConfig.getSendUrl(measurementClass);

                x.a_2 rb = new x.a_2()
                        .a(receivingLibUrl)
                        .a("Content-Encoding", "gzip")
                        .a("Accept", "*/*")
                        .b("X-CLIENT-ID", ConfigurationManager.getInstance().getExceptionsInfo())
                        .a(y.create(t.a("application/json; charset=utf-8"), gzippedJson));

                addHmacHeaders(gzippedJson, rb);

                // This records the compressed size, not the size of the JSON.
                rowInserter.sizeBytes = gzippedJson.length;

                // The timing covers the request, handling of the response and any deletion, but
                // not building the payload.
                long startTime = System.currentTimeMillis();

                z response = RaltaTiaNdcSdk
                        .getHttpClient()
                        .a(rb.b())
                        .a();

                rowInserter.rowCounts.add(totalRowCount);
                int sendResponseCode = response.b();
                response.close();

                rowInserter.recordResponseCode(sendResponseCode);

                // Integer division sorts statuses into classes. 503 / 100 = 5 counts as a failure,
                // while 200 or 404 (404 / 100 = 4) delete the rows and reset the failure count.
                // The ids are narrowed to int and passed last first, then first.
                if (sendResponseCode / 100 != 5 && db != null && table != null) {
                    table.deleteRows((int) rowInserter.lastId,
                            (int) rowInserter.firstId);
                    failureCount = 0;
                } else {
                    failureCount++;
                }

                rowInserter.durationMs = System.currentTimeMillis() - startTime;
                rowInserter.rowCount = totalRowCount;

            } catch (IOException e) {
                // A network or compression IOException counts toward the two-failure limit, just
                // as a 5xx response does.
                failureCount++;

                rowInserter.recordFailure();
            } finally {
                // Runs on every pass that reaches the try block, whether it succeeded or failed.
                // The isClosed check is there because writeCursorAsJson normally closes the cursor
                // already.
                rowInserter.finish();
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

        }
    }

    /**
     * Merges the installation invariants with one entry per AccountingField. Stored fields are
     * read from preferences as strings, with "" as the default. The other fields are computed in
     * the switch. If a field ends with a null value, org.json put removes the key instead of
     * storing null, so it is left out of the result.
     */
    static JSONObject buildAccountingJson() {
        JSONObject jsonObject = new JSONObject();
        for (Installation.Invariant invariant : Installation.Invariant.values()) {
            try {
                jsonObject.put(invariant.name(), Installation.getInvariantValue(invariant));
            } catch (JSONException e) {
            }
        }

        // One instance serves every field, so network names loaded for one case are reused by the
        // next.
        AccountingFields accountingFields = new AccountingFields();
        for (AccountingFields.AccountingField accountingField : AccountingFields.AccountingField.values()) {
            try {
                Object value = null;

                String key = accountingField.name();
                if (accountingFields.storedFields.contains(accountingField)) {
                    String preferenceKey = accountingField.name();
                    value = PreferenceManager.getPreferences()
                            .getString(preferenceKey, "");
                } else {
                    switch(accountingField) {
                        case PM_READ_PHONE_STATE:
                            value = accountingFields.getPermissionStatus(Manifest.permission.READ_PHONE_STATE);
                            break;
                        case PM_ACCESS_FINE_LOCATION:
                            value = accountingFields.getPermissionStatus(Manifest.permission.ACCESS_FINE_LOCATION);
                            break;
                        case PM_ACCESS_COARSE_LOCATION:
                            value = accountingFields.getPermissionStatus(Manifest.permission.ACCESS_COARSE_LOCATION);
                            break;
                        case IS_NETWORK_ROAMING:
                            value = AccountingFields.formatBoolean(AccountingFields.isNetworkRoaming());
                            break;
                        case IS_CORE_ENABLED:
                            value = AccountingFields.formatBoolean(
                                    ConfigurationManager.getInstance().configuration.isCoreEnabled()
                            );
                            break;
                        case IS_SPEED_CELL_ENABLED:
                            value = AccountingFields.formatBoolean(
                                    ConfigurationManager.getInstance().configuration.isSpeedCellEnabled()
                            );
                            break;
                        case IS_SPEED_WIFI_ENABLED:
                            value = AccountingFields.formatBoolean(
                                    ConfigurationManager.getInstance().configuration.isSpeedWifiEnabled()
                            );
                            break;
                        case TOS_NETWORK_NAME:
                            // Network names are loaded only if still null, which avoids a second
                            // load when they are already set.
                            if (accountingFields.networkName == null) {
                                accountingFields.loadNetworkNames();
                            }
                            value = accountingFields.networkName;
                            break;
                        case TOS_NETWORK_NAME_SIM:
                            if (accountingFields.networkNameSim == null) {
                                accountingFields.loadNetworkNames();
                            }
                            value = accountingFields.networkNameSim;
                            break;
                        case TOS_SB_NETWORK_ID:
                            value = accountingFields.getSbNetworkId();
                            break;
                        case TOS_LATITUDE:
                            // With no last known location, value stays null and the latitude or
                            // longitude key is omitted.
                            LocationMeasurementResult loc = accountingFields.getLastLocation();
                            if (loc != null) {
                                value = loc.location.getLatitude();
                            }
                            break;
                        case TOS_LONGITUDE:
                            loc = accountingFields.getLastLocation();
                            if (loc != null) {
                                value = loc.location.getLongitude();
                            }
                            break;
                    }
                }

                jsonObject.put(key, value);
            } catch (JSONException ignored) {
            }
        }

        return jsonObject;
    }

    /**
     * Stored in each batch's RowInserter. sendTableData does not change its behaviour based on it.
     */
    public enum SendSchedule {IMMEDIATE, STANDARD, DAILY, TEST}

    /**
     * Holds the four arguments until doInBackground passes them to sendTableData on the AsyncTask
     * worker thread. The task's result is always null.
     */
    public static class SendSingleDbTask extends AsyncTask {
        MeasurementDb db;
        HasDbTable table;
        MeasurementManager.MeasurementClass measurementClass;
        SendSchedule schedule;

        public SendSingleDbTask(MeasurementManager.MeasurementClass measurementClass,
                                HasDbTable table,
                                MeasurementDb db,
                                SendSchedule schedule) {
            this.table = table;
            this.measurementClass = measurementClass;
            this.schedule = schedule;
            this.db = db;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            sendTableData(measurementClass,
                    table,
                    db,
                    schedule);
            return null;
        }
    }
}
