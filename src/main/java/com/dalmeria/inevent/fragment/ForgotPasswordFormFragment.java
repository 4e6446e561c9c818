/*
 * Shows a form where the user enters an email to request a password reset, and talks to the
 * services only through the default EventBus. onCreateView fills the email and event id from the
 * arguments and, when an event id is present, posts a request for that event's placeholders so the
 * field's label can be replaced. forgot() checks the email length and posts ForgotPasswordEvent.
 * The response and error subscribers dismiss the shared progress dialog and report the outcome.
 * The fragment registers on the bus in onResume and unregisters in onPause, so its subscribers run
 * only between those calls.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FragmentManagerHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.SignInService;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForgotPasswordFormFragment extends Fragment
{
	public static final String TAG = ForgotPasswordFormFragment.class.getName();
	public static final String EMAIL_EXTRA = "EMAIL_EXTRA";
	public static final String EVENT_ID_EXTRA = "EVENT_ID_EXTRA";

	private MaterialEditText editEmail;
	private Button buttonNext;
	private ProgressDialog progressDialog;

	/**
	 * Zero means no event. It stays 0 when there are no arguments or the key is absent. In that
	 * case placeholders are not loaded and forgot() sends null as the event id.
	 */
	private int eventID;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_forgot_password, container, false);

		editEmail = (MaterialEditText) view.findViewById(R.id.editEmail);
		// The global username label replaces the layout's hint only when it is non-blank. For
		// example, "  " trims to empty, so the default hint stays.
		Placeholder placeholder = GlobalContents.getPlaceholder(getActivity());
		if (placeholder.getAppUsername() != null && placeholder.getAppUsername().trim().length() > 0)
		{
			editEmail.setHint(placeholder.getAppUsername());
			editEmail.setFloatingLabelText(placeholder.getAppUsername());
		}
		buttonNext = (Button) view.findViewById(R.id.buttonNext);

		// Preenche email com o que foi passado como argumento
		if (getArguments() != null && !getArguments().isEmpty())
		{
			String email = getArguments().getString(EMAIL_EXTRA, "");
			eventID = getArguments().getInt(EVENT_ID_EXTRA, 0);
			if (email != null && !email.isEmpty())
				editEmail.setText(email);
		}

		if (eventID != 0)
			loadPlaceholder();

		buttonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				forgot();
			}
		});

		SoftKeyboardHelper.showKeyboardEditText(editEmail, getActivity());
		return view;
	}

	private void loadPlaceholder()
	{
		// The same progressDialog field serves both the placeholder request and the reset request.
		// Each handler dismisses it only if it is still showing.
		progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.progress_please_wait), true);
		EventBus.getDefault().post(new EventService.FindPlaceholdersEvent(getActivity(), null, eventID));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPlaceholdersLoaded(EventService.PlaceholdersLoadedEvent ev)
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		// Each entry whose type is "formUsername" overwrites the hint and the floating label, so
		// if several match, the last one wins. An entry with that type is expected to carry a
		// "value" key.
		if (ev.response.body() != null)
			for (JsonResponse e : ev.response.body())
				if (e.self.has("type") && e.self.get("type").getAsString().equals("formUsername"))
				{
					editEmail.setHint(e.self.get("value").getAsString());
					editEmail.setFloatingLabelText(e.self.get("value").getAsString());
				}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		EventBusHelper.register(EventBus.getDefault(), this);
		// The cast requires the host to be a ToolbarActivity; any other host throws
		// ClassCastException here. The title and the cancel-style up icon are set only when an
		// action bar exists.
		if (((ToolbarActivity) getActivity()).getSupportActionBar() != null)
		{
			((ToolbarActivity) getActivity()).setToolbarTitle(getString(R.string.dialog_change_password_title));
			((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((ToolbarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
		}
	}

	@Override
	public void onPause()
	{
		EventBusHelper.unregister(EventBus.getDefault(), this);
		super.onPause();
	}

	public void forgot()
	{
		boolean cancel = false;
		if (editEmail.getText().toString().length() < 5)
		{
			editEmail.setError(getString(R.string.errUsernameInvalid));
			cancel = true;
		}
		if (!cancel)
		{
			progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.progress_please_wait), true);
			// The event id is sent as a decimal string, or as null when eventID is 0.
			EventBus.getDefault().post(new SignInService.ForgotPasswordEvent(editEmail.getText().toString(),
					  eventID == 0 ? null : String.valueOf(eventID)));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onForgotPasswordResponseEvent(SignInService.ForgotPasswordResponseEvent forgotPasswordResponseEvent)
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		SoftKeyboardHelper.hideKeyboardEditText(editEmail, getActivity());
		// A null response only dismisses the dialog and hides the keyboard; nothing is shown to
		// the user.
		if (forgotPasswordResponseEvent.jsonResponse != null)
		{
			// 200 shows a confirmation dialog, 404 reports an unknown email, 409 reports empty
			// fields, and every other code is shown as a network error.
			switch (forgotPasswordResponseEvent.jsonResponse.code())
			{
				case 200:
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.toastForgotPasswordOk)
							  .setPositiveButton(R.string.buttonOk, null).create();
					// The back stack is popped on dismiss, not on the button click. The form
					// therefore closes however the confirmation dialog goes away.
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialogInterface)
						{
							FragmentManagerHelper.popBackStackAndResume(getFragmentManager(), 0);
						}
					});
					alertDialog.show();
					break;
				case 404:
					ToastHelper.make(R.string.toastEmailNotFound, getActivity());
					break;
				case 409:
					ToastHelper.make(R.string.toastEmptyFields, getActivity());
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, getActivity());
					break;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onForgotPasswordErrorEvent(SignInService.ForgotPasswordErrorEvent forgotPasswordErrorEvent)
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		SoftKeyboardHelper.hideKeyboardEditText(editEmail, getActivity());
		ToastHelper.make(R.string.toastNetworkError, getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Pops the stack of the fragment manager this fragment was added to.
				// The event is still passed on to super.
				getFragmentManager().popBackStack();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
