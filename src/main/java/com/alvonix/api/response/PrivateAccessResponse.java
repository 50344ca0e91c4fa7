/*
 * Holds station ids and renders them as a bracketed, comma-separated list.
 */
package com.alvonix.api.response;

import java.util.ArrayList;

public class PrivateAccessResponse {
    public ArrayList<Integer> stations = new ArrayList<Integer>();
    public String serialize(){
        String ret = "[";
        // The index advances inside the comma test, so a comma follows every id but the last: ids
        // 4 and 7 give "[4,7]", and an empty list gives "[]".
        for ( int i = 0; i < stations.size(); ) {
            ret += String.valueOf(stations.get(i));
            if ( ++i < stations.size() ) {
                ret += ",";
            }
        }
        ret += "]";
        return ret;
    }
}
