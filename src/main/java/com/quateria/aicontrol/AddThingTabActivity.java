package com.quateria.aicontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Two swipeable pages for adding things: page 0 adds a sensor, page 1 adds an IR device. It opens
 * on page 0.
 */
public class AddThingTabActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_thing_tab);

        final String[] titles = {getString(R.string.addthing_tab_sensor), getString(R.string.addthing_tab_ir)};
        ViewPager viewpager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter tells each page through setUserVisibleHint when it is shown, which
        // is when AddIRFragment opens its type and brand dialogs.
        viewpager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new AddSensorFragment() : new AddIRFragment();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
    }
}
