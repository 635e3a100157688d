/*
 * Hosts two store list tabs in a pager with a tab strip: all stores, and stores bought from.
 * setupViews creates both tab fragments once and hands them to the pager adapter, which returns
 * the same instances by position. Selecting the second tab with an empty stored user id opens the
 * login screen, and the tab still switches.
 */
package com.torrotix.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrotix.utility.PreferencesConfig;
import com.viewpagerindicator.TabPageIndicator;

public class FragmentStoreList extends Fragment {
	
	private ViewPager pager;
	private ViewPagerAdapter  pagerAdapter;
	
	//所有店铺的列表
	FragmentStoreListTab1 allTab ;
	FragmentStoreListTab2 purchasedTab ; 
	
	 /**
	  * setupViews sets tab 0 to true and tab 1 to false.
	  */
	 SparseBooleanArray  tabFlags = new  SparseBooleanArray(2); 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
 		// Inflates under the indicator style theme, so the tab strip in this layout takes that
 		// style.
 		LayoutInflater localInflater=inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.CustomTabPageIndicator1));
		return localInflater.inflate(R.layout.fragment_store_list, container, false); 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);  
		 setupViews();
	}

	private void setupViews() {  
  		tabFlags.put(0, true);
  		tabFlags.put(1, false); 
  		
  		allTab=new FragmentStoreListTab1();
  		purchasedTab=new FragmentStoreListTab2();
  		// Uses the child fragment manager because the tabs are nested inside this fragment.
  		pagerAdapter=new ViewPagerAdapter(this,getChildFragmentManager() );
		pager=(ViewPager)getActivity().findViewById(R.id.viewpage);
		pager.setAdapter(pagerAdapter); 
		
		final TabPageIndicator indicator = (TabPageIndicator)getActivity().findViewById(R.id.indicator);
		// The listener is set on the indicator, which passes on the pager's page changes once
		// setViewPager links the two below.
		indicator.setOnPageChangeListener(new OnPageChangeListener(){
            @Override  
            public void onPageScrollStateChanged(int state) {
  
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {  
                if(position==1){ 
	                String userInfoId = PreferencesConfig .getInstance().get("userinfoid");   
	        		// An empty stored user id sends the user to the login screen.
	        		if(userInfoId.isEmpty()){
	        			Intent startIntent = new Intent(getActivity(),ActivityLogin.class);
		        		startActivity(startIntent) ;  
	        		}
                } 
            }

        });
		indicator.setViewPager(pager);
	}
	
	public class ViewPagerAdapter extends FragmentPagerAdapter {
		FragmentStoreList fragment;
		public ViewPagerAdapter(FragmentStoreList fragment,FragmentManager fm) {
			super(fm); 
			this.fragment=fragment;
		}

		@Override
		public int getCount() {
			// Fixed at two, matching the titles and the fragments below.
			return 2;
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			// Any position other than 0 gets the second title.
			return position==0?"所有":"购买过的";
		} 
		
		@Override
		public Fragment getItem(int position) 
		{
			// FragmentPagerAdapter calls this only when it holds no fragment for the position, so
			// each instance is added once.
			if(position==0){
				return fragment.allTab;
			} 
			else{ 
				return fragment.purchasedTab;
			}
		}		
    }
}
