/*
 * Retrofit interface for the activation service: a GET lists the host ids activated for a device
 * id, and a POST sends an activation request.
 */
package com.solmetor.app.proxy.standalone.activation;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ActivationApi {

    @GET("cf-app/activation")
    Call<List<String>> getHostIdsForDeviceId(@Query("deviceId") String deviceId);

    @POST("cf-app/activation")
    Call<ActivationResult> activate(@Body ActivationRequest request);
}
