/*
 * Holds one LiveData string, set once to a fixed label on creation and exposed read-only through
 * getText.
 */
package ru.evsanor.lilya.ui.spiski;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SpiskiViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SpiskiViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is spiski fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
