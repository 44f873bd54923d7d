/*
 * Runs text recognition on a scanned page through the Firebase callable function "annotateImage"
 * and stores the results beside the page. recognizeText compresses the page bitmap to JPEG, wraps
 * it in a TEXT_DETECTION request and blocks until callAnnotateImage hands back the response as a
 * Gson tree. The recognized full text goes to the page's text path. A binary file at the page's
 * OCR path gets an 8-byte header of word count and confidence, followed by one record per word
 * that has a bounding box. The first detected language's two-letter code is passed to
 * ScanDocument, and the caller gets the word count and a 0–100 confidence.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableReference;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

public class OcrScanner {

    /**
     * Set by recognizeText before it calls callAnnotateImage, which reads it, so callAnnotateImage
     * cannot be called on its own first.
     */
    FirebaseFunctions functions;


    /**
     * The task's result is a JsonElement: the callable's returned data is serialized with Gson and
     * reparsed, so callers can walk the response with the Gson tree API.
     */
    private Task callAnnotateImage(String requestJson) {

        HttpsCallableReference img = functions
                .getHttpsCallable("annotateImage");

        return img.call(requestJson)
                .continueWith(new Continuation() {
                    @Override
                    public JsonElement then(Task task) {
                        // getResult throws when the call failed, so a failed call becomes a failed
                        // continuation task, which Tasks.await in recognizeText reports as
                        // ExecutionException.
                        String result = new Gson().toJson(((HttpsCallableResult) task.getResult()).getData());
                        JsonElement ret = JsonParser.parseString(result);
                        return ret;
                    }
                });
    }

    // return 2 array elements:
    //  - how many words where found, 0 if failed
    //  - confidence (0-100), 60 if none was reported
    public int[] recognizeText( Page scanPage, Activity context) {

        // Without a bitmap there is nothing to send, so both values are zero and no files are
        // written.
        Bitmap bm=scanPage.loadBitmap(context,false,false);

        if (bm == null) {
            return new int[] {0,0};
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JPEG at quality 85 is what gets uploaded; NO_WRAP keeps the Base64 text free of line
        // breaks so it fits in one JSON string.
        bm.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        String image64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

        functions = FirebaseFunctions.getInstance();

        // The request has the shape
        // {"image":{"content":<base64>},"features":[{"type":"TEXT_DETECTION"}]}.
        JsonObject request = new JsonObject();
        JsonObject image = new JsonObject();
        image.add("content", new JsonPrimitive(image64));
        request.add("image", image);

        //Add features to the JSON request.
        JsonObject feature = new JsonObject();
        feature.add("type", new JsonPrimitive("TEXT_DETECTION"));
        JsonArray features = new JsonArray();
        features.add(feature);
        request.add("features", features);

        Task obj = callAnnotateImage(request.toString());
        try {
            // Blocks the calling thread until the callable finishes; a failed or interrupted call
            // yields {0,0} and leaves both output files untouched.
            Tasks.await(obj);
        } catch (ExecutionException e) {
            return new int[] {0,0};
        } catch (InterruptedException e) {
            return new int[] {0, 0};
        }
        // The response is read as an array whose first element holds this image's annotation; a
        // missing or null fullTextAnnotation means no text was found.
        JsonArray result = ((JsonElement) obj.getResult()).getAsJsonArray();
        JsonObject fullStruct = result.get(0).getAsJsonObject();
        JsonElement fullTextEl = fullStruct.get("fullTextAnnotation");
        if (fullTextEl == null || fullTextEl.isJsonNull()) {
            return new int[] {0,0};
        }
        JsonObject fullTextAnnotation = fullTextEl.getAsJsonObject();

        // The plain text is written before the OCR file is opened, so it exists even if the word
        // walk below throws.
        AppUtils.writeTextFile(fullTextAnnotation.get("text").getAsString(), scanPage.textPath());

        File ocrFile = new File(scanPage.ocrPath());

        FileOutputStream stream = null;
        FileChannel channel = null;

        try {
            stream = new FileOutputStream(ocrFile);
            channel = stream.getChannel();
            // The first 8 bytes are left for the word count and confidence, which are only known
            // after every word is seen; if opening fails, channel stays null and only the returned
            // count is produced.
            channel.position(8); //reserve room first
        } catch (Exception ex) {
        }

        // Ends up holding the last page's value, since each page overwrites it.
        float confidence = 0;
        int wordCount = 0;
        Rect rc;

        try {
        JsonArray pages = fullTextAnnotation.get("pages").getAsJsonArray();
        for (Iterator<JsonElement> iter_page = pages.iterator(); iter_page.hasNext();) {
            JsonElement page_el = iter_page.next();
            JsonObject page = page_el.getAsJsonObject();
            // A page confidence of 0 falls back to the first detected language's confidence below.
            confidence = page.get("confidence").getAsFloat();
            JsonElement property = page.get("property");
            if (property != null && !property.isJsonNull()) {
                JsonObject prop_obj = property.getAsJsonObject();
                JsonArray detectedLanguages = prop_obj.getAsJsonArray("detectedLanguages");

                if (detectedLanguages.size() > 0) {
                    if (confidence == 0) {
                        confidence = detectedLanguages.get(0).getAsJsonObject().get("confidence").getAsFloat();
                    }
                    // Only the first two characters are kept, so "en-US" becomes "en".
                    String language = detectedLanguages.get(0).getAsJsonObject().get("languageCode").getAsString();
                    if (language != null && language.length() >= 2) {
                        language = language.substring(0,2);
                        ScanDocument.getInstance().saveOcrText(context, language);
                    }
                }
            }

            StringBuilder page_buf = new StringBuilder();
            StringBuilder block_buf;
            StringBuilder paragraph_buf;
            StringBuilder word_buf;

            JsonArray blocks = page.get("blocks").getAsJsonArray();
            for (Iterator<JsonElement> iter_block = blocks.iterator(); iter_block.hasNext();) {
                JsonElement block_el = iter_block.next();
                JsonObject block = block_el.getAsJsonObject();
                block_buf = new StringBuilder();

                JsonArray paragraphs = block.get("paragraphs").getAsJsonArray();
                for (Iterator<JsonElement> iter_paragraph = paragraphs.iterator(); iter_paragraph.hasNext();) {
                    JsonElement paragraph_el = iter_paragraph.next();
                    JsonObject paragraph = paragraph_el.getAsJsonObject();
                    paragraph_buf = new StringBuilder();

                    JsonArray words = paragraph.get("words").getAsJsonArray();
                    for (Iterator<JsonElement> iter_word = words.iterator(); iter_word.hasNext();) {
                        JsonElement word_el = iter_word.next();
                        JsonObject word = word_el.getAsJsonObject();
                        word_buf = new StringBuilder();

                        // Counted before the bounding box check, so words without a box still add
                        // to the returned count but get no record in the OCR file.
                        ++wordCount;
                        JsonArray symbols = word.get("symbols").getAsJsonArray();
                        for (Iterator<JsonElement> iter_symbol = symbols.iterator(); iter_symbol.hasNext();) {
                            JsonElement symbol_el = iter_symbol.next();
                            JsonObject symbol = symbol_el.getAsJsonObject();
                            word_buf.append(symbol.get("text").getAsString());
                            System.out.format("Symbol text: %s (confidence: %f)%n", symbol.get("text").getAsString(),symbol.get("confidence").getAsFloat());
                        }
                        System.out.format("Word text: %s (confidence: %f)%n%n", word_buf.toString(), word.get("confidence").getAsFloat());
                        System.out.format("Word bounding box: %s%n", word.get("boundingBox"));

                        JsonElement word_bounding_box = word.get("boundingBox");
                        if (!word_bounding_box.isJsonNull()) {
                            JsonElement word_vertices = word_bounding_box.getAsJsonObject().get("vertices");
                            if (!word_vertices.isJsonNull()) {
                                // Starting from the extreme int values lets the first vertex set
                                // all four edges.
                                int left = Integer.MAX_VALUE;
                                int right = Integer.MIN_VALUE;
                                int top = Integer.MAX_VALUE;
                                int bottom = Integer.MIN_VALUE;

                                for (Iterator<JsonElement> iter_x = word_vertices.getAsJsonArray().iterator(); iter_x.hasNext();) {
                                    JsonElement x_el = iter_x.next();
                                    JsonElement x_val = x_el.getAsJsonObject().get("x");
                                    // A vertex without x or y counts as 0 there; the box is the
                                    // min and max over all vertices, e.g.
                                    // (10,5),(40,5),(40,20),(10,20) gives Rect(10,5,40,20).
                                    int x = x_val == null ? 0 : x_val.getAsInt();
                                    if (x > right)
                                        right = x;
                                    if (x < left)
                                        left = x;

                                    JsonElement y_val = x_el.getAsJsonObject().get("y");
                                    int y = y_val == null ? 0 : y_val.getAsInt();

                                    if (y > bottom)
                                        bottom = y;
                                    if (y < top)
                                        top = y;
                                }
                                rc = new Rect(left, top, right, bottom);

                                String txt = word_buf.toString();
                                int l = txt.length();

                                if (channel != null && l > 0) {
                                    // Each record is five big-endian ints (left, top, right,
                                    // bottom, char count) and then the word as UTF-16 chars, so 20
                                    // + 2·l bytes: "Hi" takes 24 bytes.
                                    ByteBuffer b = ByteBuffer.allocateDirect(20 + l * 2);

                                    int[] arr = {rc.left, rc.top, rc.right, rc.bottom};
                                    for (int n = 0; n < arr.length; n++) {
                                        b.putInt(arr[n]);
                                    }

                                    b.putInt(l);

                                    char[] chars = new char[l];
                                    txt.getChars(0, l, chars, 0);

                                    for (int n = 0; n < chars.length; n++) {
                                        b.putChar(chars[n]);
                                    }

                                    // The puts leave the position at the end; resetting it to 0
                                    // makes write send the whole record at the channel's current
                                    // position, right after the previous record.
                                    b.position(0);
                                    try {
                                        channel.write(b);
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }

                        // Every word is followed by a space to build the paragraph text printed
                        // below.
                        paragraph_buf.append(word_buf.toString());
                        paragraph_buf.append(" ");
                    }
                    System.out.format("%nParagraph:%n%s%n", paragraph_buf);
                    System.out.format("Paragraph bounding box: %s%n", paragraph.get("boundingBox"));
                    System.out.format("Paragraph Confidence: %f%n", paragraph.get("confidence").getAsFloat());

                    block_buf.append(paragraph_buf);
                }
                page_buf.append(block_buf);
            }
        }

        // When no confidence was reported anywhere, 0.6 is used, which the caller sees as 60.
        if (confidence == 0)
            confidence = (float)0.6;

        if (channel != null) {
            try {

                // Seeks back into the reserved 8 bytes: an int word count followed by a float
                // confidence.
                channel.position(0);
                ByteBuffer b = ByteBuffer.allocateDirect(8);

                b.putInt(wordCount);
                b.putFloat(confidence);

                b.position(0);
                channel.write(b);
                // force(false) pushes the file content to storage before the channel and stream
                // are closed.
                channel.force(false);
                channel.close();

                stream.flush();
                stream.close();
            } catch (IOException e) {
            }
        }
        } finally {
            // Closes the stream whether or not the walk over pages threw.
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
            }
        }
        // Confidence is scaled and truncated, e.g. 0.87 becomes 87.
        return new int[]{wordCount, (int)(confidence * 100)};
    }
}
