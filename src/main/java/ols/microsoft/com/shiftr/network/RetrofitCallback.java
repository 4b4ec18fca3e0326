package ols.microsoft.com.shiftr.network;

import ols.microsoft.com.shiftr.service.NetworkService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A retrofit callback that hands a successful body to success, and anything else to failure with
 * the NetworkError parsed from the error body. A call that got no answer at all fails with a null
 * error.
 */
public abstract class RetrofitCallback<T> implements Callback<T> {

    public abstract void success(T response);

    public abstract void failure(Call<T> call, NetworkError error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            success(response.body());
        } else {
            failure(call, NetworkService.parseNetworkError(response.errorBody()));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable throwable) {
        failure(call, null);
    }
}
