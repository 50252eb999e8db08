/*
 * Builds the Retrofit client for the activation service and caches it in a static field, so later
 * calls reuse the same instance. The environment constant picks one of four builders, which differ
 * only in base URL. Each builder uses a default OkHttp client and a Gson converter for JSON
 * bodies. Because the constant is fixed to PROD, only the production builder runs.
 */
package com.zendazo.lib_activation;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates the {@link ActivationApi} used for activating the cf-app.
 */
public final class ActivationApiFactory {

    /**
     * Selects the server that every created API talks to. As a final constant, it can only be
     * changed in source.
     */
    private static final ActivationEnvironment ACTIVATION_ENVIRONMENT = ActivationEnvironment.PROD;
    private static ActivationApi cachedActivationApi = null;

    private enum ActivationEnvironment {
        DEV, TEST, STAGING, PROD
    }

    private ActivationApiFactory() {
    }

    /**
     * Creates the API lazily on the first call. Every later call returns that same object, so the
     * environment is read only once.
     */
    public static ActivationApi createActivationApi() {
        if (cachedActivationApi == null) {
            cachedActivationApi = createActivationApiImpl();
        }
        return cachedActivationApi;
    }

    private static ActivationApi createActivationApiImpl() {
        switch (ACTIVATION_ENVIRONMENT) {
            case DEV:
                return createActivationApiDev();
            case TEST:
                return createActivationApiTest();
            case STAGING:
                return createActivationApiStaging();
            case PROD:
            // default shares the PROD branch, so an enum value added without its own case falls
            // back to the production server.
            default:
                return createActivationApiProd();
        }
    }

    private static ActivationApi createActivationApiDev() {
        // attach interceptors if necessary
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

        OkHttpClient okClient = okBuilder.build();

        // Retrofit requires the base URL to end with a slash; relative paths in ActivationApi,
        // such as cf-app/activation, are resolved against it.
        Retrofit retrofitAdapter = new Retrofit.Builder()
                .baseUrl("http://10.0.2.2:8080/")
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofitAdapter.create(ActivationApi.class);
    }

    private static ActivationApi createActivationApiTest() {
        // attach interceptors if necessary
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

        OkHttpClient okClient = okBuilder.build();

        Retrofit retrofitAdapter = new Retrofit.Builder()
                .baseUrl("http://192.168.11.60:9099/tcc-service-authentication/")
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofitAdapter.create(ActivationApi.class);
    }

    private static ActivationApi createActivationApiStaging() {
        // attach interceptors if necessary
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

        OkHttpClient okClient = okBuilder.build();

        Retrofit retrofitAdapter = new Retrofit.Builder()
                .baseUrl("http://www.staging.activation-host.example/api/tcc-service-authentication/")
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofitAdapter.create(ActivationApi.class);
    }

    private static ActivationApi createActivationApiProd() {
        // attach interceptors if necessary
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

        OkHttpClient okClient = okBuilder.build();

        Retrofit retrofitAdapter = new Retrofit.Builder()
                .baseUrl("https://www.activation-host.example/api/tcc-service-authentication/")
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofitAdapter.create(ActivationApi.class);
    }
}
