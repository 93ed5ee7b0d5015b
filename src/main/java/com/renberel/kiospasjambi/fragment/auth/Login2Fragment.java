/*
 * Shows a login form whose look and links depend on stored white-label settings, and forwards
 * sign-in actions to its host. onCreateView inflates the layout, stores the views in a ViewHolder
 * and calls init, which sets up social buttons, password handling and click listeners and ends
 * with setLabelView. Credentials, Facebook and Google actions reach the host only when it is a
 * LoginActivity. Registration instead goes through the shared Login2FragmentAdapter instance with
 * a fixed tab value. viewHolder must be set before init, and mContext from onAttach backs the
 * disclaimer dialog.
 */
package com.renberel.kiospasjambi.fragment.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.ForgotActivity;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Plugin;

import java.util.Locale;

public class Login2Fragment extends Fragment {

    private static final String TAG = "Login2Fragment";
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Set in onAttach, which runs before onCreateView in the fragment lifecycle. It is read only
     * to build the disclaimer dialog.
     */
    private Context mContext;
    /**
     * The value handed to the shared Login2FragmentAdapter instance when Register is tapped; this
     * fragment only passes it on.
     */
    private static final int TAG_REGISTER_TAB = 1;
    /**
     * Filled from a LoginActivity host in init. Left null under any other host, which keeps both
     * social buttons hidden.
     */
    private Plugin pluginFacebook;
    private Plugin pluginGoogle;

    public Login2Fragment() {
        // Required empty public constructor
    }

    /**
     * Holds each view found once in the inflated layout, so later setup code reuses the same
     * references. findViewById gives null for an id missing from the layout, and the first call on
     * that field throws.
     */
    public static class ViewHolder {
        public final Button registerButton;
        public final EditText usernameText;
        public final EditText passwordText;
        public final Button loginButton;
        public final TextView termText;
        public final TextView privacyText;
        public final TextView andDisclaimerText;
        public final TextView disclaimerText;
        public final TextView forgotPasswordText;
        public final TextView supportedByText;
        public final TextView loginContactText;
        public final ImageView referenceView;
        public final Button facebookLogin;
        public final Button googleLogin;

        public ViewHolder(View v) {
            registerButton = v.findViewById(R.id.register_button);
            usernameText = v.findViewById(R.id.login_username);
            passwordText = v.findViewById(R.id.login_password);
            loginButton = v.findViewById(R.id.login_button);
            termText = v.findViewById(R.id.agreement_term);
            privacyText = v.findViewById(R.id.agreement_privacy);
            andDisclaimerText = v.findViewById(R.id.agreement_and_disclaimer);
            disclaimerText = v.findViewById(R.id.agreement_disclaimer);
            forgotPasswordText = v.findViewById(R.id.login_forgot_password);
            supportedByText = v.findViewById(R.id.supported_by);
            loginContactText = v.findViewById(R.id.login_contact);
            referenceView = v.findViewById(R.id.reference_image);
            facebookLogin = v.findViewById(R.id.facebook_login);
            googleLogin = v.findViewById(R.id.google_login);
        }
    }

    /**
     * Attaches no arguments, so it yields the same state as the empty constructor the framework
     * uses when it recreates the fragment.
     */
    public static Login2Fragment newInstance() {
        Login2Fragment fragment = new Login2Fragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login_two, container, false);
        // Assigning the field before init matters because init and setLabelView read viewHolder,
        // not the returned view.
        v.setTag(viewHolder = new ViewHolder(v));
        init();
        return v;
    }

    private void init() {
        // The preference store is created from the host activity and is the source of every flag
        // and URL setLabelView reads.
        prefManager = new PrefManager(getActivity());

        if (getActivity() instanceof LoginActivity) {
            pluginFacebook = ((LoginActivity) getActivity()).getPluginFacebook();
            pluginGoogle = ((LoginActivity) getActivity()).getPluginGoogle();
        }

        // Visible only for a non-null plugin whose active_flag is 1. A missing plugin or any other
        // flag value, such as 0, gives GONE and frees the space.
        if (pluginFacebook != null && pluginFacebook.active_flag == 1)
            viewHolder.facebookLogin.setVisibility(View.VISIBLE);
        else
            viewHolder.facebookLogin.setVisibility(View.GONE);

        if (pluginGoogle != null && pluginGoogle.active_flag == 1)
            viewHolder.googleLogin.setVisibility(View.VISIBLE);
        else
            viewHolder.googleLogin.setVisibility(View.GONE);

        viewHolder.facebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The press is forwarded as a simulated click on the login button the host
                // exposes, so the host's own listener starts Facebook sign-in.
                if (getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).getLoginButton().performClick();
                }
            }
        });

        viewHolder.googleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).googleLogin();
                }
            }
        });

        // Resetting to the default typeface and masking in code make the field's look and hiding
        // independent of the layout's input type.
        viewHolder.passwordText.setTypeface(Typeface.DEFAULT);
        viewHolder.passwordText.setTransformationMethod(new PasswordTransformationMethod());
        viewHolder.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Submits on a hardware Enter key event or on the keyboard's Done action.
                // Returning false leaves default editor handling in place.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    login();
                }
                return false;
            }
        });

        viewHolder.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        viewHolder.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other buttons, this goes through the adapter's shared instance from
                // getInstance, so no host type check is made here.
                Login2FragmentAdapter.getInstance().changeTabRegister(TAG_REGISTER_TAB);
            }
        });

        // Agreement links and both buttons take their colours from CustomColor each time the view
        // is built; the two buttons get different corner values.
        CustomColor.changeTextColor(getContext(), viewHolder.termText);
        CustomColor.changeTextColor(getContext(), viewHolder.privacyText);
        CustomColor.changeTextColor(getContext(), viewHolder.disclaimerText);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.loginButton, 10);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.registerButton, 20);

        setLabelView();
    }

    private void setLabelView() {
        // Both checks must pass for white-label mode: the platinum layout flag true and the
        // white-label flag equal to 1. Otherwise the default branch runs, for example with
        // white-label 0.
        if (prefManager.getLayoutPlatinumFlag() && prefManager.getWhiteLabelFlag() == 1) {
            viewHolder.supportedByText.setVisibility(View.GONE);
            viewHolder.referenceView.setVisibility(View.GONE);
            viewHolder.andDisclaimerText.setVisibility(View.GONE);
            viewHolder.disclaimerText.setVisibility(View.GONE);
            // Captured once at setup, so later preference changes need a rebuilt view. A null
            // value falls back to the server terms URL, but an empty string is parsed as given.
            final String url_privacy = prefManager.getUrlPrivacy();

            if (url_privacy != null) {
                viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_privacy)));
                    }
                });
            } else {
                viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantsUrl.URL_SERVER_TERM)));
                    }
                });
            }

            // The terms link follows the same null fallback as the privacy link.
            final String url_term = prefManager.getUrlTerm();

            if (url_term != null) {
                viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_term)));
                    }
                });
            } else {
                viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantsUrl.URL_SERVER_TERM)));
                    }
                });
            }

            final String url_forgot_password = prefManager.getUrlForgotPassword();

            // The in-app ForgotActivity wins when the reset type is 1 or the stored URL is null or
            // empty. For example, a reset type of 2 with a non-empty URL sends the user to that
            // URL in a browser.
            if (prefManager.getPasswordResetType() == 1 ||
                    (url_forgot_password == null || url_forgot_password.length() <= 0)) {
                viewHolder.forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getContext(), ForgotActivity.class));
                    }
                });
            } else {
                viewHolder.forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_forgot_password)));
                    }
                });
            }

            // With the contact flag at 1, the stored number is formatted into the
            // login_app_login_contact string with the device locale; otherwise the line is hidden.
            if (prefManager.getLoginContactFlag() == 1) {
                viewHolder.loginContactText.setVisibility(View.VISIBLE);
                final String loginContactNumber = prefManager.getLoginContactNumber();
                viewHolder.loginContactText.setText(String.format(Locale.getDefault(),
                        getString(R.string.login_app_login_contact), loginContactNumber));
            } else {
                viewHolder.loginContactText.setVisibility(View.GONE);
            }
        } else {
            // The default layout shows the credit text, reference image and disclaimer, and loads
            // the image from a fixed server URL with Glide bound to this fragment.
            viewHolder.supportedByText.setVisibility(View.VISIBLE);
            viewHolder.referenceView.setVisibility(View.VISIBLE);
            viewHolder.andDisclaimerText.setVisibility(View.VISIBLE);
            viewHolder.disclaimerText.setVisibility(View.VISIBLE);
            Glide.with(this).load(ConstantsUrl.URL_REFERENCE_JGJK).into(viewHolder.referenceView);
            viewHolder.disclaimerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Built on mContext from onAttach; the single neutral button just dismisses
                    // the dialog.
                    final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                    alertDialog.setTitle(getString(R.string.disclaimer_title));
                    alertDialog.setMessage(getString(R.string.disclaimer_content));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.disclaimer_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });

                    alertDialog.show();
                }
            });

            viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantsUrl.URL_SERVER_TERM)));
                }
            });

            viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Here the privacy preference is read on each click rather than once at setup,
                    // still falling back to the server terms URL when null.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefManager.getUrlPrivacy() != null ? prefManager.getUrlPrivacy() : ConstantsUrl.URL_SERVER_TERM)));
                }
            });

            viewHolder.forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Password reset always stays in-app in this branch, whatever reset settings
                    // are stored.
                    startActivity(new Intent(getContext(), ForgotActivity.class));
                }
            });

            // Always hidden in the default layout, so the contact flag matters only in white-label
            // mode.
            viewHolder.loginContactText.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only under a LoginActivity host. Both inputs are trimmed, so surrounding spaces in a
     * password are dropped. The password box is emptied before the host receives the credentials,
     * so a failed attempt leaves only the username filled in.
     */
    private void login() {
        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            String username = viewHolder.usernameText.getText().toString().trim();
            String password = viewHolder.passwordText.getText().toString().trim();
            viewHolder.passwordText.setText(null);
            ((LoginActivity) getActivity()).login(username, password);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }
}
