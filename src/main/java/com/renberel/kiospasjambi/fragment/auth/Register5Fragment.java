/*
 * Shows the last sign-up screen inside LoginActivity: it collects name, username, email, phone,
 * password and an optional referral code, then passes them to the host activity's register method.
 * onCreateView builds a ViewHolder over the layout and calls init. init wires the listeners and
 * sets visibility from the host's plugin and referral settings and from PrefManager flags;
 * setLabelView picks how the terms, privacy and disclaimer links behave. Submitting either
 * registers at once or, when the host's form flag is "1", first opens FormViewActivity and
 * finishes in onActivityResult. Every cast to LoginActivity is preceded by an instanceof check, so
 * another host gets only the display.
 */
package com.renberel.kiospasjambi.fragment.auth;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.act.form.FormViewActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Plugin;

/**
 * Holds no registration logic of its own; the host LoginActivity supplies the plugin, form and
 * referral settings and performs the actual register, login and social sign-in calls.
 */
public class Register5Fragment extends Fragment {

    private static final String TAG = Register5Fragment.class.getSimpleName();
    /**
     * Set in onAttach, which runs before onCreateView, so init and later click handlers can use it
     * for theming and the disclaimer dialog.
     */
    private Context mContext;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Copied from the host in init and compared against "1" to decide whether the referral field
     * is shown.
     */
    private String referralFlag;
    /**
     * Both plugins stay null when the host is not a LoginActivity, which makes init hide the
     * matching social buttons.
     */
    private Plugin pluginFacebook;
    private Plugin pluginGoogle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_five, container, false);
        // viewHolder must be assigned before init runs, because init and setLabelView read every
        // widget through it.
        view.setTag(viewHolder = new ViewHolder(view));
        init();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the register form continues; a cancelled form leaves the
        // typed fields untouched and registers nothing.
        if (requestCode == ConstantRequests.REQUEST_REGISTER_FORM && resultCode == Activity.RESULT_OK) {
            String formData = data.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_DATA);
            // The form data is stored on the host first, so it is already set when register hands
            // the typed fields over.
            if (getActivity() instanceof LoginActivity) {
                ((LoginActivity) getActivity()).setFormData(formData);
            }
            register();
        }
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        if (getActivity() instanceof LoginActivity) {
            pluginFacebook = ((LoginActivity) getActivity()).getPluginFacebook();
            pluginGoogle = ((LoginActivity) getActivity()).getPluginGoogle();
        }

        // A button shows only for a present plugin whose active_flag is exactly 1; a null plugin
        // or any other flag value, such as 0, hides it.
        if (pluginFacebook != null && pluginFacebook.active_flag == 1) {
            viewHolder.facebookRegister.setVisibility(View.VISIBLE);
        } else {
            viewHolder.facebookRegister.setVisibility(View.GONE);
        }

        if (pluginGoogle != null && pluginGoogle.active_flag == 1) {
            viewHolder.googleRegister.setVisibility(View.VISIBLE);
        } else {
            viewHolder.googleRegister.setVisibility(View.GONE);
        }

        // Facebook sign-up reuses the host's own login button by simulating a click on it, so it
        // follows the same flow as Facebook login.
        viewHolder.facebookRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).getLoginButton().performClick();
                }
            }
        });

        viewHolder.googleRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).googleLogin();
                }
            }
        });

        // Setting the default typeface before applying the password transformation keeps the
        // masked field in the normal font rather than the monospace one a password input type can
        // switch to.
        viewHolder.passwordText.setTypeface(Typeface.DEFAULT);
        viewHolder.passwordText.setTransformationMethod(new PasswordTransformationMethod());
        viewHolder.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Fires on a hardware Enter key event or the keyboard's Done action. Returning
                // false leaves the event unconsumed, so the default editor handling still runs.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (id == EditorInfo.IME_ACTION_DONE)) {
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        // Only the exact string "1" routes through the extra form; null or any
                        // other value registers directly.
                        if (((LoginActivity) getActivity()).getFormFlag() != null && ((LoginActivity) getActivity()).getFormFlag().equals("1")) {
                            Intent register = new Intent(getContext(), FormViewActivity.class);
                            register.putExtra(ConstantsExtras.EXTRA_SELECTED_REGISTER_FORM, true);
                            // The host's form id tells FormViewActivity which form to show, and
                            // the result returns through onActivityResult under
                            // REQUEST_REGISTER_FORM.
                            register.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, ((LoginActivity) getActivity()).getFormViewUid());
                            startActivityForResult(register, ConstantRequests.REQUEST_REGISTER_FORM);
                        } else {
                            register();
                        }
                    }
                }

                return false;
            }
        });

        // Same branching as the keyboard Done path above, so both ways of submitting behave
        // identically.
        viewHolder.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && getActivity() instanceof LoginActivity) {
                    if (((LoginActivity) getActivity()).getFormFlag() != null && ((LoginActivity) getActivity()).getFormFlag().equals("1")) {
                        Intent register = new Intent(getContext(), FormViewActivity.class);
                        register.putExtra(ConstantsExtras.EXTRA_SELECTED_REGISTER_FORM, true);
                        register.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, ((LoginActivity) getActivity()).getFormViewUid());
                        startActivityForResult(register, ConstantRequests.REQUEST_REGISTER_FORM);
                    } else {
                        register();
                    }
                }
            }
        });

        viewHolder.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).openLogin();
                }
            }
        });

        if (getActivity() instanceof LoginActivity) {
            referralFlag = ((LoginActivity) getActivity()).referralFlag();
        }

        // The referral field appears only when the platinum layout flag is set and the host's
        // referral flag is "1"; otherwise it is hidden, although register still reads its text.
        if (prefManager.getLayoutPlatinumFlag() && referralFlag.equals("1")) {
            viewHolder.registerReferralLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.registerReferralLayout.setVisibility(View.GONE);
        }

        // Applies the app's configured colours to the agreement links and buttons, with a corner
        // value of 10 for the two buttons.
        CustomColor.changeTextColor(getContext(), viewHolder.termText);
        CustomColor.changeTextColor(getContext(), viewHolder.privacyText);
        CustomColor.changeTextColor(getContext(), viewHolder.disclaimerText);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.registerButton, 10);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.loginButton, 10);
        CustomColor.changeBackgroundColorPrimaryCustom(mContext, viewHolder.backgroundLogo, R.drawable.background_vector);

        setLabelView();

        // A referral already stored in preferences is filled in and locked, so the user cannot
        // replace it and register sends the stored code.
        if (prefManager.getReferral() != null) {
            viewHolder.registerReferralText.setText(prefManager.getReferral());
            viewHolder.registerReferralText.setEnabled(false);
        }
    }

    /**
     * In white-label mode (platinum layout and white-label flag 1) the supported-by text,
     * reference image and disclaimer are hidden. Terms and privacy then open the URLs stored in
     * preferences, or URL_SERVER_TERM when none is stored. Otherwise the attribution is shown, and
     * the disclaimer opens a dialog.
     */
    private void setLabelView() {
        if (prefManager.getLayoutPlatinumFlag() && prefManager.getWhiteLabelFlag() == 1) {
            viewHolder.supportedByText.setVisibility(View.GONE);
            viewHolder.referenceView.setVisibility(View.GONE);
            viewHolder.andDisclaimerText.setVisibility(View.GONE);
            viewHolder.disclaimerText.setVisibility(View.GONE);

            String url_privacy = prefManager.getUrlPrivacy();
            // The stored URL is read once here and captured by the listener, so a value saved
            // later takes effect only when the view is rebuilt.
            if (url_privacy != null) {
                viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_privacy)));
                    }
                });
            } else {
                viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantsUrl.URL_SERVER_TERM)));
                    }
                });
            }

            String url_term = prefManager.getUrlTerm();
            if (url_term != null) {
                viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_term)));
                    }
                });
            } else {
                viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantsUrl.URL_SERVER_TERM)));
                    }
                });
            }
        } else {
            // The default branch shows the attribution block and loads its image from
            // URL_REFERENCE_JGJK through Glide, tied to this fragment's lifecycle.
            viewHolder.supportedByText.setVisibility(View.VISIBLE);
            viewHolder.referenceView.setVisibility(View.VISIBLE);
            viewHolder.andDisclaimerText.setVisibility(View.VISIBLE);
            viewHolder.disclaimerText.setVisibility(View.VISIBLE);
            Glide.with(this).load(ConstantsUrl.URL_REFERENCE_JGJK).into(viewHolder.referenceView);

            viewHolder.disclaimerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built with the context stored at attach time. Its single neutral button only
                    // dismisses the dialog.
                    final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                    dialog.setTitle(getString(R.string.disclaimer_title));
                    dialog.setMessage(getString(R.string.disclaimer_content));
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.disclaimer_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
            viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantsUrl.URL_SERVER_TERM)));
                }
            });
            viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the white-label branch, the privacy URL is read at click time, so a
                    // URL stored after setup is used; with none stored it falls back to
                    // URL_SERVER_TERM.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefManager.getUrlPrivacy() != null ? prefManager.getUrlPrivacy() : ConstantsUrl.URL_SERVER_TERM)));
                }
            });
        }
    }

    /**
     * Reads all six fields and trims each one; the password is trimmed too, so " abc " is sent as
     * "abc". No checks are made here: an empty field is passed as an empty string, and nothing
     * happens if the host is not a LoginActivity.
     */
    private void register() {
        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            String name = viewHolder.nameText.getText().toString().trim();
            String username = viewHolder.usernameText.getText().toString().trim();
            String email = viewHolder.emailText.getText().toString().trim();
            String phone = viewHolder.phoneText.getText().toString().trim();
            String password = viewHolder.passwordText.getText().toString().trim();
            String referral = viewHolder.registerReferralText.getText().toString().trim();
            ((LoginActivity) getActivity()).register(name, username, email, phone, password, referral);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the attach context for later use in init, setLabelView and the disclaimer dialog.
        this.mContext = context;
    }

    /**
     * Looks up each widget of fragment_register_five once, so later code uses the final fields
     * instead of repeated findViewById calls.
     */
    public static class ViewHolder {
        public final Button loginButton;
        public final EditText nameText;
        public final EditText usernameText;
        public final EditText emailText;
        public final EditText phoneText;
        public final EditText passwordText;
        public final Button registerButton;
        public final TextView termText;
        public final TextView privacyText;
        public final TextView andDisclaimerText;
        public final TextView disclaimerText;
        public final TextView supportedByText;
        public final ImageView referenceView;

        /**
         * The referral input and its wrapper; init toggles the wrapper and may prefill and lock
         * the input.
         */
        public final TextInputLayout registerReferralLayout;
        public final EditText registerReferralText;
        public final LinearLayout backgroundLogo;

        /**
         * init shows or hides these according to the host's Facebook and Google plugins.
         */
        public final Button facebookRegister;
        public final Button googleRegister;

        public ViewHolder(View view) {
            loginButton = view.findViewById(R.id.login_button);
            nameText = view.findViewById(R.id.register_name);
            usernameText = view.findViewById(R.id.register_username);
            emailText = view.findViewById(R.id.register_email);
            phoneText = view.findViewById(R.id.register_phone);
            passwordText = view.findViewById(R.id.register_password);
            registerButton = view.findViewById(R.id.register_button);
            termText = view.findViewById(R.id.agreement_term);
            privacyText = view.findViewById(R.id.agreement_privacy);
            andDisclaimerText = view.findViewById(R.id.agreement_and_disclaimer);
            disclaimerText = view.findViewById(R.id.agreement_disclaimer);
            supportedByText = view.findViewById(R.id.supported_by);
            referenceView = view.findViewById(R.id.reference_image);
            registerReferralLayout = view.findViewById(R.id.register_referral_layout);
            registerReferralText = view.findViewById(R.id.register_referral);
            backgroundLogo = view.findViewById(R.id.background_logo);

            facebookRegister = view.findViewById(R.id.facebook_register);
            googleRegister = view.findViewById(R.id.google_register);
        }
    }
}
