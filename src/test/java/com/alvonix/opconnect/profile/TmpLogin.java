package com.alvonix.opconnect.profile;

import com.alvonix.opconnect.MainActivity;
import com.alvonix.opconnect.R;
import com.alvonix.opconnect.TestApp;

/** TEMPORARY until TestApp.startLoggedIn works (h7). */
public final class TmpLogin {
    public static MainActivity startLoggedIn(String email, String password) {
        MainActivity main = TestApp.choose(TestApp.acceptTerms(), R.id.registerLoginLoginButton);
        try {
            io.objectbox.Box<com.alvonix.opconnect.objectbox.UserLogin> b = com.alvonix.opconnect.objectbox.ObjectBox.get().boxFor(com.alvonix.opconnect.objectbox.UserLogin.class);
            if (b.query().build().find().isEmpty()) b.put(new com.alvonix.opconnect.objectbox.UserLogin());
            com.alvonix.manager.UserAccountService acc = new com.alvonix.manager.UserAccountService();
            acc.userInterfaceLoginRequest(email, password, true);
            retrofit2.Response<com.alvonix.api.response.SessionResponse> r = com.alvonix.api.OpconnectApi.getOpconnectClient()
                .loginSession(new com.alvonix.api.request.LoginRequest(email, password)).execute();
            acc.receiveLoginResponse(r.code(), r.body());
        } catch (Exception e) { throw new RuntimeException(e); }
        com.alvonix.opconnect.OpConnectApplication.setBackOfficeIsReachable(true);
        main.switchTab(3);
        TestApp.waitFor(() -> ProfileMenuFragment.class.getName().equals(MainActivity.getFragmentTabManager().peekOnTab(3)));
        return main;
    }
}
