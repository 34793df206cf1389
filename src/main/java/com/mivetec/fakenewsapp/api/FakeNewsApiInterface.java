/*
 * Declares the four Retrofit endpoints relative to the base URL; each takes the full Authorization
 * header value as its first argument, and the feedback body is sent exactly as the caller built
 * it.
 */
package com.mivetec.fakenewsapp.api;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface FakeNewsApiInterface {

    @GET("category")
    Call<List<Category>> getCategories(@Header("Authorization") String authorization);

    @GET("expression")
    Call<List<Expression>> getExpressions(@Header("Authorization") String authorization);

    @GET("expression")
    Call<List<Expression>> getExpressions(@Header("Authorization") String authorization, @Query("categoryId") Integer categoryId);

    @POST("feedback")
    Call<Void> createFeedback(@Header("Authorization") String authorization, @Body RequestBody feedback);
}
