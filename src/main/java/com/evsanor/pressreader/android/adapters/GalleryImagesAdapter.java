/*
 * Shows one row per gallery image link. Each bound row makes its spinner visible and starts the
 * shared rotation on it, then asks the image loader to fill the thumbnail from the link at that
 * position.
 */
package com.evsanor.pressreader.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

import java.util.List;

public class GalleryImagesAdapter extends BaseAdapter {
	private List<String> mGalleryLinks;
	private ImageLoaderManager mImgLoader;
	/**
	 * One animation instance, loaded once here, is started on the spinner of every row.
	 */
	private Animation mSpin;

	public GalleryImagesAdapter(ImageLoaderManager imgloader, List<String> articleLinks) {
		mImgLoader = imgloader;
		mGalleryLinks = articleLinks;
		
		// Uses the application context from the GApp singleton, so that instance must exist before
		// this adapter is built.
		mSpin = AnimationUtils.loadAnimation(GApp.sInstance.getApplicationContext(), R.anim.rotation_loading);
	}

	@Override
	public int getCount() {
		return mGalleryLinks.size();
	}

	@Override
	public Object getItem(int position) {
		// Both the item and the id are just the position, so getItem returns a boxed Integer and
		// not the link.
		return getPosition(position);
	}

	@Override
	public long getItemId(int position) {
		return getPosition(position);
	}

	private int getPosition(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			int layout = R.layout.article_gallery_list_item;
			v = LayoutInflater.from(GApp.sInstance.getApplicationContext()).inflate(layout, parent, false);
		}
		
		ImageView img = (ImageView) v.findViewById(R.id.localstore_thumbnail_spinner);
		// The spinner is made visible on every bind, because a recycled row may have had it
		// hidden.
		img.setVisibility(View.VISIBLE);
		img.startAnimation(mSpin);
		img = (ImageView) v.findViewById(R.id.supplement_thumbnail);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The link at this position selects the image; positions run from 0 to getCount minus one.
		mImgLoader.loadGalleryItem(img, mGalleryLinks.get(position));
		
		return v;
	}
}
