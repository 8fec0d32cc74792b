/*
 * Feeds a RecyclerView from a mixed list of Collection objects and AdView banners, with ad slots
 * at fixed positions. getItemViewType picks the holder kind for a slot from its position and the
 * screen width, and onCreateViewHolder inflates the matching layout. onBindViewHolder then fills
 * the holder: a Collection row shows its name and a Glide-loaded thumbnail, and an ad slot moves
 * the list's AdView into its card. Tapping a collection row opens WallpapersActivity with that
 * collection's name.
 */
package com.pritavan.carswallpapers.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.gms.ads.AdView;
import com.pritavan.carswallpapers.R;
import com.pritavan.carswallpapers.activities.WallpapersActivity;
import com.pritavan.carswallpapers.models.Collection;

import java.util.List;

public class CollectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder inflates any value other
     * than ITEM_COLLECTION as an ad card.
     */
    private static final int ITEM_COLLECTION = 0;
    public static final int ITEM_AD = 1;
    //List to store all Collections
    private List<Object> collectionList;
    //Context
    private Context mCtx;

    //Constructor of this class
    public CollectionsAdapter(Context mCtx, List<Object> collectionList) {
        this.mCtx = mCtx;
        this.collectionList = collectionList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false leaves RecyclerView to attach the view itself.
        if (viewType != ITEM_COLLECTION) {
            LayoutInflater inflater = LayoutInflater.from(mCtx);
            View view = inflater.inflate(R.layout.cardview_ad_collections, parent, false);
            return new BannerAdViewHolder(view);
        }

        //Inflating recycler view item
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.recyclerview_collections, parent, false);
        return new CollectionViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Any failure while binding is caught and leaves the row as it was, for example a holder
        // whose kind disagrees with the list item at this position.
        try {
            if (getItemViewType(position) == ITEM_COLLECTION) {
                CollectionViewHolder viewHolder = (CollectionViewHolder) holder;
                // The spinner is shown again on each bind because a recycled holder may still have
                // it hidden from an earlier load.
                viewHolder.progress.setVisibility(View.VISIBLE);
                // The label is the name with its first four characters dropped, so "abcdName"
                // shows "Name". A name shorter than four characters throws, and the catch then
                // skips the image load for this row.
                if (collectionList.get(position) instanceof Collection) {
                    //getting the collection of the specified position
                    Collection collection = (Collection) collectionList.get(position);

                    //Showing data on the views
                    viewHolder.textView.setText(collection.name.substring(4));

                    // Both listener callbacks reveal the name and hide the spinner, so the row
                    // ends the same way whether or not the thumbnail loads. Returning false leaves
                    // Glide to put the result or its error drawable into the image view.
                    DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
                    Glide.with(mCtx)
                            .load(collection.thumb)
                            .transition(DrawableTransitionOptions.withCrossFade(factory))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    viewHolder.textView.setVisibility(View.VISIBLE);
                                    viewHolder.progress.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    viewHolder.textView.setVisibility(View.VISIBLE);
                                    viewHolder.progress.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(viewHolder.imageView);
                }
            }
            // This check looks at the list item, not the view type, so the cast holds only when
            // getItemViewType gave an ad holder to the same position that holds an AdView.
            if (collectionList.get(position) instanceof AdView) {
                BannerAdViewHolder banner = (BannerAdViewHolder) holder;
                AdView adView = (AdView) collectionList.get(position);
                ViewGroup adCardView = (ViewGroup) banner.itemView;
                // The card is emptied first so a recycled holder never shows two ad views at once.
                if (adCardView.getChildCount() > 0)
                    adCardView.removeAllViews();
                // A View can have only one parent, so an AdView last shown in another card must be
                // detached first, or addView throws IllegalStateException.
                if (adView.getParent() != null)
                    ((ViewGroup) adView.getParent()).removeView(adView);
                adCardView.addView(adView);
            }
        }catch (Exception ignored){}
    }

    @Override
    public int getItemViewType(int position) {
        int screenWidthInPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        //an ad after every 8 collections, or every 16 on very wide screens
        int adInterval = (1 * 8) + 1;
        // With an interval of 9, positions 8, 17, 26 and so on are ads. Above 3240 px the interval
        // is 17, which gives positions 16, 33 and so on.
        if (screenWidthInPixels > 3240) {
            adInterval = (2 * 8) + 1;
        }
        if ((position + 1) % adInterval == 0) {
            return ITEM_AD;
        } else {
            return ITEM_COLLECTION;
        }
    }


    @Override
    public int getItemCount() {
        return collectionList.size();
    }

    //Class extending ViewHolder
    class CollectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textView;
        ImageView imageView;
        ProgressBar progress;

        //Initializing views
        public CollectionViewHolder(View itemView) {
            super(itemView);
            progress = itemView.findViewById(R.id.progress_bar);
            progress.setVisibility(View.VISIBLE);
            textView = itemView.findViewById(R.id.text_view_collection_name);
            imageView = itemView.findViewById(R.id.image_view);
            // The thumbnail size is set once per holder from the display width. Up to 3240 px it
            // takes the full width at half that height, so 1080 px gives 1080 by 540. Above 3240
            // px it takes half the width, so 3840 px gives 1920 by 960. The cast below needs the
            // image view's parent to be a RelativeLayout.
            int screenWidthInPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            if (screenWidthInPixels > 4320) {
                //do something for large screens
                params.width = screenWidthInPixels / 2;
                params.height = screenWidthInPixels / 4;
            } else if (screenWidthInPixels > 3240) {
                //do something for 3k screens
                params.width = screenWidthInPixels / 2;
                params.height = screenWidthInPixels / 4;
            } else if (screenWidthInPixels > 2160) {
                //do something for 2k screens
                params.width = screenWidthInPixels;
                params.height = screenWidthInPixels / 2;
            } else if (screenWidthInPixels > 1080) {
                //do something for 1080p screens
                params.width = screenWidthInPixels;
                params.height = screenWidthInPixels / 2;
            } else {
                params.width = screenWidthInPixels;
                params.height = screenWidthInPixels / 2;
            }
            imageView.setLayoutParams(params);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                // The position is NO_POSITION while the adapter is updating. Such taps do nothing,
                // and so do taps on items that are not a Collection.
                int position = getBindingAdapterPosition();

                if (position != RecyclerView.NO_POSITION && collectionList.get(position) instanceof Collection) {
                    Collection collection = (Collection) collectionList.get(position);

                    Intent intent = new Intent(mCtx, WallpapersActivity.class);
                    // The extra carries the full name, not the shortened label shown in the row.
                    intent.putExtra("collection", collection.name);
                    mCtx.startActivity(intent);
                }
            }catch (Exception ignored){}

        }
    }

    /**
     * This holder has no views of its own; onBindViewHolder fills its root ViewGroup with the
     * list's AdView.
     */
    class BannerAdViewHolder extends RecyclerView.ViewHolder {

        public BannerAdViewHolder(View itemView) {
            super(itemView);
        }
    }
}
