/*
 * Supplies the six pages of a ViewPager and creates a new fragment each time the pager asks. Songs
 * is at position 0, followed by Albums, Artists, Genres, Playlists and Folders at positions 1 to
 * 5.
 */
package com.briverel.andmovie.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.briverel.andmovie.library.AlbumsFragment;
import com.briverel.andmovie.library.ArtistsFragment;
import com.briverel.andmovie.library.FoldersFragment;
import com.briverel.andmovie.library.GenresFragment;
import com.briverel.andmovie.library.PlaylistsFragment;
import com.briverel.andmovie.library.SongListFragment;

public class ScreenPagerAdapter extends FragmentPagerAdapter {

    public ScreenPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position outside 1 to 5, including 0, falls to the songs list.
        switch (position) {
            case 1:
                return new AlbumsFragment();
            case 2:
                return new ArtistsFragment();
            case 3:
                return new GenresFragment();
            case 4:
                return new PlaylistsFragment();
            case 5:
                return new FoldersFragment();
            default:
                return new SongListFragment();
        }
    }

    @Override
    public int getCount() {
        // Matches the switch above, which covers positions 0 to 5.
        return 6;
    }
}
