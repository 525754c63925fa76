/*
 * Two-method start/stop contract; an AdvertiseSession keeps one in its listener field.
 */
package com.zalnevel.factory.factory_pad;

public interface Advertiser {
    void start();
    void stop();
}
