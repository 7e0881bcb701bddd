/*
 * Callback that EulaDialog invokes after the user presses OK and the acceptance has been stored.
 */
package com.garretra.middletier.ui;

public interface EulaAcceptListener {
    void accept();
}
