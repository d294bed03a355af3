// Stand-in for the country picker library's listener (com.countrypicker.CountryPickerListener).
package com.countrypicker;

public interface CountryPickerListener {

    void onSelectCountry(String name, String code);
}
