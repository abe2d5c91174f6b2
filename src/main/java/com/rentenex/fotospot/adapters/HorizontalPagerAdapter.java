package com.rentenex.fotospot.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.rentenex.fotospot.fragments.ImageFragment;
import com.rentenex.fotospot.fragments.ImageProfileFragment;

import java.util.List;

import org.jinstagram.entity.common.User;
import org.jinstagram.entity.users.feed.MediaFeedData;

/**
 * The pages of one horizontal row. Page 1 is always the profile, since every "back-to-profile"
 * receiver scrolls to page 1. Every image page gets the row's identifier as its parent id. The
 * list is read live, so items appended to it show after notifyDataSetChanged.
 */
public class HorizontalPagerAdapter extends FragmentStatePagerAdapter {

    public static final int TYPE_FEED = 0;
    public static final int TYPE_TAG = 2;
    public static final int TYPE_SEARCH_USER = 3;

    private int type;
    private MediaFeedData item;
    private User user;
    private List<MediaFeedData> list;
    private int identifier;

    /**
     * TYPE_FEED and TYPE_TAG: page 0 is the item, page 1 its author's profile and the loaded
     * list follows. The profile listens for the item's created time, the action the row
     * broadcasts when its media have loaded.
     */
    public HorizontalPagerAdapter(FragmentManager fm, int type, MediaFeedData item,
                                  List<MediaFeedData> list, int verticalPosition, int identifier) {
        super(fm);
        this.type = type;
        this.item = item;
        this.list = list;
        this.identifier = identifier;
    }

    /**
     * TYPE_SEARCH_USER: page 0 is the first item, page 1 the user's profile and the other
     * items follow. The profile listens for the user id, the action the row broadcasts.
     */
    public HorizontalPagerAdapter(FragmentManager fm, int type, User user,
                                  List<MediaFeedData> list, int identifier) {
        super(fm);
        this.type = type;
        this.user = user;
        this.list = list;
        this.identifier = identifier;
    }

    /**
     * Type 1 (own profile): like TYPE_SEARCH_USER, with the items' user as the profile, which
     * has no follow button.
     */
    public HorizontalPagerAdapter(FragmentManager fm, int type, List<MediaFeedData> list, int identifier) {
        super(fm);
        this.type = type;
        this.list = list;
        this.identifier = identifier;
    }

    @Override
    public Fragment getItem(int position) {
        if (type == TYPE_FEED || type == TYPE_TAG) {
            if (position == 0)
                return ImageFragment.newInstance(item, identifier);
            if (position == 1)
                return ImageProfileFragment.newInstance(item.getUser(), ImageProfileFragment.TYPE_OTHER,
                        item.getCreatedTime());
            return ImageFragment.newInstance(list.get(position - 2), identifier);
        }
        if (position == 1) {
            if (type == TYPE_SEARCH_USER)
                return ImageProfileFragment.newInstance(user, ImageProfileFragment.TYPE_OTHER, user.getId());
            return ImageProfileFragment.newInstance(list.get(0).getUser(), ImageProfileFragment.TYPE_USER_PROFILE,
                    String.valueOf(identifier));
        }
        // Page 0 is the first item, and page n past the profile is item n - 1.
        return ImageFragment.newInstance(list.get(position == 0 ? 0 : position - 1), identifier);
    }

    @Override
    public int getCount() {
        if (type == TYPE_FEED || type == TYPE_TAG)
            return 2 + list.size();
        // No pages until the first item has arrived.
        return list.isEmpty() ? 0 : list.size() + 1;
    }
}
