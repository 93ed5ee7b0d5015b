/*
 * Lists forms in a RecyclerView with each form's name and respondent count. Tapping a row opens
 * MyAppFormMenuActivity for that form's unique id. The activity is launched through
 * MyAppFormFragment, so its result comes back to that fragment under REQUEST_MY_APP_FORM_REPORT.
 */
package com.renberel.kiospasjambi.adapter.myapp;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.myapp.MyAppFormMenuActivity;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.model.Form;

import java.util.ArrayList;
import java.util.Locale;

public class MyAppFormAdapter extends RecyclerView.Adapter<MyAppFormAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Form> forms;
    /**
     * Used to launch the menu activity, so the result goes to this fragment's onActivityResult
     * rather than to its host activity.
     */
    private final MyAppFormFragment myAppFormFragment;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView numRespondView;

        public ViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.name);
            numRespondView = v.findViewById(R.id.num_respond);
        }
    }

    public MyAppFormAdapter(Context context, ArrayList<Form> forms, MyAppFormFragment myAppFormFragment) {
        this.context = context;
        this.forms = forms;
        this.myAppFormFragment = myAppFormFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_my_app_form, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Form form = forms.get(position);
        holder.nameView.setText(form.name);
        // The respondent count fills the format resource using the default locale.
        holder.numRespondView.setText(String.format(Locale.getDefault(), context.getString(R.string.my_app_form_form_num_respond), form.respondent));

        // The whole row is clickable, and the listener is rebound on each bind, so a recycled view
        // opens the form now at its position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyAppFormMenuActivity.class);
                // The menu activity receives only the form's unique id, under
                // EXTRA_SELECTED_FORM_ID.
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, form.unique_id);
                myAppFormFragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_APP_FORM_REPORT);
            }
        });
    }

    @Override
    public int getItemCount() {
        return forms.size();
    }
}
