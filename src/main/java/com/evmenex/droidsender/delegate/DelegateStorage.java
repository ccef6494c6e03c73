package com.evmenex.droidsender.delegate;

/**
 * Delegate of the local storage browser; the process keeps one (SenderApplication.getStorageServ).
 */
public class DelegateStorage {
    public DelegateStorage() {
    }
}
