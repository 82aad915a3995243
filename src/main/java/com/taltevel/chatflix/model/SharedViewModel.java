/*
 * Lets screens that share one ViewModel pass string commands. Observers of getCommandLiveData
 * receive each value, and a new observer also gets the last value sent.
 */
package com.taltevel.chatflix.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SharedViewModel extends ViewModel {

    private MutableLiveData<String> commandLiveData = new MutableLiveData<>();

    public void sendCommand(String command) {
        // setValue must be called on the main thread, so sendCommand must not be called from a
        // background thread.
        commandLiveData.setValue(command);
    }

    public LiveData<String> getCommandLiveData() {
        return commandLiveData;
    }
}
