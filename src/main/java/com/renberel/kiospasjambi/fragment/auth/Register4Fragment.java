/*
 * Runs the registration screen inside LoginActivity. It collects name, username, email, phone,
 * password and a referral code, then passes them to the host's register method. onCreateView
 * builds the ViewHolder and then calls init, which shows or hides the Facebook and Google buttons
 * from the host's plugins, wires every click to the host, and sets referral, colour and
 * agreement-link behaviour. Submitting calls register directly unless the host's form flag is "1".
 * In that case FormViewActivity runs first, and onActivityResult registers only after it returns
 * RESULT_OK. setLabelView chooses between a white-label variant and a default variant using
 * PrefManager flags.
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
import android.widget.RelativeLayout;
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

public class Register4Fragment extends Fragment {

    private static final String TAG = Register4Fragment.class.getSimpleName();

    /**
     * Set in onAttach and used only as the context for the disclaimer AlertDialog.
     */
    private Context mContext;

    /**
     * Created in onCreateView before init runs, so every method that reaches into the views
     * depends on that order.
     */
    private ViewHolder viewHolder;

    private PrefManager prefManager;

    /**
     * Copied from the host in init and compared with "1" to decide whether the referral field is
     * shown.
     */
    private String referralFlag;

    /**
     * Both stay null when the host is not a LoginActivity, which hides both social sign-up
     * buttons.
     */
    private Plugin pluginFacebook, pluginGoogle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register_four, container, false);
        viewHolder = new ViewHolder(view);
        // Stores the holder on the root view as well, so any code holding the view can recover the
        // looked-up widgets.
        view.setTag(viewHolder);

        // Must follow the holder assignment because init and setLabelView read viewHolder's
        // fields.
        init();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the registration form request is handled, and only on RESULT_OK. A cancelled form
        // does nothing and leaves the user on this screen with their input intact.
        if (requestCode == ConstantRequests.REQUEST_REGISTER_FORM && resultCode == Activity.RESULT_OK) {
            String formData = data.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_DATA);
            // The form data is handed to the host before register runs, so the host already holds
            // it when the register call arrives.
            if(getActivity() instanceof  LoginActivity){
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

        // A missing plugin and any active_flag other than 1 (for example 0) are treated the same,
        // and the button is hidden.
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

        // The Facebook button does no work itself; it clicks the host's own login button so the
        // host's existing Facebook flow handles sign-up.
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

        // The typeface is reset to the default and the characters are then masked with dots, so
        // the field looks like the other inputs while hiding the password.
        viewHolder.passwordText.setTypeface(Typeface.DEFAULT);
        viewHolder.passwordText.setTransformationMethod(new PasswordTransformationMethod());
        viewHolder.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // keyEvent is null for IME action callbacks, so this accepts either a hardware
                // Enter key or the keyboard's Done action as a submit.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || id == EditorInfo.IME_ACTION_DONE) {
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        // Same decision as the register button: a null flag or any value other
                        // than "1" skips the extra form and registers immediately.
                        if (((LoginActivity) getActivity()).getFormFlag() != null && ((LoginActivity) getActivity()).getFormFlag().equals("1")) {
                            Intent i = new Intent(getContext(), FormViewActivity.class);
                            i.putExtra(ConstantsExtras.EXTRA_SELECTED_REGISTER_FORM, true);
                            i.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, ((LoginActivity) getActivity()).getFormViewUid());
                            // The result arrives in onActivityResult under REQUEST_REGISTER_FORM,
                            // where registration continues.
                            startActivityForResult(i, ConstantRequests.REQUEST_REGISTER_FORM);
                        } else {
                            register();
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the system's default handling of
                // the action still runs after submitting.
                return false;
            }
        });

        viewHolder.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getActivity() != null && getActivity() instanceof LoginActivity) {
                    // Mirrors the password field's editor-action logic; changing one path without
                    // the other would make the two ways of submitting behave differently.
                    if (((LoginActivity) getActivity()).getFormFlag() != null && ((LoginActivity) getActivity()).getFormFlag().equals("1")) {
                        Intent i = new Intent(getContext(), FormViewActivity.class);
                        i.putExtra(ConstantsExtras.EXTRA_SELECTED_REGISTER_FORM, true);
                        i.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, ((LoginActivity) getActivity()).getFormViewUid());
                        startActivityForResult(i, ConstantRequests.REQUEST_REGISTER_FORM);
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
            // referralFlag is only assigned here, so its value comes entirely from the host at
            // init time.
            referralFlag = ((LoginActivity) getActivity()).referralFlag();
        }

        // The referral field shows only when both conditions hold. For example, a true platinum
        // flag with referralFlag "0" still hides it.
        if (prefManager.getLayoutPlatinumFlag() && referralFlag.equals("1")) {
            viewHolder.registerReferralLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.registerReferralLayout.setVisibility(View.GONE);
        }

        CustomColor.changeTextColor(getContext(), viewHolder.termText);
        CustomColor.changeTextColor(getContext(), viewHolder.privacyText);
        CustomColor.changeTextColor(getContext(), viewHolder.disclaimerText);
        // Recolours the register button with the app's custom colour; 10 is passed straight
        // through to CustomColor.
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.registerButton, 10);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.registerLayout);
        CustomColor.changeTextColor(getContext(), viewHolder.loginButton);
        CustomColor.changeBackgroundColorFont(getContext(), viewHolder.loginButton);

        setLabelView();

        // A stored referral code is prefilled and the field is disabled. The user cannot change
        // it, and that code is what register submits.
        if(prefManager.getReferral() != null) {
            viewHolder.registerReferralText.setText(prefManager.getReferral());
            viewHolder.registerReferralText.setEnabled(false);
        }

    }

    private void setLabelView() {
        // The white-label variant applies only when the platinum layout flag is true and the
        // white-label flag equals 1. Every other combination falls to the default branch.
        if (prefManager.getLayoutPlatinumFlag() && prefManager.getWhiteLabelFlag() == 1) {
            viewHolder.supportedByText.setVisibility(View.GONE);
            viewHolder.referenceView.setVisibility(View.GONE);
            viewHolder.andDisclaimerText.setVisibility(View.GONE);
            viewHolder.disclaimerText.setVisibility(View.GONE);
            // The privacy URL is read once here and captured by the listener. Later changes to the
            // stored value do not affect this click handler.
            final String urlPrivacy = prefManager.getUrlPrivacy();
            if (urlPrivacy != null) {
                viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlPrivacy)));
                    }
                });
            } else {
                viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no stored privacy URL, the privacy link falls back to
                        // ConstantsUrl.URL_SERVER_TERM.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantsUrl.URL_SERVER_TERM)));
                    }
                });
            }
            // Same pattern as privacy: a stored term URL wins, otherwise the server term URL is
            // used.
            final String urlTerm = prefManager.getUrlTerm();
            if (urlTerm != null) {
                viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlTerm)));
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
        } else {
            viewHolder.supportedByText.setVisibility(View.VISIBLE);
            viewHolder.referenceView.setVisibility(View.VISIBLE);
            viewHolder.andDisclaimerText.setVisibility(View.VISIBLE);
            viewHolder.disclaimerText.setVisibility(View.VISIBLE);
            // The reference image is loaded only in the default variant, because the white-label
            // variant hides referenceView.
            Glide.with(this)
                    .load(ConstantsUrl.URL_REFERENCE_JGJK)
                    .into(viewHolder.referenceView);
            viewHolder.disclaimerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Built with mContext from onAttach rather than the view's context.
                    AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                    dialog.setTitle(getString(R.string.disclaimer_title));
                    dialog.setMessage(getString(R.string.disclaimer_content));
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.disclaimer_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    dialog.show();

                }
            });
            // In the default variant, term always opens ConstantsUrl.URL_SERVER_TERM and ignores
            // any stored term URL.
            viewHolder.termText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConstantsUrl.URL_SERVER_TERM)));
                }
            });
            viewHolder.privacyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the white-label branch, the privacy URL is re-read from PrefManager
                    // on each click, with ConstantsUrl.URL_SERVER_TERM used when none is stored.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefManager.getUrlPrivacy() != null ? prefManager.getUrlPrivacy() : ConstantsUrl.URL_SERVER_TERM)));
                }
            });
        }
    }

    /**
     * Reads every input, trims it and passes it unchanged to the host's register. Nothing is sent
     * when the host is not a LoginActivity.
     */
    private void register() {

        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            final String name = viewHolder.nameText.getText().toString().trim();
            final String username = viewHolder.usernameText.getText().toString().trim();
            final String email = viewHolder.emailText.getText().toString().trim();
            final String phone = viewHolder.phoneText.getText().toString().trim();
            // The password is trimmed like the other fields, so leading or trailing spaces typed
            // by the user are not submitted.
            final String password = viewHolder.passwordText.getText().toString().trim();
            // The referral text is read even when its layout is hidden. It is then either empty or
            // the prefilled, disabled value from PrefManager.
            final String referral = viewHolder.registerReferralText.getText().toString().trim();
            ((LoginActivity) getActivity()).register(name, username, email, phone, password, referral);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreateView in the fragment lifecycle, so mContext is available when the
        // disclaimer listener is set up.
        this.mContext = context;
    }

    /**
     * Looks each widget up once per inflated view so the rest of the fragment can use the fields
     * directly.
     */
    public static class ViewHolder {

        public final Button loginButton, registerButton, facebookRegister, googleRegister;

        public final EditText nameText, usernameText, emailText, phoneText, passwordText, registerReferralText;

        public final RelativeLayout registerLayout;

        public final TextInputLayout registerReferralLayout;

        public final TextView termText, privacyText, andDisclaimerText, disclaimerText, supportedByText;

        public final ImageView referenceView;

        /**
         * Every field is final and assigned from the fragment_register_four layout. A missing id
         * there would leave that field null.
         */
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
            registerLayout = view.findViewById(R.id.register_layout);
            registerReferralLayout = view.findViewById(R.id.register_referral_layout);
            registerReferralText = view.findViewById(R.id.register_referral);
            facebookRegister = view.findViewById(R.id.facebook_register);
            googleRegister = view.findViewById(R.id.google_register);
        }
    }
}
