/*
 * Stores and checks a per-device license marker. The marker's file name is built from the first 11
 * Base64 characters of the encoded device ID. saveLicense writes the encoded lite-app package name
 * under that name twice in the app's files directory: once as a dot-prefixed file and once as a
 * private app file. checkLicense rebuilds the name and reads the dotted file first, then the
 * private file. It accepts only when the decoded text equals StoreConfig.liteAppPackage.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LicenseFile
{

	/**
	 * Goes back into checkLicense only under promo-code payment; every other payment type gets
	 * false.
	 */
	private boolean checkPromo(Activity activity, int requestCode)
	{
		if (StoreConfig.paymentType == StoreConfig.PaymentType.PROMOCODE_PAYMENT)
			return checkLicense(activity, requestCode);
		return false;
	}

	// Base64 of: 4-byte little-endian length followed by the gzipped text
	private String encodeData(String input) throws IOException
	{
		byte[] lengthBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(input.length()).array();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length());
		GZIPOutputStream gzipStream = new GZIPOutputStream(outputStream);
		gzipStream.write(input.getBytes());
		gzipStream.close();
		outputStream.close();
		byte[] combinedBytes = new byte[4 + outputStream.toByteArray().length];
		System.arraycopy(lengthBytes, 0, combinedBytes, 0, 4);
		System.arraycopy(outputStream.toByteArray(), 0, combinedBytes, 4, outputStream.toByteArray().length);
		return Base64.encode(combinedBytes);
	}

	/**
	 * Reverses encodeData: it skips the 4-byte length prefix without reading it and inflates the
	 * rest byte by byte as UTF-8 text. Input that decodes to 4 bytes or fewer gives an empty
	 * string; malformed Base64 or gzip data throws.
	 */
	public static String decodeData(String input) throws Base64DecoderException, IOException
	{
		byte[] inputBytes = Base64.decode(input);
		if (inputBytes.length > 4)
		{
			GZIPInputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(inputBytes, 4, inputBytes.length - 4));
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int byteValue = 0;

			while (byteValue != -1)
			{
				byteValue = gzipStream.read();
				if (byteValue != -1)
					outputStream.write(byteValue);
			}

			gzipStream.close();
			outputStream.close();
			return new String(outputStream.toByteArray(), "UTF-8");
		}
		return "";
	}

	public void saveLicense(Context context)
	{
		// A null device ID makes encodeData throw, and the catch below swallows it, so nothing is
		// saved and the caller is not told.
		String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try
		{
			String encodedID = encodeData(androidID);
			// Taking the first 11 characters (or all of them if shorter) gives the same name each
			// time for one device ID, which checkLicense relies on.
			String licenseFileName = encodedID.substring(0, Math.min(11, encodedID.length()));
			String liteKey = context.getFilesDir().toString() + "/." + AppUtils.sanitizeFileName(licenseFileName);
			String data = encodeData(StoreConfig.liteAppPackage);
			// The same data goes into a second file too, so checkLicense can still read it when
			// the dotted file comes back empty.
			AppUtils.writeTextFile(data, liteKey);

			FileOutputStream outputStream = context.openFileOutput(AppUtils.sanitizeFileName(licenseFileName), Context.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(outputStream);
			writer.write(data);
			writer.close();
			outputStream.close();
		} catch (Throwable ignored)
		{
		}
	}

	public boolean checkLicense(Activity activity, int requestCode)
	{
		String androidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		try
		{
			String encodedID = encodeData(androidID);
			String licenseFileName = encodedID.substring(0, Math.min(11, encodedID.length()));
			String liteKey = activity.getFilesDir().toString() + "/." + AppUtils.sanitizeFileName(licenseFileName);

			// The dotted file is read first; an empty result falls back to the private file of the
			// same base name.
			String data = AppUtils.readTextFile(liteKey);
			if (data.length() == 0)
			{
				FileInputStream inputStream = activity.openFileInput(AppUtils.sanitizeFileName(licenseFileName));
				if (inputStream != null)
				{
					InputStreamReader reader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new BufferedReader(reader);
					// readLine strips line endings, so "\r\n" is appended after each line while
					// rebuilding the text.
					StringBuilder stringBuilder = new StringBuilder();
					String line;
					while ((line = bufferedReader.readLine()) != null) stringBuilder.append(line).append("\r\n");
					inputStream.close();
					data = stringBuilder.toString();
				}
				if (data.length() == 0) return checkPromo(activity, requestCode);
			}

			String decodedData = decodeData(data);
			// An exact match with the lite package name is the only direct success.
			if (decodedData.equals(StoreConfig.liteAppPackage))
				return true;
		} catch (Throwable ignored)
		{
		}
		// Reached on a mismatch or on any exception thrown above.
		if (StoreConfig.paymentType == StoreConfig.PaymentType.PROMOCODE_PAYMENT)
			return false;
		return checkPromo(activity, requestCode);
	}
}
