/*
 * Holds the signature model used for verification and keeps it on disk, encrypted with AES in CBC
 * mode, under a "signatures" subfolder. The constructor first tries to read a saved model; failing
 * that, it retrains from the saved enrollment signatures and saves the result. mState records
 * which of these happened. addSignature passes each enrollment to a trainer, appends accepted ones
 * to the signatures file and retrains once three or more are held, while drop clears memory and
 * both files. The public instance methods are synchronized, so the worker's getVerifier and the
 * caller's enrollment calls see consistent state.
 */
package com.samsung.android.sdk.pen.recognition.preload;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.os.Build;
import android.util.Log;

import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.recognitionengine.Signature;
import com.samsung.recognitionengine.Stroke;
import com.samsung.recognitionengine.TouchPoint;
import com.samsung.recognitionengine.Trainer;
import com.samsung.recognitionengine.UserModel;
import com.samsung.recognitionengine.UserModelStringReader;
import com.samsung.recognitionengine.UserModelStringWriter;
import com.samsung.recognitionengine.Verifier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("DefaultLocale")
class NRRUserModel {
    public final static int EMPTY = 0;
    public final static int LOADED_FROM_FILE = 1;
    public final static int TRAINED_FROM_FILE = 2;
    public final static int TRAINED_FROM_USER_INPUT = 3;
    private final static String LOG_TAG = NRRUserModel.class.getSimpleName();
    private final static String FILES_DIR = "signatures";
    private final static String MODEL_FILE = "model.dat";
    private final static String SIGNATURES_FILE = "signatures.dat";
    private final static String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final String mDirPath;
    private final String mModelFileName;
    private final String mSignaturesFileName;
    private UserModel mModel;
    private Trainer mTrainer;
    /**
     * Stays EMPTY until a load or training succeeds; addSignature moves it to
     * TRAINED_FROM_USER_INPUT once it trains.
     */
    private int mState = EMPTY;

    public NRRUserModel(String dirName) {
        mDirPath = dirName + File.separator + FILES_DIR;
        mModelFileName = mDirPath + File.separator + MODEL_FILE;
        mSignaturesFileName = mDirPath + File.separator + SIGNATURES_FILE;

        if (loadModelFromFile()) {
            mState = LOADED_FROM_FILE;
        } else if (trainFromFile()) {
            mState = TRAINED_FROM_FILE;
            saveModelToFile();
        }
    }

    /**
     * Returns a cipher set up for the given mode, or null after logging when the algorithm is
     * unavailable or init fails.
     */
    private static Cipher createCipher(int mode) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "No such algorithm!", e);
        } catch (NoSuchPaddingException e) {
            Log.e(LOG_TAG, "No such pudding!", e);
        }

        if (cipher == null) {
            return null;
        }

        // The key material comes only from device build properties, so the same key is derived on
        // every run on one device.
        StringBuilder cipherKey = new StringBuilder();
        cipherKey.append(Build.BOARD);
        cipherKey.append(Build.BOOTLOADER);
        cipherKey.append(Build.BRAND);
        cipherKey.append(Build.CPU_ABI);
        cipherKey.append(Build.CPU_ABI2);
        cipherKey.append(Build.SERIAL);

        // The hash of the lowercased text is prepended to that text, and Arrays.copyOf cuts the
        // bytes to 16 or pads them with zeros, giving a 128-bit AES key.
        String keyHash = Integer.toString(cipherKey.toString().toLowerCase().hashCode());
        String key = keyHash + cipherKey.toString();
        byte[] keyData = Arrays.copyOf(key.getBytes(), 16);
        SecretKeySpec keySpec = new SecretKeySpec(keyData, "AES");
        // A fixed IV, because decrypting a file needs the same IV that encrypted it.
        byte[] ivData = new byte[]{(byte) 0xb2, (byte) 0x12, (byte) 0xd5, (byte) 0xb2,
                (byte) 0x44, (byte) 0x21, (byte) 0xc3, (byte) 0xc3, (byte) 0x58, (byte) 0x9a,
                (byte) 0x4f, (byte) 0xcd, (byte) 0x37, (byte) 0xe4, (byte) 0x7b, (byte) 0x29};
        IvParameterSpec ivSpec = new IvParameterSpec(ivData);
        try {
            cipher.init(mode, keySpec, ivSpec);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(LOG_TAG, "Invalid Algorithm parameter!", e);
            cipher = null;
        } catch (InvalidKeyException e) {
            Log.e(LOG_TAG, "Invalid key!", e);
            cipher = null;
        }
        return cipher;
    }

    /**
     * Each SpenObjectStroke becomes one engine Stroke. The pressure, orientation and tilt arrays
     * are indexed with the point count, so they must be at least as long as the points array.
     * prevTime carries over between strokes. Example: times 100, 110, 2000 keep 100 and 110 and
     * skip 2000, because 1890 exceeds 1000. A next stroke starting at 5000 keeps that point
     * because j is 0. A following point at 4990 is kept but stamped 5000.
     */
    public static Signature convertSpenObjectStrokesToSignature(List<SpenObjectStroke> strokes) {
        int TIMESTAMP_PEN_UP_THRESHOLD = 1000;
        Signature signature = new Signature();
        int prevTime = Integer.MIN_VALUE;
        for (int i = 0; i < strokes.size(); ++i) {
            SpenObjectStroke s = strokes.get(i);
            int pSize = s.getPoints().length;
            Stroke r = new Stroke();

            PointF[] points = s.getPoints();
            float[] pressures = s.getPressures();
            int[] timeStamps = s.getTimeStamps();
            float[] orientation = s.getOrientations();
            float[] tilt = s.getTilts();

            for (int j = 0; j < pSize; ++j) {
                TouchPoint tp = new TouchPoint();
                tp.setPoint(new com.samsung.recognitionengine.PointF(points[j].x, points[j].y));
                tp.setPressure(pressures[j]);
                tp.setOrientation(orientation[j]);
                tp.setTilt(tilt[j]);

                // Skipped points leave prevTime unchanged, so later points are compared with the
                // last kept one.
                int currentTime = timeStamps[j];
                // Skip points (except a stroke's first) whose time jumps too far from the previous one
                if (j != 0 && Math.abs(currentTime - prevTime) > TIMESTAMP_PEN_UP_THRESHOLD) {
                    continue;
                }
                // Clamping to prevTime keeps the timestamps in the signature nondecreasing.
                if (currentTime < prevTime) {
                    tp.setTimestamp(prevTime);
                } else {
                    tp.setTimestamp(currentTime);
                    prevTime = currentTime;
                }
                r.add(tp);
            }
            signature.add(r);
        }
        return signature;
    }

    private boolean appendSignatureToFile(Signature signature) {
        File file = new File(mDirPath);
        // mkdirs returns false when the directory already exists, so isDirectory tells that case
        // apart from a real failure.
        if (!file.mkdirs() && !file.isDirectory()) {
            Log.w(LOG_TAG, "Failed to create directory " + mDirPath);
            return false;
        }
        boolean result = false;
        NRRSignaturesWriter writer = null;
        try {
            writer = new NRRSignaturesWriter(mSignaturesFileName,
                    NRRUserModel.createCipher(Cipher.ENCRYPT_MODE),
                    NRRUserModel.createCipher(Cipher.DECRYPT_MODE));
            result = writer.append(signature);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Can not open file " + mSignaturesFileName, e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return result;
    }

    private void createTrainer() {
        mTrainer = new Trainer();
        mTrainer.setValidateNextSignature(true);
    }

    private void dropFile(String fileName) {
        File f = new File(fileName);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * The model is stored as one encrypted line of text. A missing file or a decrypt or parse
     * error is caught and returns false, and an invalid model is discarded so that mModel is never
     * left invalid.
     */
    private boolean loadModelFromFile() {
        boolean result = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new CipherInputStream(
                    new FileInputStream(mModelFileName), createCipher(Cipher.DECRYPT_MODE))));
            String userModelString = reader.readLine();
            UserModelStringReader stringReader = new UserModelStringReader(userModelString);
            mModel = UserModel.readModel(stringReader);
            if (mModel == null || !mModel.isValid()) {
                mModel = null;
            } else {
                result = true;
            }

        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to read model from file " + mModelFileName + "!", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                Log.w(LOG_TAG, "Failed to close reader!", ex);
            }
        }
        return result;
    }

    /**
     * Requires a non-null mModel. The final cipher block is written on close, so the file is
     * complete only after the finally block has run.
     */
    private boolean saveModelToFile() {
        File file = new File(mDirPath);
        if (!file.mkdirs() && !file.isDirectory()) {
            Log.w(LOG_TAG, "Failed to create directory " + mDirPath);
            return false;
        }
        boolean result = false;
        BufferedWriter writer = null;
        try {
            UserModelStringWriter modelWriter = new UserModelStringWriter();
            result = mModel.writeModel(modelWriter);
            if (!result) {
                return result;
            }

            writer = new BufferedWriter(new OutputStreamWriter(new CipherOutputStream(
                    new FileOutputStream(mModelFileName), createCipher(Cipher.ENCRYPT_MODE))));
            writer.write(modelWriter.getString());
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Can not open file " + mModelFileName, ex);
            result = false;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception ex) {
                Log.w(LOG_TAG, "Failed to close writer!", ex);
            }
        }
        return result;
    }

    /**
     * Leaves mModel untouched and returns false when the file holds fewer than three signatures.
     * The reader is still closed in finally on that early return.
     */
    private boolean trainFromFile() {
        boolean result = false;
        NRRSignaturesReader reader = null;
        try {
            reader = new NRRSignaturesReader(mSignaturesFileName, createCipher(Cipher.DECRYPT_MODE));
            ArrayList<Signature> signatures = reader.read();
            if (signatures == null || signatures.size() < NRRUserModel.getMinimumRequiredCount()) {
                return result;
            }

            createTrainer();
            for (Signature signature : signatures) {
                mTrainer.addSignature(signature);
            }
            mModel = mTrainer.trainModel();
            if (mModel == null || !mModel.isValid()) {
                mModel = null;
            } else {
                result = true;
            }
        } catch (Exception ex) {
            Log.w(LOG_TAG, "", ex);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return result;
    }

    public synchronized boolean addSignature(List<SpenObjectStroke> spenObjectStrokes) {
        if (spenObjectStrokes == null) {
            return false;
        }

        // A model loaded from file has no trainer or signatures in memory, so enrolling after a
        // load deletes it and both files and restarts from scratch. Example: loading a 3-signature
        // model and then adding one leaves a count of 1. After TRAINED_FROM_FILE the trainer
        // already holds the file's signatures, so enrollment continues instead.
        if (mState == LOADED_FROM_FILE) {
            drop();
        }

        if (mTrainer == null) {
            createTrainer();
        }

        Signature signature = NRRUserModel.convertSpenObjectStrokesToSignature(spenObjectStrokes);
        Trainer.EResult result = mTrainer.addSignature(signature);
        // Only signatures the trainer accepts are written to the file, which keeps the file
        // matching what retraining from file would use.
        if (result == Trainer.EResult.RES_OK) {
            appendSignatureToFile(signature);
        }

        long size = mTrainer.getSignaturesNumber();
        // Retrains on every accepted or rejected add once the trainer holds three or more. The
        // state changes even when training fails, but only a valid model is saved.
        if (size >= NRRUserModel.getMinimumRequiredCount()) {
            mModel = mTrainer.trainModel();
            mState = TRAINED_FROM_USER_INPUT;
            if (mModel != null && mModel.isValid()) {
                saveModelToFile();
            }
        }

        return result == Trainer.EResult.RES_OK;
    }

    public synchronized void drop() {
        mModel = null;
        mTrainer = null;
        mState = EMPTY;
        dropFile(mModelFileName);
        dropFile(mSignaturesFileName);
    }

    /**
     * The trained model's count takes precedence; the trainer's count is used during enrollment
     * before any model exists.
     */
    public synchronized int getSignaturesNumber() {
        if (mModel != null) {
            return (int) mModel.getSignaturesNumber();
        }

        if (mTrainer != null) {
            return (int) mTrainer.getSignaturesNumber();
        }
        return 0;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * A new Verifier per call lets each verification task set its own strictness.
     */
    public synchronized Verifier getVerifier() {
        if (mModel == null || !mModel.isValid()) {
            return null;
        }
        return new Verifier(mModel);
    }

    /**
     * The enrollment threshold used both for retraining here and by the plugin's
     * getMinimumRequiredCount.
     */
    public static int getMinimumRequiredCount() {
        return 3;
    }
}
