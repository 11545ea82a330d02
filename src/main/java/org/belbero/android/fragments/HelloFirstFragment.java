/*
 * A static welcome page for the HelloActivity pager: it inflates first_page, does nothing when
 * selected and always lets the user move to the next page without using the callback.
 */
package org.belbero.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.belbero.android.R;
import org.belbero.android.activity.HelloActivity;
import org.welvovan.common.AppUtils;

public class HelloFirstFragment extends Fragment implements HelloActivity.OnHelloPageListener
{


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View content = inflater.inflate(R.layout.first_page, null);
        
        return  content;
		
	}


	@Override
	public void onSelect() {
		
	}


	@Override
	public boolean onAllowNext(AppUtils.OnCallback callback) {
		return true;
	}

	
}
