// Stand-in for Firebase Cloud Functions' HttpsCallableReference. The app's one cloud function,
// "annotateImage" (Cloud Vision's text detection of the image it is sent), is a server that can't
// be had: it is done here by Debian's Tesseract (through the TessBaseAPI stand-in, with Debian's
// English data), and answered in the form of Vision's response (fullTextAnnotation: text, pages,
// blocks, paragraphs, words with their boxes, symbols, confidences 0..1). Other functions fail.
package com.google.firebase.functions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs "annotateImage" on a background pool: decodes the Base64 JPEG under image.content, runs
 * Tesseract on it, and walks the words, opening a new block or paragraph whenever the iterator
 * reaches the start of one.
 */
public class HttpsCallableReference {
    private static final Executor BACKGROUND = Executors.newCachedThreadPool();
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        if (!name.equals("annotateImage"))
            return Tasks.forException(new FirebaseFunctionsException("Cloud function " + name + " is not available"));
        // The argument must be a JSON string here, and it is parsed into the request, whereas
        // Firebase would send a String argument to the function as a plain string value.
        return Tasks.call(BACKGROUND, () -> new HttpsCallableResult(annotate(JsonParser.parseString((String) data).getAsJsonObject())));
    }

    private static JsonObject box(int[] b) {
        JsonArray vertices = new JsonArray();
        int[][] corners = {{b[0], b[1]}, {b[2], b[1]}, {b[2], b[3]}, {b[0], b[3]}};
        for (int[] c : corners) {
            JsonObject v = new JsonObject();
            v.addProperty("x", c[0]);
            v.addProperty("y", c[1]);
            vertices.add(v);
        }
        JsonObject box = new JsonObject();
        box.add("vertices", vertices);
        return box;
    }

    private static JsonArray annotate(JsonObject request) throws FirebaseFunctionsException {
        byte[] jpeg = Base64.decode(request.getAsJsonObject("image").get("content").getAsString(), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        TessBaseAPI api = new TessBaseAPI();
        if (bitmap == null || !api.init(TessBaseAPI.SYSTEM_DATAPATH, "eng"))
            throw new FirebaseFunctionsException("annotateImage: no image or no Tesseract data");
        api.setImage(bitmap);
        String text = api.getUTF8Text();
        ResultIterator it = api.getResultIterator();
        JsonArray blocks = new JsonArray();
        float sum = 0;
        int count = 0;
        if (it != null) {
            it.begin();
            JsonArray paragraphs = null, words = null;
            do {
                if (paragraphs == null || it.isAtBeginningOf(TessBaseAPI.PageIteratorLevel.RIL_BLOCK)) {
                    JsonObject block = new JsonObject();
                    block.add("paragraphs", paragraphs = new JsonArray());
                    blocks.add(block);
                }
                if (words == null || it.isAtBeginningOf(TessBaseAPI.PageIteratorLevel.RIL_PARA)) {
                    JsonObject paragraph = new JsonObject();
                    paragraph.add("boundingBox", box(it.getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_PARA)));
                    paragraph.addProperty("confidence", it.confidence(TessBaseAPI.PageIteratorLevel.RIL_PARA) / 100);
                    paragraph.add("words", words = new JsonArray());
                    paragraphs.add(paragraph);
                }
                float confidence = it.confidence(TessBaseAPI.PageIteratorLevel.RIL_WORD) / 100;
                JsonArray symbols = new JsonArray();
                it.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD).codePoints().forEach(c -> {
                    JsonObject symbol = new JsonObject();
                    symbol.addProperty("text", new String(Character.toChars(c)));
                    // Each symbol takes its word's confidence here, where Vision scores every
                    // symbol on its own.
                    symbol.addProperty("confidence", confidence);
                    symbols.add(symbol);
                });
                JsonObject word = new JsonObject();
                word.add("boundingBox", box(it.getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_WORD)));
                word.addProperty("confidence", confidence);
                word.add("symbols", symbols);
                words.add(word);
                sum += confidence;
                count++;
            } while (it.next(TessBaseAPI.PageIteratorLevel.RIL_WORD));
        }
        api.end();
        JsonObject property = new JsonObject();
        property.add("detectedLanguages", new JsonArray()); // Tesseract tells no language
        JsonObject page = new JsonObject();
        page.add("property", property);
        page.addProperty("confidence", count == 0 ? 0 : sum / count);
        page.add("blocks", blocks);
        JsonArray pages = new JsonArray();
        pages.add(page);
        JsonObject annotation = new JsonObject();
        annotation.addProperty("text", text);
        annotation.add("pages", pages);
        JsonObject response = new JsonObject();
        response.add("fullTextAnnotation", annotation);
        JsonArray responses = new JsonArray();
        responses.add(response);
        return responses;
    }
}
