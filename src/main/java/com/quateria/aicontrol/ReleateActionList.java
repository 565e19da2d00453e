/*
 * Serializable record of one action or notify group, created with an empty name and its switch
 * off.
 */
package com.quateria.aicontrol;

import java.io.Serializable;

public class ReleateActionList implements Serializable {
    public String actionName;       //Action/Notify Group Name
    public Boolean actionSW;        //Action/Notify Group SW
    public ReleateActionList(){
        actionName = "";
        actionSW = false;
    }
}
