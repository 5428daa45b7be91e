package com.evlalor.cashew.forms.list.map;

import com.evlalor.cashew.forms.callstack.Call;
import com.evlalor.cashew.map.LocatedPoint;

/**
 * One form instance shown as a pin on the map list.
 */
public class MarkerItem extends LocatedPoint {
    public String uuid;       // form instance uuid
    public String userName;   // owner
    public String timestamp;
    public String firstField;
    public String secondField;
    public String thirdField;
    public String pictureUuid;
    public String pictureFileName;
    public Call.CallState callState;
}
