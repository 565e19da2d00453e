/*
 * Shows one swipeable page per device group, with the group names taken from the application's
 * groupMap keys in sorted order. initView rebuilds the static name list, the page count and the
 * row of page-indicator dots; the static pager adapter reads that same list and count, so initView
 * must run before the adapter is asked for pages. Selecting a page updates the title and moves the
 * active dot. On resume the group keys are read again and, when the list is rebuilt, the adapter
 * is told to recreate every page and the pager jumps to a page chosen from what changed.
 */
package com.quateria.aicontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class GroupFragmentActivity extends FragmentActivity
{
    private TextView titleTextview;
    /**
     * Static so the nested static adapter can read it; each initView replaces it with a new list
     * instead of editing it.
     */
    private static ArrayList<String> groupList;
    private static int ITEM_NUM;
    private ViewPager viewpager;
    groupFragmentPagerAdapter adapter;
    private static Context mcontext;

    private ArrayList<ImageView> imgIndicatorArray;
    private LinearLayout lineImgIndicator;

    AppClass selfApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mcontext = this;
        setContentView(R.layout.activity_group_tab);
        titleTextview = (TextView) findViewById(R.id.titleText);
        viewpager = (ViewPager) findViewById(R.id.tabcontent);
        lineImgIndicator = (LinearLayout) findViewById(R.id.lineImgIndicator);

        selfApp = (AppClass) getApplication();

        initView();

        // With no groups there are no dots, so the title and active dot are left unset.
        if(groupList.size() !=0) {
            titleTextview.setText(groupList.get(0));
            imgIndicatorArray.get(0).setImageResource(R.mipmap.pagedot_active);    //dot
        }

        adapter = new groupFragmentPagerAdapter(getSupportFragmentManager());
        viewpager.setAdapter(adapter);
        //为ViewPager添加Change事件监听
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            //滑动切换过程中一直回调
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            //滑动切换过程中先调用onPageScrollStateChanged(state=1)，再调用onPageSelected
            @Override
            public void onPageSelected(int position)
            {
                titleTextview.setText(groupList.get(position));

                //    Index DOT
                for(int i= 0;i < ITEM_NUM; i++)
                {
                    imgIndicatorArray.get(i).setImageResource(R.mipmap.pagedot);
                }
                imgIndicatorArray.get(position).setImageResource(R.mipmap.pagedot_active);    //dot
            }

            //当前ViewPager的滑动滚动状态改变时调用
            @Override
            public void onPageScrollStateChanged(int state) {
                //完成切换后state=0，在切换开始到切换结束之间state=1，切换完毕state跳回0
            }

        });



    }

    private void initView()
    {
        // Sorting makes page positions stable for a given key set, which onResume relies on to
        // find a group's page again.
        groupList = new ArrayList<String>(selfApp.groupMap.keySet());
        Collections.sort(groupList);
        ITEM_NUM = groupList.size();

        //    Index DOT
        imgIndicatorArray = new ArrayList<ImageView>();
        // Old dots are removed so repeated calls do not stack indicators; every dot starts
        // inactive and the caller marks the active one.
        lineImgIndicator.removeAllViews();
        for(int i= 0;i < ITEM_NUM; i++)
        {
            ImageView tmpView = new ImageView(mcontext);
            tmpView.setImageResource(R.mipmap.pagedot);
            tmpView.setPadding(4,0,4,0);
            imgIndicatorArray.add(tmpView);
            lineImgIndicator.addView(tmpView);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static class groupFragmentPagerAdapter extends FragmentStatePagerAdapter
    {
        private SparseArray<Fragment> groupFragmentArray = new SparseArray<Fragment>();  //position + object
        public groupFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return ITEM_NUM;
        }

        @Override
        public Fragment getItem(int position) {

            Bundle b = new Bundle();
            b.putString("groupName",groupList.get(position));

            Fragment tmpFragment = new GroupSensorFragement();
            // Each new fragment gets its group name under "groupName", the key
            // GroupSensorFragement reads in onCreateView.
            groupFragmentArray.put(position,tmpFragment);
            tmpFragment.setArguments(b);
            return  tmpFragment;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return groupList.get(position);
        }

        /**
         * Reporting POSITION_NONE for every page makes notifyDataSetChanged destroy and recreate
         * all pages, so each shows the group now at its position.
         */
        @Override
        public int getItemPosition(Object object)
        {
            // super.getItemPosition(object) return POSITION_UNCHANGED
            return POSITION_NONE;
        }
    }

    /**
     * Back press is consumed: super is not called, so the key does not finish this activity.
     */
    @Override
    public void onBackPressed()
    {
        // back button
    }

    @Override
    public void onResume(){
        super.onResume();
        // Also runs when the screen opened with no groups, so groups loaded since then get pages.
        if(groupList.size() != 0 || !selfApp.groupMap.isEmpty())
        {
            Log.d("FragmentActivity", "onResume");

            // Captured before initView replaces groupList, so the name of the group on screen can
            // be looked up in the new list.
            int changeIndex = viewpager.getCurrentItem();   //舊的Group
            String strIndexkey = groupList.isEmpty() ? null : groupList.get(changeIndex);
            ArrayList<String> tmpList = new ArrayList<String>(selfApp.groupMap.keySet());
            Collections.sort(tmpList);

            boolean checkSame= true;
            if(tmpList.size() ==groupList.size()) {
                for (String strTmp : groupList) {
                    if (tmpList.equals(strTmp)) {
                        tmpList.remove(strTmp);
                    } else {
                        checkSame = false;
                        break;
                    }
                }
            }
            else
            {
                checkSame=false;
                // After an added group the page of the previously shown group is looked up in the
                // new sorted list; with no group shown before, the first page is shown.
                if(tmpList.size() > groupList.size()) changeIndex=Math.max(tmpList.indexOf(strIndexkey), 0);   //新增Group
                // For example, old [A, C] showing C with new [A, B, C] moves to index 2; after any
                // removal the first page is shown, since the old index may be past the new end.
                if(tmpList.size() < groupList.size()) changeIndex=0; //刪除Group
            }

            if(!checkSame)
            {
                initView();
                // Must follow initView so getCount reports the new ITEM_NUM before the pager
                // redraws.
                adapter.notifyDataSetChanged();

                viewpager.setCurrentItem(changeIndex);

                //new GroupName
                if(groupList.size() != 0) {
                    // The dots were just recreated inactive, so the page chosen above is marked
                    // again here.
                    imgIndicatorArray.get(changeIndex).setImageResource(R.mipmap.pagedot_active);    //dot
                    titleTextview.setText(groupList.get(changeIndex));
                }
            }

        }

    }

}
