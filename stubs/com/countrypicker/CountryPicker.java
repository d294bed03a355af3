// Stand-in for the country picker library's dialog (com.countrypicker.CountryPicker): lists the
// countries java.util.Locale knows by name; a tap gives the listener the name and ISO 3166 code.
package com.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists every country Locale knows, sorted by display name, and reports a tap as name and ISO
 * code; the library's picker also has a search box and flags, which this bare list lacks.
 */
public class CountryPicker extends DialogFragment {
    private static final String ARG_TITLE = "dialogTitle";

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString(ARG_TITLE));
        }
        final List<Locale> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Locale("", code));
        }
        final Collator collator = Collator.getInstance();
        countries.sort((a, b) -> collator.compare(a.getDisplayCountry(), b.getDisplayCountry()));
        List<String> names = new ArrayList<>();
        for (Locale country : countries) {
            names.add(country.getDisplayCountry());
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                Locale country = countries.get(position);
                listener.onSelectCountry(country.getDisplayCountry(), country.getCountry());
            }
        });
        return list;
    }
}
