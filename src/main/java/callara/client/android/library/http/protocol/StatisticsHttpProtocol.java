package callara.client.android.library.http.protocol;

import callara.client.android.library.bean.LoginStatisticsResultBean;
import callara.client.android.library.bean.StatisticsResultBean;
import callara.client.android.retrofit.http.Field;
import callara.client.android.retrofit.http.FormUrlEncoded;
import callara.client.android.retrofit.http.POST;

/**
 * The statistics server, with JSON answers: each call posts a form of the JSON data, the time it
 * was signed at and the signature (MD5 of data@timestamp@key).
 */
public interface StatisticsHttpProtocol {

    @FormUrlEncoded
    @POST("/statistics/login")
    LoginStatisticsResultBean login(@Field("data") String data, @Field("timestamp") long timestamp, @Field("sign") String sign);

    @FormUrlEncoded
    @POST("/statistics/post")
    StatisticsResultBean post(@Field("data") String data, @Field("timestamp") long timestamp, @Field("sign") String sign);
}
