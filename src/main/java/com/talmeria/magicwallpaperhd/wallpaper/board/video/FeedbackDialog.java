/*
 * Shows a full-width feedback form and posts its text as an HTTP form, together with a device
 * summary, to a backend feedback endpoint. Sending can start from the submit button or from the
 * keyboard's send action, and both paths go through submitFeedback. submitFeedback ignores empty
 * text and checks for a network before it sends. The request is only enqueued, so the success
 * toast and the dismissal happen at once without waiting for the server's reply.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

public class FeedbackDialog extends Dialog implements TextView.OnEditorActionListener {
    private OkHttpClient httpClient = new OkHttpClient();
    private View submitButton;
    private View cancelButton;
    private EditText feedbackInput;

    public FeedbackDialog(final Context context) {
        super(context, R.style.Dialog_Fullscreen);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_transparent_feedback);

        // Copies the window's current attributes and then overrides only the size, so the dialog
        // spans the screen width and is as tall as its content, over a 0.3 dim.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        window.setDimAmount(0.3f);
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        submitButton = findViewById(R.id.submit_feedback);
        cancelButton = findViewById(R.id.feedback_cancel);
        feedbackInput = findViewById(R.id.feedback_edittext);

        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

        feedbackInput.setOnEditorActionListener(this);
        submitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitFeedback();
                    }
                }
        );
    }


    /**
     * Produces key=value lines, each prefixed with "\n", so the result starts with a newline. It
     * covers model, display build string, screen density, Android release, country and app version
     * name. If the package lookup fails, the AppVersion line ends up empty.
     */
    public static String getDeviceInfo(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append("\n" + "PhoneModel" + "=" + android.os.Build.MODEL);
        sb.append("\n" + "ROM" + "=" + android.os.Build.DISPLAY);
        sb.append("\n" + "Density" + "=" + String.valueOf(context.getResources().getDisplayMetrics().density));
        sb.append("\n" + "AndroidVersion" + "=" + android.os.Build.VERSION.RELEASE);
        sb.append("\n" + "Country" + "=" + getCountryCode(context));

        PackageInfo info = null;
        try {
            PackageManager pm = context.getPackageManager();
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = "";
        if (info != null) {
            version = info.versionName;
        }
        sb.append("\n" + "AppVersion" + "=" + version);
        return sb.toString();
    }


    /**
     * Empty text returns silently. Without a network, an error toast is shown and the dialog stays
     * open, so the typed text is kept for another try.
     */
    private void submitFeedback() {
        Log.d("FeedbackDialog", "send");
        String feedbackText = feedbackInput.getText().toString();
        if (feedbackText.isEmpty()) {
            return;
        }
        if ( NetworkUtils.isNetworkAvailable(getContext())) {
            postFeedback(feedbackText, getDeviceInfo(getContext()));
            // This toast reports only that the request was queued, not that the server accepted
            // it.
            Toast.makeText(getContext(), getContext().getString(R.string.feedback_submit_success), Toast.LENGTH_SHORT).show();

            dismiss();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.errorhappened), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a form body that has a fixed "feedback" value in the email field. The base URL is
     * read from the "backend.url" system property, falls back to a built-in default, and has
     * "/feedback.php" appended. Both callbacks run on OkHttp's background thread and only log.
     */
    private void postFeedback(String content, String device) {
        FormBody requestBody = new FormBody.Builder()
                .add("feedback_email", "feedback")
                .add("feedback_content", content)
                .add("feedback_device", device)
                .build();
        Request request = new Request.Builder()
                .url(System.getProperty("backend.url", "https://203.0.113.10") + "/feedback.php")
                .post(requestBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                Log.d("FeedbackDialog", "send feedback succ");
                // The status code is not checked, so any HTTP reply, including an error status,
                // logs as success. Closing the response releases its connection.
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("FeedbackDialog", "send feedback err");
            }
        });
    }

    /**
     * Prefers the SIM's country ISO code in lower case. It falls back to the default locale's
     * country when there is no telephony service, the code is empty, or the lookup throws. For
     * example, an empty SIM code with locale en_US gives "us".
     */
    public static String getCountryCode(Context context) {
        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                countryCode = tm.getSimCountryIso().toLowerCase();
            }
        } catch (Throwable t) {
        }
        if (countryCode == null || countryCode.equals("")) {
            countryCode = Locale.getDefault().getCountry().toLowerCase();
        }
        return countryCode;
    }

    /**
     * Only IME_ACTION_SEND submits. Returning false leaves the action unconsumed, so the system's
     * default handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            submitFeedback();
        }
        return false;
    }
}
