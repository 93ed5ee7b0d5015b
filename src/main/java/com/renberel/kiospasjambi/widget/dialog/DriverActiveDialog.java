/*
 * Shows a bottom sheet summarising the driver's vehicle, the driver types marked as selected,
 * budget limits, notification sound and an auto-accept switch, and hands any edits back to the
 * dashboard fragment. The caller must call init with the type list, account and fragment before
 * the sheet is shown, because onCreateView runs _init, which reads all three. Saving passes the
 * filtered types and the parsed budgets to the fragment, calls its updateDriver and closes the
 * sheet. The notification sound is chosen in the system ringtone picker, comes back through
 * onActivityResult and is stored in PrefManager, which _init reads again to label the sound the
 * next time the sheet opens.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.driver.DriverActiveAdapter;
import com.renberel.kiospasjambi.fragment.driver.DriverInfoDashboardFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.DriverType;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.util.ArrayList;
import java.util.Locale;

public class DriverActiveDialog extends BottomSheetDialogFragment{
    private static final String TAG = DriverActiveDialog.class.getSimpleName();

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private Account account;
    /**
     * Full list supplied through init; only entries whose selected flag is set are copied into
     * typesFiltered.
     */
    private ArrayList<DriverType> driverTypes;
    /**
     * Built in _init and used twice: the adapter displays this list instance and the save button
     * passes the same instance to the fragment. It stays null when driverTypes was null.
     */
    private ArrayList<DriverType> typesFiltered;
    private DriverInfoDashboardFragment fragment;

    /**
     * Request code that onActivityResult matches to recognise the ringtone picker's result.
     */
    private static final int NOTIFICATION_SOUND_PICKER = 5;

    /**
     * Compared with the account's auto-accept fields and passed to fragment.getAutoBid when the
     * switch changes.
     */
    public static final int TAG_ON = 1;
    public static final int TAG_OFF = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for NOTIFICATION_SOUND_PICKER is handled here; every result
        // still reaches super at the end.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == NOTIFICATION_SOUND_PICKER) {
                // The picked sound arrives as a Uri extra. The label shows its title (the picker's
                // "None" gives no Uri and no ringtone, and leaves the label), and only a non-null
                // Uri is saved, so that _init can read it back later.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
                if (ringtone != null) viewHolder.notificationView.setText(ringtone.getTitle(getContext()));
                if (uri != null) {
                    prefManager.setDriverNotificationUri(uri.toString());
                    Toast.makeText(getContext(), getString(R.string.account_driver_notification_done), Toast.LENGTH_SHORT).show();

                    if(getActivity() != null) {
                        // Below Android 10 (Q), read permission on the sound Uri is granted to the
                        // system UI package so that package may open it. A failure is only
                        // printed, and the saved choice is kept.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            try {
                                getActivity().grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, init has not run on this instance: account, driverTypes and
        // fragment are null, so the sheet closes.
        if (savedInstanceState != null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the dialog fragment attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.dialog_driver_active, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // Must run after viewHolder is assigned, and it relies on init having already supplied
        // account, driverTypes and fragment.
        _init();

        return rootView;
    }

    private void _init(){
        // PrefManager is created only here, so onActivityResult depends on the view having been
        // created first.
        prefManager = new PrefManager(getContext());

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.saveButton, 10);

        // Model and plate are joined as "model (plate)", for example "Van (AB 123)".
        viewHolder.modelText.setText(String.format(Locale.getDefault(),"%s (%s)",account.driver_model, account.driver_license_plate));
        viewHolder.driverBudgetMin.setText(String.valueOf(account.driver_budget_min));
        viewHolder.driverBudgetMax.setText(String.valueOf(account.driver_budget_max));

        // List active driver
        if(driverTypes != null) {
            // Rebuilt on every view creation. Null entries and unselected types are skipped, so an
            // input of [A selected, null, B unselected] shows only A.
            typesFiltered = new ArrayList<>();
            for (DriverType driverType : driverTypes) {
                if (driverType != null && driverType.selected)
                    typesFiltered.add(driverType);
            }

            DriverActiveAdapter adapter = new DriverActiveAdapter(getContext(), typesFiltered);
            viewHolder.listDriverView.setAdapter(adapter);
            viewHolder.listDriverView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Nested scrolling is turned off so the list scrolls with the sheet instead of on its
            // own.
            viewHolder.listDriverView.setNestedScrollingEnabled(false);

            // Each budget field is shown only when its flag is nonzero, and the whole budget block
            // is shown when either flag is set. For example, min flag 1 and max flag 0 shows the
            // block with only the minimum field. These checks run only when driverTypes is
            // non-null; otherwise the views keep their layout defaults.
            if(account.driver_budget_min_flag != 0)
                viewHolder.driverBudgetMinLayout.setVisibility(View.VISIBLE);
            else
                viewHolder.driverBudgetMinLayout.setVisibility(View.GONE);

            if(account.driver_budget_max_flag != 0)
                viewHolder.driverBudgetMaxLayout.setVisibility(View.VISIBLE);
            else
                viewHolder.driverBudgetMaxLayout.setVisibility(View.GONE);

            if(account.driver_budget_min_flag != 0 || account.driver_budget_max_flag != 0)
                viewHolder.driverBudgetLayout.setVisibility(View.VISIBLE);
            else
                viewHolder.driverBudgetLayout.setVisibility(View.GONE);
        }

        // Notification sound
        final View.OnClickListener ringtoneClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the system picker for notification sounds only, with a custom title and no
                // preselected sound. The choice returns to onActivityResult under
                // NOTIFICATION_SOUND_PICKER.
                Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.account_driver_notification_picker_title));
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                startActivityForResult(ringtoneIntent, NOTIFICATION_SOUND_PICKER);
            }
        };

        // URI saved by an earlier pick. When it is null, the label keeps the text from the layout.
        String notificationSound = prefManager.getDriverNotificationUri();
        if(notificationSound != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(notificationSound));
            viewHolder.notificationView.setText(ringtone.getTitle(getContext()));
        }
        // The underline flag is OR-ed in so that the paint flags already on the view are kept.
        viewHolder.notificationView.setPaintFlags(viewHolder.notificationView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        viewHolder.notificationView.setOnClickListener(ringtoneClickListener);

        // The auto-accept row appears only when the flag equals TAG_ON (1); any other value, such
        // as 0 or 2, hides it.
        if(account.driver_auto_accept_flag == TAG_ON)
            viewHolder.driverAutoAcceptLayout.setVisibility(View.VISIBLE);
        else
            viewHolder.driverAutoAcceptLayout.setVisibility(View.GONE);

        // The checked state is set before the listener is attached, so restoring the saved value
        // does not call getAutoBid.
        viewHolder.driverAutoAcceptSwitch.setChecked(account.driver_auto_accept == TAG_ON);
        viewHolder.driverAutoAcceptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A toggle is reported to the fragment at once, without waiting for the save
                // button.
                if(viewHolder.driverAutoAcceptSwitch.isChecked())
                    fragment.getAutoBid(TAG_ON);
                else
                    fragment.getAutoBid(TAG_OFF);
            }
        });

        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The types go to the fragment first, then both budgets, and only then
                // updateDriver. The fragment therefore has every value before it updates.
                fragment.driverTypes(typesFiltered);

                // An empty field becomes 0; otherwise the text is parsed as an int, so "15000"
                // gives 15000.
                if(viewHolder.driverBudgetMin.getText().toString().equals(""))
                    fragment.setBudgetMin(0);
                else
                    fragment.setBudgetMin(Integer.parseInt(viewHolder.driverBudgetMin.getText().toString()));

                if(viewHolder.driverBudgetMax.getText().toString().equals(""))
                    fragment.setBudgetMax(0);
                else
                    fragment.setBudgetMax(Integer.parseInt(viewHolder.driverBudgetMax.getText().toString()));

                fragment.updateDriver();
                dismiss();
            }
        });

        // The label's format string is filled with the currency stored in PrefManager.
        viewHolder.driverBudgetLabel.setText(String.format(getString(R.string.dialog_driver_budget_title),prefManager.getCurrency()));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds the standard bottom sheet dialog, then moves the save button each time the dialog
        // is shown.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        try {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // When the dialog is shown, the save button is taken out of the inflated
                    // content and added as the last child of the sheet's container FrameLayout, so
                    // it is drawn above the content. It must be removed first because a view can
                    // have only one parent, and addView throws otherwise.
                    FrameLayout frameLayout = dialog.findViewById(com.google.android.material.R.id.container);
                    Button goButton = dialog.findViewById(R.id.active_driver_save);
                    ((ViewGroup) goButton.getParent()).removeView(goButton);
                    frameLayout.addView(goButton, frameLayout.getChildCount());
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        return dialog;
    }

    private void disableSwitch(){
        viewHolder.driverAutoAcceptSwitch.setEnabled(false);
        new CountDownTimer(5000, 10) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                viewHolder.driverAutoAcceptSwitch.setEnabled(true);
            }
        }.start();
    }

    /**
     * Stores the references the sheet reads in _init and on save. It must be called before the
     * sheet is shown.
     */
    public void init(ArrayList<DriverType> driverTypes, Account account, DriverInfoDashboardFragment fragment){
        this.driverTypes = driverTypes;
        this.account = account;
        this.fragment = fragment;
    }

    /**
     * Looks up every view of dialog_driver_active once, so _init and the listeners reuse the same
     * references.
     */
    public static class ViewHolder {
        public final Button saveButton;
        public final RecyclerView listDriverView;
        public final TextView notificationView;
        public final CustomFontSwitch driverAutoAcceptSwitch;
        public final LinearLayout driverAutoAcceptLayout;
        public final TextView modelText;
        public final TextInputLayout driverBudgetMinLayout;
        public final TextInputLayout driverBudgetMaxLayout;
        public final AppCompatEditText driverBudgetMin;
        public final AppCompatEditText driverBudgetMax;
        public final LinearLayout driverBudgetLayout;
        public final TextView driverBudgetLabel;

        public ViewHolder(View itemView) {
            // The same id that onShow looks up in the dialog when it moves the button.
            saveButton = itemView.findViewById(R.id.active_driver_save);
            listDriverView = itemView.findViewById(R.id.list_active_driver);
            notificationView = itemView.findViewById(R.id.driver_notification_text);
            driverAutoAcceptSwitch = itemView.findViewById(R.id.driver_auto_accept);
            driverAutoAcceptLayout = itemView.findViewById(R.id.driver_auto_accept_layout);
            modelText = itemView.findViewById(R.id.driver_model);
            driverBudgetMinLayout = itemView.findViewById(R.id.driver_budget_min_layout);
            driverBudgetMaxLayout = itemView.findViewById(R.id.driver_budget_max_layout);
            driverBudgetMin = itemView.findViewById(R.id.driver_budget_min);
            driverBudgetMax = itemView.findViewById(R.id.driver_budget_max);
            driverBudgetLayout = itemView.findViewById(R.id.driver_budget_layout);
            driverBudgetLabel = itemView.findViewById(R.id.driver_budget_label);
        }
    }
}
