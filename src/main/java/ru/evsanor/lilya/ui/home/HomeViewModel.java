/*
 * Keeps the home screen's text in a MutableLiveData, set once to a fixed string in the
 * constructor, and exposes it as LiveData for observers.
 */
package ru.evsanor.lilya.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public HomeViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
