/*
 * Shows a fingerprint prompt whose texts come from the fragment arguments and reports the result
 * to the host activity, which must implement the nested callback interface. Listening starts when
 * the dialog is shown and stops when it is dismissed. The inner helper passes the compat
 * authentication callbacks back to the dialog only until it has been cancelled. Failures and help
 * messages show a warning that returns to the hint after a delay, while success or a hard error
 * reports through the callback and dismisses the dialog. The callback field is cleared before each
 * report, so a result is delivered at most once per attachment.
 */
package uy.com.zalrolio.icbanking;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticationDialog extends DialogFragment implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    /**
     * Time the success state stays on screen before the host is told and the dialog closes.
     */
    private static final long _SuccessDelayMilliseconds = 1300;
    /**
     * Time an error or help message stays on screen before the hint returns, and also the wait
     * before a hard error is reported.
     */
    private static final long _ErrorTimeoutMilliseconds = 1600;

    public interface OnFingerprintAuthenticationResultCallback {
        void onFingerprintAuthenticated(Object tag);
        void onFingerprintError(String error, Object tag);
    }

    private OnFingerprintAuthenticationResultCallback _onFingerprintAuthenticationResultCallback;
    private Context _context;
    private ImageView _iconImageView;
    private TextView _statusTextView;
    private FingerprintCallbackHelper _fingerprintCallbackHelper = new FingerprintCallbackHelper();

    @Override
    public void onAttach(Context context) {
        // Kept for the helper, which gets the fingerprint manager from it when listening starts.
        _context = context;

        super.onAttach(context);

        _onFingerprintAuthenticationResultCallback = (OnFingerprintAuthenticationResultCallback)context;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(this);
        dialog.setOnDismissListener(this);

        return dialog;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);

        Dialog dialog = getDialog();
        // Outside touches are ignored, so the prompt ends only through a button, an authentication
        // result or a dismissal.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getArguments().getString("title"));

        TextView descriptionTextView = (TextView)view.findViewById(R.id.fingerprint_dialog_top_container_description);
        descriptionTextView.setText(getArguments().getString("description"));

        Button cancelButton = (Button)view.findViewById(R.id.fingerprint_dialog_buttons_container_cancel);
        cancelButton.setText(getArguments().getString("cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onError("userCancel");
            }
        });

        TextView statusTextView = (TextView)view.findViewById(R.id.fingerprint_dialog_top_container_status);
        statusTextView.setText(getArguments().getString("hint"));

        // The enter-password button is given its label and listener, and made visible, only when
        // showFallback is true.
        if (getArguments().getBoolean("showFallback")) {
            Button enterPasswordButton = (Button) view.findViewById(R.id.fingerprint_dialog_buttons_container_enter_password);
            enterPasswordButton.setText(getArguments().getString("enterPassword"));
            enterPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onError("userFallback");
                }
            });

            enterPasswordButton.setVisibility(View.VISIBLE);
        }

        _iconImageView = (ImageView)view.findViewById(R.id.fingerprint_dialog_top_container_icon);
        // Same view as statusTextView above, kept as a field so later status updates can reach it.
        _statusTextView = (TextView)view.findViewById(R.id.fingerprint_dialog_top_container_status);

        return view;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Listening begins only once the dialog is on screen; the helper ignores repeat calls
        // while a signal is active.
        _fingerprintCallbackHelper.startListening();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Stops the sensor first so that the cancellation error it raises is dropped by the
        // helper, then reports systemCancel, which reaches the host only if no result was reported
        // earlier.
        _fingerprintCallbackHelper.stopListening();
        onError("systemCancel");
    }

    private void onError(String error) {
        // The field is set to null before the call, so later errors, including the one from
        // onDismiss, no longer reach the host.
        OnFingerprintAuthenticationResultCallback onFingerprintAuthenticationResultCallback = _onFingerprintAuthenticationResultCallback;
        _onFingerprintAuthenticationResultCallback = null;
        if (onFingerprintAuthenticationResultCallback != null) {
            onFingerprintAuthenticationResultCallback.onFingerprintError(error, getArguments().get("tag"));
        }
        dismiss();
    }

    private void onAuthenticationError(final int errorCode, CharSequence errorMessage) {
        showError(errorMessage);
        // The message stays visible for the error timeout before the code is mapped: lockout
        // becomes touchIDLockout, cancellation becomes systemCancel, and any other code, such as a
        // hardware error, becomes generic.
        _iconImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String googlesError;
                switch (errorCode) {
                    case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                        googlesError = "touchIDLockout";
                        break;
                    case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                        googlesError = "systemCancel";
                        break;
                    default:
                        googlesError = "generic";
                        break;
                }
                onError(googlesError);
            }
        }, _ErrorTimeoutMilliseconds);
    }

    private void onAuthenticationHelp(int helpCode, CharSequence helpMessage) {
        showError(helpMessage);
    }

    private void onAuthenticationSucceeded(final FingerprintManagerCompat.AuthenticationResult authenticationResult) {
        final OnFingerprintAuthenticationResultCallback onFingerprintAuthenticationResultCallback = _onFingerprintAuthenticationResultCallback;
        _onFingerprintAuthenticationResultCallback = null;

        // Cancels any pending reset so that the hint does not overwrite the success icon and text.
        _statusTextView.removeCallbacks(_resetStatusRunnable);

        _iconImageView.setImageResource(R.drawable.success_icon);

        _statusTextView.setTextColor(_statusTextView.getResources().getColor(R.color.success_color, null));
        _statusTextView.setText(getArguments().getString("success"));
        // The host is told only after the success delay, through the captured callback, because
        // the field is already null.
        _iconImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onFingerprintAuthenticationResultCallback != null) {
                    onFingerprintAuthenticationResultCallback.onFingerprintAuthenticated(getArguments().get("tag"));
                }

                dismiss();
            }
        }, _SuccessDelayMilliseconds);
    }

    private void onAuthenticationFailed() {
        showError(getArguments().getString("error"));
    }

    private Runnable _resetStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable can fire after the fragment has been detached, when getResources would
            // fail, so it returns early.
            if (!isAdded()) {
                return;
            }

            _statusTextView.setTextColor(getResources().getColor(R.color.hint_color, null));
            _statusTextView.setText(getArguments().getString("hint"));
            _iconImageView.setImageResource(R.drawable.fingerprint_icon);
        }
    };

    private void showError(CharSequence error) {
        _iconImageView.setImageResource(R.drawable.error_icon);
        _statusTextView.setText(error);
        _statusTextView.setTextColor(getResources().getColor(R.color.warning_color, null));
        // Re-posting restarts the timer, so when errors come one after another the warning stays
        // for a full timeout after the last one.
        _statusTextView.removeCallbacks(_resetStatusRunnable);
        _statusTextView.postDelayed(_resetStatusRunnable, _ErrorTimeoutMilliseconds);
    }

    private class FingerprintCallbackHelper extends FingerprintManagerCompat.AuthenticationCallback {
        /**
         * Only stopListening sets this flag, and nothing clears it, so from then on the helper
         * drops every callback.
         */
        private boolean _cancelled;
        private FingerprintManagerCompat _fingerprintManager;
        private CancellationSignal _cancellationSignal;

        public void startListening() {
            if (_fingerprintManager == null) {
                _fingerprintManager = FingerprintManagerCompat.from(_context);
            }

            // Starting only when no signal exists makes repeat calls harmless; the arguments are
            // no crypto object, flags 0, and a null handler.
            if (_cancellationSignal == null) {
                _cancellationSignal = new CancellationSignal();
                _fingerprintManager.authenticate(null, 0, _cancellationSignal, this, null);
            }
        }

        public void stopListening() {
            if (_cancellationSignal != null) {
                // The flag is set before cancel so that the cancellation error reported afterwards
                // is filtered out.
                _cancelled = true;
                _cancellationSignal.cancel();
                _cancellationSignal = null;
            }
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errorMessage) {
            if (!_cancelled) {
                FingerprintAuthenticationDialog.this.onAuthenticationError(errorCode, errorMessage);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpMessage) {
            if (!_cancelled) {
                FingerprintAuthenticationDialog.this.onAuthenticationHelp(helpCode, helpMessage);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult authenticationResult) {
            if (!_cancelled) {
                FingerprintAuthenticationDialog.this.onAuthenticationSucceeded(authenticationResult);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            if (!_cancelled) {
                FingerprintAuthenticationDialog.this.onAuthenticationFailed();
            }
        }
    }
}
