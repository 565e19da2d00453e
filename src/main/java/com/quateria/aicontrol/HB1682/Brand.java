/*
 * Holds a brand name and its group list text, exposed through read-only getters.
 */
package com.quateria.aicontrol.HB1682;

public class Brand {

    String name;
    String group_list;

    public String getName() {
        return name;
    }

    public String getGroup_list() {
        return group_list;
    }
}
