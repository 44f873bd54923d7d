/*
 * Verifies handwritten signatures against a stored user model, acting as a pen SDK plugin. onLoad
 * must run first: it starts the native engine and a single worker thread, and creates the shared
 * static model once from the app's files directory. register passes enrollment strokes to the
 * model on the caller's thread. request queues a task on the worker that converts the strokes,
 * checks them with the model's verifier at the strictness captured when the request was made, and
 * posts the outcome to the main thread for whatever listener is set then. onUnload stops the
 * worker, after which both request and register throw IllegalStateException.
 */
package com.samsung.android.sdk.pen.recognition.preload;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.plugin.interfaces.SpenSignatureVerificationInterface;
import com.samsung.recognitionengine.Signature;
import com.samsung.recognitionengine.Verifier;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NRRSignatureRecognitionPlugin implements SpenSignatureVerificationInterface {
    public final static String VERIFICATION_LEVEL_KEY = "VerificationLevel";
    public final static int VERIFICATION_STRICTNESS_LOW = 1;
    public final static int VERIFICATION_STRICTNESS_MEDIUM = 2;
    public final static int VERIFICATION_STRICTNESS_HIGH = 3;
    private final static String LOG_TAG = NRRSignatureRecognitionPlugin.class.getSimpleName();
    /**
     * Static, so every plugin instance in the process shares one model; it is created on the first
     * onLoad only, and later loads reuse it even with a different context.
     */
    private static volatile NRRUserModel mModel;
    private ExecutorService mExecutor;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private ResultListener mListener;
    /**
     * Holds a value in the range 1 to 3, set through setProperty; it is copied into each task when
     * the request is queued, so a later change does not affect queued tasks.
     */
    private int mStrictLevel = VERIFICATION_STRICTNESS_MEDIUM;

    @Override
    public void onLoad(Context context) {
        Log.d(LOG_TAG, "onLoad");
        NRRNativeInit.initialize();
        mExecutor = Executors.newSingleThreadExecutor();
        // Only the first load builds the model, and its constructor reads or retrains from files
        // under the files directory.
        if (mModel == null) {
            mModel = new NRRUserModel(context.getFilesDir().getAbsolutePath());
        }
    }

    @Override
    public long getNativeHandle() {
        return 0;
    }

    @Override
    public void onUnload() {
        Log.d(LOG_TAG, "onUnload");
        // shutdownNow interrupts a running task and discards queued ones, so discarded requests
        // never reach the listener; a null executor afterwards is what makes request and register
        // refuse work.
        mExecutor.shutdownNow();
        mExecutor = null;
    }

    @Override
    public String getPrivateKeyHint() {
        return null;
    }

    @Override
    public boolean unlock(String password) {
        return true;
    }

    @Override
    public void request(List<SpenObjectStroke> spenObjectStrokes) {
        Log.d(LOG_TAG, "request");
        if (mModel == null || mExecutor == null) {
            throw new IllegalStateException("Signature Engine is not Opened!");
        }
        if (spenObjectStrokes == null) {
            throw new NullPointerException("stroke is null");
        }
        if (spenObjectStrokes.isEmpty()) {
            throw new IllegalArgumentException("stroke is empty");
        }
        // The same list object goes to the worker and is later handed back to the listener along
        // with the result.
        mExecutor.execute(new SignatureRecognitionTask(spenObjectStrokes, mStrictLevel));
    }

    @Override
    public int getMinimumRequiredCount() {
        return NRRUserModel.getMinimumRequiredCount();
    }

    @Override
    public void register(List<SpenObjectStroke> spenObjectStrokes) {
        Log.d(LOG_TAG, "register");
        if (mModel == null || mExecutor == null) {
            throw new IllegalStateException("Signature Engine is not Opened!");
        }
        if (spenObjectStrokes == null) {
            throw new NullPointerException("stroke is null");
        }
        // Runs synchronously on the caller's thread; the model method is synchronized and may
        // retrain and write files before returning.
        mModel.addSignature(spenObjectStrokes);
    }

    @Override
    public int getRegisteredCount() {
        // Depends on onLoad having created the shared model.
        return mModel.getSignaturesNumber();
    }

    @Override
    public void unregisterAll() {
        Log.d(LOG_TAG, "unregisterAll()");
        mModel.drop();
    }

    @Override
    public void setResultListener(ResultListener listener) throws Exception {
        // Read on the main thread at delivery time, so the listener set when a result arrives
        // receives it, not the one set at request time.
        mListener = listener;
    }

    @Override
    public void getProperty(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.putInt(VERIFICATION_LEVEL_KEY, mStrictLevel);
    }

    @Override
    public void setProperty(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (bundle.containsKey(VERIFICATION_LEVEL_KEY)) {
            int state = bundle.getInt(VERIFICATION_LEVEL_KEY);
            // Values outside 1 to 3 fall back to medium; for example 0 or 4 becomes 2. When the
            // key is absent the level stays unchanged.
            if (state < VERIFICATION_STRICTNESS_LOW || state > VERIFICATION_STRICTNESS_HIGH) {
                Log.w(LOG_TAG, "Illegal parameter for verification strictness level: " + state + ". Verification strictness will be set to medium");
                state = VERIFICATION_STRICTNESS_MEDIUM;
            }
            mStrictLevel = state;
            Log.d(LOG_TAG, "Strictness level set to " + mStrictLevel);
        }
    }

    /**
     * Runs on the single worker thread, so verifications run one at a time in the order requested.
     */
    private class SignatureRecognitionTask implements Runnable {

        private final List<SpenObjectStroke> mSpenObjectStrokes;
        private final Verifier.StrictnessLevel mStrictLevel;

        private SignatureRecognitionTask(List<SpenObjectStroke> spenObjectStrokes, int strictLevel) {
            mSpenObjectStrokes = spenObjectStrokes;
            // Maps 1 to Low and 3 to High; every other value, including 2, becomes Medium.
            switch (strictLevel) {
                case VERIFICATION_STRICTNESS_LOW:
                    mStrictLevel = Verifier.StrictnessLevel.StrictnessLevel_Low;
                    break;
                case VERIFICATION_STRICTNESS_HIGH:
                    mStrictLevel = Verifier.StrictnessLevel.StrictnessLevel_High;
                    break;
                default:
                    mStrictLevel = Verifier.StrictnessLevel.StrictnessLevel_Medium;
            }

        }

        @Override
        public void run() {
            Signature signature = NRRUserModel.convertSpenObjectStrokesToSignature(mSpenObjectStrokes);
            Verifier v = mModel.getVerifier();
            boolean result;
            // With no valid model (for example fewer than three enrolled signatures, or a failed
            // training) the signature is reported as not authentic rather than raising an error.
            if (v == null) {
                result = false;
            } else {
                // getVerifier returns a new Verifier on each call, so setting the strictness here
                // does not affect other tasks.
                v.setStrictnessLevel(mStrictLevel);
                result = v.isAuthentic(signature);
            }
            Log.d(LOG_TAG, "result: " + result);
            // Posting to the main looper makes the listener callback always run on the UI thread.
            mUiHandler.post(new NRRSignatureRecognitionPlugin.ResultNotifier(mSpenObjectStrokes, result));
        }
    }

    private class ResultNotifier implements Runnable {

        private final List<SpenObjectStroke> mSpenObjectStrokes;
        private final boolean mResult;

        private ResultNotifier(List<SpenObjectStroke> spenObjectStrokes, boolean result) {
            mSpenObjectStrokes = spenObjectStrokes;
            mResult = result;
        }

        @Override
        public void run() {
            // Reads the outer field when the notifier runs; the local name shadows it.
            ResultListener mListener = NRRSignatureRecognitionPlugin.this.mListener;
            if (mListener == null) {
                return;
            }
            mListener.onResult(mSpenObjectStrokes, mResult);
        }
    }
}
