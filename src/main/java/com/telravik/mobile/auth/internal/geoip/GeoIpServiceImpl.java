/*
 * GeoIpService over Retrofit, at the config's GeoIP address. The answer arrives on the main thread.
 */
package com.telravik.mobile.auth.internal.geoip;

import com.telravik.mobile.auth.MobileAuth;

import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * The Retrofit API is built once, in the constructor, from the GeoIP base address the MobileAuth
 * singleton's config holds at that moment. The config must therefore be set before build(), and a
 * later change to it does not reach this instance.
 */
public class GeoIpServiceImpl implements GeoIpService {
    private final Api api;

    private GeoIpServiceImpl(Builder builder) {
        // newBuilder copies the given client's settings and leaves that client unchanged. Without
        // a given client, a default OkHttp client is used.
        OkHttpClient.Builder client = builder.httpClient == null ? new OkHttpClient.Builder() : builder.httpClient.newBuilder();
        // A timeout of 0 or below keeps the client's own call timeout. For example, 5000 limits
        // the whole call to 5 seconds.
        if (builder.timeout > 0) {
            client.callTimeout(builder.timeout, TimeUnit.MILLISECONDS);
        }
        api = new Retrofit.Builder()
                .baseUrl(MobileAuth.getInstance().getMobileAuthConfig().getGeoIpUrl())
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Api.class);
    }

    @Override
    public Single<Response<GeoIpValue>> getGeoIpResponse() {
        // The call runs on the IO scheduler and its result arrives on the main thread, so a
        // subscriber may touch views there. Nothing is sent until something subscribes.
        return api.getGeoIp().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    interface Api {
        /**
         * Retrofit resolves this relative path against the base address, which it requires to end
         * with "/".
         */
        @GET("geoip")
        Single<Response<GeoIpValue>> getGeoIp();
    }

    /**
     * With nothing set, build() uses a fresh default client and 0 as its timeout.
     */
    public static class Builder {
        private OkHttpClient httpClient;
        private long timeout;

        public Builder httpClient(OkHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        /**
         * @param timeout in milliseconds; 0 keeps the client's own
         */
        public Builder timeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public GeoIpService build() {
            return new GeoIpServiceImpl(this);
        }
    }
}
