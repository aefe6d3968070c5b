/*
 * Supplies grid cells for gallery images and recycles each view through a ViewHolder kept in its
 * tag. When an image is tapped, the cell's position goes to the GalleryGridAdapterListener given
 * to the constructor. Image binding is inherited from GalleryImageAdapter, and the holder adds the
 * click handling on top.
 */
package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.types.NewsItemDetails;

public class GalleryGridAdapter extends GalleryImageAdapter
{
    public interface GalleryGridAdapterListener
    {
        void imageSelected(int position);
    }

    private static class ViewHolder extends GalleryImageAdapter.ViewHolderBase
    {
        public ViewHolder(View view)
        {
            super(view);

        }

        /**
         * The click listener is replaced on every bind, so a recycled cell reports the position it
         * is showing now rather than the one it was first built for.
         */
        public void populate(NewsItemDetails.GalleryImage galleryImage, final int position, final GalleryGridAdapterListener listener)
        {
            Meldelio.evaluateEvent(this, "populate", new Object[]{galleryImage, position, listener});
            super.populate(galleryImage);

            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    // A null listener passed to the adapter only fails here, when an image is
                    // tapped.
                    listener.imageSelected(position);
                }
            });

        }

        @Override
        protected int getImageResId()
        {
            Meldelio.evaluateEvent(this, "getImageResId", null);
            // Id of the image view inside the li_gallery_grid_item layout.
            return R.id.galleryGridItemImage;
        }
    }

    private final GalleryGridAdapterListener mListener;

    public GalleryGridAdapter(GalleryGridAdapterListener listener, Context context, NewsItemDetails.GalleryImage[] galleryImages)
    {
        super(context, galleryImages);
        mListener = listener;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            // With a null root, the layout's root gets no layout params from the grid when it is
            // inflated.
            view = View.inflate(getContext(), R.layout.li_gallery_grid_item, null);
        }

        ViewHolder holder = (ViewHolder)view.getTag();

        if (holder == null)
        {
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        // Passes position and listener along with the image so the holder can wire the tap.
        holder.populate(getGalleryImage(position), position, mListener);

        Meldelio.getViewReturnValue(view, position);
        Meldelio.processView(this, "getView");
        Meldelio.getViewReturnValue(null, -1);
        return view;
    }
}
