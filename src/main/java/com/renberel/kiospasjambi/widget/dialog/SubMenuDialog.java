/*
 * Shows a bottom sheet that lists a partner's sub-menus for a product fragment, with rows to clear
 * the selection or start creating a new sub-menu. The caller must call init with the items,
 * selected index, components, fragment and preferences before showing it, because onCreateView
 * goes straight to _init, which hands them to the list adapter along with this dialog. Clearing
 * tells the fragment to drop its selection and reload products with empty filters, then closes the
 * sheet; creating opens a SelectPartnerComponentDialog on top of this one.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.partner.PartnerInfoSubMenuAdapter;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoProductFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.model.Component;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;

public class SubMenuDialog extends BottomSheetDialogFragment {
    private static final String TAG = "SubMenuDialog";
    private static final String TAG_SELECT_COMPONENT = "select_component";
    private ViewHolder viewHolder;
    private ArrayList<Item> items;
    private int selected;
    private PartnerInfoProductFragment fragment;
    private PrefManager prefManager;
    private ArrayList<Component> components;
    /**
     * Passed as the third argument of SelectPartnerComponentDialog.init and never changed.
     */
    private final int subMenuCreate = 0;

    private SelectPartnerComponentDialog selectPartnerComponentDialog;

    public SubMenuDialog() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the sub-menus, fragment and prefs that init gave are gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sub_menu, container, false);
        view.setTag(viewHolder = new ViewHolder(view));
        _init();
        return view;
    }

    private void _init() {
        PartnerInfoSubMenuAdapter adapter = new PartnerInfoSubMenuAdapter(getContext(), items, selected, fragment, this);
        viewHolder.listSubMenu.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        viewHolder.listSubMenu.setLayoutManager(layoutManager);

        // The rule "1" hides both extra rows; any other value shows them.
        if(prefManager.getPartnerListRule().equals("1")) {
            viewHolder.noSubMenuLayout.setVisibility(View.GONE);
            viewHolder.subMenuCreateLayout.setVisibility(View.GONE);
        } else {
            viewHolder.noSubMenuLayout.setVisibility(View.VISIBLE);
            viewHolder.subMenuCreateLayout.setVisibility(View.VISIBLE);
        }

        // Order matters: the fragment clears its selection with -1 and empties its products before
        // reloading with empty filters, then the sheet closes.
        viewHolder.noSubMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.selectedSubMenu(-1);
                fragment.clearProduct();
                fragment.viewListProduct("", "");

                dismiss();
            }
        });

        // Opens the component picker with the activity's fragment manager, so the context must be
        // an AppCompatActivity; this sheet stays open underneath.
        viewHolder.subMenuCreateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPartnerComponentDialog = new SelectPartnerComponentDialog();
                selectPartnerComponentDialog.init(fragment, components, subMenuCreate);
                selectPartnerComponentDialog.show(((AppCompatActivity)SubMenuDialog.this.getContext()).getSupportFragmentManager(), TAG_SELECT_COMPONENT);
            }
        });
    }


    /**
     * Must run before the dialog is shown, since _init uses every one of these values when the
     * view is created.
     */
    public void init(ArrayList<Item> items, int selected, ArrayList<Component> components, PartnerInfoProductFragment fragment, PrefManager prefManager) {
        this.items = items;
        this.selected = selected;
        this.components = components;
        this.fragment = fragment;
        this.prefManager = prefManager;
    }

    public static class ViewHolder {
        public final RecyclerView listSubMenu;
        public final RelativeLayout noSubMenuLayout;
        public final RelativeLayout subMenuCreateLayout;

        public ViewHolder(View view) {
            listSubMenu = view.findViewById(R.id.list_sub_menu);
            noSubMenuLayout = view.findViewById(R.id.no_sub_menu_layout);
            subMenuCreateLayout = view.findViewById(R.id.sub_menu_create_layout);
        }
    }
}
