/*
 * Shows the partnership tutorial as swipeable pages with matching tabs. onCreateView inflates the
 * layout and finds the TabLayout and ViewPager. setupTabs then attaches a
 * ParceriaTutorialPagerAdapter and links the tabs to the pager, so both views must be found before
 * setupTabs runs.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.ParceriaTutorialPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public class ParceriaTutorialFragment extends Fragment
{
    private static final String TAG = ParceriaTutorialFragment.class.getSimpleName();
    //**********************************************************************************************
    private Activity activity;
    //**********************************************************************************************
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    //**********************************************************************************************

    public ParceriaTutorialFragment()
    {
        // Required empty public constructor
    }

    public static ParceriaTutorialFragment newInstance()
    {
        ParceriaTutorialFragment frg = new ParceriaTutorialFragment();
        //**********************************************************************************************
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_parceria_tutorial, container, false);
        //**********************************************************************************************
        activity = getActivity();
        //**********************************************************************************************
        mTabLayout = rootView.findViewById(R.id.parceria_tutorial_tabs);
        mViewPager = rootView.findViewById(R.id.parceria_tutorial_viewpager);
        //**********************************************************************************************
        setupTabs();
        //**********************************************************************************************
        return rootView;
    }

    //**********************************************************************************************
    private void setupTabs()
    {
        // Create an adapter that knows which fragment should be shown on each page
        ParceriaTutorialPagerAdapter mAdapter = new ParceriaTutorialPagerAdapter(getChildFragmentManager(), activity);

        // The adapter was built with getChildFragmentManager, so the pages are nested fragments
        // owned by this fragment rather than by the activity.
        mViewPager.setAdapter(mAdapter);

        // Passing true keeps the tabs in step with the pager's adapter, so the tabs are rebuilt
        // from it if its data changes.
        mTabLayout.setupWithViewPager(mViewPager, true);
    }

    //**********************************************************************************************
}
