/*
 * Turns a list of station location IDs into bracketed, comma-separated text such as "[4,17,9]".
 */
package com.alvonix.api.request;

import java.util.ArrayList;

public class CurrentReservation
{
    public String StationLocationIDList = null;

    public CurrentReservation()
    {
        this.StationLocationIDList = null;
    }

    /**
     * A null or empty list gives "[]". A comma goes only between items, so a single ID 5 gives
     * "[5]".
     */
    public CurrentReservation(ArrayList<Integer> SIDList)
    {
        this.StationLocationIDList = "[";

        if(SIDList != null) {
            int count = 0;
            while (count < SIDList.size())
            {
                StationLocationIDList += String.valueOf(SIDList.get(count));

                if ((count + 1) < SIDList.size()) {
                    StationLocationIDList += ",";
                }

                count = count + 1;
            }
        }

        this.StationLocationIDList += "]";
    }
}
