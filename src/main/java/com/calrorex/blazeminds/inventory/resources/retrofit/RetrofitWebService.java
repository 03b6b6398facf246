/*
 * Declares the form-encoded POST calls the app makes to its backend through Retrofit 1. Each
 * method sends its string arguments as the form fields named in @Field and hands the raw, unparsed
 * Response to the Callback, so callers must read and decode the body themselves.
 */
package com.calrorex.blazeminds.inventory.resources.retrofit;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface RetrofitWebService {
    @FormUrlEncoded
    @POST("/check_user.php")
    void sign_in(
            @Field("user") String user,
            @Field("pass") String pass,
            @Field("imei") String imei,
            Callback<Response> callback);

    @FormUrlEncoded
    @POST("/sync_all_data_chk.php")
    void sync_alldata(
            @Field("emp_id") String emp_id,
            Callback<Response> callback);

    @FormUrlEncoded
    @POST("/sync_everything.php")
    void sync_everything(
            @Field("emp_id") String emp_id,
            @Field("truck_val") String truck_val,
            @Field("innersample_val") String innersample_val,
            @Field("multiple_bag_values") String multiple_bag_values,
            Callback<Response> callback);


}
