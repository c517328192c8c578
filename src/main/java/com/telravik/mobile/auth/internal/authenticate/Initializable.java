/*
 * Something set up when its screen is created and cleared when the screen is destroyed.
 */
package com.telravik.mobile.auth.internal.authenticate;

public interface Initializable {
    void initialize();

    void clear();
}
