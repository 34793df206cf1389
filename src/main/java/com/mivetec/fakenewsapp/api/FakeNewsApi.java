/*
 * Wraps the Retrofit service with the app's credentials, so callers get ready-made Call objects
 * for categories, expressions and feedback. The constructor builds the service once from
 * RetrofitManager's Retrofit and reads the username and password from string resources. Every
 * method then encodes those into a fresh Authorization value and returns an unexecuted Call that
 * the caller must run.
 */
package com.mivetec.fakenewsapp.api;

import android.content.Context;
import android.util.Base64;

import com.mivetec.fakenewsapp.R;
import com.mivetec.fakenewsapp.misc.Utils;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;

public class FakeNewsApi {

    private final Context context;

    private final FakeNewsApiInterface api;

    private final String username;

    private final String password;

    public FakeNewsApi(Context context) {

        this.context = context;

        Retrofit retrofit = RetrofitManager.getRetrofit(context);

        api = retrofit.create(FakeNewsApiInterface.class);

        username = context.getString(R.string.api_username);
        // A null or the literal text "null" only produces a log entry; construction goes on and
        // the value is still encoded into each header.
        if (username == null || username.equals("null")) {
            Utils.logE("Nem sikerült megszerezni az API felhasználónevet (FAKENEWS_APP_USERNAME környezeti változó)!");
        }

        password = context.getString(R.string.api_password);
        if (password == null || password.equals("null")) {
            Utils.logE("Nem sikerült megszerezni az API jelszót (FAKENEWS_APP_PASSWORD környezeti változó)!");
        }
    }

    public Call<List<Category>> getCategories() {
        return api.getCategories(buildAuthorizationHeader());
    }

    public Call<List<Expression>> getExpressions() {
        return api.getExpressions(buildAuthorizationHeader());
    }

    /**
     * Retrofit leaves the categoryId query parameter out when the argument is null.
     */
    public Call<List<Expression>> getExpressions(Integer categoryId) {
        return api.getExpressions(buildAuthorizationHeader(), categoryId);
    }

    /**
     * Builds a multipart form and only adds the link and image parts when they are non-null. The
     * image type comes from the file name alone, whatever its case; a name of no known image type
     * goes out as image/png.
     */
    public Call<Void> createFeedback(String text, File feedbackImage, String link) {

        // Every request carries the fixed client value and the text part.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("client", "Android")
                .addFormDataPart("text", text);

        if (link != null) {
            builder.addFormDataPart("link", link);
        }

        if (feedbackImage != null) {

            MediaType mediaType;
            // Lowercasing makes the checks below case-blind: "Photo.JPG" becomes "photo.jpg" and
            // takes the JPEG branch.
            String name = feedbackImage.getName().toLowerCase(Locale.ROOT);
            String guessedType = URLConnection.guessContentTypeFromName(name);

            // JPEG names are settled here before the guess is consulted; any guess that is not an
            // image/ type falls through to the PNG default.
            if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                mediaType = MediaType.parse("image/jpeg");
            } else if (guessedType != null && guessedType.startsWith("image/")) {
                mediaType = MediaType.parse(guessedType);
            } else {
                mediaType = MediaType.parse("image/png");
            }

            RequestBody imageBody = RequestBody.create(mediaType, feedbackImage);

            // The part's file name is the original name, not the lowercased one.
            builder.addFormDataPart("feedbackImage", feedbackImage.getName(), imageBody);
        }

        return api.createFeedback(buildAuthorizationHeader(), builder.build());
    }

    // Base64 of "username:password", with line breaks stripped
    private String buildAuthorizationHeader() {
        // A null field turns into the text "null" here.
        String auth = username + ":" + password;
        byte[] encoded = Base64.encode(auth.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        // Base64.DEFAULT wraps long output and ends with a newline, so removing the breaks keeps
        // the header on one line; "a:b" encodes to "YTpi" plus a newline, which becomes "YTpi".
        return new String(encoded, StandardCharsets.UTF_8).replaceAll("\n", "");
    }
}
