package de.evlator.player_library.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import de.evlator.player_library.R;
import de.evlator.player_library.util.ErrorCode;
import de.evlator.player_library.util.Log;

/**
 * This class manage proper error handling througout the app.
 * It uses two kind of data(codes): internal and external.
 * <p/>
 * Internal:
 * These are codes thrown in case of something went wrong on the app level
 * and which are not known to the end user.
 * Those codes are only logged and not displayed to the user.
 * <p/>
 * External:
 * These are codes which describe something went wrong on the end user side.
 * These are displayed in a toast to the end user in a user readable format.
 */
public final class MessageHandler {

    private static final String TAG = "MessageHandler";

    private static final int FLAG_TOAST_ENABLED = 1;

    private static int sFlags = FLAG_TOAST_ENABLED;

    private static SparseArray<ErrorCode> sResolvedErrorCodes = new SparseArray<>();

    static {
        // Codes above 10000 are shown to the user as a toast and also logged, while codes up to
        // 10000 are only logged. Code 0 is the fallback for unregistered codes, and the text for
        // code 1 takes the caller's tag as a format argument.
        createErrorCode(ErrorCode.ERROR_CODE_I_0000, R.string.pit_text_internal_error_no_error_code_found);
        createErrorCode(ErrorCode.ERROR_CODE_I_0001, R.string.pit_text_internal_error_missing_initializing);
        createErrorCode(ErrorCode.ERROR_CODE_I_0002, R.string.pit_text_internal_error_missing_life_cycle_parent_layout);
        createErrorCode(ErrorCode.ERROR_CODE_I_0003, R.string.pit_text_internal_error_missing_permission_read_external_storage);

        createErrorCode(ErrorCode.ERROR_CODE_I_0004, R.string.pit_text_external_error_encoding_media_url_failed);

        createErrorCode(ErrorCode.ERROR_CODE_E_0001, R.string.pit_text_external_error_no_data_found);
        createErrorCode(ErrorCode.ERROR_CODE_E_0002, R.string.pit_text_external_error_no_parameters_found);
        createErrorCode(ErrorCode.ERROR_CODE_E_0003, R.string.pit_text_external_error_preparing_media_player);
        createErrorCode(ErrorCode.ERROR_CODE_E_0004, R.string.pit_text_external_error_playing_media);
        createErrorCode(ErrorCode.ERROR_CODE_E_0005, R.string.pit_text_external_error_playing_video);
        createErrorCode(ErrorCode.ERROR_CODE_E_0006, R.string.pit_text_external_error_playing_audio);
        createErrorCode(ErrorCode.ERROR_CODE_E_0007, R.string.pit_text_external_error_generic_player_error);
        // Several codes share one text, but each code keeps its own entry in the table.
        createErrorCode(ErrorCode.ERROR_CODE_E_0008, R.string.pit_text_external_error_generic_player_error);
        createErrorCode(ErrorCode.ERROR_CODE_E_0009, R.string.pit_text_external_error_generic_player_error);
        createErrorCode(ErrorCode.ERROR_CODE_E_0010, R.string.pit_text_external_error_encoding_media_url_failed);

        createErrorCode(ErrorCode.ERROR_CODE_E_0101, R.string.pit_text_external_error_receiving_license_failed);
        createErrorCode(ErrorCode.ERROR_CODE_E_0102, R.string.pit_text_external_error_request_movie_token_failed);
        createErrorCode(ErrorCode.ERROR_CODE_E_0103, R.string.pit_text_external_error_no_media_hash_found);

    }

    /**
     * Toggles the toast display behavior
     *
     * @param enabled when set to true, toasts will be displayed, otherwise no toasts will be shown.
     */
    public static void setToastEnabled(boolean enabled) {
        // Clears the toast bit, then sets it from enabled, leaving other bits unchanged.
        sFlags = (sFlags & ~FLAG_TOAST_ENABLED) | (enabled ? FLAG_TOAST_ENABLED : 0);
    }

    private static void createErrorCode(int errorCode, int stringResId) {
        // Negative codes and a zero resource id are not registered, so looking them up falls back
        // to code 0.
        if (errorCode < 0 || stringResId == 0)
            return;
        sResolvedErrorCodes.put(errorCode, new ErrorCode(errorCode, stringResId));
    }

    /**
     * Logs or displays the error code
     *
     * @param messageLocation  The object the error originates from, used to tag the message.
     * @param messageErrorCode  The error code, this is used to determine how to show the error
     * @param optionalText If specified, this text will be appended to the logged error text
     */
    static void resolveErrorCode(Context context, Object messageLocation, int messageErrorCode, String optionalText) {

        ErrorCode ec = sResolvedErrorCodes.get(messageErrorCode);

        // An unregistered code is reported with the text of code 0.
        if (ec == null)
            ec = sResolvedErrorCodes.get(ErrorCode.ERROR_CODE_I_0000);

        logErrorCode(context, messageLocation, ec, optionalText);
    }

    private static void logErrorCode(Context context, Object messageLocation, ErrorCode errorCode, String optionalText) {

        String msg;

        if (errorCode.getErrorCode() != ErrorCode.ERROR_CODE_I_0001)
            msg = context.getString(errorCode.getErrorStringResId());
        else
            msg = context.getString(errorCode.getErrorStringResId(), parseTag(messageLocation));

        // The toast shows the text without optionalText. Only the log line gets optionalText,
        // appended after a newline.
        if (errorCode.getErrorCode() > ErrorCode.ERROR_CODE_EXTERNALS_ABOVE)
            showExternalError(context, TAG, msg);

        msg = !TextUtils.isEmpty(optionalText) ? msg + "\n" + optionalText : msg;
        logInternalError(context, messageLocation, msg);
    }

    /**
     * Logs a message.
     */
    private static void logInternalError(Context context, Object tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Writes the message to the user via toast in a user readable format
     *
     * @param message The user readable message
     */
    private static void showExternalError(Context context, Object tag, String message) {
        showMessage(context, message);
    }

    private static void showMessage(Context context, int stringResId) {
        try {
            showMessage(context, context.getString(stringResId));
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    private static void showMessage(final Context context, final String message) {
        // With toasts disabled or an empty message nothing is shown, but logErrorCode still writes
        // the log line.
        if ((sFlags & FLAG_TOAST_ENABLED) == 0 || TextUtils.isEmpty(message)) {
            return;
        }

        final Looper mainLooper = context.getMainLooper();
        if (mainLooper == null) {
            return;
        }

        // Toasts are shown on the main thread, so a call from another thread reposts itself there
        // and runs these checks again.
        if (mainLooper.getThread() != Thread.currentThread()) {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    showMessage(context, message);
                }
            });
            return;
        }

        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * "Player" stays "Player", a Class gives its simple name, any other object gives a form like
     * "MediaHandler[12345]", and null gives "UNKNOWN OBJECT".
     */
    private static String parseTag(Object obj) {
        if (obj instanceof String)
            return (String) obj;
        if (obj != null) {
            if (obj instanceof Class)
                return ((Class) obj).getSimpleName();
            return obj.getClass().getSimpleName() + "[" + System.identityHashCode(obj) + "]";
        } else
            return "UNKNOWN OBJECT";
    }
}
