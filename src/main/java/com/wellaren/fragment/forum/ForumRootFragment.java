package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.learn.germanrus.R;

import java.util.List;

/**
 * Holds one screen of MainActivity. The forum and topic screens opened from it go into the frames
 * above it, on this fragment's back stack, so Back returns to what was there.
 */
public class ForumRootFragment extends Fragment {
    public Fragment screen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (screen != null && fragmentManager.findFragmentById(R.id.forum_main_frame) == null) {
            fragmentManager.beginTransaction().add(R.id.forum_main_frame, screen).commit();
        }
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Only the screen on top shows and offers its menus; the ones it covers wait for
                // Back.
                List<Fragment> fragments = fragmentManager.getFragments();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                for (Fragment fragment : fragments) {
                    if (fragment == fragments.get(fragments.size() - 1)) {
                        transaction.show(fragment);
                    } else {
                        transaction.hide(fragment);
                    }
                }
                transaction.commitAllowingStateLoss();
            }
        });
    }
}
