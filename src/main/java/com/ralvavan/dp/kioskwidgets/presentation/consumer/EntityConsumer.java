package com.ralvavan.dp.kioskwidgets.presentation.consumer;

/**
 * A consumer of kiosk entities, notified at most once per event; its id tells consumers apart.
 */
public interface EntityConsumer {

    /**
     * @return an id that is the same for as long as the consumer lives and unique among consumers
     */
    String getUniqueConsumerID();
}
