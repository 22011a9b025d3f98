/*
 * Lists mVideos entries in a RecyclerView, where each entry is either a folder or a video file,
 * told apart by whether its thumb is empty. Each constructor stores only one listener and leaves
 * the other null, so clicks on folders go to OnFolderClicked, while clicks, long clicks and share
 * clicks on videos go to OnVideoClicked. Binding fills name and date for every row; for videos it
 * swaps the date for the duration, loads the thumbnail from a local path and reveals the share
 * button.
 */
package com.belbera.vkvideosdownloader.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belbera.vkvideosdownloader.R;
import com.belbera.vkvideosdownloader.models.mVideos;

import java.util.ArrayList;

public class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.vHolder> {
    Context mContext ;
    ArrayList<mVideos> Videos;
    OnFolderClicked listener;
    OnVideoClicked mlistener;
    /**
     * Folder constructor, suited to lists whose entries all have an empty thumb, since mlistener
     * stays null.
     */
    public FoldersAdapter(Context mContext , ArrayList<mVideos> list,OnFolderClicked listener) {
        this.mContext = mContext;
        this.Videos = list;
        this.listener = listener;
    }

    /**
     * Video constructor, suited to lists whose entries all have a thumb, since listener stays
     * null.
     */
    public FoldersAdapter(Context mContext , ArrayList<mVideos> list,OnVideoClicked listener) {
        this.mContext = mContext;
        this.Videos = list;
        this.mlistener = listener;
    }


    @NonNull
    @Override
    public vHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.videos_layout,parent,false);
        final vHolder holder = new vHolder(view);
        // The listener is attached once per holder and reads the holder's position at click time,
        // so it follows the view when it is rebound to another row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items without a thumbnail are folders
                if(Videos.get(holder.getPosition()).getThumb().isEmpty()){
                    listener.ondirClicked(v,holder.getPosition());
                }else{
                    mlistener.onVideoClicked(v,holder.getPosition());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long clicks on folders do nothing but still return true, consuming the event.
                if(!Videos.get(holder.getPosition()).getThumb().isEmpty()){
                    mlistener.onLongClicked(v,holder.getPosition());
                }
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull vHolder holder, int position) {
        mVideos vid = Videos.get(position);
        holder.mName.setText(vid.getTitle());
        holder.mDate.setText(vid.getDateCreated());
        if(vid.getThumb().length() > 0){
            holder.mDate.setText(vid.getDurationTime());
            Glide.with(mContext).load("file://"+vid.getThumb()).into(holder.thumb);
            holder.share_btn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return Videos.size();
    }

    public class vHolder extends RecyclerView.ViewHolder{
        TextView mName,mDate;
        ImageView thumb;
        Button share_btn;
        public vHolder(@NonNull View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.foldername);
            mDate = itemView.findViewById(R.id.folder_date);
            share_btn = itemView.findViewById(R.id.share_btn);
            thumb = itemView.findViewById(R.id.file_song);
            share_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's adapter position at click time and reaches mlistener,
                    // which fits video rows, the only rows that reveal this button.
                    mlistener.onShareClicked(v,getAdapterPosition());
                }
            });
        }
    }
    public interface OnFolderClicked{
        public void ondirClicked(View v, int pos);
    }
    public interface OnVideoClicked{
        public void onVideoClicked(View v,int pos);
        public void onShareClicked(View v,int pos);
        public void onLongClicked(View v,int pos);
    }
}
