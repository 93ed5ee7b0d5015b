// Stand-in for com.google.android.libraries.places.widget.AutocompleteSupportFragment (Google
// Places SDK), which is not served here and needs Google's servers. It shows a search button and a
// search field with the hint it is given, keeps the settings it is given and lists, under the
// field, the known places (stubs.android.KnownPlace) whose names hold the typed text; a tap on one
// tells the listener of that place, with its name and position. Its views take the app's ids
// "places_autocomplete_search_button", "places_autocomplete_search_input" and
// "places_autocomplete_list" when the app declares them (res/values/places.xml).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.ArrayList;
import java.util.List;

import stubs.android.KnownPlace;

public class AutocompleteSupportFragment extends Fragment {
    private CharSequence hint;
    private String country;
    private List<Place.Field> placeFields;
    private RectangularBounds locationBias;
    private PlaceSelectionListener placeSelectionListener;
    private EditText searchInput;
    private List<KnownPlace> predictions = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        ImageButton searchButton = new ImageButton(context);
        searchButton.setId(appId(context, "places_autocomplete_search_button"));
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setBackground(null);
        layout.addView(searchButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        searchInput = new EditText(context);
        searchInput.setId(appId(context, "places_autocomplete_search_input"));
        searchInput.setSingleLine(true);
        searchInput.setBackground(null);
        searchInput.setHint(hint != null ? hint : "Search");
        layout.addView(searchInput, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final ListView list = new ListView(context);
        list.setId(appId(context, "places_autocomplete_list"));
        final ArrayAdapter<String> names = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        list.setAdapter(names);
        list.setVisibility(View.GONE);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                predictions = KnownPlace.named(s.toString());
                names.clear();
                for (KnownPlace place : predictions) {
                    names.add(place.name);
                }
                list.setVisibility(predictions.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final KnownPlace known = predictions.get(position);
                searchInput.setText(known.name);
                list.setVisibility(View.GONE);
                if (placeSelectionListener != null) {
                    placeSelectionListener.onPlaceSelected(new Place() {
                        @Override
                        public String getName() {
                            return known.name;
                        }

                        @Override
                        public LatLng getLatLng() {
                            return new LatLng(known.lat, known.lng);
                        }
                    });
                }
            }
        });

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(layout);
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onDestroyView() {
        searchInput = null;
        super.onDestroyView();
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (searchInput != null) {
            searchInput.setHint(hint);
        }
    }

    public void setCountry(String country) {
        // Kept but never read: the Places SDK limits predictions to this country, while this stub
        // lists matching known places from anywhere.
        this.country = country;
    }

    public void setPlaceFields(List<Place.Field> placeFields) {
        // Ignored here: the Place given to the listener answers both name and position, whatever
        // fields were asked for, whereas the Places SDK fills only the requested fields.
        this.placeFields = placeFields;
    }

    public void setLocationBias(RectangularBounds locationBias) {
        // Kept but never read: the Places SDK leans its predictions toward these bounds, while
        // this stub's matching is by name only.
        this.locationBias = locationBias;
    }

    /**
     * This stub never calls onError, unlike the Places SDK, which reports a failed search through
     * it.
     */
    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.placeSelectionListener = listener;
    }

    private static int appId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : View.generateViewId();
    }
}
