/*
 * Checks the stored login against the server: it reads email, password and subscription number
 * from the user preferences, builds a validation URL with each value URI-encoded, and parses the
 * JSON reply for access_granted, reason and message. Only an explicit denial wipes the stored
 * credentials; network or parse failures leave them in place and just set a user message. The
 * outcome goes back through the activity's handler to a toggle interface and a toast, and a
 * granted login can finish the activity after a configured delay. If either soft reference is
 * already cleared, run does nothing.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A runnable for validating a user
 */
public class ValidateUser implements Runnable {

    private static final String TAG = Authenticate.class.toString();

    private final SoftReference<AbstractServerActivity> activitySoftReference;

    private final SoftReference<ToggleInterface> toggleSoftReference;

    /**
     * Must not be null: it is unboxed in the finish check whenever access is granted.
     */
    private final Boolean finishActivityAfterValidation;

    /*
     * Constructor. Closes the activity after a successful validation.
     */
    public ValidateUser(final AbstractServerActivity activity, final ToggleInterface toggleInterface) {
        // Delegates with true, so a successful validation finishes the activity.
        this(activity, toggleInterface, true);
    }

    /*
     * Constructor. The argument finishActivityAfterValidation indicates if the activity should be closed or not after a successful validation.
     */
    public ValidateUser(final AbstractServerActivity activity, final ToggleInterface toggleInterface, final Boolean finishActivityAfterValidation) {
        activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
        toggleSoftReference = new SoftReference<ToggleInterface>(toggleInterface);
        this.finishActivityAfterValidation = finishActivityAfterValidation;
    }

    @Override
    public void run() {
        final AbstractServerActivity activity = activitySoftReference.get();
        final ToggleInterface toggleInterface = toggleSoftReference.get();
        if (activity != null && toggleInterface != null) {

            // Two flags are needed because there are three outcomes: granted, denied by the
            // server, or no usable answer after an IO or JSON error, where both stay false.
            boolean accessGrantedResponse = false;
            boolean accessDenied = false;
            String reason = null;
            String message = null;
            // Collects the toast text: the server's message, or a fixed error string on failure;
            // it stays empty when the server sends no message.
            final StringBuilder userMessage = new StringBuilder();

            final Context context = activity.getApplicationContext();

            try {
                String customer = StringHelper.getCustomerPrefix(context);
                // Mode 0 is Context.MODE_PRIVATE. Missing entries read as empty strings, so a user
                // who never logged in is still sent to the server with empty values.
                SharedPreferences preferences = context.getSharedPreferences(LoginAction.USER_PREFERENCES, 0);
                String email = preferences.getString(LoginAction.USER_EMAIL, "");
                String password = preferences.getString(LoginAction.USER_PASSWORD, "");
                String subscriptionsNumber = preferences.getString(LoginAction.USER_SUBSCRIPTION_NUMBER, "");

                // Uri.encode on each credential keeps characters such as & or spaces from breaking
                // the URL.
                String url = context.getString(R.string.url_validate_user, customer, Uri.encode(email), Uri.encode(password), Uri.encode(subscriptionsNumber),
                        context.getString(R.string.android));

                // Parse the response from the server
                InputStream is = URLHelper.getInputStream(url);
                String content = StreamHandling.getContent(is);
                JSONObject jObject = new JSONObject(content);
                // getBoolean throws JSONException if access_granted is missing or not readable as
                // a boolean, which ends in the parse-error branch with both flags false.
                accessGrantedResponse = jObject.getBoolean("access_granted");
                accessDenied = !accessGrantedResponse;
                // reason and message are optional: the helper returns null for a missing key
                // instead of throwing.
                reason = getString(context, jObject, "reason");
                message = getString(context, jObject, "message");
                if (message != null) {
                    userMessage.append(message);
                }

            } catch (IOException e) {
                // A read failure shows the no-network text to the user.
                Log.w(TAG, context.getString(R.string.log_error_reading_data), e);
                userMessage.append(context.getString(R.string.no_network));
            } catch (JSONException e) {
                // Malformed or incomplete JSON shows the generic login error instead.
                Log.e(TAG, context.getString(R.string.log_error_parsing_json), e);
                userMessage.append(context.getString(R.string.error_logging_in));
            }

            if (accessGrantedResponse) {
                Log.d(TAG, context.getString(R.string.log_debug_user_granted, message, reason));
            } else if (accessDenied) {
                Log.d(TAG, context.getString(R.string.log_debug_user_denied, message, reason));
                // clear user login, only when the server denied it (not when offline or unreadable)

                SharedPreferences.Editor editor = context.getSharedPreferences(LoginAction.USER_PREFERENCES, 0).edit();
                // Entries are blanked rather than removed; because reads default to empty, the
                // next run sees the same values either way.
                editor.putString(LoginAction.USER_EMAIL, "");
                editor.putString(LoginAction.USER_PASSWORD, "");
                editor.putString(LoginAction.USER_SUBSCRIPTION_NUMBER, "");
                // commit writes synchronously, so the cleared values are stored before the result
                // is posted back.
                editor.commit();
            }

            // Copied into a final local so the anonymous runnables below can capture it.
            final boolean accessGranted = accessGrantedResponse;

            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The interface is re-enabled before the result is reported, whatever the
                    // outcome.
                    toggleInterface.toggleInterfaceEnabled(true);
                    toggleInterface.toggleResult(accessGranted);


                    String loginSuccessMessage = context.getResources().getString(R.string.login_successfull);

                    // A grant shows the success string only if that resource is non-empty;
                    // otherwise any collected message is shown long. For example, a grant with an
                    // empty success string and server message Welcome shows Welcome.
                    if (accessGranted && loginSuccessMessage.length() > 0) {
                        Toast.makeText(context, loginSuccessMessage, Toast.LENGTH_SHORT).show();
                    } else if (userMessage.length() > 0) {
                        Toast.makeText(context, userMessage.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // close activity if access was granted
            if (accessGranted && finishActivityAfterValidation) {
                // The close is a separate delayed post, queued after the toggle and toast
                // runnable; the delay comes from an integer resource.
                activity.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, context.getResources().getInteger(R.integer.validate_always_login_close_delay));
            }
        }

    }

    /**
     * Returns the string under the key, or null if the key is absent, logging the miss at debug
     * level.
     */
    private String getString(Context context, JSONObject jsonObject, String stringIdentifier) {
        String content = null;
        try {
            content = jsonObject.getString(stringIdentifier);
        } catch (JSONException e) {
            Log.d(TAG, context.getString(R.string.log_debug_invalid_json_identifier, stringIdentifier));
        }
        return content;
    }

}
