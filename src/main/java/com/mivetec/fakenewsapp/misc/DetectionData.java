/*
 * Holds the category and expression data used for fake-news detection in static fields shared by
 * the whole process, and fills them either from a two-step API download or from a built-in offline
 * set. The download fetches categories first, then expressions; every failure path installs
 * offline data, clears the ongoing flag and only then runs the failure callback. Both sources end
 * in preprocessData, which resolves each category's colour and regex and groups expressions by
 * category id. Callers should check isDataDownloaded before using the getters, since both fields
 * are null until the first data set is installed.
 */
package com.mivetec.fakenewsapp.misc;

import android.content.Context;
import android.graphics.Color;

import com.mivetec.fakenewsapp.R;
import com.mivetec.fakenewsapp.api.Category;
import com.mivetec.fakenewsapp.api.Expression;
import com.mivetec.fakenewsapp.api.FakeNewsApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stores category and expression data, which is used in order to detect fake news.
 * Also allows to download new data from the API.
 */
public abstract class DetectionData {

    /**
     * Maps a category id to that category's expressions. It is null until preprocessData first
     * runs and is replaced with a new map on each run.
     */
    private static HashMap<Long, List<Expression>> expressionsMap;
    /**
     * The current category list, either the last downloaded one or the offline set. It is null
     * until the categories step or setOfflineData first assigns it.
     */
    private static List<Category> categories;
    /**
     * True from the start of a download until any of its completion paths clears it, before the
     * caller's callback runs. isDataDownloaded reports false while it is set.
     */
    private static boolean downloadOngoing = false;

    /**
     * Attempts to download new detection data from the API.
     *
     * @param context           App context
     * @param onDownloadSucceeded Called when download has succeeded
     * @param onDownloadFailed   Called when the download has failed
     */
    public static void downloadDetectionData(Context context, Runnable onDownloadSucceeded,
                                             Runnable onDownloadFailed) {
        // A second call while a download runs returns at once, and neither of its callbacks is
        // ever run.
        if (downloadOngoing) {
            return;
        }
        downloadOngoing = true;
        // One API client is built per download and handed on to the expressions step, so both
        // requests go through the same client.
        FakeNewsApi api = new FakeNewsApi(context);
        Call<List<Category>> call = api.getCategories();
        // enqueue sends the request asynchronously; Retrofit later calls exactly one of onResponse
        // or onFailure, by default on the Android main thread.
        call.enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                // A non-2xx status or a missing body counts as failure. Offline data is installed
                // before the flag is cleared, so isDataDownloaded already reports true when the
                // failure callback runs.
                if (!response.isSuccessful() || response.body() == null) {
                    Utils.logE("Categories have not been received: empty response.");
                    Utils.logE(response.toString());
                    setOfflineData(context);
                    downloadOngoing = false;
                    onDownloadFailed.run();
                } else {
                    Utils.log("Catgories downloaded, moving on to expressions...");
                    // The new category list is stored now, but its colours and regexes are only
                    // set once preprocessData runs after the expressions arrive; if they do not,
                    // offline data replaces it.
                    categories = response.body();
                    downloadExpressions(context, api, onDownloadSucceeded, onDownloadFailed);
                }
            }

            // Called for I/O errors or when the response cannot be converted, and handled the same
            // way as an unsuccessful response.
            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                Utils.logE("Failed to download categories.", t);
                setOfflineData(context);
                downloadOngoing = false;
                onDownloadFailed.run();
            }
        });
    }

    /**
     * Sets fallback data, in case the categories could not be downloaded.
     */
    public static void setOfflineData(Context context) {
        // The offline set has a single expression, tied to category 1000, so the other offline
        // categories have no expressions.
        List<Expression> expressions = new ArrayList<>();

        expressions.add(new Expression("Nem fogod elhinni", 1000L));

        // Categories 1000 to 1016 are rebuilt from scratch on each call. The hex colour strings
        // and pattern strings are only turned into colour ints and compiled patterns by
        // preprocessData below.
        categories = new ArrayList<>();
        categories.add(new Category(1000L, "[OFLN] Felszólítás", "#0000ff",
                10, "Felszólítás", "[a-záéíóöőúüű]*((ts[uü]nk)|(j[uü]nk)|([ei]gyen)|(j[eé]k)|(ss[ae])|(ss[oeö]n)|(j[oeö]n))[^a-záéíóöőúüű]"));
        categories.add(new Category(1001L, "[OFLN] 444", "#0000ff",
                50, "Gyanús", "!!!*"));
        categories.add(new Category(1002L, "[OFLN] gyanús_0", "#0000ff",
                30, "Gyanús", "(bolygó|grafén-oxid|fauci|lenkei|spirituális|gmo-?|papillóm[aá]|vízér|b17-?|zaklat|földsugárzás|paleolit|vészharang|túlvilág|angyali|univerzum|(meg)?kongat|bűnöző|elrejt|félretájékoztat|gondolkodó|mennyország|szellemvilág|vaxxed)[a-záéíóöúüűő]*"));
        categories.add(new Category(1003L, "[OFLN] gyanús_0_1", "#0000ff",
                30, "Gyanús", "(parazit[aá]|dimenzió|vegyszer|emberiség|elhallgat|ecet|ing[áa]|arzén|világméretű|toxicitás|háború|ősi|ráve(sz|tt)|gyilkos|fére?g|isten|jövedelmező|igazság|íme)[a-záéíóöúüűő]*"));
        categories.add(new Category(1004L, "[OFLN] gyanús_1_2", "#0000ff",
                25, "Gyanús", "(örök|génmódosít|hull[aá]|történelmi|kedvezményes|elnyom|sugárz|vegyi|toxin|megrendel|megszabadít|szennyez|szeretet|elektromágneses|élősköd|formul[aá]|nép|elkövet|neves)[a-záéíóöúüűő]*"));
        categories.add(new Category(1005L, "[OFLN] gyanús_2_4", "#0000ff",
                20, "Gyanús", "(marihuán[aá]|veszteség|valódi|gyógyszergyár|kimond|gyógyszeripar|terjeszt|megtámad|mére?g|börtön|csodaszer|globális|végső|tilos|rezgés|univerzális|harc)[a-záéíóöúüűő]*"));
        categories.add(new Category(1006L, "[OFLN] gyanús_4_", "#0000ff",
                10, "Gyanús", "(sürgős|támad|halálos|károsít|árt|rákkeltő)[a-záéíóöúüűő]*"));
        categories.add(new Category(1007L, "[OFLN] kont_0", "#ff0000",
                30, "Konteó", "((be)?ismer|botrány|maffi[aá]|(el)?tussol|felfed|birodalom|gépezet|cenzúr[aá]|náci|propagand[aá]|reset|gates-?|5g-?|háttérhatalo?m|népirtás|m[aá]trix|elit|mainstream|globalist[aá]|rákipar|mérgez|világrend|összeesküvés|(be)?vall)[a-záéíóöúüűő]*"));
        categories.add(new Category(1008L, "[OFLN] kont_0_1", "#ff0000",
                30, "Konteó", "(gates-?|profit|csalás|rejtélyes|hatalo?m|(le)?leplez|hazugság|megöl|rejtett|hazud|gyógyszermaffi[aá]|korrupt|manipulá)[a-záéíóöúüűő]*"));
        categories.add(new Category(1009L, "[OFLN] kont_1_2", "#ff0000",
                25, "Konteó", "(átver|lény|gyógyszerlobbi|(meg)?betegít|szándékos|föld|rájön|(ki)?sziváro?g|pusztítás|elhisz|támadás|global)[a-záéíóöúüűő]*"));
        categories.add(new Category(1010L, "[OFLN] kont_2_4", "#ff0000",
                20, "Konteó", "((meg)?téveszt|elárul|pusztít|tito?k|fenyegetés|valóság|fenyeget)[a-záéíóöúüűő]*"));
        categories.add(new Category(1011L, "[OFLN] kont_4_", "#ff0000",
                10, "Konteó", "(mérgezés)[a-záéíóöúüűő]*"));
        categories.add(new Category(1012L, "[OFLN] szent_0", "#faf055",
                30, "Vélemény", "(sokkoló|intelligens|bűnös|boldogító|borzalmas|vad|fájó|imád|őrület)[a-záéíóöúüűő]*"));
        categories.add(new Category(1013L, "[OFLN] szent_0_1", "#faf056",
                30, "Vélemény", "(éltető|tönkretesz|szörnyű|(meg)?döbbentő|sokk|katasztrofális|összeomlás|csodálatos|helytelen|buta)[a-záéíóöúüűő]*"));
        categories.add(new Category(1014L, "[OFLN] szent_1_2", "#faf057",
                25, "Vélemény", "(hihetetlen|ellenség|isteni|remek|nagyszerű|gonosz|állítólagos|aggasztó|rengeteg|bűn|döbbenetes|gyönyörű|őszint[eé]|katasztrófa|erőszakos|tragikus|végzetes|csoda|csúnya|tökéletes)[a-záéíóöúüűő]*"));
        categories.add(new Category(1015L, "[OFLN] szent_2_4", "#faf058",
                20, "Vélemény", "(ijesztő|fantasztikus|hatalmas|durva|agresszív|szokatlan|szuper|okos|áttörés|furcsa|boldog|kudarc|szép|báto?r|állítólag|képtelen|óriási|létfontosságú|haszontalan|kedvenc|pusztító)[a-záéíóöúüűő]*"));
        categories.add(new Category(1016L, "[OFLN] szent_4_", "#faf059",
                10, "Vélemény", "(szerencsére|kritikus|lehetetlen|forradalmi|rendkívül|veszélyes|elképesztő|radikális|bizony|drámai|kellemetlen)[a-záéíóöúüűő]*"));
        // Resolves colours and regexes for the offline categories and replaces the expression map
        // with one holding only the single offline expression.
        preprocessData(context, expressions);
    }

    /**
     * Downloads the expressions portion of the detection data.
     */
    private static void downloadExpressions(Context context, FakeNewsApi api, Runnable onDownloadSucceeded,
                                            Runnable onDownloadFailed) {
        // Runs only after categories succeeded, so a failure here still replaces the
        // already-stored downloaded categories with the offline set.
        Call<List<Expression>> call = api.getExpressions();
        call.enqueue(new Callback<List<Expression>>() {
            @Override
            public void onResponse(Call<List<Expression>> call, Response<List<Expression>> response) {
                // As in the categories step, an empty body installs offline data, so the
                // downloaded categories are not left without their expressions.
                if (response.body() == null) {
                    // In Retrofit an unsuccessful status also yields a null body, so error
                    // responses take this path as well.
                    Utils.logE("Expressions have not been received: empty response.");
                    setOfflineData(context);
                    downloadOngoing = false;
                    onDownloadFailed.run();
                } else {
                    Utils.log("Categories and expressions download finished.");
                    // The map is rebuilt from scratch, so expressions from an earlier download are
                    // dropped. The caller is told once the data is ready.
                    preprocessData(context, response.body());
                    // The flag is cleared only after preprocessData finishes, so isDataDownloaded
                    // stays false until the new map is complete.
                    downloadOngoing = false;
                    onDownloadSucceeded.run();
                }
            }

            @Override
            public void onFailure(Call<List<Expression>> call, Throwable t) {
                // A transport or conversion failure on the second request also falls back to the
                // full offline set.
                Utils.logE("Failed to download expressions.", t);
                setOfflineData(context);
                downloadOngoing = false;
                onDownloadFailed.run();
            }
        });
    }

    /**
     * Parses, validates and compiles expressions and categories.
     */
    private static void preprocessData(Context context, List<Expression> allExpressions) {
        // process categories
        for (Category cat : categories) {
            // Color.parseColor accepts forms like "#ff0000". A string it cannot parse, such as
            // "blue-ish", throws IllegalArgumentException, and the app's suspicious highlight
            // colour is used instead.
            try {
                cat.setHighlightColorInt(Color.parseColor(cat.getHighlightColor()));
            } catch (IllegalArgumentException e) {
                cat.setHighlightColorInt(context.getColor(R.color.suspicous_highlight_color));
            }

            // Categories without a regex get no compiled pattern. A pattern that fails to compile
            // is logged and skipped, so one bad pattern does not stop the rest from being
            // processed.
            if (cat.getRegex() != null) {
                Utils.log("Precompiling regex category: " + cat.getRegex());
                try {
                    Pattern pat = Pattern.compile(cat.getRegex());
                    cat.setCompiledRegex(pat);
                } catch (PatternSyntaxException ex) {
                    Utils.logE("Failed to compile regex.", ex);
                }
            }
        }

        // process expressions
        expressionsMap = new HashMap<>();
        for (Expression expr : allExpressions) {
            // Words are split on single spaces, so "Nem fogod elhinni" gives [Nem, fogod,
            // elhinni]. Two spaces in a row produce an empty entry, and Arrays.asList returns a
            // fixed-size list.
            List<String> words = Arrays.asList(expr.getWords().split(" "));
            expr.setWordList(words);

            // The list for a category id is created the first time that id is seen, and
            // expressions keep their input order within each list.
            if (!expressionsMap.containsKey(expr.getCategoryId())) {
                expressionsMap.put(expr.getCategoryId(), new LinkedList<>());
            }
            List<Expression> mapExprs = expressionsMap.get(expr.getCategoryId());
            if (mapExprs != null) {
                mapExprs.add(expr);
            }
        }
    }

    /**
     * True only when no download is running and both fields are set. After any finished attempt,
     * success or failure, both are set, because every failure path installs offline data.
     */
    public static boolean isDataDownloaded() {
        if (downloadOngoing) {
            return false;
        }
        return categories != null && expressionsMap != null;
    }

    /**
     * Returns all category definitions.
     */
    public static List<Category> getCategories() {
        // Returns the shared list itself, so changes made by a caller are seen by every reader. It
        // is null before any data is installed.
        return categories;
    }

    /**
     * Returns all word expressions for a specific category.
     *
     * @param categoryId Category to query by
     */
    public static List<Expression> getExpressionsForCategory(long categoryId) {
        // An id with no expressions, such as offline category 1001, gets an empty immutable list.
        // Any other id gets the live list stored in the map.
        if (!expressionsMap.containsKey(categoryId)) {
            Utils.logE("Category with id " + categoryId + " does not exist, returning no expressions.");
            return Collections.emptyList();
        }
        return expressionsMap.get(categoryId);
    }
}
