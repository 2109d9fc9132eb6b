/*
 * Static helpers for formatting numbers with Arabic-Indic digits, turning server responses into
 * user messages, converting server timestamps to Jalali text and wiping all locally stored data. A
 * failed request flows through checkResponse, which logs it, may show errorMessage in a Snackbar
 * and passes it to handleUnauthorized. On a 401, handleUnauthorized calls clearAllData and returns
 * to the Startup screen. The static cache maps are only emptied, by clearCaches.
 */
package ir.zenmelio.fiberman.attr.Functions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.android.volley.NetworkResponse;

import ir.zenmelio.fiberman.R;
import ir.zenmelio.fiberman.attr.database.InfoDbHelper;
import ir.zenmelio.fiberman.attr.database.StoreDataHelper;
import ir.zenmelio.fiberman.attr.packages.transition.TransitionUtils;
import ir.zenmelio.fiberman.attr.packages.dialogs.WaitingDialog;
import ir.zenmelio.fiberman.database.model.NotificationModel;
import ir.zenmelio.fiberman.startup.Startup;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicActions{

    private static Map<String, Integer> integerMap = new HashMap<>();
    private static List<Map<String, Integer>> integerMapList = new ArrayList<>();

    private static Map<String, String> stringMap = new HashMap<>();
    private static List<Map<String, String>> stringMapList = new ArrayList<>();

    public static String toPersianNumber(long input){
        // US grouping is applied before the digits are swapped, so 1234567 becomes 1,234,567 in
        // Arabic-Indic digits with ASCII commas.
        return PublicActions.toPersianDigits(NumberFormat.getNumberInstance(Locale.US).format(input));
    }

    public static String toPersianDigits(String dateTime){
        // Replacing English digits with Arabic-Indic digits
        dateTime = dateTime.replaceAll("1", "\u0661")
                .replaceAll("2", "\u0662")
                .replaceAll("3", "\u0663")
                .replaceAll("4", "\u0664")
                .replaceAll("5", "\u0665")
                .replaceAll("6", "\u0666")
                .replaceAll("7", "\u0667")
                .replaceAll("8", "\u0668")
                .replaceAll("9", "\u0669")
                .replaceAll("0", "\u0660");

        return dateTime;
    }

    public static String errorMessage(String errorName, NetworkResponse err){
        try{
            // Only 4xx responses get a specific message; any other status, a null response or an
            // exception falls through to the generic text at the end.
            if ( (err.statusCode >= 400) && (err.statusCode < 500) ){

                // A message field set to JSON null can come back as the text null, so both cases
                // fall back to the status-based text. The body is parsed again on each call.
                if(jsonField(new String(err.data), "message") != null && !jsonField(new String(err.data), "message").equals("null")){

                    return jsonField(new String(err.data), "message");

                } else {

                    switch (err.statusCode){
                        // For example, a 404 whose body has no message yields errorName followed
                        // by the fixed not-found phrase.
                        case 401: return "متأسفانه اعتبار شما منقضی شده است!";
                        case 402: return "استفاده از این " + errorName + " مجاز نمی‌باشد";
                        case 404: return errorName + " یافت نشد";
                        default: return "متأسفانه مشکلی پیش آمده است، لطفاً دوباره تلاش نمایید.";
                    }

                }

            }

        }catch (Exception ignore){}

        return "متأسفانه مشکلی پیش آمده است، لطفاً دوباره تلاش نمایید.";
    }

    private static String jsonField(String jsonString, String field){
        try {
            // A body that is not JSON, or that has no such field, gives null.
            return (new JSONObject(jsonString)).getString(field);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void clearCaches(){
        integerMap.clear();
        integerMapList.clear();

        stringMap.clear();
        stringMapList.clear();
    }

    public static void initFonts(Context context){

        uk.co.chrisjenx.calligraphy.CalligraphyConfig.initDefault(
                new uk.co.chrisjenx.calligraphy.CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Vazir-Light-FD.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );
    }

    public static void handleUnauthorized(Context context, NetworkResponse err){
        try {

            // The context is cast to Activity, so a context that is not an Activity throws, and
            // the error is only logged.
            if (err.statusCode == 401) {

                // Stored data is wiped before the Startup screen opens and the current activity
                // finishes, so the new screen starts with nothing stored from before.
                PublicActions.clearAllData(context);

                WaitingDialog.dismissWaiting();

                Intent i = new Intent(context, Startup.class);
                ((Activity) context).startActivity(i);
                ((Activity) context).finish();

                TransitionUtils.exitTransition(context);

            }

        } catch (Exception e) {

            Log.e("FiberError", "Error in terminateBecauseOf401: " + e.getMessage());

        }
    }

    public static boolean checkResponse(View currentView, NetworkResponse err, String errorField, String errorFrom, String errorMessage, Boolean showMessage, Context context){
        try {

            // Any 2xx status is success and skips the logging, the message and the 401 handling.
            if ( (err.statusCode >= 200) && (err.statusCode < 300) )
                return true;

            Log.e("FoodNetAPI-Error", "from: " + errorFrom + " | statusCode: " + err.statusCode + " | statusDescription: "
                    + HttpStatusHelper.getDescription(err.statusCode) + " | error: " + errorMessage);

            if (showMessage){
                Snackbar snackbar = Snackbar.make(currentView, PublicActions.errorMessage(errorField, err), Snackbar.LENGTH_LONG);
                snackbar.show();

            }

            // Runs for every non-2xx response but acts only on a 401.
            handleUnauthorized(context, err);

        } catch (Exception ignore) {}

        // Any exception, such as one from a null response, also ends here as false.
        return false;
    }

    public static String toJalaliDateTime(String dateTime) {

        String persianTime = "";

        try {
            Calendar calendarDate = Calendar.getInstance();
            // The input must be in yyyy-MM-dd HH:mm:ss form, so 2020-03-20 14:05:00 gives
            // 1399/01/01 | 14:05. A parse failure is logged and returns the empty string.
            calendarDate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(dateTime));

            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(dateTime));

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            // Calendar months start at 0, while JalaliDate expects 1 to 12.
            month = month + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);

            JalaliDate d = new JalaliDate();

            d.setGregorianDate(year, month, day);

            String jDate = d.toString();

            String time = new SimpleDateFormat("HH:mm").format(calendarDate.getTime());
            String dateStringValue = jDate.replace("-", "/");
            String timeValue = time.replace("-", ":");

            persianTime = dateStringValue + " | " + timeValue;

        } catch (Exception e) {
            Log.e("FiberErr", "InvoicePayFragmennt - ChangeDateToJalali: " + e.getMessage());
        }
        return persianTime;
    }

    public static boolean clearAllData(Context context){
        // Stops at the first exception and returns false, so any store after the failing step is
        // left as it was.
        try {

            // commit writes each preference file before it returns, so every file is empty before
            // the databases are touched.
            context.getSharedPreferences("Auth_1", Context.MODE_PRIVATE).edit().clear().commit();
            context.getSharedPreferences("userDetails_1", Context.MODE_PRIVATE).edit().clear().commit();

            context.getSharedPreferences("appSettings_1", Context.MODE_PRIVATE).edit().clear().commit();
            context.getSharedPreferences("AppUpdate_1", Context.MODE_PRIVATE).edit().clear().commit();

            context.getSharedPreferences("Services_1", Context.MODE_PRIVATE).edit().clear().commit();

            context.getSharedPreferences("notifyHolder", Context.MODE_PRIVATE).edit().clear().commit();

            context.getSharedPreferences("gia", Context.MODE_PRIVATE).edit().clear().commit();


            StoreDataHelper storeDataHelper = new StoreDataHelper(context);
            storeDataHelper.openDatabase();
            storeDataHelper.clearUserData();
            storeDataHelper.close();

            InfoDbHelper infoDbHelper = new InfoDbHelper(context);
            infoDbHelper.openDatabase();
            infoDbHelper.clearTables();
            infoDbHelper.close();

            NotificationModel.deleteAll(NotificationModel.class);


            return true;

        } catch (Exception e) {
            Log.e("FiberErr", "publicActions - clearAllData: " + e.getMessage());
            return false;
        }

    }
}
