/*
 * Supplies full-screen gallery pages from an array of NewsItemDetails.GalleryImage and recycles
 * views through a ViewHolder kept in each view's tag. Binding and image fetching come from
 * GalleryImageAdapter and its ViewHolderBase, and this class picks the full-screen layout and
 * image view id. The listener given to the constructor is stored but not passed on to the holder.
 */
package com.drarivex.contentbase.ui.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.types.NewsItemDetails;

public class GalleryFullScreenAdapter extends GalleryImageAdapter
{
    public interface GalleryFullScreenAdapterListener
    {
        void next();
        void prev();
    }

    private static class ViewHolder extends GalleryImageAdapter.ViewHolderBase
    {
        public ViewHolder(View view, GalleryFullScreenAdapterListener listener, FragmentActivity context)
        {
            super(view);

        }

        @Override
        protected int getImageResId()
        {
            Meldelio.evaluateEvent(this, "getImageResId", null);
            // Id of the image view inside the cv_gallery_news_item_full layout.
            return R.id.galleryFullImage;
        }
    }

    private final GalleryFullScreenAdapterListener mListener;

    public GalleryFullScreenAdapter(GalleryFullScreenAdapterListener listener, FragmentActivity context, NewsItemDetails.GalleryImage[] galleryImages)
    {
        super(context, galleryImages);
        mListener = listener;
    }

    private FragmentActivity getActivity()
    {
        Meldelio.evaluateEvent(this, "getActivity", null);
        // The cast relies on the constructor having been given a FragmentActivity as its context.
        return (FragmentActivity)getContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            // Inflated without a parent, so the layout's root gets no layout params from the
            // container.
            view = View.inflate(getContext(), R.layout.cv_gallery_news_item_full, null);
        }

        ViewHolder holder = (ViewHolder)view.getTag();

        if (holder == null)
        {
            holder = new ViewHolder(view, mListener, getActivity());
            view.setTag(holder);
        }

        // Binds the image at this position, then hands the images at position-1 and position+1 to
        // fetchOffScreenImage; on the first and last pages this means index -1 and the array
        // length.
        holder.populate(getGalleryImage(position));
        holder.fetchOffScreenImage(getGalleryImage(position-1));
        holder.fetchOffScreenImage(getGalleryImage(position+1));

        Meldelio.getViewReturnValue(view, position);
        Meldelio.processView(this, "getView");
        Meldelio.getViewReturnValue(null, -1);
        return view;
    }
}
