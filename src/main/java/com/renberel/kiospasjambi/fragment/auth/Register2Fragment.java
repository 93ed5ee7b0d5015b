/*
 * Builds the sign-up screen shown inside LoginActivity. It shows the social sign-up buttons and
 * the referral field according to settings the host activity and PrefManager provide, and wires
 * the term, privacy and disclaimer links. Tapping the register button, or pressing Done or Enter
 * in the password field, either calls register() directly or, when the host's form flag is "1",
 * first opens FormViewActivity for a result. On RESULT_OK, onActivityResult passes the returned
 * form data to the host and then calls register(). register() reads the trimmed inputs and hands
 * them to LoginActivity.register, so nearly every action needs the host to be a LoginActivity.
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

public class Register2Fragment extends Fragment {
    private static final String TAG = "Register2Fragment";
    /**
     * Tab index passed to Login2FragmentAdapter.changeTabLogin when the user taps the login
     * button.
     */
    private static final int TAG_LOGIN_TAB = 0;

    /**
     * Set in onAttach, which runs before onCreateView, so the disclaimer dialog built in
     * setLabelView always has a context to use.
     */
    private Context mContext;

    /**
     * View Holder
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

        public final TextInputLayout registerReferralLayout;
        public final EditText registerReferralText;

        public final Button facebookRegister;
        public final Button googleRegister;

        /**
         * Looks up every view once from the inflated fragment_register_two layout, so later code
         * reads fields instead of calling findViewById again.
         */
        public ViewHolder(View v) {
            loginButton = v.findViewById(R.id.login_button);
            nameText = v.findViewById(R.id.register_name);
            usernameText = v.findViewById(R.id.register_username);
            emailText = v.findViewById(R.id.register_email);
            phoneText = v.findViewById(R.id.register_phone);
            passwordText = v.findViewById(R.id.register_password);
            registerButton = v.findViewById(R.id.register_button);
            termText = v.findViewById(R.id.agreement_term);
            privacyText = v.findViewById(R.id.agreement_privacy);
            andDisclaimerText = v.findViewById(R.id.agreement_and_disclaimer);
            disclaimerText = v.findViewById(R.id.agreement_disclaimer);
            supportedByText = v.findViewById(R.id.supported_by);
            referenceView = v.findViewById(R.id.reference_image);

            registerReferralLayout = v.findViewById(R.id.register_referral_layout);
            registerReferralText = v.findViewById(R.id.register_referral);

            googleRegister = v.findViewById(R.id.google_register);
            facebookRegister = v.findViewById(R.id.facebook_register);
        }
    }

    private PrefManager prefManager;
    private ViewHolder viewHolder;
    /**
     * Copied from the host in init(). Together with the platinum layout flag, a value of "1" shows
     * the referral input.
     */
    private String referralFlag;
    /**
     * Stays null when the host is not a LoginActivity or returns no plugin, and a null plugin
     * hides its button.
     */
    private Plugin pluginFacebook;
    private Plugin pluginGoogle;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, and
     * newInstance() simply calls it.
     */
    public Register2Fragment() {

    }

    /**
     * New Instance
     */
    public static Register2Fragment newInstance() {
        return new Register2Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_register_two, container, false);
        viewHolder = new ViewHolder(v);
        // Stores the holder on the root view so code that has only the view can reach the cached
        // child views.
        v.setTag(viewHolder);

        // Runs after viewHolder is assigned, because init() and setLabelView() read it.
        this.init();

        return v;
    }

    // Result from Activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the registration form request is handled. Any other request code, or a cancelled
        // form, leaves the screen unchanged and nothing is registered.
        if (requestCode == ConstantRequests.REQUEST_REGISTER_FORM) {
            if (resultCode == Activity.RESULT_OK) {

                // The filled form's data is stored on the host through setFormData before
                // register() runs, so it is in place when the host's register is called.
                String dataVal = data.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_DATA);
                if (getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).setFormData(dataVal);
                }

                register();
            }
        }
    }

    // Init
    private void init() {
        // Created fresh on every view creation and reused later by setLabelView and
        // register-related checks.
        prefManager = new PrefManager(getActivity());

        // Facebook & Google Plugin
        if (getActivity() instanceof LoginActivity) {
            this.pluginFacebook = ((LoginActivity) getActivity()).getPluginFacebook();
            this.pluginGoogle = ((LoginActivity) getActivity()).getPluginGoogle();
        }

        // A button is visible only when its plugin is non-null and active_flag is exactly 1. For
        // example, active_flag 0 or 2 gives GONE, the same as a missing plugin.
        if (pluginFacebook != null) {
            if (pluginFacebook.active_flag == 1) {
                viewHolder.facebookRegister.setVisibility(View.VISIBLE);
            } else {
                viewHolder.facebookRegister.setVisibility(View.GONE);
            }
        } else {
            viewHolder.facebookRegister.setVisibility(View.GONE);
        }

        if (pluginGoogle != null) {
            if (pluginGoogle.active_flag == 1) {
                viewHolder.googleRegister.setVisibility(View.VISIBLE);
            } else {
                viewHolder.googleRegister.setVisibility(View.GONE);
            }
        } else {
            viewHolder.googleRegister.setVisibility(View.GONE);
        }

        // Facebook sign-up performs a click on the host's login button, so it goes through the
        // same flow as Facebook login.
        viewHolder.facebookRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).getLoginButton().performClick();
                }
            }
        });

        // Google sign-up calls the host's googleLogin(), sharing the login path rather than a
        // separate registration call.
        viewHolder.googleRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).googleLogin();
                }
            }
        });

        // Resets the field to the default typeface, and the transformation method then masks the
        // typed characters.
        viewHolder.passwordText.setTypeface(Typeface.DEFAULT);
        viewHolder.passwordText.setTransformationMethod(new PasswordTransformationMethod());
        viewHolder.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                // A hardware Enter key arrives with a non-null event, while the soft keyboard's
                // Done arrives as IME_ACTION_DONE, often with a null event, so both are checked.
                // Returning false leaves the action unconsumed, so default IME handling still
                // happens.
                if (
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (keyCode == EditorInfo.IME_ACTION_DONE)
                ) {
                    if (getActivity() != null && getActivity() instanceof LoginActivity) {
                        // A form flag of exactly "1" requires the extra registration form first.
                        // Null or any other value registers right away.
                        if (((LoginActivity) getActivity()).getFormFlag() != null && ((LoginActivity) getActivity()).getFormFlag().equals("1")) {
                            Intent intent = new Intent(getContext(), FormViewActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_REGISTER_FORM, true);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, ((LoginActivity) getActivity()).getFormViewUid());
                            // The answer comes back in onActivityResult under
                            // REQUEST_REGISTER_FORM, where register() is called only on RESULT_OK.
                            startActivityForResult(intent, ConstantRequests.REQUEST_REGISTER_FORM);
                        } else {
                            register();
                        }
                    }
                }
                return false;
            }
        });

        // Same decision as the password field's Done action, so both entry points behave alike.
        viewHolder.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof LoginActivity) {
                    if (((LoginActivity) getActivity()).getFormFlag() != null && ((LoginActivity) getActivity()).getFormFlag().equals("1")) {
                        Intent intent = new Intent(getContext(), FormViewActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_REGISTER_FORM, true);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, ((LoginActivity) getActivity()).getFormViewUid());
                        startActivityForResult(intent, ConstantRequests.REQUEST_REGISTER_FORM);
                    } else {
                        register();
                    }
                }
            }
        });

        viewHolder.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Login2FragmentAdapter.getInstance().changeTabLogin(TAG_LOGIN_TAB);
            }
        });

        if (getActivity() instanceof LoginActivity) {
            referralFlag = ((LoginActivity) getActivity()).referralFlag();
        }

        // The referral field shows only when both conditions hold. For example, a platinum layout
        // with flag "0" hides it.
        if (prefManager.getLayoutPlatinumFlag() && referralFlag.equals("1")) {
            viewHolder.registerReferralLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.registerReferralLayout.setVisibility(View.GONE);
        }

        // Custom Color
        CustomColor.changeTextColor(getContext(), viewHolder.termText);
        CustomColor.changeTextColor(getContext(), viewHolder.privacyText);
        CustomColor.changeTextColor(getContext(), viewHolder.disclaimerText);
        // Applies the app's custom background color to both buttons. The second argument differs
        // per button and is passed as given.
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.registerButton, 10);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.loginButton, 20);

        this.setLabelView();

        // A referral already saved in preferences is filled in and the field is disabled, so the
        // user cannot change it.
        if (prefManager.getReferral() != null) {
            viewHolder.registerReferralText.setText(prefManager.getReferral());
            viewHolder.registerReferralText.setEnabled(false);
        }
    }

    // Label View
    private void setLabelView() {
        // White-label platinum builds hide the supported-by text, the reference image and the
        // disclaimer. Their term and privacy links use the stored URLs and fall back to
        // URL_SERVER_TERM when none is stored. Every other case shows the branding and disclaimer
        // instead.
        if (prefManager.getLayoutPlatinumFlag() && prefManager.getWhiteLabelFlag() == 1) {
            viewHolder.supportedByText.setVisibility(View.GONE);
            viewHolder.referenceView.setVisibility(View.GONE);
            viewHolder.andDisclaimerText.setVisibility(View.GONE);
            viewHolder.disclaimerText.setVisibility(View.GONE);

            // Read once here and captured by the listener, so a URL saved later is not seen until
            // setLabelView runs again.
            String url_privacy = prefManager.getUrlPrivacy();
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
            viewHolder.supportedByText.setVisibility(View.VISIBLE);
            viewHolder.referenceView.setVisibility(View.VISIBLE);
            viewHolder.andDisclaimerText.setVisibility(View.VISIBLE);
            viewHolder.disclaimerText.setVisibility(View.VISIBLE);

            // Glide ties the load of URL_REFERENCE_JGJK to this fragment's lifecycle and puts the
            // image into referenceView.
            Glide.with(this).load(ConstantsUrl.URL_REFERENCE_JGJK).into(viewHolder.referenceView);

            viewHolder.disclaimerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built with mContext from onAttach. The single neutral button only dismisses
                    // the dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                    alertDialog.setTitle(getString(R.string.disclaimer_title));
                    alertDialog.setMessage(getString(R.string.disclaimer_content));

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.disclaimer_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();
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
                    // Unlike the white-label branch, the privacy URL is read from preferences at
                    // click time, falling back to URL_SERVER_TERM when it is null.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefManager.getUrlPrivacy() != null ? prefManager.getUrlPrivacy() : ConstantsUrl.URL_SERVER_TERM)));
                }
            });
        }
    }

    // Register
    private void register() {
        // Does nothing unless hosted by a LoginActivity. Every input, the password included, is
        // trimmed of surrounding whitespace. The name field goes in as regisUsername and the
        // username field as regisUserid, in the argument order that LoginActivity.register
        // receives.
        if (getActivity() != null && getActivity() instanceof LoginActivity) {
            String regisUsername = viewHolder.nameText.getText().toString().trim();
            String regisUserid = viewHolder.usernameText.getText().toString().trim();
            String regisEmail = viewHolder.emailText.getText().toString().trim();
            String regisPhone = viewHolder.phoneText.getText().toString().trim();
            String regisPassword = viewHolder.passwordText.getText().toString().trim();
            String regisReferral = viewHolder.registerReferralText.getText().toString().trim();

            ((LoginActivity) getActivity()).register(regisUsername, regisUserid, regisEmail, regisPhone, regisPassword, regisReferral);
        }
    }

    // Attach
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so click handlers can build dialogs with the attached context.
        this.mContext = context;
    }
}
