package com.zendazo.lib_activation;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit endpoints of the activation service. Both share the path "cf-app/activation" and differ
 * only by HTTP method. Calls come back unexecuted, so the caller chooses between synchronous and
 * queued execution.
 */
public interface ActivationApi {


    /**
     * Activates this device and returns a <code>hostId</code> to be used for further identification of requests.
     * This call needs a {@link ActivationRequest}.
     */
    @POST("cf-app/activation")
    Call<ActivationResult> activate(@Body ActivationRequest activationRequest);

    /**
     * Returns the list of all hostIds that exists for the given {@code deviceId}.
     * Used to check if this device is currently activated: If the hostId in preferences is in the list of hostIds for this deviceId, the activation is still valid.
     */
    @GET("cf-app/activation")
    Call<List<String>> getHostIdsForDeviceId(@Query("deviceId") String deviceId);

}
