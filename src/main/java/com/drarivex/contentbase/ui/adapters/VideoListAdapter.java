/*
 * Fills a grid with image tiles, one for each URL string, loading each into a recycled FrameLayout
 * with Picasso and showing a placeholder drawable until the image arrives.
 */
package com.drarivex.contentbase.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.AppContextProvider;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends BaseAdapter
{
	/**
	 * Starts empty, so the grid shows nothing until setImages is called.
	 */
	private List<String> mImages = new ArrayList<String>();
	private Activity mActivity = null;

	public VideoListAdapter(Activity activity)
	{
		mActivity = activity;
	}

	@Override
	public int getCount()
	{
		return mImages.size();
	}

	@Override
	public String getItem(int position)
	{
		// Positions past the end return null, which getView shows as a placeholder.
		return position < mImages.size() ? mImages.get(position) : null;
	}

	@Override
	public long getItemId(int id)
	{
		// The position itself serves as the id.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FrameLayout gridItemLayout = null;
		// Reuses any FrameLayout passed in and inflates a new tile otherwise.
		if (convertView instanceof FrameLayout)
		{
			gridItemLayout = (FrameLayout) convertView;
		} else
		{
			LayoutInflater inflater = mActivity.getLayoutInflater();
			gridItemLayout = (FrameLayout) inflater.inflate(R.layout.li_instagram_grid_item, parent, false);
		}

		ImageView gridItemImage = (ImageView) gridItemLayout.findViewById(R.id.instagramGridItemImage);

		// Null or empty URLs skip the load, cancel any pending one and show the placeholder.
		if (gridItemImage != null && getItem(position) != null && !getItem(position).isEmpty())
		{
			Picasso.with(AppContextProvider.getContext()).load(getItem(position)).placeholder(R.drawable.contestant_instagram_img_bg).into(gridItemImage);
		} else if (gridItemImage != null)
		{
			Picasso.with(AppContextProvider.getContext()).cancelRequest(gridItemImage);
			gridItemImage.setImageResource(R.drawable.contestant_instagram_img_bg);
		}
		return gridItemLayout;
	}

	public void setImages(List<String> allStandardImages)
	{
		// Stores the given list reference as is, then notifies the grid so it redraws with the new
		// images.
		mImages = allStandardImages;
		notifyDataSetChanged();
	}
}
