/*
 * Feeds a prebuilt list of fragments to a ViewPager2 through FragmentStateAdapter, hosted by
 * either an activity or a parent fragment. It can also bind a TabLayout to that pager. The page
 * count comes straight from the list size, and tab labels come from the titles list only when its
 * size matches the fragment count.
 */
package com.rentator.cutting.music.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.rentator.cutting.music.base.BaseFragment;

import java.util.ArrayList;

public class FragmentAdapter2 extends FragmentStateAdapter {

    private final ArrayList<BaseFragment> fragments;
    private ArrayList<String> titles;

    public FragmentAdapter2(@NonNull FragmentActivity activity, ArrayList<BaseFragment> fragments) {
        super(activity);
        this.fragments = fragments;
    }

    public FragmentAdapter2(@NonNull FragmentActivity activity, ArrayList<BaseFragment> fragments, ArrayList<String> titles) {
        super(activity);
        this.fragments = fragments;
        this.titles = titles;
    }

    public FragmentAdapter2(@NonNull Fragment fragment, ArrayList<BaseFragment> fragments) {
        super(fragment);
        this.fragments = fragments;
    }

    public FragmentAdapter2(@NonNull Fragment fragment, ArrayList<BaseFragment> fragments, ArrayList<String> titles) {
        super(fragment);
        this.fragments = fragments;
        this.titles = titles;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Hands back the stored instance for this position instead of creating a fresh fragment.
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    public void setupWithViewPager(TabLayout tabLayout, ViewPager2 viewPager) {
        // The true flag makes the mediator rebuild the tabs whenever the adapter's data changes.
        // When titles are missing or their count differs, tabs are created with no text.
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, true,
                (tab, position) -> {
                    if (titles != null && titles.size() == fragments.size()) {
                        tab.setText(titles.get(position));
                    }
                });
        // attach requires the pager to already have an adapter and throws otherwise, so set this
        // adapter on viewPager before calling this method.
        mediator.attach();
    }
}
