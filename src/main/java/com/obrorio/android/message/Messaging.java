package com.obrorio.android.message;

import com.obrorio.android.events.MessageListener;

public final class Messaging {
    /**
     * Delivers messages of a type to the listeners subscribed to it. The library's caller hands in
     * the implementation.
     */
    public interface MessageBus {
        void subscribe(String messageType, MessageListener listener);
    }
}
