/*
 * Opens a scanner activity to authorize a session, checking the camera permission first. The first
 * resume starts the attempt. If permission is missing it is requested, and the permission callback
 * opens the scanner when it is granted or shows a denial toast. from_scanner stops later resumes
 * from trying again.
 */
package com.alvonix.opconnect.profile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvonix.opconnect.R;
import com.alvonix.opconnect.profile.scan.SimpleScannerActivity;

/**
 * Page that opens the scanner to authorize a session, asking for camera access first
 * when it has not been granted.
 */

public class AuthorizeSessionFragment extends Fragment
{

    /* Request code for opening the scanner from the fragment.  We can use this request code to
   verify that a result has come back from the scanner */
    static final int SCAN_REQUEST = 2 * 291;
    /**
     * Tags the permission request so onRequestPermissionsResult can tell it apart from other
     * requests.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    public AuthorizeSessionFragment()
    {
    }

    /**
     * Becomes true on the first attempt and is never reset here, so each fragment instance tries
     * to open the scanner at most once from onResume.
     */
    private boolean from_scanner = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            return inflater.inflate(R.layout.authorize_session_fragment, container, false);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            if (!from_scanner)
            {
                openCameraWrapper();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * open the scanner
     */
    public void openCameraWrapper()
    {
        // Set before the permission check, so a resume after the permission dialog or after the
        // scanner closes does not start a second attempt.
        from_scanner = true;
        // Below API 23, or with no activity, this stays 0, which equals PERMISSION_GRANTED, so the
        // scanner opens without a runtime request.
        int permission_number = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity() != null)
        {
            permission_number = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
        }
        if (permission_number != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
            return;
        }
        openCameraImpl();
    }

    private void openCameraImpl()
    {
        // Opens the scanner with SCAN_REQUEST as the request code.
        startActivityForResult(new Intent(getActivity(), SimpleScannerActivity.class), SCAN_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Other request codes are passed to the default handling unchanged.
        if (requestCode != REQUEST_CODE_ASK_PERMISSIONS)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array counts as a denial and shows the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            openCameraImpl();
        } else
        {
            Toast.makeText(
                    getActivity(),
                    getString(R.string.cameraAccessDeniedPhrase),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
