/*
 * Shows thumbnails decoded from asset paths in a RecyclerView and reports the tapped path. The
 * adapter listens for clicks on every item view. Binding decodes the asset and tags the view with
 * its path, and onClick hands that tag to the registered listener, if any.
 */
package com.Valrilor.funnyfaceeditor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Valrilor.funnyfaceeditor.R;
import com.Valrilor.funnyfaceeditor.bitmap.BitmapLoader;

public class ImageAdapter extends RecyclerView.Adapter< ImageAdapter
        .ImageViewHolder > implements View.OnClickListener
{
    public interface OnImageClickListener {
        /**
         * The path argument is the asset path stored in the item's tag.
         */
        void onImageClick(View view, String path);
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder{
        public ImageView thumbnail;
        public ImageViewHolder(View itemView) {
            super(itemView);
            // The thumbnail is the item_sticker view inside the item_gallery layout.
            thumbnail = itemView.findViewById(R.id.item_sticker);
        }
    }

    private OnImageClickListener listener = null;
    private String[] thumbnails;
    private Context context;

    public ImageAdapter(String[] thumbnails, Context context) {
        this.thumbnails = thumbnails;
        this.context = context;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageViewHolder(parent, viewType);
    }

    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);

        ImageViewHolder holder = new ImageViewHolder(view);
        view.setOnClickListener(this);
        return holder;
    }

    public void setOnImageClickListener(OnImageClickListener listener){
        this.listener=listener;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        bindImage(holder, position);
    }

    public void bindImage(ImageViewHolder holder, int position){
        // Each bind decodes the asset again through BitmapLoader with 200 by 200 as the requested
        // size; this adapter keeps no cache.
        holder.thumbnail.setImageBitmap(
                BitmapLoader.decodeAsset(context, new int[]{ 200, 200 }, thumbnails[position]));

        // The tag is refreshed on each bind so a recycled view reports its current path.
        holder.itemView.setTag(thumbnails[position]);
    }

    @Override
    public int getItemCount() {
        return thumbnails.length;
    }

    @Override
    public void onClick(View v) {
        // Clicks before a listener is set do nothing.
        if(listener!=null){
            listener.onImageClick(v, (String) v.getTag());
        }
    }
}
