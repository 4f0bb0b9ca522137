/*
 * Holds one fixed string in LiveData. It is set once in the constructor, and getText exposes it
 * read-only as LiveData.
 */
package ru.evsanor.lilya.ui.settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SettingsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SettingsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is spiski fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
