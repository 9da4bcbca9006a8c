/*
 * Contract for a promo animation handler with start and stop calls.
 */
package com.taltavik.core;

public interface PromoAnimHandler {

    void start();

    void stop();

}
