/*
 * Supplies gallery thumbnails from an array of drawable ids, one per position. A non-positive id
 * shows the current live wallpaper's thumbnail instead, or an empty image when no live wallpaper
 * is set. Each view is built once per position and kept in viewsCache, so later size or scale
 * changes apply only to positions not built yet. The item background comes from the gallery theme
 * when the adapter is constructed.
 */
package com.dranolor.matt.data;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dranolor.matt.MainActivity;
import com.dranolor.matt.R;

public class ImageAdapter extends BaseAdapter {
	int itemBg;
	private Context ctx;

	Integer[] imgIds;
	
	ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

	private MainActivity mainActivity;

	private SparseArray<View> viewsCache = new SparseArray<View>();
	
	/**
	 * Default thumbnail size of 200 by 160 pixels; setSize must run before a position's first
	 * getView to take effect there.
	 */
	private int sizeX = 200;
	private int sizeY = 160;

    public ImageAdapter(Context c, Integer[] imgIds, ImageView.ScaleType scaleType, MainActivity mainActivity) {
        ctx = c;
        this.imgIds = imgIds;
        this.scaleType = scaleType;
        this.mainActivity = mainActivity;
        // getResourceId falls back to 0 when the theme does not set the first GalleryTheme
        // attribute; recycle releases the TypedArray once the id is read.
        TypedArray typArray = ctx.obtainStyledAttributes(R.styleable.GalleryTheme);
        itemBg = typArray.getResourceId(0, 0);
        typArray.recycle();
    }

    public void setSize( int x, int y ){
    	sizeX = x;
    	sizeY = y;
    }

    public int getCount() {
        return imgIds.length;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	// convertView is ignored; the cached view for the position is returned instead.
    	View item = loadFromCache(position);
    	if ( item == null ){
	        ImageView imgView = new ImageView(ctx);
	        // a non-positive id stands for the current live wallpaper
	        if ( imgIds[position] > 0 )
	        	imgView.setImageResource(imgIds[position]);
	        else{
	    		WallpaperInfo wi = WallpaperManager.getInstance(mainActivity).getWallpaperInfo();
	    		if ( wi != null ){
	    			Drawable drawable = wi.loadThumbnail(mainActivity.getPackageManager());
	    			imgView.setImageDrawable(drawable);
	    		}
	        }
	         
	        imgView.setLayoutParams(new Gallery.LayoutParams(sizeX, sizeY));
	         
	        imgView.setScaleType(scaleType);
	        imgView.setBackgroundResource(itemBg);
	        item = imgView; 
	        viewsCache.put(position, item);
    	}
    	return item;
    }
    
    private View loadFromCache(int position){
    	return viewsCache.get(position);
    }
}
