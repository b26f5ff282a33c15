/*
 * Declares the app's server calls as a Retrofit interface, with every call a POST to a script
 * under the kavita1/ path. All but one send their arguments as form-url-encoded fields and all of
 * them return the response body as a String `Call`, so parsing is left to whoever executes or
 * enqueues the call. Most calls key on the user's uniqueId. The upload calls push daily practice
 * values (SKL1, SKL2, Energization), and offline records travel together as one JSON string.
 */
package selvitia.com.swarajkriyaapp.network;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService
{
    /**
     * Only uniqueId is sent here; the server decides what the previous month is.
     */
    @FormUrlEncoded
    @POST("kavita1/check_existence_prev_month.php")
    Call<String> checkExistencePrevMonth(
            @Field("uniqueId") String uniqueId
    );

    @FormUrlEncoded
    @POST("kavita1/fetch_last_month_interruption.php")
    Call<String> fetchLastMonthInterruption(
            @Field("uniqueId") String uniqueId
    );

    @FormUrlEncoded
    @POST("kavita1/fetch_last_month_missed_days.php")
    Call<String> fetchLastMonthMissedDays(
            @Field("uniqueId") String uniqueId
    );

    @FormUrlEncoded
    @POST("kavita1/inspire_tab.php")
    Call<String> getInspireImages(
            @Field("uniqueId") String uniqueId
    );

    /**
     * month and year are passed as strings, so the caller chooses their format.
     */
    @FormUrlEncoded
    @POST("kavita1/fixed_final_monthly.php")
    Call<String> getMonthlyReview(
            @Field("uniqueId") String uniqueId,
            @Field("month") String month,
            @Field("year") String year
    );

    @POST("kavita1/special_meditation.php")
    Call<String> getSpecialMeditation();

    @FormUrlEncoded
    @POST("kavita1/yearly.php")
    Call<String> getYearlyReview(
            @Field("uniqueId") String uniqueId
    );

    /**
     * Device and app details are sent with the credentials on every login.
     */
    @FormUrlEncoded
    @POST("kavita1/sk_login_new_v2.php")
    Call<String> loginUser(
            @Field("uniqueId") String uniqueId,
            @Field("password") String password,
            @Field("osVersion") String osVersion,
            @Field("appVersion") String appVersion,
            @Field("deviceType") String deviceType,
            @Field("deviceModel") String deviceModel,
            @Field("deviceManufacturer") String deviceManufacturer
    );

    @FormUrlEncoded
    @POST("kavita1/review_fetch_last_month.php")
    Call<String> reviewFetchLastMonth(
            @Field("uniqueId") String uniqueId
    );

    /**
     * sr_no is sent with the day's values alongside uniqueId and date.
     */
    @FormUrlEncoded
    @POST("kavita1/update_date_12.php")
    Call<String> updateDate12(
            @Field("sr_no") String sr_no,
            @Field("uniqueId") String uniqueId,
            @Field("date") String date,
            @Field("SKL1") String SKL1,
            @Field("SKL2") String SKL2,
            @Field("Energization") String Energization,
            @Field("interruption") String interruption
    );

    /**
     * tableName is chosen by the caller and sent as a plain field next to the day's values.
     */
    @FormUrlEncoded
    @POST("kavita1/upload_audio_after_complete.php")
    Call<String> uploadAudioAfterComplete(
            @Field("uniqueId") String uniqueId,
            @Field("SKL1") String SKL1,
            @Field("SKL2") String SKL2,
            @Field("Energization") String Energization,
            @Field("tableName") String tableName,
            @Field("date") String date
    );

    @FormUrlEncoded
    @POST("kavita1/upload_logs_after_complete.php")
    Call<String> uploadLogsAfterComplete(
            @Field("uniqueId") String uniqueId,
            @Field("SKL1") String SKL1,
            @Field("SKL2") String SKL2,
            @Field("Energization") String Energization
    );

    /**
     * A batch of offline records is sent as one serialized JSON field instead of separate fields.
     */
    @FormUrlEncoded
    @POST("kavita1/upload_offline_data_new.php")
    Call<String> uploadOfflineLogs(
            @Field("jsonString") String jsonString
    );
}
