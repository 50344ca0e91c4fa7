package com.alvonix.api.request;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds two email lists: one for granted access and one for blocked access.
 */
public class GrantAccessRequest
{
    public Collection<String> GrantedAccess = null;
    public Collection<String> BlockedAccess = null;

    public GrantAccessRequest()
    {
        GrantedAccess = null;
        BlockedAccess = null;
    }

    /**
     * Copies each list's entries into new lists, so later changes to the caller's lists don't
     * carry over. A null or empty argument gives an empty list rather than null, unlike the
     * no-argument form.
     */
    public GrantAccessRequest(ArrayList<String>grantList, ArrayList<String>blockList)
    {
        GrantedAccess = new ArrayList<>();
        BlockedAccess = new ArrayList<>();

        if(grantList != null && ! grantList.isEmpty()) {
            for (String email : grantList) {
                GrantedAccess.add(email);
            }
        }

        if(blockList != null && ! blockList.isEmpty()) {
            for (String email : blockList) {
                BlockedAccess.add(email);
            }
        }
    }
}
