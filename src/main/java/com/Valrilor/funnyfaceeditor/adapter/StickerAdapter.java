/*
 * Shows color strings as square swatches sized from a caller-given cell size and reports the
 * tapped color string. The adapter is the click listener of every item view. Each bind resizes the
 * swatch, paints a ColorSwatchDrawable and tags the view with the color string. onClick forwards
 * that tag to the registered listener, if any.
 */
package com.Valrilor.funnyfaceeditor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Valrilor.funnyfaceeditor.R;
import com.Valrilor.funnyfaceeditor.util.ColorSwatchDrawable;
import com.Valrilor.funnyfaceeditor.util.DisplayUtils;

public class StickerAdapter extends RecyclerView.Adapter< StickerAdapter
        .StickerViewHolder > implements View.OnClickListener
{
    /**
     * Called with the tapped item view and the color string stored in its tag.
     */
    public interface OnStickerClickListener{
        void onStickerClick(View view, String color);
    }

    public static class StickerViewHolder extends RecyclerView.ViewHolder{
        public ImageView image;
        public StickerViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_sticker);
        }
    }

    private OnStickerClickListener listener = null;
    private String[] colors;
    /**
     * Full cell size in pixels supplied by the caller; the swatch side is this minus two margins.
     */
    private int itemSize;
    private Context context;
    private int margin;

    public StickerAdapter(String[] colors, Context context, int itemSize) {
        this.colors = colors;
        this.context = context;
        this.itemSize = itemSize;
        // The margin is converted from 10 dp once here and reused for every bind.
        margin = DisplayUtils.dpToPx(context, 10);
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStickerViewHolder(parent, viewType);
    }

    public StickerViewHolder createStickerViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);

        StickerViewHolder holder = new StickerViewHolder(view);
        view.setOnClickListener(this);
        return holder;
    }

    public void setOnStickerClickListener(OnStickerClickListener listener){
        this.listener=listener;
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        bindSticker(holder, position);
    }

    public void bindSticker(StickerViewHolder holder, int position){

        // Example: itemSize 300 with a 30 pixel margin gives a 240 by 240 swatch inset 30 pixels
        // on the left, top and bottom, with no right margin.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemSize - margin * 2, itemSize - margin * 2);
        params.setMargins(margin, margin, 0, margin);
        holder.image.setLayoutParams(params);

        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        // Color.parseColor throws IllegalArgumentException for an unparseable string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            holder.image.setBackgroundDrawable(
                    new ColorSwatchDrawable(Color.parseColor(colors[position])));
        }else {
            holder.image.setBackground(
                    new ColorSwatchDrawable(Color.parseColor(colors[position])));
        }
        // The tag is rewritten on every bind so a recycled view reports the color it now shows.
        holder.itemView.setTag(colors[position]);
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored.
        if(listener!=null){
            listener.onStickerClick(v, (String) v.getTag());
        }
    }
}
