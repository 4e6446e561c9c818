/*
 * Shows the signed-in person's profile and keeps it current for the selected event. onViewCreated
 * binds the views and applies the tool flags for phone and sign-out. onResume registers on the
 * default EventBus, fills the views from the stored authenticated user, and 500 ms later posts a
 * refresh request for that user and event. A PersonEvent delivered on the main thread re-runs
 * configureProfileFragment with the returned person, or with the stored one when the body is null.
 * Editing starts ProfileEditActivity with request code 1; a returning result reopens
 * ProfileActivity.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.ProfileEditActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SocialNetworkHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

@SuppressLint("DefaultLocale")
public class ProfileFragment extends Fragment {

	public static String TAG = "EventActivity$ProfileFragment";

	private ImageView        userPicture;

	private TextView         userName, userEmail,txtUserSummary,
	                         facebook, linkedIn, twitter,instagram, userHeadline, userPhone, userCity;
	private View             layoutGeneral,
	                         actionMyCode, layoutPrivacy, layoutQRCode, layoutInterests, layoutSummary,
	                         facebookProfile, linkedInProfile, twitterProfile,instagramProfile;

	private RowLayout        layoutTags;
	private ImageView qrCodeImage;

	/**
	 * Host activity, cast in onViewCreated and null before it; it starts the dialogs and
	 * activities here and is finished after an edit.
	 */
	private ToolbarActivity mainActivity = null;
	private GlobalContents  globalContents;
	private Tool tool;
	/**
	 * Snapshot taken once in onViewCreated; the menu, picture and no-event branches read this
	 * copy, while the QR and tag checks read globalContents.getCurrentEvent() live.
	 */
	private Event           currentEvent = null;
	private SwitchCompat switchCompat;
	/**
	 * Read only by UpdateFacebook.requestResults, which dismisses it when non-null.
	 */
	private AlertDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the options-menu callbacks below are never invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Loaded here, before onViewCreated and configureProfileFragment read its flags.
		tool = GlobalContents.getTool(getActivity());

		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {

		// Throws ClassCastException if the host is not a ToolbarActivity.
		mainActivity = (ToolbarActivity) getActivity();

		globalContents = GlobalContents.getGlobalContents(mainActivity);
		currentEvent = globalContents.getCurrentEvent();

		userPicture = (ImageView) rootView.findViewById(R.id.userPicture);
		userName = (TextView) rootView.findViewById(R.id.textName);
		userEmail = (TextView) rootView.findViewById(R.id.textUserEmail);
		txtUserSummary = (TextView) rootView.findViewById(R.id.txtUserSummary);

		userHeadline = (TextView) rootView.findViewById(R.id.textUserHeadline);
		userPhone = (TextView) rootView.findViewById(R.id.textUserPhone);
		userCity = (TextView) rootView.findViewById(R.id.textUserCity);
		facebook = (TextView) rootView.findViewById(R.id.facebook);
		linkedIn = (TextView) rootView.findViewById(R.id.linkedIn);
		twitter = (TextView) rootView.findViewById(R.id.twitter);
		instagram = (TextView) rootView.findViewById(R.id.instagram);

		facebookProfile = rootView.findViewById(R.id.facebookProfile);
		linkedInProfile = rootView.findViewById(R.id.linkedInProfile);
		twitterProfile = rootView.findViewById(R.id.twitterProfile);
		instagramProfile = rootView.findViewById(R.id.instagramProfile);

		layoutGeneral = rootView.findViewById(R.id.generalInfos);
		layoutPrivacy = rootView.findViewById(R.id.layoutPrivacy);
		layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
		layoutInterests = rootView.findViewById(R.id.layoutInterests);
		layoutQRCode = rootView.findViewById(R.id.layoutQRCode);
		layoutSummary = rootView.findViewById(R.id.layoutSummary);
		actionMyCode = rootView.findViewById(R.id.actionMyCode);
		qrCodeImage = (ImageView) rootView.findViewById(R.id.qrCode);

		switchCompat = (SwitchCompat) rootView.findViewById(R.id.switchPrivate);
		// The switch only displays the privacy state and cannot be toggled here;
		// configureProfileFragment checks it when the user is not private.
		switchCompat.setClickable(false);

		// findViewById returns null when the id is not in the inflated layout, so the phone flag
		// is applied only when the view exists.
		if(userPhone != null) {
			if (tool.isBlockTelephones())
				userPhone.setVisibility(View.GONE);
			else
				userPhone.setVisibility(View.VISIBLE);
		}

		View actionSignOut = rootView.findViewById(R.id.actionSignOut);

		if(actionSignOut != null) {
			if(GlobalContents.getTool(getActivity()).isBlockLogout()){
				actionSignOut.setVisibility(View.GONE);
			}else{
				actionSignOut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						new AlertDialog.Builder(mainActivity)
								.setTitle(String.format(getString(R.string.signOutAsk),getString(R.string.app_name)))
								.setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Signing out is done by posting UnauthorizedEvent; this
										// fragment only asks for confirmation and leaves the rest
										// to the event's subscribers.
										EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
										dialog.dismiss();
									}
								}).setNegativeButton(getString(R.string.buttonNo), null)
								.show();
					}
				});
			}
		}

		// Only hosts other than MainActivity get the title, and they must provide a support action
		// bar or this throws.
		if(!(mainActivity instanceof MainActivity)){
			mainActivity.getSupportActionBar().setTitle(R.string.Profile);
		}
	}

	/**
	 * Runs on the main thread because it changes views.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPersonRefresh(PersonService.PersonEvent event){
		Person user;
		if(event.response.body() != null){
			user = event.response.body();
		}else{
			user = globalContents.getAuthenticatedUser();
		}
		configureProfileFragment(user);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with the unregister in onStop, so PersonEvents posted while stopped do not reach
		// this fragment.
		EventBusHelper.register(EventBus.getDefault(),this);

		globalContents = GlobalContents.getGlobalContents(getActivity());

		// Final so the delayed Runnable can capture it; the refresh uses this user even if the
		// stored one changes during the delay.
		final Person authenticatedUser = globalContents.getAuthenticatedUser();
		if(authenticatedUser != null) {
			configureProfileFragment(authenticatedUser);
		}
		// The Handler posts to the thread's looper after 500 ms; by then the fragment may be
		// detached, hence the getActivity() check before posting.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(currentEvent != null && authenticatedUser != null && getActivity() != null)
					EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(authenticatedUser,currentEvent,getActivity().getApplicationContext()));
			}
		},500);
	}

	@Override
	public void onStop() {
		EventBusHelper.unregister(EventBus.getDefault(),this);
		super.onStop();
	}

	/**
	 * Does nothing for a null user. It can run twice per resume, from onResume and
	 * onPersonRefresh. Views set to GONE are never made visible again except the picture and
	 * headline, and empty fields leave the previous text in place instead of clearing it.
	 */
	private void configureProfileFragment(final Person user) {

		if (user != null) {
			// The QR action is wired only when the tool is a scanner and an event is selected;
			// otherwise the whole QR section is hidden.
			if(tool.isScanner() && globalContents.getCurrentEvent() != null){
				actionMyCode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent qrCodeIntent = new Intent(mainActivity,
								FullScreenSinglePhotoActivity.class);

						// The viewer receives the QR URL plus two flags telling it to display it
						// as a QR code.
						qrCodeIntent.putExtra("photoUrl", user.getQRCode(getActivity()));
						qrCodeIntent.putExtra("forQrCode", true);
						qrCodeIntent.putExtra("display", true);
						mainActivity.startActivity(qrCodeIntent);

					}
				});
			} else
				layoutQRCode.setVisibility(View.GONE);

			facebookProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// ActivityNotFoundException is swallowed, so a tap does nothing when no
						// app can handle the intent.
						startActivity(user.getOpenFacebookIntent(getActivity()));
					} catch (ActivityNotFoundException e) { }
				}
			});

			linkedInProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// The LinkedIn ID is preferred; when it is "" the profile field is passed
						// instead.
						startActivity(SocialNetworkHelper.getOpenLinkedinIntent(getActivity(),(user.getLinkedInID().equals("") ? user.getLinkedIn() : user.getLinkedInID())));
					} catch (ActivityNotFoundException e) { }
				}
			});

			// No event hides the picture; a non-empty image URL is loaded with the default picture
			// as placeholder; an empty one draws the initials into a bitmap.
			if(currentEvent == null){
				userPicture.setVisibility(View.GONE);
			}else if (!user.getImage().equals("")){
				userPicture.setVisibility(View.VISIBLE);
				globalContents.getImageLoader(user.getImage(), userPicture,R.drawable.default_picture);
			}else{
				userPicture.setVisibility(View.VISIBLE);
				userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity,user.getInitials(),true));
			}

			userName.setText(user.getName());
			
			if (!user.getEmail().equals("")){
				userEmail.setText(user.getEmail());
			}

			if (!user.getHeadline().equals("")){
				userHeadline.setText(user.getHeadline());
			}

			if (!user.getTelephone().equals("")){
				userPhone.setText(user.getTelephone());
			}

			if (!user.getSummary().isEmpty()) {
				txtUserSummary.setText(user.getSummary());
			}

			if (!user.getCity().equals("")) {
				userCity.setText(user.getCity());
			}

			// Tool blocks and empty values hide rows independently; either one is enough, and
			// neither makes a row visible again.
			if (tool.isBlockFacebook())
				facebookProfile.setVisibility(View.GONE);

			if (tool.isBlockLinkedIn())
				linkedInProfile.setVisibility(View.GONE);

			// "0" counts as unset just like "": getFacebook() returning "0" hides the Facebook row
			// instead of showing "0".
			if (!user.getFacebook().equals("0") && !user.getFacebook().equals(""))
				facebook.setText(user.getFacebook());
			else
				facebookProfile.setVisibility(View.GONE);

			if (!user.getLinkedIn().equals("0") && !user.getLinkedIn().equals("")){
				linkedIn.setText(user.getLinkedIn());
			}else{
				linkedInProfile.setVisibility(View.GONE);
			}

			if (!user.getTwitter().equals("0") && !user.getTwitter().equals(""))
				twitter.setText(user.getTwitter());
			else
				twitterProfile.setVisibility(View.GONE);

			if (!user.getInstagram().equals("0") && !user.getInstagram().equals(""))
				instagram.setText(user.getInstagram());
			else
				instagramProfile.setVisibility(View.GONE);

			// Cleared first so a second call does not append the same tags again.
			layoutTags.removeAllViews();
			if(globalContents.getCurrentEvent() == null)
				layoutInterests.setVisibility(View.GONE);
			else if(globalContents.getCurrentEvent() != null && user.getTags(globalContents.getCurrentEvent()).size()==0)
				layoutInterests.setVisibility(View.GONE);
			else for (Tag tag: user.getTags(globalContents.getCurrentEvent()))
				layoutTags.addView(TagView.createTag(getActivity(), tag));

			if(switchCompat != null)
				switchCompat.setChecked(!user.isPrivate());

			// Without an event only account details remain. A blank name such as "  " puts the
			// username in the name slot; otherwise the username replaces any headline text set
			// above and the headline is shown.
			if(currentEvent == null){
				txtUserSummary.setVisibility(View.GONE);
				layoutSummary.setVisibility(View.GONE);
				userHeadline.setVisibility(View.GONE);
				facebook.setVisibility(View.GONE);
				linkedIn.setVisibility(View.GONE);
				twitter.setVisibility(View.GONE);
				instagram.setVisibility(View.GONE);
				facebookProfile.setVisibility(View.GONE);
				linkedInProfile.setVisibility(View.GONE);
				twitterProfile.setVisibility(View.GONE);
				instagramProfile.setVisibility(View.GONE);
				layoutTags.setVisibility(View.GONE);
				layoutInterests.setVisibility(View.GONE);
				layoutQRCode.setVisibility(View.GONE);
				actionMyCode.setVisibility(View.GONE);
				qrCodeImage.setVisibility(View.GONE);
				layoutGeneral.setVisibility(View.GONE);
				layoutPrivacy.setVisibility(View.GONE);
				userPicture.setVisibility(View.GONE);
				if(user.getName().trim().isEmpty()){
					userName.setText(user.getUsername());
				}else{
					userHeadline.setText(user.getUsername());
					userHeadline.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The edit menu exists only with an event, matching the early return in
		// onOptionsItemSelected.
		if(currentEvent != null)
			inflater.inflate(R.menu.settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(currentEvent == null)
			return super.onOptionsItemSelected(item);

		boolean result = true;

		switch (item.getItemId()) {

			case R.id.action_edit:
				Intent in = new Intent(mainActivity, ProfileEditActivity.class);
				// Request code 1 is matched in onActivityResult.
				startActivityForResult(in, 1);
				break;

			default:
				result = super.onOptionsItemSelected(item);

		}

		return result;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("RESULT","ENTERING");

		// resultCode is not checked, so even a cancelled edit reopens ProfileActivity and finishes
		// the host; code 5 is not started by this class.
		if (requestCode == 1 || requestCode == 5) {
			Log.d("RESULT","OK");

			Intent intent = new Intent(mainActivity,ProfileActivity.class);
			startActivity(intent);
			mainActivity.finish();
		}
	}

	/**
	 * Links a Facebook account: the constructor sends the request right away through a DefAPI
	 * bound to this delegate, and requestResults handles the reply on the outer fragment's host.
	 */
	class UpdateFacebook extends Delegate {

		/**
		 * Field initializers run before the constructor body, so api exists when updateFacebook is
		 * called.
		 */
		private DefAPI api = new DefAPI(this);
		private Person user;

		public UpdateFacebook(String accessToken, final Person user) {
			this.user = user;

			user.updateFacebook(accessToken, api);
		}

		@Override
		public void requestResults(boolean hasInternet, Response<String> response, JSONObject jsonObject, String URL) {
			// Dismisses the dialog field only when it was shown and assigned before this request
			// was created.
			if (dialog != null)
				dialog.dismiss();

			// No connection and any status other than 200 both show the network-error toast.
			if(hasInternet){
				switch (response.code()) {
					case 200:

						// A Facebook value other than "0" replaces the image with a 300 by 300
						// graph picture URL. That URL never contains the CDN prefix checked next,
						// so the rewrite only alters an existing image when the value is "0".
						if(!user.getFacebook().equals("0"))
							user.setImage("http://graph.facebook.com/"+user.getFacebook()+"/picture?width=300&height=300");

						if(user.getImage().contains("https://fbcdn")){
							user.setImage(user.getImage().replace("/c13.0.50.50", "/c30.0.120.120"));
							user.setImage(user.getImage().replace("_t.jpg", "_a.jpg"));
						}

						// The user is saved and set as authenticated after the image URL is
						// changed, so the stored copy keeps the new image.
						user.saveToBD(mainActivity);
						GlobalContents.getGlobalContents(mainActivity).setAuthenticatedUser(user);

						// The old fragment is removed and a new ProfileFragment added in two
						// commits; the new one reloads the saved user in onResume.
						mainActivity.getSupportFragmentManager().beginTransaction().remove(mainActivity.currentFragment).commit();
						mainActivity.currentFragment = new ProfileFragment();
						mainActivity.getSupportFragmentManager().beginTransaction().add(R.id.container, mainActivity.currentFragment).commit();
						ToastHelper.make(R.string.toastAccountLinked, mainActivity);

						break;

					default:
						ToastHelper.make(R.string.toastNetworkError, mainActivity);
						break;
				}
			}else{
				ToastHelper.make(R.string.toastNetworkError, mainActivity);
			}

		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			// The host activity serves as this delegate's context, the same one used for saving
			// and toasts.
			return mainActivity;
		}

		@Override
		public void bitmapDelegate(Bitmap bitmap, int position, int id) {

		}
	}
}
