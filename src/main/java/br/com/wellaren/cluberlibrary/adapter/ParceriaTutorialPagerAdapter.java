/*
 * Supplies a ViewPager with tutorial pages. Each page is a ParceriaTutorialPageFragment built from
 * one string resource in textIds.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.fragment.ParceriaTutorialPageFragment;

public class ParceriaTutorialPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must equal textIds.length. A larger count would make getItem return null for the extra
     * positions.
     */
    private static final int FRAGMENT_COUNT = 4;

    private int[] textIds = {
            R.string.parceria_tutorial_page_1,
            R.string.parceria_tutorial_page_2,
            R.string.parceria_tutorial_page_3,
            R.string.parceria_tutorial_page_4
    };

    public ParceriaTutorialPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position < textIds.length) {
            // The string resource id is passed to the page fragment, not the resolved text.
            return ParceriaTutorialPageFragment.newInstance(textIds[position]);
        }
        return null;
    }

    @Override
    public int getCount() {
        return FRAGMENT_COUNT;
    }
}
