/*
 * Home screen that sets MainActivity.mainac to true and shows the activity's floating buttons and
 * two text views that the other screens hide. It also plays a looping video from the app's raw
 * resources. The same visibility block runs in onCreateView, onStart and onResume, so the controls
 * come back whenever this fragment starts or resumes, even when its view is not recreated. When
 * the video is prepared, the listener scales the view so the video covers it.
 */
package ru.evsanor.lilya.ui.home;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.evsanor.lilya.MainActivity;
import ru.evsanor.lilya.R;

public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    /**
     * A field rather than a local so the anonymous prepared listener can read the view's size.
     */
    VideoView videoPlayer;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.mainac = true;

        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);


        ExtendedFloatingActionButton fahlp = getActivity().findViewById(R.id.hlp);
        fahlp.setVisibility(View.VISIBLE);

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);

        FloatingActionButton fab2 = getActivity().findViewById(R.id.fab2);
        fab2.setVisibility(View.VISIBLE);

        FloatingActionButton fab3 = getActivity().findViewById(R.id.fab3);
        fab3.setVisibility(View.VISIBLE);

        TextView starttxt = getActivity().findViewById(R.id.textView2);
        starttxt.setVisibility(View.VISIBLE);
        TextView startingtxt = getActivity().findViewById(R.id.textView3);
        startingtxt.setVisibility(View.VISIBLE);

        videoPlayer = root.findViewById(R.id.videoPlayer);

        Uri vp = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.myvid);
        videoPlayer.setVideoURI(vp);
        // The video's size is known only once the player is prepared, which happens after this
        // method returns, so the scaling is done in this callback.
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                // Scale the view so the video fills it while keeping its aspect ratio.
                float vratio = mp.getVideoWidth() / (float) mp.getVideoHeight();
                float svratio = videoPlayer.getWidth() / (float) videoPlayer.getHeight();
                float sr = vratio / svratio;
                if (sr >= 1)
                    videoPlayer.setScaleX(sr);
                else
                    videoPlayer.setScaleY(1 / sr);
            }
        });
        // Called before preparation finishes; VideoView begins playing once the player is
        // prepared.
        videoPlayer.start();

        return root;
    }

    @Override
    public void onResume() {
        // Set again here because the other screens clear the flag, and this fragment can resume
        // without onCreateView running again.
        MainActivity.mainac = true;
        super.onResume();



        ExtendedFloatingActionButton fahlp = getActivity().findViewById(R.id.hlp);
        fahlp.setVisibility(View.VISIBLE);

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);

        FloatingActionButton fab2 = getActivity().findViewById(R.id.fab2);
        fab2.setVisibility(View.VISIBLE);

        FloatingActionButton fab3 = getActivity().findViewById(R.id.fab3);
        fab3.setVisibility(View.VISIBLE);

        TextView starttxt = getActivity().findViewById(R.id.textView2);
        starttxt.setVisibility(View.VISIBLE);
        TextView startingtxt = getActivity().findViewById(R.id.textView3);
        startingtxt.setVisibility(View.VISIBLE);
    }

    /**
     * Runs before onResume, so the controls are already visible when the fragment becomes visible;
     * onResume then sets them again.
     */
    @Override
    public void onStart() {
        super.onStart();


        ExtendedFloatingActionButton fahlp = getActivity().findViewById(R.id.hlp);
        fahlp.setVisibility(View.VISIBLE);

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);

        FloatingActionButton fab2 = getActivity().findViewById(R.id.fab2);
        fab2.setVisibility(View.VISIBLE);

        FloatingActionButton fab3 = getActivity().findViewById(R.id.fab3);
        fab3.setVisibility(View.VISIBLE);

        TextView starttxt = getActivity().findViewById(R.id.textView2);
        starttxt.setVisibility(View.VISIBLE);
        TextView startingtxt = getActivity().findViewById(R.id.textView3);
        startingtxt.setVisibility(View.VISIBLE);

    }
}
