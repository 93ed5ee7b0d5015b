// Stand-in for com.google.android.libraries.places.api.model.AutocompleteSessionToken (Google
// Places SDK), which is not served here. A plain stand-in: the project only passes a token along
// to FindAutocompletePredictionsRequest, so the type has no members of its own.
package com.google.android.libraries.places.api.model;

public final class AutocompleteSessionToken {
    private AutocompleteSessionToken() {
    }
}
