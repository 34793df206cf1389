/*
 * Stand-in for ML Kit's TextRecognizer (stubs/, see README): ML Kit's OCR is a native Android
 * library that cannot run on a JVM, so the bitmap goes to Tesseract (Debian's libtesseract through
 * tess4j) on a background thread, and its words come back grouped in blocks and lines with their
 * boxes. As with ML Kit, the Task's listeners run on the main thread. The tessdata folder is
 * TESSDATA_PREFIX, or Debian's when unset.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIterator;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.ITessAPI.TessResultIterator;
import net.sourceforge.tess4j.TessAPI;

public class TextRecognizer {

    private static final String DEFAULT_TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final TessAPI TESSERACT = TessAPI.INSTANCE;
    private static TessBaseAPI engine;
    private static String engineLanguages;

    private final TextRecognizerOptions options;

    TextRecognizer(TextRecognizerOptions options) {
        this.options = options;
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        EXECUTOR.execute(() -> {
            try {
                source.setResult(recognize(image.getBitmapInternal()));
            } catch (Exception | LinkageError e) {
                source.setException(new IllegalStateException("Text recognition failed", e));
            }
        });
        return source.getTask();
    }

    /** All clients share the one Tesseract engine, so a client holds nothing of its own to release. */
    public void close() {
    }

    private Text recognize(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer rgb = ByteBuffer.allocateDirect(width * height * 3);
        for (int pixel : pixels) {
            rgb.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
        }
        rgb.flip();

        TessBaseAPI api = engineFor(options.getLanguages());
        TESSERACT.TessBaseAPISetImage(api, rgb, width, height, 3, width * 3);
        TESSERACT.TessBaseAPISetSourceResolution(api, 300);
        if (TESSERACT.TessBaseAPIRecognize(api, null) != 0) {
            throw new IllegalStateException("Tesseract recognition failed");
        }
        return collectWords(TESSERACT.TessBaseAPIGetIterator(api));
    }

    /**
     * The language data is loaded once, not for every frame: the engine is kept between frames
     * (only EXECUTOR's thread uses it) and loaded again only for other languages.
     */
    private static TessBaseAPI engineFor(String languages) {
        if (engine == null || !languages.equals(engineLanguages)) {
            if (engine != null) {
                TESSERACT.TessBaseAPIDelete(engine);
            }
            String prefix = System.getenv("TESSDATA_PREFIX");
            String dataPath = prefix != null ? prefix : DEFAULT_TESSDATA;
            engine = TESSERACT.TessBaseAPICreate();
            if (TESSERACT.TessBaseAPIInit3(engine, dataPath, languages) != 0) {
                throw new IllegalStateException("Tesseract could not load " + languages + " from " + dataPath);
            }
            engineLanguages = languages;
        }
        return engine;
    }

    private Text collectWords(TessResultIterator words) {
        Text text = new Text();
        if (words == null) {
            return text;
        }
        TessPageIterator page = TESSERACT.TessResultIteratorGetPageIterator(words);
        Text.TextBlock block = null;
        Text.Line line = null;
        IntBuffer left = intBuffer(), top = intBuffer(), right = intBuffer(), bottom = intBuffer();
        do {
            Pointer utf8 = TESSERACT.TessResultIteratorGetUTF8Text(words, TessPageIteratorLevel.RIL_WORD);
            if (utf8 == null) {
                continue;
            }
            String word = utf8.getString(0, "UTF-8");
            TESSERACT.TessDeleteText(utf8);
            if (block == null || TESSERACT.TessPageIteratorIsAtBeginningOf(page, TessPageIteratorLevel.RIL_BLOCK) != 0) {
                block = new Text.TextBlock();
                text.getTextBlocks().add(block);
                line = null;
            }
            if (line == null || TESSERACT.TessPageIteratorIsAtBeginningOf(page, TessPageIteratorLevel.RIL_TEXTLINE) != 0) {
                line = new Text.Line();
                block.getLines().add(line);
            }
            TESSERACT.TessPageIteratorBoundingBox(page, TessPageIteratorLevel.RIL_WORD, left, top, right, bottom);
            line.getElements().add(new Text.Element(word, new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0))));
        } while (TESSERACT.TessPageIteratorNext(page, TessPageIteratorLevel.RIL_WORD) != 0);
        TESSERACT.TessResultIteratorDelete(words);
        return text;
    }

    private static IntBuffer intBuffer() {
        return ByteBuffer.allocateDirect(Integer.BYTES).order(ByteOrder.nativeOrder()).asIntBuffer();
    }
}
