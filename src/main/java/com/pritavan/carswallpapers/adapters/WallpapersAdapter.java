/*
 * Shows a grid of Wallpaper thumbnails and, on a tap, opens WallpaperActivity for that item,
 * showing an interstitial ad first when one is loaded. The ad is kept in Global.mInterstitialAd,
 * which adapter instances share, and in this adapter's own mInterstitialAd. loadInterstitialAd
 * fills both and, on failure, tries up to three ad units in turn. When an ad is dismissed or fails
 * to show, both references are cleared, a new load starts, and the navigation is posted to a
 * main-thread handler. Pending posts on that handler are dropped when the adapter leaves its
 * RecyclerView.
 */
package com.pritavan.carswallpapers.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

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
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.pritavan.carswallpapers.R;
import com.pritavan.carswallpapers.activities.Global;
import com.pritavan.carswallpapers.activities.PersonalizedAds;
import com.pritavan.carswallpapers.activities.WallpaperActivity;
import com.pritavan.carswallpapers.models.Wallpaper;

import java.util.List;

public class WallpapersAdapter extends RecyclerView.Adapter<WallpapersAdapter.WallpaperViewHolder> {

    //List to store all Wallpapers
    private List<Object> wallpaperList;
    //Context
    private Context mCtx;
    /**
     * Null until a load succeeds, and null again after an ad has been shown or has failed to show;
     * onClick shows an ad only while this is non-null.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Ad unit IDs in fallback order; the failure callback compares its unit with these by value to
     * pick the next one.
     */
    private String adUnit1 = "ca-app-pub-XXXXXXXXXXXXXXXX/1111111111";
    private String adUnit2 = "ca-app-pub-XXXXXXXXXXXXXXXX/2222222222";
    private String adUnit3 = "ca-app-pub-XXXXXXXXXXXXXXXX/3333333333";
    /**
     * Bound to the main looper so posted navigations run on the UI thread;
     * onDetachedFromRecyclerView clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    //Constructor of this class
    public WallpapersAdapter(Context mCtx, List<Object> wallpaperList) {
        this.mCtx = mCtx;
        this.wallpaperList = wallpaperList;
        try {
            // An ad already loaded into the shared field by an earlier adapter is reused instead
            // of requesting another one.
            if (Global.mInterstitialAd == null) {
                loadInterstitialAd(adUnit1);
            } else {
                mInterstitialAd = Global.mInterstitialAd;
            }
        }catch (Exception ignored){}
    }

    /**
     * Requests an interstitial for adUnit asynchronously; the result arrives only through the
     * callback.
     */
    public void loadInterstitialAd(String adUnit){
        AdRequest adRequest;
        // When ads are not personalized, the request carries the "npa" extra for the AdMob
        // adapter.
        if (PersonalizedAds.isPersonalized) {
            adRequest = new AdRequest.Builder()
                    .build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        InterstitialAd.load(mCtx, adUnit, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        try {
                            // Stored in both places so the next adapter created can pick it up
                            // through Global.
                            Global.mInterstitialAd = interstitialAd;
                            mInterstitialAd = interstitialAd;
                        }catch (Exception ignored){}
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        try {
                            Global.mInterstitialAd = null;
                            mInterstitialAd = null;
                            // A failure on unit 1 tries unit 2, and a failure on unit 2 tries unit
                            // 3. A failure on unit 3 stops the chain and leaves both references
                            // null until the next call, such as one made from a tap.
                            if (adUnit.equals(adUnit1)) {
                                loadInterstitialAd(adUnit2);
                            } else if (adUnit.equals(adUnit2)) {
                                loadInterstitialAd(adUnit3);
                            }
                        }catch (Exception ignored){}
                    }
                });
    }

    @NonNull
    @Override
    public WallpaperViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //Inflating recycler view item
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.recyclerview_wallpapers, parent, false);
        return new WallpaperViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WallpaperViewHolder holder, int position) {
        //getting the wallpaper of the specified position
        holder.progress.setVisibility(View.VISIBLE);
        // Every item must be a Wallpaper; this cast is outside any try, so any other type in the
        // list throws out of bind.
        Wallpaper wallpaper = (Wallpaper) wallpaperList.get(position);

        //Showing data on the views
        DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        // Both callbacks hide the spinner so it never stays visible after the request ends.
        // Returning false still lets Glide set the drawable or its error image.
        Glide.with(mCtx)
                .load(wallpaper.urlmini)
                .transition(DrawableTransitionOptions.withCrossFade(factory))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        holder.progress.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.progress.setVisibility(View.GONE);
                        return false;
                    }
                }).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return wallpaperList.size();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Drops any goToWall still queued after an ad closed, so it will not run once the adapter
        // is detached.
        handler.removeCallbacksAndMessages(null);
    }

    //Class extending ViewHolder
    class WallpaperViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageView;
        ProgressBar progress;

        //Initializing views
        public WallpaperViewHolder(View itemView) {
            super(itemView);
            progress = itemView.findViewById(R.id.progress_bar);
            progress.setVisibility(View.VISIBLE);
            imageView = itemView.findViewById(R.id.image_view);
            int screenWidthInPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
            // The cast needs the image view to sit in a RelativeLayout. Each cell is twice as tall
            // as it is wide. Up to 1079 px a cell is half the width, so 720 px gives 360 by 720.
            // From 1080 to 3240 px it is a third, so 1080 px gives 360 by 720. Above 3240 px it is
            // a quarter, so 3840 px gives 960 by 1920.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            if (screenWidthInPixels > 4320) {
                //do something for large screens
                params.width = screenWidthInPixels / 4;
                params.height = screenWidthInPixels / 2;
            } else if (screenWidthInPixels > 3240) {
                //do something for 3k screens
                params.width = screenWidthInPixels / 4;
                params.height = screenWidthInPixels / 2;
            } else if (screenWidthInPixels > 2160) {
                //do something for 2k screens
                params.width = screenWidthInPixels / 3;
                params.height = (screenWidthInPixels / 3) * 2;
            } else if (screenWidthInPixels > 1079) {
                //do something for 1080p screens
                params.width = screenWidthInPixels / 3;
                params.height = (screenWidthInPixels / 3) * 2;
            } else {
                params.width = screenWidthInPixels / 2;
                params.height = screenWidthInPixels;
            }
            imageView.setLayoutParams(params);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // With an ad ready, navigation waits for the ad's callback. With none, a load
                // starts and the wallpaper opens at once.
                if (mInterstitialAd != null) {
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            try {
                                // The ad that was just used is discarded, and a fresh load begins
                                // from the first unit before the wallpaper opens.
                                Global.mInterstitialAd = null;
                                mInterstitialAd = null;
                                loadInterstitialAd(adUnit1);
                                // Posted rather than called directly, so it runs on the main
                                // thread after the callback returns; the item's position is read
                                // only when it runs.
                                handler.post(WallpaperViewHolder.this::goToWall);
                            }catch (Exception ignored){}
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            // Called when fullscreen content failed to show.
                            try {
                                Global.mInterstitialAd = null;
                                mInterstitialAd = null;
                                loadInterstitialAd(adUnit1);
                                handler.post(WallpaperViewHolder.this::goToWall);
                            }catch (Exception ignored){}
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                        }
                    });
                    // Requires mCtx to be an Activity; otherwise the cast throws, the catch drops
                    // the exception, and the tap does nothing.
                    mInterstitialAd.show((Activity) mCtx);
                } else {
                    loadInterstitialAd(adUnit1);
                    goToWall();
                }
            }catch (Exception ignored){}
        }

        public void goToWall(){
            try {
                // NO_POSITION (-1) makes get throw, and the catch then skips navigation. The
                // extras carry the id, the collection, and both the full and thumbnail URLs.
                int position = getBindingAdapterPosition();
                Wallpaper wallpaper = (Wallpaper) wallpaperList.get(position);
                Intent intent = new Intent(mCtx, WallpaperActivity.class);
                intent.putExtra("id", wallpaper.id);
                intent.putExtra("collection", wallpaper.collection);
                intent.putExtra("url", wallpaper.url);
                intent.putExtra("url_mini", wallpaper.urlmini);
                mCtx.startActivity(intent);
            }catch (Exception ignored){}
        }
    }

}
