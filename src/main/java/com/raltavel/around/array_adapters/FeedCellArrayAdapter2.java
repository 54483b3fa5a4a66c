/*
 * Binds each feed post to a recycled row and forwards every tap to the Feed activity hosting the
 * list, so that activity must be this adapter's context. Pictures go through show, which tags the
 * view with its key, then reuses a bitmap from the images map or starts a DownloadImageTask. On
 * the UI thread, the task stores what it fetched in the map and sets it only if the view's tag
 * still matches. A key whose download failed keeps its null entry and shows the placeholder from
 * then on.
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

import com.raltavel.around.Feed;
import com.raltavel.around.Utils;
import com.raltavel.models.NewsFeedCell;
import com.thebanterapp.banter.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * The news feed's rows (cell_news_feed): who posted, when, the place (a tap shows it on the map),
 * the post's text, its photo, the likes (a tap lists the likers) and comments counts, Like/Unlike
 * and Comment. The taps go to the Feed that shows the list.
 */
public class FeedCellArrayAdapter2 extends ArrayAdapter<NewsFeedCell> {
    private static final String TAG = "FeedCellArrayAdapter2";

    private int layoutResourceId;
    /** Avatars (by e-mail) and photos (by url) once downloaded; null while a download runs. */
    private final Map<String, Bitmap> images = new HashMap<String, Bitmap>();

    public FeedCellArrayAdapter2(Context context, int resource, ArrayList<NewsFeedCell> input) {
        super(context, resource, input);
        layoutResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NewsFeedCell cell = getItem(position);
        // The cast fails unless the adapter was built with a Feed as its context; the listeners
        // below call back into it.
        final Feed feed = (Feed) getContext();
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }

        // Falls back from the full name to the nickname, then to the user's e-mail: first "Ann"
        // and last "" trim to "Ann", while two empty parts give "" and move on.
        String name = (cell.first_name + " " + cell.last_name).trim();
        ((TextView) row.findViewById(R.id.textUserName)).setText(!name.equals("") ? name
                : !cell.nickname.equals("") ? cell.nickname : cell.user);
        ((TextView) row.findViewById(R.id.textDateTime)).setText(Utils.getClockMessage(cell.timestamp));

        TextView textPlace = (TextView) row.findViewById(R.id.textPlace);
        // A named scene wins over the area; with neither, the place line is empty but still
        // tappable.
        if (!cell.scenename.equals("")) {
            textPlace.setText(feed.getString(R.string.atPlace, cell.scenename));
        } else {
            // A text post's area (area_description) is kept as its country
            textPlace.setText(cell.country.equals("") ? "" : feed.getString(R.string.inArea, cell.country));
        }
        textPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feed.placeClicked(cell);
            }
        });

        StringBuilder text = new StringBuilder();
        // Joins the non-empty parts with newlines, none leading: title "", message "Hi", occupancy
        // "Busy" gives "Hi\nBusy".
        for (String s : new String[] {cell.title, cell.message, cell.occupancy_info}) {
            if (!s.equals("")) {
                text.append(text.length() > 0 ? "\n" : "").append(s);
            }
        }
        ((TextView) row.findViewById(R.id.textMessage)).setText(text.toString());

        ImageView imagePicture = (ImageView) row.findViewById(R.id.imagePicture);
        // With no url the photo is hidden, but show still runs so the reset tag stops a pending
        // download for the row's previous post from filling it.
        imagePicture.setVisibility(cell.picture_url.equals("") ? View.GONE : View.VISIBLE);
        show(imagePicture, cell.picture_url, android.R.color.darker_gray, images);
        show((ImageView) row.findViewById(R.id.imageUserPhoto), cell.user, R.drawable.userimage, images);

        int likes = count(cell.likesCount);
        int comments = count(cell.commentsCount);
        TextView textLikes = (TextView) row.findViewById(R.id.textLikes);
        // Exactly one gets the singular string; every other count, 0 included, goes into the
        // plural one.
        textLikes.setText(likes == 1 ? feed.getString(R.string.oneLike) : feed.getString(R.string.likes, Integer.toString(likes)));
        textLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feed.likersClicked(cell);
            }
        });
        TextView textComments = (TextView) row.findViewById(R.id.textComments);
        textComments.setText(comments == 1 ? feed.getString(R.string.oneComment)
                : feed.getString(R.string.comments, Integer.toString(comments)));
        textComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counts line passes "low" and the Comment button below passes "high" to the
                // same Feed method.
                feed.commentsClicked(cell, "low");
            }
        });
        TextView textLike = (TextView) row.findViewById(R.id.textLike);
        textLike.setText(cell.liked ? R.string.unlike : R.string.like);
        textLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feed.likeClicked(cell);
            }
        });
        row.findViewById(R.id.textComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feed.commentsClicked(cell, "high");
            }
        });
        return row;
    }

    /**
     * Parses a count sent as text; null, empty or non-numeric text such as "12a" yields 0 instead
     * of throwing.
     */
    public static int count(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Shows the image of key (an e-mail's avatar or a photo's url) kept in images, downloading it
     * the first time.
     */
    public static void show(ImageView imageView, String key, int placeholder, Map<String, Bitmap> images) {
        // Tagging first makes a download still running for the view's previous key skip it on
        // arrival.
        imageView.setTag(key);
        Bitmap b = images.get(key);
        if (b != null) {
            imageView.setImageBitmap(b);
            return;
        }
        imageView.setImageResource(placeholder);
        // A key already downloading has a null entry, so a second row showing it waits instead of
        // starting another download; an empty key never downloads.
        if (!key.equals("") && !images.containsKey(key)) {
            images.put(key, null);
            new DownloadImageTask(imageView, key, images).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Downloads an avatar (key an e-mail: get_profile_pic) or a photo (key its url) into the map
     * of images, and shows it if the view still shows that key.
     */
    public static class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
        ImageView imageView;
        String key;
        Map<String, Bitmap> images;

        public DownloadImageTask(ImageView imageView, String key, Map<String, Bitmap> images) {
            this.imageView = imageView;
            this.key = key;
            this.images = images;
        }

        @Override
        protected Bitmap doInBackground(Void... nothing) {
            try {
                // A key containing @ is taken as an e-mail and sent as {"username": key}; the
                // reply body is buffered whole before decoding.
                if (key.contains("@")) {
                    HttpPost httppost = new HttpPost("https://prod.app.example/data_models/get_profile_pic/");
                    StringEntity se = new StringEntity(new JSONObject().put("username", key).toString(), "UTF-8");
                    se.setContentType(new BasicHeader("Content-Type", "application/json"));
                    httppost.setEntity(se);
                    HttpResponse response = new DefaultHttpClient().execute(httppost);
                    return BitmapFactory.decodeStream(new BufferedHttpEntity(response.getEntity()).getContent());
                }
                // Any other key is opened as a url; the stream is closed even when decoding
                // throws.
                InputStream is = new URL(key).openStream();
                try {
                    return BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                // Every failure, network or JSON, ends here and yields null, which onPostExecute
                // ignores.
                Log.d(TAG, "No image for " + key + ": " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                // Runs on the UI thread like show, so the map is not touched from the download
                // thread; the bitmap is cached even when the view moved on, for the next getView.
                images.put(key, result);
                if (key.equals(imageView.getTag())) {
                    imageView.setImageBitmap(result);
                }
            }
        }
    }
}
