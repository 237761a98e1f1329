/*
 * Static helpers for the library's screens; the only state they share is three date patterns.
 * Dates go out through formatDateTime with a pattern and come back through a strict parse that
 * gives null instead of throwing. The two pickers use these: they write the chosen value into the
 * field in the same pattern, and the date-only picker also reads the field's current text. The
 * link helpers build intents for the browser, dialer, maps, share sheet and the in-app
 * WebViewActivity. openWebPage, dialPhoneNumber and openApplication add FLAG_ACTIVITY_NEW_TASK, so
 * they also work from a non-activity context.
 */
package br.com.wellaren.cluberlibrary.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.ui.WebViewActivity;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Helpers shared by the screens: dates and numbers as the user sees them and as the server takes
 * them, dialogs, pickers, and the links that leave the app.
 */
public class AppUtil {
    /**
     * Formatting and parsing share these patterns, so a string from formatDate parses back with
     * parseDate. DATE_WEB is only formatted here, never parsed.
     */
    private static final String DATE = "dd/MM/yyyy";
    private static final String DATE_TIME = "dd/MM/yyyy HH:mm";
    private static final String DATE_WEB = "yyyy-MM-dd";

    /**
     * Version check, made before anything else; it answers the API URL among other things.
     */
    public static String getVersaoAppUrl() {
        // No separator is inserted, so the result is a well-formed path only when the configured
        // base URL already ends with one.
        return AppConfig.Defaults.getServerUrlWebservicesSemManutencao() + "VersaoApp";
    }

    public static String getAndroidVersion() {
        // The user-facing release string followed by the numeric API level in parentheses.
        return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    public static String getDeviceName() {
        String manufacturer = String.valueOf(Build.MANUFACTURER);
        String model = String.valueOf(Build.MODEL);
        // String.valueOf turns a null field into the text "null" instead of throwing. The maker is
        // left out when the model already begins with it, and that check is case-sensitive.
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }

    /**
     * The host app has a Facebook project when it gives a facebook_app_id string.
     */
    public static boolean hasFacebookProject(Resources resources) {
        // getIdentifier returns 0 when the host package has no such string. A string that exists
        // but is empty also counts as no project.
        int id = resources.getIdentifier("facebook_app_id", "string", AppConfig.AppBuild.APPLICATION_ID);
        return id != 0 && !TextUtils.isEmpty(resources.getString(id));
    }

    /**
     * Brazil when no country is configured, or when it is "BR"/"Brasil".
     */
    public static boolean isBrasil(String pais) {
        // Case is ignored, but accents and spaces are not, so " br" is not Brazil. Null counts as
        // Brazil.
        return TextUtils.isEmpty(pais) || pais.equalsIgnoreCase("BR") || pais.equalsIgnoreCase("Brasil")
                || pais.equalsIgnoreCase("Brazil");
    }

    public static boolean equalsIgnoreCaseAndSpecial(String a, String b) {
        // Two nulls are equal, and one null never equals a string. Otherwise both sides are
        // trimmed and stripped of accents before a case-insensitive compare, so " São Paulo"
        // equals "sao paulo".
        if (a == null || b == null) {
            return a == b;
        }
        return semAcento(a.trim()).equalsIgnoreCase(semAcento(b.trim()));
    }

    private static String semAcento(String text) {
        // NFD splits an accented letter into its base letter plus a combining mark. Removing every
        // \p{M} mark keeps the base, so "ã" becomes "a".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * A page of the admin site, whose address the system config gives.
     */
    public static String urlAdmin(Context context, int resId) {
        return urlAdmin(context, SharedPreferencesUtil.getAppSharedPreferences(context), resId);
    }

    public static String urlAdmin(Context context, SharedPreferences sharedPreferences, int resId) {
        // An absent setting gives "", and then the page text is returned alone. Otherwise exactly
        // one slash joins the two parts: base "admin" and base "admin/" with page "home" both give
        // "admin/home".
        String base = sharedPreferences.getString("URL_ADMIN", "");
        if (!base.isEmpty() && !base.endsWith("/")) {
            base += "/";
        }
        return base + context.getString(resId);
    }

    public static void showAlertDialog(Context context, String message) {
        // There is no button, so the user closes it with Back or a tap outside.
        new AlertDialog.Builder(context).setMessage(message).show();
    }

    public static void showAlertDialogOK(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static void showAlertDialogOK(Context context, int messageResId) {
        showAlertDialogOK(context, context.getString(messageResId));
    }

    public static void showAlertDialogOK(Context context, int messageResId, DialogInterface.OnClickListener listener) {
        // Not cancelable, so Back and outside taps do nothing; OK is the one way out and the one
        // path to the listener.
        new AlertDialog.Builder(context).setMessage(messageResId).setCancelable(false)
                .setPositiveButton("OK", listener).show();
    }

    public static void shareText(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser shows the title as its heading and asks every time instead of using a
        // default app.
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void openWebPage(Context context, String url) {
        try {
            // Uri.parse accepts any text. So this fails only when no app handles the intent; that
            // case is logged and the caller is not told.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed when the context is not an activity, because such a context cannot start an
            // activity outside a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.w("AppUtil", "openWebPage: " + url, e);
        }
    }

    public static void openWebView(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // The two openWebView overloads differ only in the extra they set: a URL under EXTRA_URL,
        // or an action code under EXTRA_ACTION.
        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        activity.startActivity(intent);
    }

    public static void openWebView(Activity activity, int action) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_ACTION, action);
        activity.startActivity(intent);
    }

    public static void openWebViewForResult(Activity activity, String url, boolean webApi, Serializable object, int requestCode) {
        // The result comes back to this activity's onActivityResult with requestCode.
        activity.startActivityForResult(getIntentWebView(activity, url, webApi, object), requestCode);
    }

    public static Intent getIntentWebView(Context context, String url, boolean webApi, Serializable object) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        intent.putExtra(WebViewActivity.EXTRA_WEBAPI, webApi);
        intent.putExtra(WebViewActivity.EXTRA_OBJECT, object);
        return intent;
    }

    /**
     * Brings the app to the front as its launcher icon would.
     */
    public static void openApplication(Context context) {
        // Null when the package has no launcher activity, and in that case nothing happens.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openMapsDefault(Context context, String latitude, String longitude) {
        // A geo: URI with the point given both as the position and as the q query, for example
        // "geo:1.5,2.5?q=1.5,2.5". It goes through openWebPage, so a missing map app is logged,
        // not thrown.
        openWebPage(context, "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude);
    }

    public static void dialPhoneNumber(Context context, String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in. It does not place the call,
        // so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.w("AppUtil", "dialPhoneNumber", e);
        }
    }

    public static String formatDate(Date date) {
        return formatDateTime(date, DATE);
    }

    public static String formatDateTime(Date date) {
        return formatDateTime(date, DATE_TIME);
    }

    public static String formatDateTime(Date date, String pattern) {
        // A new SimpleDateFormat is made on each call, since that class is not thread-safe. A null
        // date gives "" instead of "null".
        return date == null ? "" : new SimpleDateFormat(pattern, AppConfig.Defaults.LOCALE).format(date);
    }

    /**
     * A date as the server takes it in its params.
     */
    public static String formatDateWeb(Date date) {
        return formatDateTime(date, DATE_WEB);
    }

    /**
     * A date typed as dd/MM/yyyy, or null when the text is not one.
     */
    public static Date parseDate(String text) {
        return parse(text, DATE);
    }

    public static Date parseDateTime(String text) {
        return parse(text, DATE_TIME);
    }

    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, AppConfig.Defaults.LOCALE);
        // Strict parsing rejects out-of-range fields, so a 31st of February gives null instead of
        // rolling over into March.
        format.setLenient(false);
        try {
            // A null text returns null inside the try, and text that does not parse gives null
            // through the catch, so callers only need to test for null.
            return text == null ? null : format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whole days from one date to the other, counted by calendar day.
     */
    public static int getDaysDifference(Date from, Date to) {
        // Both ends move to local midnight, so the time of day does not count. toDays truncates,
        // and the extra hour covers a 23-hour day at a daylight-saving change: two midnights 23
        // hours apart give 23 + 1 = 24 hours, which is 1 day, and a 25-hour day gives 26 hours,
        // also 1.
        return (int) TimeUnit.MILLISECONDS.toDays(startOfDay(to) - startOfDay(from) + TimeUnit.HOURS.toMillis(1));
    }

    private static long startOfDay(Date date) {
        // Uses the default time zone, so day boundaries are local ones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String formatDecimal(double value, int minimumFractionDigits, int maximumFractionDigits) {
        // Separators follow AppConfig.Defaults.LOCALE. With (0, 1), 2.5 keeps one fraction digit
        // and 3.0 keeps none.
        NumberFormat format = NumberFormat.getNumberInstance(AppConfig.Defaults.LOCALE);
        format.setMinimumFractionDigits(minimumFractionDigits);
        format.setMaximumFractionDigits(maximumFractionDigits);
        return format.format(value);
    }

    public static String getDurationText(Resources resources, int seconds) {
        // Rounds to the nearest minute with a floor of 1: 20 seconds shows as 1 minute and 90
        // seconds as 2. From 60 minutes on, hours and leftover minutes are given apart, so 3700
        // seconds rounds to 62 minutes, shown as 1 hour and 2 minutes.
        int minutes = Math.max(1, Math.round(seconds / 60f));
        if (minutes < 60) {
            return resources.getString(R.string.app_duracao_minutos, minutes);
        }
        return resources.getString(R.string.app_duracao_horas, minutes / 60, minutes % 60);
    }

    public static String getDistanceText(Resources resources, int meters) {
        // Below 1000 the whole meters are shown. From there it shows kilometres with at most one
        // decimal, so 1549 gives 1.5 and 2000 gives 2.
        if (meters < 1000) {
            return resources.getString(R.string.app_distancia_metros, meters);
        }
        return resources.getString(R.string.app_distancia_km, formatDecimal(meters / 1000d, 0, 1));
    }

    public static int convertDpToPx(Context context, float dp) {
        // Scales by screen density and rounds to whole pixels: 16 dp is 32 px at density 2.0.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int getScreenHeight() {
        // System resources give the whole display's height, whatever the calling activity or
        // window.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Shows the text view only when it has text.
     */
    public static void setVisibleTextView(TextView textView) {
        // Null or empty text hides the view with GONE, so it takes no space in the layout.
        textView.setVisibility(TextUtils.isEmpty(textView.getText()) ? View.GONE : View.VISIBLE);
    }

    /**
     * A date picker in spinner mode that writes dd/MM/yyyy into the field.
     */
    public static void showDatePickerSpinner(Activity activity, final EditText editText) {
        Calendar calendar = Calendar.getInstance();
        // Opens on the field's date when it parses. Otherwise it opens on today, so invalid text
        // quietly falls back.
        Date current = parseDate(editText.getText().toString());
        if (current != null) {
            calendar.setTime(current);
        }
        // The Holo dialog theme gives the spinner style instead of the calendar view.
        DatePickerDialog dialog = new DatePickerDialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar chosen = Calendar.getInstance();
                        // DatePicker gives a zero-based month, which is what Calendar expects, so
                        // no adjustment is needed. The current time of day stays in the calendar,
                        // but formatDate drops it.
                        chosen.set(year, month, dayOfMonth);
                        editText.setText(formatDate(chosen.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * A date picker and then a time picker, writing dd/MM/yyyy HH:mm into the field.
     */
    public static void showDateTimePicker(final Activity activity, final EditText editText) {
        // One calendar serves both callbacks: the date step sets the day and the time step sets
        // the hour and minute. It always opens on the current moment, not on the field's value.
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                // The time picker opens only after a date is chosen, and cancelling it leaves the
                // field unchanged. Its last argument, true, selects 24-hour mode to match HH.
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        editText.setText(formatDateTime(calendar.getTime()));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable drawable = ContextCompat.getDrawable(context, vectorResId);
        // A drawable without an intrinsic size reports -1. Clamping to 1 keeps createBitmap from
        // getting a zero or negative size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        drawable.setBounds(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        // Map markers take bitmaps, so the vector is drawn at its intrinsic pixel size onto an
        // ARGB bitmap first.
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Compass bearing, in degrees, from one point to the other.
     */
    public static float bearingBetweenLocations(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLon = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        // atan2 gives -180 to 180 degrees, and adding 360 then taking % 360 maps that to 0 to 360,
        // with 0 north and 90 east. A point due west gives -90, which is returned as 270.
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
