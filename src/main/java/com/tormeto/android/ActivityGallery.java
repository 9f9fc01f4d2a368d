/*
 * Displays a picture gallery as a swipeable pager. onCreate reads the gallery id and start page
 * from the intent and starts ListGalleryPicsTask. That task downloads the gallery JSON off the UI
 * thread and fills the static bigpics, smallpics, captions and str_copyright fields. Its
 * onPostExecute calls OnListGalleryPicsTaskCompletedf, which builds an ImagePagerAdapter over
 * those arrays and wires the page listener and the previous, next and all buttons. The "all"
 * button opens ActivityGalleryThumbs for a result, and onActivityResult moves the pager to the
 * chosen thumbnail.
 */
package com.tormeto.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormeto.android.classes.ImageLoader;
import com.tormeto.android.classes.NetmetrixTask;
import com.tormeto.android.classes.Tracking;
import com.tormeto.android.classes.Utils;
import com.tormeto.android.classes.ZoomOutPageTransformer;

import de.infonline.lib.IOLSession;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGallery extends Activity implements OnListGalleryPicsTaskCompleted {
					
	/**
	 * These fields are static, so every instance shares them. The background task writes them, and
	 * the UI-thread callback reads them only after the task has returned.
	 */
	private static String str_copyright = null;
	private static String galleryid;		
	private static int page_nr;
	private TextView text;
	private static TextView copyright;
	private static String smallpics[];
	private static String bigpics[];
	private ActivityGallery act_contex;
	private ViewPager viewPager;
	/**
	 * Prefix of the tracking path sent on each page change; the gallery id is appended to it.
	 */
	private String gallery_oewa_string = "RedCont/Sonstiges/Sonstiges/mobile-bildserie/";
	private static String[] captions;
	private ProgressBar spinner = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		act_contex = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Bundle bun = getIntent().getExtras();
		galleryid  = bun.getString("galleryid");
		page_nr    = bun.getInt("page_nr");
	
		setContentView(R.layout.activity_activity_gallery);
		
		spinner=(ProgressBar)findViewById(R.id.progress);
		
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		// Page transformers rely on view properties available from API 11 on, so older devices
		// keep the default slide.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		}
		text      = (TextView) findViewById(R.id.nr_of_pics);
		
		copyright = (TextView) findViewById(R.id.copyright);
		
		// pass context to the asynctask which fetches the list of gallery pictures
		new ListGalleryPicsTask(this).execute(act_contex);
	}
	
	public void refreshList() {
		// do not delete this!
	}
	
	/**
	 * Static nested class, so it holds no implicit reference to the activity. It reaches the
	 * activity only through the listener, and uses the context only for resources.
	 */
	private static class ListGalleryPicsTask extends AsyncTask<Context, Void, String> {
	    
		Context ctx = null;
		private OnListGalleryPicsTaskCompleted listener;
	    
	    public ListGalleryPicsTask(OnListGalleryPicsTaskCompleted listener){
	        this.listener = listener;
	    }
	    
	    /**
	     * Runs on the UI thread after doInBackground returns. The returned string is ignored,
	     * because the results travel through the static arrays.
	     */
	    protected void onPostExecute(String args) {
	    	listener.OnListGalleryPicsTaskCompletedf();
	    }
	    
		@Override
		protected String doInBackground(Context... params) {
			
			ctx = params[0];
			
			// perform network access, get the list of all the pics within the gallery; a failed
			// download leaves the page empty, which the JSON parse below rejects
			String page = "";

			try {
				
				// The URL is the gallery_url resource with the gallery id appended directly, with
				// no separator added.
				page = Utils.getResponseText(ctx.getResources().getString(R.string.gallery_url)+galleryid);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			try {
				
				JSONObject jObj = new JSONObject(page);

				// "p" holds one object per picture. A missing "p" throws, and the catch below
				// turns that into an empty gallery.
				JSONArray jsonArray = jObj.getJSONArray("p");
				
				// Reading "t" makes it required: a response without it throws and also ends up as
				// an empty gallery.
				jObj.getString("t");
				     
				if(jObj.has("c"))
					str_copyright = jObj.getString("c");
				
				// make biglist
				bigpics = new String[jsonArray.length()];
				
				// make smallpics
				smallpics = new String[jsonArray.length()];
				
				// make captions
				captions = new String[jsonArray.length()];

		        // Each entry supplies a full-size URL "u" and a thumbnail URL "tu". The three
		        // arrays stay index-aligned, so position i in the pager and in the thumbnail grid
		        // refers to the same picture.
		        for(int i=0; i < jsonArray.length(); i++) {
		        	String bigpic = ((JSONObject) jsonArray.get(i)).getString("u");		        	
		        	String smallpic = ((JSONObject) jsonArray.get(i)).getString("tu");
		        	String caption;
		        	
		        	// The caption falls back from "d" to "s" and then to an empty string. A
		        	// missing "u" or "tu" still aborts the whole loop and leaves the gallery empty.
		        	try {
		        		caption = ((JSONObject) jsonArray.get(i)).getString("d");
		        	}
		        	catch(JSONException ex) { 
		        		try {
		        			caption = ((JSONObject) jsonArray.get(i)).getString("s");
		        		} catch(JSONException ex2) {
		        			caption = "";
		        		}
		        	}
		        	
		        	bigpics[i] = bigpic;
		        	smallpics[i] = smallpic;
		        	captions[i] = caption;
		        }
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    	// an unreadable list shows no pictures, neither half of it nor a previous gallery's
		    	bigpics = smallpics = captions = new String[0];
		    }
	    	
			return "";
		}
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// A fresh ImageLoader is created only to call clearCache when the activity is destroyed.
		ImageLoader il = new ImageLoader(act_contex);
		il.clearCache();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 
		 // ignore cancelled results
		 if (resultCode == Activity.RESULT_CANCELED) {
			// Backing out of the thumbnail screen delivers RESULT_CANCELED with null data, so
			// returning here also avoids reading data.
			return;
		 }
		 // save result into local variable
		 int result = data.getExtras().getInt("selection", -1);
		 // -1 is the default when "selection" is absent, so such a result moves nothing.
		 if(result > -1 && result <= bigpics.length) {
			 viewPager.setCurrentItem(result);
		 }
		 
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try {
			if(getResources().getBoolean(R.bool.track_ivw)) {
				IOLSession.onActivityStart();
			}
		} catch(Exception e) {
			Log.e("Activity IVW Tracking", "onStart tracking threw");
		}
	}
	
	@Override
	protected void onStop() {
		try {
			if(getResources().getBoolean(R.bool.track_ivw)) {
				IOLSession.onActivityStop();
			}
		} catch(Exception e) {
			Log.e("Activity IVW Tracking", "onStop tracking threw");
		}
		super.onStop();
	}

	/**
	 * Inner class so it can reach the activity's text views and the static arrays. It creates one
	 * ImageView per page when the pager asks for it.
	 */
	private class ImagePagerAdapter extends PagerAdapter implements OnPhotoDownloadTaskCompleted {
		 
		private int nrOfPics;
		private Context ctx;
		private Bitmap [] bitmaps;
		private ProgressBar spinner;
		
		public ImagePagerAdapter(int nrOfPics, ProgressBar spinner, Context ctx) {
			this.nrOfPics = nrOfPics;
			this.spinner = spinner;
			this.ctx = ctx;
			
			bitmaps = new Bitmap[nrOfPics];
		}
		
		@Override
	    public int getCount() {
	        return nrOfPics;
	    }
		 
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
	     
	    @Override
	    public void setPrimaryItem(ViewGroup container, int pos,
	    		                   Object object) {
	        
			// Only page 0 updates the counter and caption here. Every other page gets them from
			// onPageSelected in the listener added in OnListGalleryPicsTaskCompletedf.
			if(pos == 0) {
				// Builds the two string resources around the 1-based position and the total, so
				// the first of 12 pictures shows position 1 and total 12.
				text.setText(getResources().getString(R.string.gallery_picture)+" "+(pos+1)+" "+getResources().getString(R.string.gallery_from)+" "+bigpics.length);
				
				String caption = captions[pos];
				if( caption != null ) {
					int length = caption.length();
					// Captions longer than 35 characters are cut to their first 35 plus "...", so
					// a 40-character caption shows 38 characters.
					if( length > 35 ) {
						caption = caption.substring(0, 35)+"...";
					}
					copyright.setText(caption);
				}
				
			}
	    	
	    }
	    
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        
	    	ImageView imageView = new ImageView(ActivityGallery.this);
	        
	    	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	
	    	ImageLoader il = new ImageLoader(ActivityGallery.this);	    	
	    	// Loads this position's full-size URL into the new view. The pager's single spinner is
	    	// passed for every page.
	    	il.DisplayImage(bigpics[position], imageView, null, spinner, 512);
	    	
	        ((ViewPager) container).addView(imageView, 0);
	    	
	        // The ImageView itself is the page key, which is why isViewFromObject compares by
	        // identity and destroyItem removes it directly.
	        return imageView;
	    }
	     
	    @Override
	    public void destroyItem(ViewGroup container,
	                            int position, Object object) {
	        ((ViewPager) container).removeView((ImageView) object);
	    }

		@Override
		public void OnPhotoDownloadTaskCompletedf(Bitmap bmp, ImageView imageView) {
			
			this.spinner.setVisibility(View.GONE);
			imageView.setImageBitmap(bmp);
		}
	}
	
	@Override
	public void OnListGalleryPicsTaskCompletedf() {
		
		// this is where we receive the list of pictures in the album; a closed gallery or an
		// empty list builds no pager
		if (isFinishing() || bigpics.length == 0) return;
		// The adapter is set before setCurrentItem(page_nr) below, because the pager can only move
		// to pages its adapter already reports.
		PagerAdapter adapter = new ImagePagerAdapter(bigpics.length, spinner, this);

		viewPager.setAdapter(adapter);
		
		final ActivityGallery gallery = this;
		
		// add the page change listener
		ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
	    
	    	public void onPageScrollStateChanged(int state) { }
	     
	    	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
	     
	    	public void onPageSelected(int pos) {
	    		// Every selected page sends a tracking hit with the gallery path, plus a
	    		// NetmetrixTask when track_netmetrix is set. The counter and caption then update
	    		// the same way as for page 0.
	    		Tracking.trackOEWA(gallery_oewa_string+galleryid, ActivityCordovaWebView.getCtx());
	    		
	    		boolean track_netmatrix = getResources().getBoolean(R.bool.track_netmetrix);
	    	    if(track_netmatrix) {
	    	    	new NetmetrixTask(gallery).execute();
	    	    }
	    		
	    	    text.setText(getResources().getString(R.string.gallery_picture)+" "+(pos+1)+" "+getResources().getString(R.string.gallery_from)+" "+bigpics.length);
				
				String caption = captions[pos];
				if( caption != null ) {
					int length = caption.length();
					if( length > 35 ) {
						caption = caption.substring(0, 35) + "...";
					}
					copyright.setText(caption);
				}
	    	}
		};
		viewPager.addOnPageChangeListener(mPageChangeListener);
		
        // set start page according to value in bundle
        viewPager.setCurrentItem(page_nr);
		
        // add click listener for the button "previous"
        Button b = (Button)findViewById(R.id.previous);
        b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ViewPager clamps the target to its valid range, so previous on the first page
				// and next on the last page stay put without a bounds check here.
				viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
			}
        });
        
        // add click listener for the button "next"
        Button b1 = (Button)findViewById(R.id.next);
        b1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
			}
        });
        
        // add click listener for the button "all"
        Button b2 = (Button)findViewById(R.id.all);
        b2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Opens the thumbnail grid with the gallery id, the picture count and the
				// thumbnail URLs. The chosen position comes back in onActivityResult as
				// "selection".
				Intent ne = new Intent(ActivityGallery.this, ActivityGalleryThumbs.class);
				
				ne.putExtra("galleryid", galleryid);
				ne.putExtra("nrofpics", bigpics.length);
				
				// we have to cast the Object[] array to a String[] array
				ne.putExtra("smallpics", Utils.castObjToStrArr(smallpics));
				
				// we use here startActivityForResult !!
				
				startActivityForResult(ne, 0);
			}
        });

	}
}
