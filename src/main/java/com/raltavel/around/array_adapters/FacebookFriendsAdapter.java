/*
 * Shows each friend's name in the app's Gothic typeface, with a placeholder avatar until the real
 * picture is fetched on the thread pool. The ImageView's tag carries the profile id from getView
 * to the download task. The task uses it to build the picture address, then checks it again before
 * showing the result.
 */
package com.raltavel.around.array_adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.around.MyApp;
import com.raltavel.models.User;
import com.thebanterapp.banter.R;

import java.net.URL;
import java.util.ArrayList;

/**
 * The user's Facebook friends, in a grid: each tile shows the friend's Facebook picture and name.
 */
public class FacebookFriendsAdapter extends ArrayAdapter<User.Friend> {

    /**
     * The tile layout given to the constructor, inflated by getView for each new tile.
     */
    private final int layoutResourceId;

    public FacebookFriendsAdapter(Context context, int resource, ArrayList<User.Friend> input) {
        super(context, resource, input);
        layoutResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        User.Friend friend = getItem(position);
        TextView textFriendName = (TextView) row.findViewById(R.id.textFriendName);
        ImageView imageFriend = (ImageView) row.findViewById(R.id.imageFriend);
        textFriendName.setTypeface(MyApp.typefaceGothic);
        textFriendName.setText(friend.name);

        // The tag tells a recycled tile which friend's picture it is waiting for
        if (!friend.profile_id.equals(imageFriend.getTag())) {
            // A tile already tagged with this friend keeps its picture and starts no download;
            // otherwise the placeholder hides the previous friend's picture until this one
            // arrives.
            imageFriend.setTag(friend.profile_id);
            imageFriend.setImageResource(R.drawable.userimage);
            new DownloadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageFriend);
        }
        return row;
    }

    public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {
        ImageView imageView;
        String profileId;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            imageView = imageViews[0];
            // The tag was set in getView before the task started; keeping a copy lets
            // onPostExecute compare it with whatever the view holds by then.
            profileId = (String) imageView.getTag();
            try {
                URL url = new URL("https://graph.facebook.com/" + profileId + "/picture?type=large");
                return BitmapFactory.decodeStream(url.openConnection().getInputStream());
            } catch (Exception e) {
                Log.e("Exception", "Error:  " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed download returns null and leaves the placeholder; the tag check drops a
            // picture whose tile was recycled for another friend meanwhile.
            if (result != null && profileId.equals(imageView.getTag())) {
                imageView.setImageBitmap(result);
            }
        }
    }
}
