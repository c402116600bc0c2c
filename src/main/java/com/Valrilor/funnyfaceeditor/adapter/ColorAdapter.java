/*
 * Lists color strings as swatches in a RecyclerView and reports the tapped one. Each item's root
 * view gets the adapter as its click listener. Binding draws a ColorSwatchDrawable background and
 * stores the color string as the view tag. onClick reads that tag back and forwards it to the
 * registered listener, if any.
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

import com.Valrilor.funnyfaceeditor.R;
import com.Valrilor.funnyfaceeditor.util.ColorSwatchDrawable;

public class ColorAdapter extends RecyclerView.Adapter< ColorAdapter.ColorViewHolder >
        implements View.OnClickListener
{
    /**
     * Receives the tapped item view and the color string bound to it.
     */
    public interface OnColorClickListener{
        void onColorClick(View view, String color);
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder{
        public ImageView swatch;
        public ColorViewHolder(View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.image);
        }
    }

    private OnColorClickListener listener = null;
    private String[] colors;
    private Context context;

    public ColorAdapter(String[] colors, Context context) {
        this.colors = colors;
        this.context = context;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createColorViewHolder(parent, viewType);
    }

    public ColorViewHolder createColorViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false);

        ColorViewHolder holder = new ColorViewHolder(view);
        // One shared listener serves every item because the item's data travels in the view tag.
        view.setOnClickListener(this);
        return holder;
    }

    public void setOnColorClickListener(OnColorClickListener listener){
        this.listener=listener;
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        bindColor(holder, position);
    }

    public void bindColor(ColorViewHolder holder, int position){
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            holder.swatch.setBackgroundDrawable(
                    new ColorSwatchDrawable(Color.parseColor(colors[position])));
        }else {
            holder.swatch.setBackground(
                    new ColorSwatchDrawable(Color.parseColor(colors[position])));
        }
        // The tag is rewritten on every bind, so a recycled view reports the color it now shows.
        holder.itemView.setTag(colors[position]);
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set are dropped.
        if(listener!=null){
            listener.onColorClick(v, (String) v.getTag());
        }
    }
}
