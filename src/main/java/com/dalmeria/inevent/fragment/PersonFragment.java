/*
 * Shows one attendee's profile, taken from the hosting PersonActivity's currentPerson, and wires
 * every contact, social, meeting, chat and favorite action on it. onCreate checks that a person
 * exists. onCreateView fills the layout and decides which sections and buttons are visible from
 * two sources: the event's Tool feature flags and the person's own fields. The click listeners
 * read the user, currentEvent and mainActivity fields when they are tapped. Most of them launch an
 * external or in-app activity and then record a Tracking entry for the current event. A
 * send-message dialog hands its text to the inner SendMessage delegate, which posts it and reports
 * the outcome with a toast.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.MeetingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.PersonScheduleActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.SocialNetworkHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Response;

public class PersonFragment extends Fragment {

	/**
	 * Inflated in onCreateView and returned to the framework; every view lookup in onCreateView
	 * goes through it.
	 */
	private View rootView = null;
	private PersonActivity mainActivity = null;
	/**
	 * Both are rebuilt on every sendMessage call; the dialog is kept as a field so the Ok and
	 * Cancel listeners can dismiss it.
	 */
	private AlertDialog.Builder dialogBuilder = null;
	private AlertDialog dialog = null;
	/**
	 * Saved in onCreateView so sendMessage can inflate its dialog layout against the same parent
	 * without attaching it.
	 */
	private ViewGroup container;
	/**
	 * Assigned in sendMessage and read in the SendMessage constructor, so it must be set before a
	 * SendMessage is created.
	 */
	private EditText message;
	/**
	 * Read in onCreate and again in onCreateView; the listeners read this field at click time, not
	 * a copy taken when they were attached.
	 */
	private Person user;
	/**
	 * Set in onCreateView; every tracking call takes its event ID from here.
	 */
	private Event currentEvent;
	private GlobalContents globalContents;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onOptionsItemSelected receives the action bar's home item.
		setHasOptionsMenu(true);
		// The cast requires the host to be a PersonActivity; any other host throws
		// ClassCastException here.
		mainActivity = (PersonActivity) getActivity();
		if(mainActivity.getSupportActionBar() != null){
			mainActivity.getSupportActionBar().setTitle(R.string.Profile);
		}
		user = mainActivity.currentPerson;
		// A profile cannot be shown without a person, so the hosting activity is closed.
		if(user == null){
			mainActivity.finish();
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		this.container = container;
		mainActivity = (PersonActivity) getActivity();

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_person, container, false);

		TextView userName = (TextView) rootView.findViewById(R.id.textName);
		final ImageView userPicture = (ImageView) rootView
				.findViewById(R.id.userPicture);

		TextView userEmail = (TextView) rootView
				.findViewById(R.id.textUserEmail);
		TextView userPhone = (TextView) rootView
				.findViewById(R.id.textUserPhone);
		TextView userHeadline = (TextView) rootView
				.findViewById(R.id.textUserHeadline);
		TextView userCity = (TextView) rootView
				.findViewById(R.id.textUserCity);
		TextView txtUserSummary = (TextView) rootView
				.findViewById(R.id.txtUserSummary);

		View actionFacebook = rootView.findViewById(R.id.actionFacebook);
		View actionLinkedIn = rootView.findViewById(R.id.actionLinkedIn);
		View actionTwitter = rootView.findViewById(R.id.actionTwitter);
		View actionInstagram = rootView.findViewById(R.id.actionInstagram);
		View actionWebsite = rootView.findViewById(R.id.actionWebsite);
		View actionSendEmail = rootView.findViewById(R.id.actionSendEmail);
		View actionCall = rootView.findViewById(R.id.actionCall);
		View actionAddToContacts = rootView.findViewById(R.id.actionAddToContacts);
		View actionSeeMeetings = rootView.findViewById(R.id.actionSeeMeetings);
		View actionSeeSchedule = rootView.findViewById(R.id.actionSeeSchedule);

		View buttonChat = rootView.findViewById(R.id.buttonChat);

		// Tool carries the event's block and feature flags; it is final so the add-to-contacts
		// listener can check it again when tapped.
		final Tool tool = GlobalContents.getTool(getActivity());

		if(tool.isBlockChats()){
			buttonChat.setVisibility(View.GONE);
		} else {
			buttonChat.setVisibility(View.VISIBLE);
		}

		final View buttonFavorite = rootView.findViewById(R.id.buttonFavorite);
		final View buttonFavoriteActive = rootView.findViewById(R.id.buttonFavoriteActive);

		final RowLayout layoutTags = (RowLayout) rootView
				.findViewById(R.id.layoutTags);
		View layoutInterests = rootView
				.findViewById(R.id.layoutInterests);
		View layoutMeeting = rootView
				.findViewById(R.id.layoutMeeting);
		View layoutSchedule = rootView
				.findViewById(R.id.layoutSchedule);
		View layoutSummary = rootView
				.findViewById(R.id.layoutSummary);
		View layoutQRCode = rootView
				.findViewById(R.id.layoutQRCode);
		rootView.findViewById(R.id.actionMyCode);

		globalContents = GlobalContents.getGlobalContents(getActivity());
		user = mainActivity.currentPerson;
		currentEvent = globalContents.getCurrentEvent();

		// The QR code section is always hidden on this screen.
		layoutQRCode.setVisibility(View.GONE);
		Person loggedUser = globalContents.getAuthenticatedUser();

		userName.setText(user.getName());

		String name = user.getInitials();


		// A non-empty image URL is loaded into the picture view with default_picture as
		// placeholder, and tapping the picture opens the same URL full screen.
		if(!user.getImage().equals("")){
			globalContents.getImageLoader(user.getImage(), userPicture, R.drawable.default_picture);
			userPicture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
					intent.putExtra("photoUrl", user.getImage());
					intent.putExtra("display", true);
					mainActivity.startActivity(intent);

				}
			});
		} else {
			// No photo: draw the person's initials instead
			userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity, name, true));
		}



		// When emails are blocked only the send-email action is hidden; when allowed, the address
		// text is filled only if it is non-empty. Telephones follow the same pattern below.
		if(!tool.isBlockEmails()){
			if(!user.getEmail().equals(""))
				userEmail.setText(user.getEmail());
		} else {

			actionSendEmail.setVisibility(View.GONE);
		}
		if(!tool.isBlockTelephones()){
			if(!user.getTelephone().equals(""))
				userPhone.setText(user.getTelephone());
		} else {
			actionCall.setVisibility(View.GONE);
		}

		if((!user.getHeadline().equals(""))){
			userHeadline.setText(user.getHeadline());
		}
		if(!tool.isBlockTelephones() && !user.getTelephone().equals("")){
			userPhone.setText(user.getTelephone());
		}
		// An empty summary hides the whole summary section, while an empty city hides only the
		// city line.
		if(!user.getSummary().isEmpty()){
			txtUserSummary.setText(user.getSummary());
		}else{
			layoutSummary.setVisibility(View.GONE);
		}
		if(!user.getCity().equals("")){
			userCity.setText(user.getCity());
		}else{
			userCity.setVisibility(View.GONE);
		}

		// Three-way choice. An admin at an event with meetings sees this person's schedule instead
		// of the meeting list. An event without meetings hides the meeting section. Everyone else
		// gets the meeting button. Example: admin true and isMeeting false skips the first branch
		// and takes the second, hiding the meeting layout.
		if(loggedUser.isAdmin() && tool.isMeeting()){
			layoutMeeting.setVisibility(View.GONE);

			layoutSchedule.setVisibility(View.VISIBLE);

			actionSeeSchedule.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(getActivity(),
							PersonScheduleActivity.class);
					i.putExtra("personID", user.getPersonID());
					getActivity().startActivity(i);
                    // Called right after startActivity so the slide animation applies to the
                    // activity just launched.
                    GlobalContents.slideTransitionBegin(getActivity());

					// Each tracking entry holds the event ID, an action path, the viewed person's
					// ID and the click time in milliseconds.
					mainActivity.tracking.track(new Tracking.Data(
							currentEvent.getEventID(), "action/person/schedule", user.getPersonID(),
							new Date().getTime()));
				}
			});
		} else if(!tool.isMeeting()){
			layoutMeeting.setVisibility(View.GONE);
		} else {
			layoutMeeting.setVisibility(View.VISIBLE);
			actionSeeMeetings.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent i = new Intent(getActivity(),
							MeetingActivity.class);
					i.putExtra("hostID", user.getPersonID());
					getActivity().startActivity(i);
                    GlobalContents.slideTransitionBegin(getActivity());

					mainActivity.tracking.track(new Tracking.Data(
							currentEvent.getEventID(), "action/person/meeting", user.getPersonID(),
							new Date().getTime()));
				}
			});
		}


		// Both "0" and "" count as no account. Facebook and LinkedIn also honour their block
		// flags, while Twitter, Instagram and website below check only the stored value.
		if(user.getFacebook().equals("0")
				|| user.getFacebook().equals("")
				|| tool.isBlockFacebook()){
			actionFacebook.setVisibility(View.GONE);
		} else {
			actionFacebook.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = user.getOpenFacebookIntent(mainActivity);
					// No installed app may handle the intent, so ActivityNotFoundException becomes
					// an app_not_found toast. The tracking entry is recorded either way.
					try {
						mainActivity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						ToastHelper.make(getString(R.string.app_not_found), mainActivity);
					}

					mainActivity.tracking.track(new Tracking.Data(
							currentEvent.getEventID(), "action/person/facebook", user.getPersonID(),
							new Date().getTime()));
				}
			});
		}

		if(user.getLinkedIn().equals("0")
				|| user.getLinkedIn().equals("")
				|| tool.isBlockLinkedIn()){
			actionLinkedIn.setVisibility(View.GONE);
		} else {
			actionLinkedIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// LinkedInID is used when non-empty; otherwise the LinkedIn field is used.
						// Example: LinkedInID "" and LinkedIn "abc" passes "abc" to the helper.
						startActivity(SocialNetworkHelper.getOpenLinkedinIntent(getActivity(), user.getLinkedInID().equals("")? user.getLinkedIn() : user.getLinkedInID()));
					} catch (ActivityNotFoundException e) {
						ToastHelper.make(getString(R.string.app_not_found), mainActivity);
					}

					mainActivity.tracking.track(new Tracking.Data(
							currentEvent.getEventID(), "action/person/linkedin", user.getPersonID(),
							new Date().getTime()));
				}
			});
		}

		if(user.getTwitter().equals("0")
				|| user.getTwitter().equals("")){
			actionTwitter.setVisibility(View.GONE);
		} else {
			actionTwitter
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent twitterProfile = user.getOpenTwitterIntent(mainActivity);
							try {
								startActivity(twitterProfile);
							} catch (ActivityNotFoundException e) {
								ToastHelper.make(getString(R.string.app_not_found), mainActivity);
							}

							mainActivity.tracking.track(new Tracking.Data(
									currentEvent.getEventID(), "action/person/twitter", user.getPersonID(),
									new Date().getTime()));
						}
					});
		}

		if(user.getInstagram().equals("0")
				|| user.getInstagram().equals("")){
			actionInstagram.setVisibility(View.GONE);
		} else {
			actionInstagram
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent instagramProfile = user.getOpenInstagramIntent(mainActivity);
							try {
								startActivity(instagramProfile);
							} catch (ActivityNotFoundException e) {
								ToastHelper.make(getString(R.string.app_not_found), mainActivity);
							}

							mainActivity.tracking.track(new Tracking.Data(
									currentEvent.getEventID(), "action/person/instagram", user.getPersonID(),
									new Date().getTime()));
						}
					});
		}

		if(user.getWebsite().equals("0")
				|| user.getWebsite().equals("")){
			actionWebsite.setVisibility(View.GONE);
		} else {
			actionWebsite
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The stored website string is parsed as the URI unchanged; if no
							// activity handles it, the catch below shows app_not_found.
							Intent websiteProfile = new Intent(
									Intent.ACTION_VIEW, Uri.parse(user.getWebsite()));
							try {
								startActivity(websiteProfile);
							} catch (ActivityNotFoundException e) {
								ToastHelper.make(getString(R.string.app_not_found), mainActivity);
							}

							mainActivity.tracking.track(new Tracking.Data(
									currentEvent.getEventID(), "action/person/website", user.getPersonID(),
									new Date().getTime()));
						}
					});
		}

		// Attached unconditionally, but when chats are blocked the button is GONE and cannot be
		// tapped.
		buttonChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(),
                        ChatActivity.class);
                i.putExtra("personID", user.getPersonID());
                getActivity().startActivity(i);
                GlobalContents.slideTransitionBegin(getActivity());

                mainActivity.tracking.track(new Tracking.Data(
                        currentEvent.getEventID(), "action/person/message", user.getPersonID(),
                        new Date().getTime()));
            }
        });

		actionAddToContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the system contact editor prefilled rather than writing a contact
				// directly, so the user confirms the save.
				Intent intent = new Intent(
						ContactsContract.Intents.Insert.ACTION);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

				// The name is always included. Phone and email are included only when not blocked,
				// and role and company only when the profile is not blocked; the flags are read at
				// tap time.
				intent.putExtra(ContactsContract.Intents.Insert.NAME,
						user.getName());

				if(!tool.isBlockTelephones()){
					intent.putExtra(ContactsContract.Intents.Insert.PHONE,
							user.getTelephone());
				}
				if(!tool.isBlockEmails()){
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
							user.getEmail());
				}
				if(!tool.isBlockProfile()){
					intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE,
							user.getRole());
					intent.putExtra(ContactsContract.Intents.Insert.COMPANY,
							user.getCompany());
				}

				startActivity(intent);

				mainActivity.tracking.track(new Tracking.Data(currentEvent
						.getEventID(), "action/person/contact", user.getPersonID(),
						new Date().getTime()));
			}
		});

		actionSendEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setData(Uri.parse("mailto:"));
				emailIntent.setType("text/plain");
				// EXTRA_EMAIL expects a String array of recipients. Subject and body start empty,
				// and the chooser, titled buttonSendEmail, lets the user pick the mail app.
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { user.getEmail() });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent,
						getString(R.string.buttonSendEmail)));

				mainActivity.tracking.track(new Tracking.Data(currentEvent
						.getEventID(), "action/person/email", user.getPersonID(),
						new Date().getTime()));
			}
		});

		// With no telephone the call action is hidden regardless of the tool flags.
		if(user.getTelephone().equals("")){
			actionCall.setVisibility(View.GONE);
		} else {
			actionCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + user.getTelephone()));
					startActivity(intent);

					mainActivity.tracking.track(new Tracking.Data(currentEvent
							.getEventID(), "action/person/call", user.getPersonID(),
							new Date().getTime()));
				}
			});
		}

		// Each tag becomes a TagView appended to the RowLayout, which lays them out; an empty list
		// hides the whole interests section instead.
		List<Tag> tagList = user.getTags();


		if (tagList.size() == 0) {
			layoutInterests.setVisibility(View.GONE);
		} else {
			for (Tag tag : tagList) {
				View tagView = TagView.createTag(getActivity(), tag);
				layoutTags.addView(tagView);
			}
		}

		// With favorites blocked both buttons are hidden. Otherwise exactly one of the pair is
		// visible, chosen by isFavorite.
		if(GlobalContents.getTool(getActivity()).isBlockFavorites()){
			buttonFavorite.setVisibility(View.GONE);
			buttonFavoriteActive.setVisibility(View.GONE);
		}
		else if(user.isFavorite()){
			buttonFavorite.setVisibility(View.GONE);
			buttonFavoriteActive.setVisibility(View.VISIBLE);
		} else {
			buttonFavorite.setVisibility(View.VISIBLE);
			buttonFavoriteActive.setVisibility(View.GONE);
		}

		// Tapping marks the person as favorite for the authenticated user and current event, then
		// persists the person with saveToBD. Swapping visibility afterwards keeps exactly one of
		// the two buttons shown.
		buttonFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				user.setFavorite(true, globalContents.getAuthenticatedUser(), currentEvent);
				user.saveToBD(getActivity());
				buttonFavorite.setVisibility(View.GONE);
				buttonFavoriteActive.setVisibility(View.VISIBLE);
			}

		});

		buttonFavoriteActive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reverse of the handler above: clears the favorite, persists it, and shows
				// the add button again.
				user.setFavorite(false, globalContents.getAuthenticatedUser(), currentEvent);
				user.saveToBD(getActivity());
				buttonFavorite.setVisibility(View.VISIBLE);
				buttonFavoriteActive.setVisibility(View.GONE);
			}
		});

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds no items of its own; the menu exists so the home item reaches
		// onOptionsItemSelected.
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the hosting activity. Every item returns true, so this fragment reports
		// every selection as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			mainActivity.finish();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Builds a dialog showing the recipient's name prefixed with "- " and an empty message box.
	 * Touching outside does not close it, so only Ok or Cancel can.
	 */
	private void sendMessage() {
		View sendView = mainActivity.getLayoutInflater().inflate(
				R.layout.dialog_send_message, container, false);

		TextView personName = (TextView) sendView.findViewById(R.id.name);
		message = (EditText) sendView.findViewById(R.id.editMessage);

		personName.setText("- " + user.getName());
		dialogBuilder = new AlertDialog.Builder(mainActivity);
		dialogBuilder.setView(sendView);
		dialog = dialogBuilder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Button buttonOk = (Button) sendView.findViewById(R.id.buttonOk);
		Button buttonCancel = (Button) sendView.findViewById(R.id.buttonCancel);

		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed first. The EditText is still held in the message field,
				// so the SendMessage constructor can read its text afterwards.
				dialog.dismiss();
				new SendMessage();
			}
		});
	}

	/**
	 * Network delegate whose constructor starts the request right away. DefAPI reports back
	 * through requestResults, and getContext supplies the activity for toasts.
	 */
	class SendMessage extends Delegate {

		private DefAPI api;

		public SendMessage() {
            api = new DefAPI(this);
			// Sends the authenticated user's token, the current event ID and the recipient's
			// person ID as strings, plus the typed message, using this delegate's DefAPI.
			News.createForPerson(GlobalContents.getGlobalContents(mainActivity)
					.getAuthenticatedUser().getTokenID(),
					String.valueOf(GlobalContents.getGlobalContents(mainActivity).getCurrentEvent().getEventID()),
					String.valueOf(mainActivity.currentPerson.getPersonID()),
					message.getText().toString(), api);
		}

		@Override
		public Context getContext() {
			return PersonFragment.this.mainActivity;
		}

		@Override
		public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String status) {
			if (hasInternet) {
				switch (response.code()) {
				case 200:
					ToastHelper.make(R.string.toastMessageSent, mainActivity);
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, mainActivity);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, mainActivity);
			}
		}

		@Override
		public DefAPI getAPI() {
            return api;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int funcao, int id) {
		}
	}
}
