/*
 * Stand-in for the Mobile7 ad wall SDK's listener of points.
 */
package com.wandou.mb7.dao.util;

public interface DevListener {
    void onDevFailed(String message);

    void onDevSucceed(int point);
}
