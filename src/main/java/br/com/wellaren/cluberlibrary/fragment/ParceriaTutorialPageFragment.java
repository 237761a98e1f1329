/*
 * Shows one string resource whose id rides in the fragment's arguments, so a recreated page keeps
 * its text; onCreateView reads the id back and sets it on the page's TextView.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.wellaren.cluberlibrary.R;

/**
 * One page of the partner tutorial: the text given to newInstance.
 */
public class ParceriaTutorialPageFragment extends Fragment {
    private static final String ARG_TEXT_RES_ID = "ARG_TEXT_RES_ID";

    /**
     * textResId must be a string resource id, not text.
     */
    public static Fragment newInstance(int textResId) {
        ParceriaTutorialPageFragment frg = new ParceriaTutorialPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT_RES_ID, textResId);
        frg.setArguments(args);
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_parceria_tutorial_page, container, false);
        TextView text = rootView.findViewById(R.id.parceria_tutorial_page_text);
        // setText(int) looks the number up as a string resource; it does not print the number.
        text.setText(requireArguments().getInt(ARG_TEXT_RES_ID));
        return rootView;
    }
}
