/*
 * Plain record of one stored notification; shown tells whether a dialog has already displayed it.
 */
package com.evlalor.cashew.notifications;

import java.util.Date;

public class NotificationData {
    public Date date = null;
    public int id = -1;
    public String appId = null;
    public String appName = null;
    public String message = null;
    public boolean shown = false;
}
