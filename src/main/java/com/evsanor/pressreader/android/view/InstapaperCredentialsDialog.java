/*
 * Collects an email and password for Instapaper in a dialog and hands them to a DialogListener. On
 * confirm both fields are trimmed and checked for emptiness; a valid pair locks the inputs, swaps
 * the button for a progress indicator and calls onConfirm. The dialog then waits for the caller to
 * report the outcome through setError or to call unlock. The views these methods touch are only
 * looked up in onCreate, so the dialog must have been created first.
 */
package com.evsanor.pressreader.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

public class InstapaperCredentialsDialog extends Dialog
{
    private EditText mEmail;
    private EditText mPassword;
    private TextView mErrorView;
    private View mProgressBar;
    private Button mConfirm;
    private DialogListener mListener;

    public InstapaperCredentialsDialog(Context context)
    {
        super(context, R.style.Action_Dialog);
    }

    public static InstapaperCredentialsDialog create(Context context)
    {
        return new InstapaperCredentialsDialog(context);
    }

    public void setListener(DialogListener listener)
    {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.instapaper_credentials, null);
        setContentView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setTitle(R.string.instapaper);

        mEmail = (EditText)view.findViewById(R.id.instapepr_email);
        mPassword = (EditText)view.findViewById(R.id.instapepr_password);
        mErrorView = (TextView)view.findViewById(R.id.authorization_error);
        mProgressBar = view.findViewById(R.id.progress_bar);

        mConfirm = (Button)view.findViewById(R.id.btn_confirm);
        mConfirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // Without a listener a tap does nothing, not even validation.
                final DialogListener listener = mListener;
                try
                {
                    if (listener != null)
                    {
                        // Trimming means input made only of spaces counts as empty.
                        String email = mEmail.getText().toString().trim();
                        String password = mPassword.getText().toString().trim();

                        // Old errors are cleared before validating, so only the first failing
                        // check is shown: an empty email hides an empty-password error.
                        clearErrors();

                        if (email.length() == 0)
                        {
                            setError(R.string.error_empty_email);
                        }
                        else if (password.length() == 0)
                        {
                            setError(R.string.error_empty_password);
                        }
                        else
                        {
                            // The inputs stay locked until the caller calls unlock.
                            mConfirm.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            mEmail.setEnabled(false);
                            mPassword.setEnabled(false);
                            mListener.onConfirm(email, password);
                        }
                    }
                }
                catch (Exception ex)
                {

                }
            }
        });
    }

    public void setError(int error)
    {
        mErrorView.setText(error);
        mErrorView.setVisibility(View.VISIBLE);
    }

    public void setError(String error)
    {
        mErrorView.setText(error);
        mErrorView.setVisibility(View.VISIBLE);
    }

    public void clearErrors()
    {
        mErrorView.setText("");
        mErrorView.setVisibility(View.GONE);
    }

    /**
     * Reverses the locking done on confirm so the user can edit and submit again.
     */
    public void unlock()
    {
        mConfirm.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mEmail.setEnabled(true);
        mPassword.setEnabled(true);
    }

    public static interface DialogListener
    {
        void onConfirm(String email, String password);
    }

}
