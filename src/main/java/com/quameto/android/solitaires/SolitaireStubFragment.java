package com.quameto.android.solitaires;

/**
 * Base of the app's fragments. A platform fragment, so its host pops it from the platform back
 * stack (getActivity().getFragmentManager()).
 */
public class SolitaireStubFragment extends android.app.Fragment {
}
