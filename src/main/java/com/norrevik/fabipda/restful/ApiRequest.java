package com.norrevik.fabipda.restful;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import app.response.BaseResponse;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs a Retrofit call and reports the result on the main thread. The methods are static so that
 * calls through a raw ApiRequest still infer the response type from the Call.
 */
public class ApiRequest<T> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public ApiRequest() {
    }

    /**
     * Asynchronous like enqueue; every caller, FabiPdaService included, continues in its callbacks.
     */
    public static <R> void execute(Call<R> call, SuccessCallback<? super R> ok, ErrorCallback err) {
        enqueue(call, ok, err);
    }

    /**
     * A 2xx answer with a null body and every non-2xx answer go to err. A cancelled call reports
     * nothing, so a caller that replaced it sees only the newer result.
     */
    public static <R> void enqueue(Call<R> call, SuccessCallback<? super R> ok, ErrorCallback err) {
        call.enqueue(new retrofit2.Callback<R>() {
            @Override
            public void onResponse(Call<R> c, Response<R> response) {
                R body = response.body();
                if (response.isSuccessful() && body != null) {
                    deliver(c, () -> ok.onSuccess(body));
                } else if (response.isSuccessful()) {
                    deliver(c, () -> err.onError(new ApiException("HTTP " + response.code() + " empty body",
                            response.code(), "Empty response")));
                } else {
                    ApiException e = toApiException(response);
                    deliver(c, () -> err.onError(e));
                }
            }

            @Override
            public void onFailure(Call<R> c, Throwable t) {
                deliver(c, () -> err.onError(new ApiException(t)));
            }
        });
    }

    // Retrofit calls back on OkHttp's threads when it does not detect Android (Robolectric).
    private static void deliver(Call<?> call, Runnable result) {
        MAIN.post(() -> {
            if (!call.isCanceled()) {
                result.run();
            }
        });
    }

    /**
     * The user-visible text is error.message of the JSON body when present, else the HTTP reason.
     */
    private static ApiException toApiException(Response<?> response) {
        String errorMessage = null;
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                BaseResponse parsed = RetrofitClients.gson().fromJson(errorBody.string(), BaseResponse.class);
                if (parsed != null && parsed.getError() != null) {
                    errorMessage = parsed.getError().getMessage();
                }
            } catch (IOException | RuntimeException ignored) {
                // Not JSON in the expected shape: fall back to the HTTP message.
            } finally {
                errorBody.close();
            }
        }
        if (errorMessage == null || errorMessage.isEmpty()) {
            errorMessage = response.message();
        }
        if (errorMessage == null || errorMessage.isEmpty()) {
            errorMessage = "HTTP " + response.code();
        }
        return new ApiException("HTTP " + response.code() + " " + errorMessage, response.code(), errorMessage);
    }

    public interface SuccessCallback<R> {
        void onSuccess(R r);
    }

    public interface ErrorCallback {
        void onError(ApiException e);
    }

    public interface Callback<R> extends SuccessCallback<R> {
    }

    /**
     * For callers that take the body untyped and cast it in onResponse.
     */
    public interface ResponseCallback extends SuccessCallback<Object> {
        void onResponse(Object response);

        @Override
        default void onSuccess(Object r) {
            onResponse(r);
        }
    }
}
