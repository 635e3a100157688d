/*
 * Shows the goods detail image with pinch zoom and reports download progress as a percentage until
 * the image arrives. Once the activity exists, initViews finds the image view, progress ring and
 * percent text in the activity and wraps the image view in a zoom attacher. loadImage then fetches
 * the URL held by the hosting activity, writes each progress step to the percent text, and hides
 * the text and the ring on success. loadImage relies on the fields set in initViews, and the
 * attacher is released when the fragment is destroyed.
 */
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
	
	/**
	 * Null until onActivityCreated runs initViews.
	 */
	private ImageView imageView;
	private PhotoViewAttacher  photoAttacher;
	/**
	 * Hidden, with percentText, only when loading completes; a failed or cancelled load leaves
	 * both as they are.
	 */
	CircularProgress  progressBar ;
	TextView percentText;
	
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
        // Looked up through the activity rather than this fragment's root, so these ids must be in
        // the activity's view tree when onActivityCreated runs.
        imageView = (ImageView) (getActivity().findViewById(R.id.fragment_goods_tab2_image));
        photoAttacher=new PhotoViewAttacher(imageView);
        // The crop applies to the attacher's display, so the image fills the view before any zoom.
        photoAttacher.setScaleType(ScaleType.CENTER_CROP); 
        percentText=(TextView)getActivity().findViewById(R.id.text);
        progressBar=(CircularProgress)getActivity().findViewById(R.id.progress);
    }
    
    /**
     * Rounds to two decimals by going through text, e.g. 33.3333 gives "33.33", which is parsed
     * back to 33.33. The text takes a point as its separator whatever the device's locale.
     */
    public   double   formatTwoDecimals(double   d) {
        DecimalFormat fnum = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));       
       String s= fnum.format(d);  
       // Parsing back with Double expects the point separator that Locale.US gave the text.
       return  new Double(s);
    }
    
    public void loadImage(){
    	 // The hosting activity must be ActivityGoods, or this cast throws. The detail image URL
    	 // it was given by FragmentGoodsTab1 is what is handed to display.
    	 String imageUrl = ((ActivityGoods )getActivity()).getDetailImageUrl(); 
    	 // The callbacks below use the views found in initViews.
    	 UniversalImage.getInstance().display(imageUrl, imageView,
                 new ImageLoadingListener() {                 
                    @Override
					public void onLoadingStarted(String imageUri, View view) {
					 
					}		
					@Override
					public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
						 
					}		
					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) { 
						progressBar.setVisibility(View.GONE);
						percentText.setVisibility(View.GONE);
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
                             // For example, 1 of 3 bytes gives 33.333…, which is rounded to 33.33
                             // and shown as "33.33%".
                             percentText.setText(String.valueOf(formatTwoDecimals(((double)current/total)*100))+"%");
                         }
                     }
                  });
    }
     

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the attacher made in initViews from the image view.
        photoAttacher.cleanup();
    }
}
