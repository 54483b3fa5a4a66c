/*
 * Plain holder for one feed row: a photo view plus date, user name, post text and email strings.
 */
package com.raltavel.models;

import android.widget.ImageView;

public class FeedCell {

    public ImageView imageUserPhoto;
    public String textDateTime;
    public String textUserName;
    public String textUserPost;
    public String email;

    public FeedCell()
    {
        super();
    }
}
