/*
 * Shows a bundled HTML page from the app's assets in a WebView. It also hides the activity's
 * floating buttons and two activity-level text views that HomeFragment makes visible, and it
 * clears the shared MainActivity.mainac flag. The view model is fetched, but its text is never
 * read here.
 */
package ru.evsanor.lilya.ui.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.evsanor.lilya.MainActivity;
import ru.evsanor.lilya.R;

public class GalleryFragment extends Fragment {

    private GalleryViewModel galleryViewModel;
    public WebView browser;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // HomeFragment sets this flag to true, so it stays true only while the home screen was the
        // last one built.
        MainActivity.mainac = false;


        galleryViewModel =
                ViewModelProviders.of(this).get(GalleryViewModel.class);
        View root = inflater.inflate(R.layout.fragment_gallery, container, false);

        browser=root.findViewById(R.id.web_view);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to an external browser.
        browser.setWebViewClient(new WebViewClient());
        browser.loadUrl("file:///android_asset/help.html");


        // These views live in the activity's layout, not in root, so they are found through
        // getActivity(); the fragment must be attached and each id must exist there. INVISIBLE
        // keeps their layout space, unlike GONE.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.INVISIBLE);

        FloatingActionButton fab2 = getActivity().findViewById(R.id.fab2);
        fab2.setVisibility(View.INVISIBLE);

        FloatingActionButton fab3 = getActivity().findViewById(R.id.fab3);
        fab3.setVisibility(View.INVISIBLE);

        ExtendedFloatingActionButton fahlp = getActivity().findViewById(R.id.hlp);
        fahlp.setVisibility(View.INVISIBLE);

        TextView starttxt = getActivity().findViewById(R.id.textView2);
        starttxt.setVisibility(View.INVISIBLE);
        TextView startingtxt = getActivity().findViewById(R.id.textView3);
        startingtxt.setVisibility(View.INVISIBLE);

        return root;
    }
}
