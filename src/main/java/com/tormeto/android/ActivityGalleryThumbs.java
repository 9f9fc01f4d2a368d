/*
 * Shows a gallery's thumbnails in a grid and returns the one the user taps. onResume reads
 * "galleryid", "nrofpics" and "smallpics" from the intent and sets a new ImageAdapter each time.
 * The adapter's getView sizes each cell and has an ImageLoader fill it from smallpics. A tap
 * finishes with RESULT_OK and the tapped position in the "selection" extra.
 */
package com.tormeto.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.tormeto.android.classes.ImageLoader;
import com.tormeto.android.classes.Utils;

import de.infonline.lib.IOLSession;

public class ActivityGalleryThumbs extends Activity {
	
	String galleryid = null;
	int nrofpics = 0;
	GridView g = null;
	boolean ok = false;
	/**
	 * Screen density from onCreate; getView multiplies THUMBS_SIZE by it to turn dp into pixels.
	 */
	float density = 1.f;
	
	String smallpics[] = null;
	
	public static final int THUMBS_SIZE = 100;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_thumbs);
		g = (GridView)findViewById(R.id.gallery);
		density = getResources().getDisplayMetrics().density;
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();

		Intent i = this.getIntent();
		
		Bundle b = i.getExtras();
		
		galleryid = b.getString("galleryid");
		nrofpics = b.getInt("nrofpics");
		smallpics = b.getStringArray("smallpics");
		
		// A new adapter on every resume rereads the count, because its cached size starts again at
		// -1.
		g.setAdapter (new ImageAdapter (this));
	    g.setOnItemClickListener (new AdapterView.OnItemClickListener()
	    {
	    	public void onItemClick (AdapterView parent, View v, int position, long id)
	        {
	        	setResult(RESULT_OK, new Intent().putExtra("selection", position));
	            finish();
	        }
	    });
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
	
	public class ImageAdapter extends BaseAdapter
	{

		/** Overridden Methods **/

		private Activity mContext;
		private int size = -1;
		int j = 0;
		
		public ImageAdapter (Activity context)
		{
			mContext = context;
		}
	
	    public int getCount()
	    {
    		int rets = 0;
    		// -1 means not read yet. The first call caches nrofpics in size, so later changes to
    		// nrofpics do not reach this adapter.
    		if(size < 0) {
    			rets = nrofpics;
    			size = nrofpics;
    		}
    		else {
    			rets = size;
    		}
    		
	    	return rets;
	    }
	
	    public Object getItem (int position)
	    {
	        return position;
	    }
	
	    public long getItemId (int position)
	    {
	        return position;
	    }
	
	    // create a new ImageView for each item referenced by the Adapter
	    public View getView (int position, View convertView, ViewGroup parent)
	    {
	    	ImageView i;
	
	        if (convertView == null) {
	            i = new ImageView(mContext);
	            // Cells are square, THUMBS_SIZE dp on each side: at density 2.0, 100 times 2.0
	            // gives 200 by 200 pixels.
	            i.setLayoutParams(new AbsListView.LayoutParams((int)(THUMBS_SIZE*density), (int)(THUMBS_SIZE*density)));
	            
	            i.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            i.setAdjustViewBounds(false);
	        }
	        else {
	            // Recycled cells keep their size and scale settings; only the tag and the image
	            // are replaced for the new position.
	            i = (ImageView)convertView;
	        }
	        
	        // smallpics must hold at least getCount() entries, or this index throws.
	        final String thumbUrl = smallpics[position];
	        
	        Log.i("Showing", "Image "+position+" "+thumbUrl);

	        i.setTag(Utils.alterFileName(thumbUrl));
	        final ImageView view = i; 
	        // let's display our image
	        mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageLoader il = new ImageLoader(mContext);
					// Unlike the pager, the grid passes the gallery_bg_tile drawable and no
					// spinner, along with THUMBS_SIZE as the size.
					il.DisplayImage(thumbUrl, view, R.drawable.gallery_bg_tile, null, THUMBS_SIZE);
				}
	        });
	        
	        return i;
	    }
	}
}
