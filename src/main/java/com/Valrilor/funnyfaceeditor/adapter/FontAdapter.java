/*
 * Lists font asset paths in a RecyclerView, each label drawn in its own typeface, and reports the
 * tapped path. The adapter is the click listener of every item view. Binding stores the path as
 * the view tag, and onClick forwards that tag to the registered listener, if any.
 */
package com.Valrilor.funnyfaceeditor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Valrilor.funnyfaceeditor.R;

public class FontAdapter extends RecyclerView.Adapter< FontAdapter.FontViewHolder >
        implements View.OnClickListener
{
    public interface OnFontClickListener {
        /**
         * The text argument is the font asset path stored in the item's tag.
         */
        void onFontClick(View view, String text);
    }

    public static class FontViewHolder extends RecyclerView.ViewHolder{
        public TextView label;
        public FontViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.text);
        }
    }

    private OnFontClickListener listener = null;
    private String[] fonts;
    private Context context;

    public FontAdapter(String[] fonts, Context context) {
        this.fonts = fonts;
        this.context = context;
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFontViewHolder(parent, viewType);
    }

    public FontViewHolder createFontViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_font, parent, false);

        FontViewHolder holder = new FontViewHolder(view);
        view.setOnClickListener(this);
        return holder;
    }

    public void setOnFontClickListener(OnFontClickListener listener){
        this.listener=listener;
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        bindFont(holder, position);
    }

    public void bindFont(FontViewHolder holder, int position){
        // A new Typeface is loaded from assets on every bind; the label's text is not set here,
        // only its typeface.
        holder.label.setTypeface(Typeface.createFromAsset(context.getAssets(), fonts[position]));
        // Tagging on every bind keeps recycled views reporting the path they now show.
        holder.itemView.setTag(fonts[position]);
    }

    @Override
    public int getItemCount() {
        return fonts.length;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored.
        if(listener!=null){
            listener.onFontClick(v, (String) v.getTag());
        }
    }
}
