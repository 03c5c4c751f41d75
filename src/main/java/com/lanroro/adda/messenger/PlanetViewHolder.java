/*
 * Wraps a RecyclerView item view; its onClick does nothing, and it registers itself on no view.
 */
package com.lanroro.adda.messenger;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PlanetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    @Override
    public void onClick(View view) {

    }


    protected PlanetViewHolder(View itemView) {
        super(itemView);
    }
}
