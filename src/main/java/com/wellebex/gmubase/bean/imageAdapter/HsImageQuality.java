/*
 * Quality levels an image request can ask for.
 */
package com.wellebex.gmubase.bean.imageAdapter;

public enum HsImageQuality {
    DEFAULT, HIGH, LOW
}
