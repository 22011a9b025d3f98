/*
 * Shows a list of mVideos in a RecyclerView, each row with a thumbnail, duration and title. Row
 * clicks always go to the onmyClick listener with the row position, while long clicks go to the
 * optional onmyLongClick listener. The thumb is given to Glide as stored, with no scheme added.
 */
package com.belbera.vkvideosdownloader.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belbera.vkvideosdownloader.R;
import com.belbera.vkvideosdownloader.models.mVideos;

import java.util.ArrayList;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.myholder> {
    public Context mContext;
    public ArrayList<mVideos> Videos;
    public onmyClick listener;
    /**
     * Null unless the four-argument constructor is used; onLongClick checks for it.
     */
    public onmyLongClick mlistener = null;
    /**
     * Leaves mlistener null, so long clicks go unhandled.
     */
    public VideosAdapter( Context mContext, ArrayList<mVideos> list, onmyClick listener) {
        this.mContext = mContext;
        this.Videos = list;
        this.listener = listener;
    }

    public VideosAdapter( Context mContext, ArrayList<mVideos> list, onmyClick listener, onmyLongClick mlisten) {
        this.mContext = mContext;
        this.Videos = list;
        this.listener = listener;
        this.mlistener = mlisten;
    }
    @NonNull
    @Override
    public myholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.infos_videos,parent,false);
        final myholder holder = new myholder(view);
        // Position is read from the holder at click time, so one listener per holder serves
        // whatever row it is bound to.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v,holder.getPosition());
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when there is no long-click listener leaves the event
                // unconsumed; true tells the view it was handled.
                if(mlistener != null){
                    mlistener.onItemLongClick(v,holder.getPosition());
                }else{
                    return false;
                }
                return true;
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final myholder holder, int position) {
        mVideos vid = Videos.get(position);

        // thumb is passed to Glide exactly as stored in the model.
        Glide.with(mContext).load(vid.getThumb()).into(holder.ImgViewThumb);
        holder.TxtViewDuration.setText(vid.getDurationTime());
        holder.TxtTitle.setText(vid.getTitle());

    }

    @Override
    public int getItemCount() {
        return Videos.size();
    }

    public class myholder extends RecyclerView.ViewHolder{
        TextView TxtViewDuration,TxtTitle;
        ImageView ImgViewThumb;
        public myholder(@NonNull View itemView) {
            super(itemView);
            TxtTitle= itemView.findViewById(R.id.vidtitle);
            TxtViewDuration = itemView.findViewById(R.id.my_dura);
            ImgViewThumb = itemView.findViewById(R.id.myimg);
        }
    }
    public interface onmyClick{
        public void onItemClick(View v, int pos);
    }
    public interface onmyLongClick{
        public void onItemLongClick(View v, int pos);
    }
}
