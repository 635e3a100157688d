package com.torrotix.client;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.torrotix.utility.CircularProgress;
import com.torrotix.utility.UniversalImage;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

////商品详情	
public class FragmentGoodsTab2 extends Fragment { 
	
	private ImageView _imageView;
	private PhotoViewAttacher  _photoAttacher;
	CircularProgress  _progressBar ;
	TextView _percentText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		return inflater.inflate(R.layout.fragment_goods_tab2, container, false); 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState); 	
		initViews();
	}
	
    private void initViews() {
        // Views are looked up through the activity, so this has to run once the fragment's view is
        // attached to it, which is why it is called from onActivityCreated and not from
        // onCreateView.
        _imageView = (ImageView) (getActivity().findViewById(R.id.fragment_goods_tab2_image));
        _photoAttacher=new PhotoViewAttacher(_imageView);
        _photoAttacher.setScaleType(ScaleType.CENTER_CROP); 
        _percentText=(TextView)getActivity().findViewById(R.id.text);
        _progressBar=(CircularProgress)getActivity().findViewById(R.id.progress);
    }
    
    /**
     * Rounds to two decimals by going through text, e.g. 33.3333 gives "33.33", which is parsed
     * back to 33.33. The text takes a point as its separator whatever the device's locale.
     */
    public   double   formatTwoDecimals(double   d) {
        DecimalFormat fnum = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));       
       String s= fnum.format(d);  
       return  new Double(s.toString());
    }
    
    public void loadImage(){
    	 // The hosting activity must be ActivityGoods, or this cast throws. The selected store id
    	 // is what is handed to display as the image source.
    	 String token = ((ActivityGoods )getActivity()).getSelectedStoreId(); 
    	 UniversalImage.getInstance().display(token, _imageView,
                 new ImageLoadingListener() {                 
                    @Override
					public void onLoadingStarted(String imageUri, View view) {
					 
					}		
					@Override
					public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
						 
					}		
					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) { 
						// The progress widgets are hidden only when loading completes; they stay
						// visible after a failure or a cancel.
						_progressBar.setVisibility(View.GONE);
						_percentText.setVisibility(View.GONE);
					}		
					@Override
					public void onLoadingCancelled(String imageUri, View view) { 
						
					}
                  },
                  new ImageLoadingProgressListener() {
                     @Override
					public void onProgressUpdate(String imageUri, View view,int current, int total) {
                         // For example, 512 of 2048 bytes gives 25.0, shown as "25.0%". An unknown
                         // or zero total shows no percentage.
                         if (total > 0) {
                             _percentText.setText(String.valueOf(formatTwoDecimals(((double)current/total)*100))+"%");
                         }
                     }
                  });
    }
     

    @Override
    public void onDestroy() {
        super.onDestroy();
        _photoAttacher.cleanup();
    }
}
