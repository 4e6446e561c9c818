/*
 * Shows the signed-in user's name and username and offers sign-out behind a confirmation dialog.
 * Confirming posts an UnauthorizedEvent on the default EventBus, and whatever subscribes to that
 * event carries out the sign-out.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import org.greenrobot.eventbus.EventBus;

public class LoginInfoFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_info, container, false);
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());

        TextView textName = (TextView) rootView.findViewById(R.id.textName);
        TextView textUsername = (TextView) rootView.findViewById(R.id.textUsername);
        View actionSignOut = rootView.findViewById(R.id.actionSignOut);

        Person user = globalContents.getAuthenticatedUser();
        // With no authenticated user, the text views keep whatever the layout gives them.
        if(user != null) {
            textName.setText(user.getName());
            textUsername.setText(user.getUsername());
        }

        actionSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog title is signOutAsk with the app name formatted into it.
                new AlertDialog.Builder(getActivity())
                        .setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
                        .setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Sign-out here only posts the event; this fragment clears no
                                // local state itself.
                                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.buttonNo), null)
                        .show();
            }
        });
    }
}
