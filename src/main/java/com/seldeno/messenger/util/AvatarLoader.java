/*
 * Picks an avatar source for an account, a profile or a bare name and hands it to a
 * SessionManager, which draws it into an ImageView at the view's layout size. A stored profile
 * image name is loaded with kind "p". Otherwise two uppercase initials from initialsOf are loaded
 * with kind "X-ia", or a bundled silhouette bitmap is set directly. Every entry point returns
 * without touching the view when no session is found.
 */
package com.seldeno.messenger.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCProfile;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

public class AvatarLoader {
    /**
     * Trims before taking the first character, so leading spaces are skipped. Blank or empty text
     * yields "", so a missing name adds nothing to the initials.
     */
    private static String firstLetter(String text) {
        String s = text.trim();
        if (s.length() > 0) {
            return s.substring(0, 1);
        } else {
            return "";
        }
    }

    public static void loadAccountAvatar(Context ctx, ImageView iv, HCAccount account)
    {
        // Looks up the session that owns this account rather than the current session, so an
        // account's avatar loads through its own session.
        SessionManager ds = SessionManager.get(account.get_id());
        if ( ds == null ) {
            return;
        }
        String image = account.getProfileImageName();
        if ( !TextUtils.isEmpty(image) )
        {
            ds.loadImageInto(ctx, "p", image, iv, iv.getLayoutParams().width, iv.getLayoutParams().height, null);
        }
        else
        {
            iv.setImageBitmap(ds.loadBitmap(ctx, R.drawable.ic_user_silhouette_48));
        }
    }

    public static void loadProfileAvatar(Context ctx, ImageView iv, HCProfile profile)
    {
        loadProfileAvatarWithCallback(ctx, iv, profile, null);
    }
    public static void loadProfileAvatarWithCallback(Context ctx, ImageView iv, HCProfile profile, ImageLoader.ImageLoadCallback callback)
    {
        SessionManager ds = SessionManager.getCurrent();
        if ( ds == null ) {
            return;
        }
        String image = null;
        String kind;
        int fallback = R.drawable.ic_user_silhouette_48;
        // External profiles skip the image and initials lookup. Their image stays null, so the
        // null check below sets the external silhouette instead of the default one.
        if ( !profile.isExternal() )
        {
            if (profile.hasProfileImage())
            {
                image = profile.getProfileImageName();
                kind = "p";
            }
            else if (profile.isActiveUser())
            {
                image = initialsOf(profile.getFirstName(), profile.getLastName());
                kind = "X-ia";
            }
            else
            {
                iv.setImageBitmap(ds.loadBitmap(ctx, fallback));
                return;
            }
        } else {
            kind = "p";
            fallback = R.drawable.ic_external_user_silhouette_48;
        }

        if ( image == null ) {
            iv.setImageBitmap(ds.loadBitmap(ctx, fallback));
            return;
        }

        // The callback is passed through only on this image path; the early fallback returns above
        // never invoke it.
        ds.loadImageInto(ctx, kind, image, iv, iv.getLayoutParams().width, iv.getLayoutParams().height, callback);
    }

    public static void loadNameAvatar(Context ctx, ImageView iv, String firstName, String lastName, String profile)
    {
        SessionManager ds = SessionManager.getCurrent();
        if ( ds == null ) {
            return;
        }

        String image;
        String kind;

        // A non-empty profile string is used as an image name; otherwise initials are drawn, even
        // when both names are empty.
        if (!TextUtils.isEmpty(profile))
        {
            image = profile;
            kind = "p";
        }
        else
        {
            image = initialsOf(firstName, lastName);
            kind = "X-ia";
        }

        ds.bindImage(ctx, kind, image, iv, iv.getLayoutParams().width, iv.getLayoutParams().height);
    }

    /**
     * Joins both first letters and uppercases them. For example, " ada " and "lovelace" give "AL",
     * while "" and "smith" give "S".
     */
    private static String initialsOf(String firstname, String lastname) {
        return (firstLetter(firstname) + firstLetter(lastname)).toUpperCase();
    }
}
