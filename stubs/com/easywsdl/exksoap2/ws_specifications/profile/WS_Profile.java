// Stand-in for EasyWSDL's WS_Profile: the WS-* settings of one call (only WS-Addressing is used).
package com.easywsdl.exksoap2.ws_specifications.profile;

import com.easywsdl.exksoap2.ws_specifications.addressing.WS_Addressing;

public class WS_Profile {

    public WS_Addressing Addressing;

    public WS_Profile() {
    }
}
