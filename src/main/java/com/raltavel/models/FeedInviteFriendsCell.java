/*
 * Plain holder for one invite-friends row: photo and check image views, a profile string and
 * friend text.
 */
package com.raltavel.models;

import android.widget.ImageView;

public class FeedInviteFriendsCell {

    public ImageView imageUserPhoto;
    public String facebookProfile;
    public String txtFriend;
    public ImageView imageCheck;

    public FeedInviteFriendsCell()
    {
        super();
    }
}
