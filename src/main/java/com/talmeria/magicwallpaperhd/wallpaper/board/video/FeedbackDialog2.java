/*
 * Collects feedback in a dimmed full-width dialog with a text field and four option rows, then
 * posts it to a remotely configured URL or hands it to an email app. The submit button and the
 * keyboard's send action both run submit, which needs text or a checked option plus a network
 * connection before sendFeedback posts the option list followed by device details. The email
 * button calls sendEmail and closes the dialog even when no email app could be started. Every
 * build of the option list also passes each checked option to EventReporter.logReason.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talmeria.magicwallpaperhd.R;
import com.talmeria.magicwallpaperhd.wallpaper.board.utils.NetworkUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Locale;

public class FeedbackDialog2 extends Dialog implements TextView.OnEditorActionListener {
    private EditText feedbackInput;
    private View cancelButton;
    private View submitButton;
    private CheckBox option1Box;
    private CheckBox option2Box;
    private CheckBox option3Box;
    private CheckBox option4Box;
    /**
     * One OkHttp client per dialog instance, reused by every sendFeedback call it makes.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    public FeedbackDialog2(Context context) {
        super(context, R.style.Theme_Dialog);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_feedback2);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window win = getWindow();
        win.setDimAmount(0.7F);
        layoutParams.copyFrom(win.getAttributes());
        // Full screen width, height fitted to content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(layoutParams);

        submitButton = findViewById(R.id.submit);
        cancelButton = findViewById(R.id.close);
        feedbackInput = findViewById(R.id.feedback);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        feedbackInput.setOnEditorActionListener(this);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        View emailBtn = findViewById(R.id.submit_email);
        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail(getContext());
                dismiss();
            }
        });
        option1Box = findViewById(R.id.option1_checkbox);
        option2Box = findViewById(R.id.option2_checkbox);
        option3Box = findViewById(R.id.option3_checkbox);
        option4Box = findViewById(R.id.option4_checkbox);
        // The boxes do not take clicks themselves; each one changes only through its row's
        // listener below, which flips the box's current state.
        option1Box.setClickable(false);
        option2Box.setClickable(false);
        option3Box.setClickable(false);
        option4Box.setClickable(false);

        findViewById(R.id.option1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                option1Box.setChecked(!option1Box.isChecked());
            }
        });
        findViewById(R.id.option2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                option2Box.setChecked(!option2Box.isChecked());
            }
        });
        findViewById(R.id.option3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                option3Box.setChecked(!option3Box.isChecked());
            }
        });
        findViewById(R.id.option4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                option4Box.setChecked(!option4Box.isChecked());
            }
        });
    }

    /**
     * Builds one "key=value" line per device property, each preceded by a newline, so the result
     * starts with a line break and can be appended straight after the option list. If the package
     * lookup fails, the AppVersion value stays empty.
     */
    public static String buildDeviceInfo(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append("\nPhoneModel=" + Build.MODEL);
        sb.append("\nROM=" + Build.DISPLAY);
        sb.append("\nDensity=" + String.valueOf(context.getResources().getDisplayMetrics().density));
        sb.append("\nAndroidVersion=" + Build.VERSION.RELEASE);
        sb.append("\nCountry=" + getCountryCode(context));
        sb.append("\npkg=" + context.getApplicationContext().getPackageName());
        String appVersion = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sb.append("\nAppVersion=" + appVersion);
        return sb.toString();
    }

    /**
     * Posts three form fields asynchronously: the call returns at once and the callbacks run later
     * on an OkHttp thread, where they only log the outcome. The fixed "feedback" value fills the
     * email field, and the target URL is read from Firebase Remote Config under "feedback_url" on
     * every call.
     */
    private void sendFeedback(String content, String device) {
        FormBody body = new FormBody.Builder()
                .add("feedback_email", "feedback")
                .add("feedback_content", content)
                .add("feedback_device", device)
                .build();
        String url = FirebaseRemoteConfig.getInstance().getString("feedback_url");
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("FeedbackDialog", "send feedback err");
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d("FeedbackDialog", "send feedback succ");
                // Closing the response releases its connection and body even though the body is
                // never read.
                response.close();
            }
        });
    }

    /**
     * True only when all four boxes are unchecked.
     */
    private boolean hasNoOptionChecked() {
        return !option1Box.isChecked() && !option2Box.isChecked()
                && !option3Box.isChecked() && !option4Box.isChecked();
    }

    /**
     * Country of the SIM card, falling back to the default locale's country.
     */
    public static String getCountryCode(Context context) {
        String countryCode = null;
        // Any exception from the telephony lookup, including a null ISO string reaching
        // toLowerCase, leaves countryCode null so the locale fallback below runs; an empty SIM ISO
        // falls back the same way.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                countryCode = tm.getSimCountryIso().toLowerCase();
            }
        } catch (Throwable e) {
            countryCode = null;
        }
        if (countryCode == null || countryCode.equals("")) {
            countryCode = Locale.getDefault().getCountry().toLowerCase();
        }
        return countryCode;
    }

    private void submit() {
        Log.d("FeedbackDialog", "send");
        String content = feedbackInput.getText().toString();
        // Proceeds when there is text or at least one checked option; with neither, the tap does
        // nothing and the dialog stays open. Example: empty text with option 2 checked still
        // sends.
        if (!content.isEmpty() || !hasNoOptionChecked()) {
            // Offline, only an error toast is shown and the dialog stays open, so the typed text
            // and checked options are kept.
            if (NetworkUtils.isNetworkAvailable(getContext())) {
                String optionSelected = buildSelectedOptions(getContext());
                // The thanks toast and dismiss follow right away, before the asynchronous post has
                // finished or failed.
                sendFeedback(content, optionSelected + buildDeviceInfo(getContext()));
                Toast.makeText(
                        getContext(),
                        getContext().getString(R.string.feature_feedback_thanks),
                        Toast.LENGTH_SHORT).show();
                dismiss();
            } else {
                Toast.makeText(
                        getContext(),
                        getContext().getString(R.string.feature_feedback_network_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts with a newline, then adds one line per checked option in order 1 to 4; e.g. with
     * options 1 and 3 checked it is a newline, "#1 " plus option 1's text and a newline, then "#3
     * " plus option 3's text and a newline. With none checked it is just the leading newline.
     */
    private String buildSelectedOptions(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        if (option1Box.isChecked()) {
            sb.append("#1 ");
            sb.append(context.getString(R.string.feature_feedback_option1));
            sb.append('\n');
            // Logging happens here, so it repeats each time the list is built, whether from submit
            // or from sendEmail.
            EventReporter.logReason("#1");
        }
        if (option2Box.isChecked()) {
            sb.append("#2 ");
            sb.append(context.getString(R.string.feature_feedback_option2));
            sb.append('\n');
            EventReporter.logReason("#2");
        }
        if (option3Box.isChecked()) {
            sb.append("#3 ");
            sb.append(context.getString(R.string.feature_feedback_option3));
            sb.append('\n');
            EventReporter.logReason("#3");
        }
        if (option4Box.isChecked()) {
            sb.append("#4 ");
            sb.append(context.getString(R.string.feature_feedback_option4));
            sb.append('\n');
            EventReporter.logReason("#4");
        }
        return sb.toString();
    }

    public void sendEmail(Context context) {
        // The recipient address comes from Remote Config under "feedback_email"; the body is two
        // blank lines, the option list, then the text from FeedbackDialog.getDeviceInfo.
        String email = FirebaseRemoteConfig.getInstance().getString("feedback_email");
        String subject = "Feedback - " + context.getString(R.string.ac_app_label);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // NEW_TASK lets the activity start from a context that is not itself an activity.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + buildSelectedOptions(context)
                + FeedbackDialog.getDeviceInfo(context.getApplicationContext()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        Uri uri = Uri.parse("mailto:" + email);
        // This later setAction replaces ACTION_SEND, so the intent goes out as ACTION_SENDTO with
        // the mailto URI.
        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setData(uri);
        // If no app handles the intent, startActivity throws and a long toast is shown instead.
        try {
            context.startActivity(emailIntent);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.ac_app_send_email_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME send action submits; returning false leaves the event unconsumed so the
        // editor's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            submit();
        }
        return false;
    }
}
