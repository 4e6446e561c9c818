/*
 * Lets the signed-in person edit their profile fields, picture, interest tags and event privacy,
 * then saves the result locally and posts the changes as events for the services to send.
 * onCreateView fills the form from the authenticated Person. When an event is open, it also builds
 * toggleable tag chips and starts a PrivacyManager that loads the current privacy flag. A chosen
 * picture comes back through onActivityResult, which keeps the cropped file and sets
 * changedPicture. The save action validates the form, then either calls editProfile directly or
 * posts a file upload whose FileUploadedEvent later calls editProfile with the returned url;
 * editProfile syncs tags, diffs fields, saves and finishes the activity.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.BitmapHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

@SuppressLint("DefaultLocale")
public class ProfileEditFragment extends Fragment {
	/**
	 * Set in onCreate by casting the host activity, so the fragment works only inside a
	 * ToolbarActivity; used for the action bar title, finish and snackbars.
	 */
	private ToolbarActivity mainActivity = null;
	public static String TAG = "EventActivity$ProfileEditFragment";

	private EditText userName;
	private EditText userRole;
	private EditText userCompany;
	private EditText userSummary;
	private EditText userPhone;
	private EditText userEmail;
	private EditText userCity;
	private EditText userLinkedIn;
	private EditText userFacebook;
	private EditText userTwitter;
	private EditText userInstagram;
	private SwitchCompat switchPrivate;
	private View loadPrivate;
	private ImageView userPicture;


	/**
	 * The authenticated person read in onCreateView; editProfile writes the form values into this
	 * same object before saving it.
	 */
	private Person user;

	/**
	 * Stays null if getting the DAO throws in onCreate, since that SQLException is swallowed.
	 */
	private Dao<Tag, Integer> tagDao;
	/**
	 * Tags the person had when the form opened, kept unchanged so setupTags can diff against them.
	 */
	private List<Tag> userTags;
	/**
	 * Working copy of the selected tags, toggled by the chip click listeners and compared with
	 * userTags on save.
	 */
	private List<Tag> userTagsNew;

	/**
	 * Holds only the most recently shown dialog; setProgress(false) dismisses that one.
	 */
	private ProgressDialog dialog;
	/**
	 * Set when a crop result arrives; together with changedPicture it decides whether saving
	 * uploads a picture first.
	 */
	private File croppedImageFile;
	private Tracking tracking;
	private Event currentEvent;
	private GlobalContents globalContents;
	TakePhotoOrPickImageHelper takePhotoOrPickImageHelper;

	private ByteArrayOutputStream imageBytes = null;
	/**
	 * Becomes true only after a cropped image decodes successfully; it gates both the upload and
	 * the image url in editProfile.
	 */
	private boolean changedPicture = false;
	private Bitmap selectedImage;
	private View rootView;

	/**
	 * Created only when an event is open and null otherwise, so each use is guarded by a
	 * currentEvent check.
	 */
	private PrivacyManager privacyManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to be called, which supplies the save and cancel
		// actions.
		setHasOptionsMenu(true);

		mainActivity = (ToolbarActivity) getActivity();
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		takePhotoOrPickImageHelper = new TakePhotoOrPickImageHelper(this);

		try {
			tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();
		} catch (SQLException e) { }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressLint({"DefaultLocale", "NewApi"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Read first because the tracking call, the privacy section and PrivacyManager's
		// constructor all depend on user and currentEvent.
		user = globalContents.getAuthenticatedUser();
		currentEvent = globalContents.getCurrentEvent();
		
		if(currentEvent != null) {
			tracking = Tracking.getInstance(getActivity());
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/profile/edit",
					user.getPersonID(), new Date().getTime()));
		}

		mainActivity.getSupportActionBar().setTitle(R.string.Profile);
		rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

		userPicture = (ImageView) rootView.findViewById(R.id.userPicture);
		userName = (EditText) rootView.findViewById(R.id.editTextName);
		userRole = (EditText) rootView.findViewById(R.id.editTextUserRole);
		userCompany = (EditText) rootView.findViewById(R.id.editTextUserCompany);
		userSummary = (EditText) rootView.findViewById(R.id.editTextUserSummary);
		userCity = (EditText) rootView.findViewById(R.id.editTextUserCity);
		userEmail = (EditText) rootView.findViewById(R.id.editTextUserEmail);
		userPhone = (EditText) rootView.findViewById(R.id.editTextUserPhone);
		userLinkedIn = (EditText) rootView.findViewById(R.id.editTextUserLinkedIn);
		userFacebook = (EditText) rootView.findViewById(R.id.editTextUserFacebook);
		userTwitter = (EditText) rootView.findViewById(R.id.editTextUserTwitter);
		userInstagram = (EditText) rootView.findViewById(R.id.editTextUserInstagram);
		switchPrivate = (SwitchCompat) rootView.findViewById(R.id.switchPrivate);
		loadPrivate = rootView.findViewById(R.id.loadPrivate);
		RowLayout layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
		View layoutInterests = rootView.findViewById(R.id.layoutInterests);
		View layoutPicture = rootView.findViewById(R.id.layoutPicture);

		if(currentEvent != null) {
			// The constructor calls loadPrivacy at once, so user and currentEvent must already be
			// set; requestResults later shows the switch and hides loadPrivate.
			privacyManager = new PrivacyManager();
		}else{
			rootView.findViewById(R.id.layoutPrivacy).setVisibility(View.GONE);
		}

		// With no image url, the picture shows a bitmap drawn from the person's initials instead
		// of loading a remote image.
		if(!user.getImage().equals(""))
			globalContents.getImageLoader(user.getImage(), userPicture, R.drawable.default_picture);
		else
			userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity, user.getInitials(), true));

		userName.setText(user.getName());
		// The switch is inverted relative to the flag: checked means not private. The listener is
		// attached after this call, so this first setChecked does not reach updateUser.
		switchPrivate.setChecked(! user.isPrivate());
		switchPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Converts back to the privacy flag, e.g. switching on calls updateUser(false);
				// only the in-memory authenticated person changes here.
				updateUser(!isChecked);
			}
		});

		if (!user.getRole().equals("")) userRole.setText(user.getRole());
		if (!user.getCompany().equals(""))userCompany.setText(user.getCompany());
		if (!user.getEmail().equals("")) userEmail.setText(user.getEmail());
		if (!user.getTelephone().equals("")) userPhone.setText(user.getTelephone());
		if (!user.getCity().equals("")) userCity.setText(user.getCity());
		if (!user.getFacebook().equals("")) userFacebook.setText(user.getFacebook());
		if (!user.getLinkedIn().equals("")) userLinkedIn.setText(user.getLinkedIn());
		if (!user.getTwitter().equals("")) userTwitter.setText(user.getTwitter());
		if (!user.getInstagram().equals("")) userInstagram.setText(user.getInstagram());
		if (!user.getSummary().equals("") && userSummary != null) userSummary.setText(user.getSummary());

		layoutPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the camera or picker flow; its results are handled in onActivityResult.
				takePhotoOrPickImageHelper.checkPermissionAndTakeAPicture(1);
			}
		});

		userTags = new ArrayList<>();
		userTagsNew = new ArrayList<>();
		
		// A tool-level setting hides the phone field, but editProfile still reads and compares it.
		Tool tool = GlobalContents.getTool(getActivity());
		
		if (userPhone != null) {
			if(tool.isBlockTelephones()) {
				userPhone.setVisibility(View.GONE);
			} else {
				userPhone.setVisibility(View.VISIBLE);
			}
		}
		
		// Tag chips exist only for an open event, because the tags are queried by that event's id.
		if(globalContents.getCurrentEvent() != null) {
			try {
				userTags = user.getTags(mainActivity);
				userTagsNew = new ArrayList<Tag>();
				// Only person-type tags of the current event become chips; if there are none, the
				// interests section is hidden.
				List<Tag> tags = tagDao.queryBuilder().where()
						.eq("eventID", globalContents.getCurrentEvent().getEventID())
						.and()
						.eq("type", Tag.TYPE.person).query();

				if (tags.size() == 0)
					layoutInterests.setVisibility(View.GONE);

				// userTagsNew starts as a copy so that unsaved toggles never change userTags.
				for(Tag tag : userTags)
					userTagsNew.add(tag);
				
				for(Tag tag : tags) {
					final NewTextView tagview = new NewTextView(getActivity(), 2, 10);
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
					);

					tagview.setHorizontallyScrolling(true);
					tagview.setEllipsize(TextUtils.TruncateAt.END);
					tagview.setSingleLine(true);
					tagview.setMaxLines(1);

					tagview.setLayoutParams(layoutParams);
					tagview.setText(tag.getName().toUpperCase());
					tagview.setBackgroundResource(R.drawable.tag_text);
					tagview.getBackground().mutate();
					tagview.setPadding(8, 4, 8, 4);

					// A tag the person already had is drawn filled with its color and no stroke;
					// any other tag is outlined with a 1-pixel stroke in its color over a fixed
					// background color.
					if(userTags.indexOf(tag) != -1) {
						tagview.setTextColor(Color.parseColor("#ffffff"));
						// The tag_text background is cast to GradientDrawable, so that resource
						// must stay a shape drawable for this cast to hold.
						GradientDrawable bgShape = (GradientDrawable) tagview.getBackground();
						bgShape.setStroke(0, Color.parseColor(tag.getColor()));
						bgShape.setColor(Color.parseColor(tag.getColor()));
					}else{
						tagview.setTextColor(Color.parseColor(tag.getColor()));
						GradientDrawable bgShape = (GradientDrawable) tagview.getBackground();
						bgShape.setStroke(1, Color.parseColor(tag.getColor()));
						bgShape.setColor(Color.parseColor("#fefefe"));
					}

					// Storing the Tag on the view lets the click listener find out which tag was
					// tapped.
					tagview.setTag(tag);
					tagview.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view) {
							Tag tag = (Tag) view.getTag();
							NewTextView tappedTag = (NewTextView) view;

							// Toggles membership in userTagsNew and restyles the chip to match;
							// nothing is persisted until save runs setupTags.
							if(userTagsNew.indexOf(tag) == -1) {
								tappedTag.setTextColor(Color.parseColor("#ffffff"));
								GradientDrawable bgShape = (GradientDrawable)tappedTag.getBackground();
								bgShape.setStroke(0,Color.parseColor(tag.getColor()));
								bgShape.setColor(Color.parseColor(tag.getColor()));
								userTagsNew.add(tag);
							} else {
								tappedTag.setTextColor(Color.parseColor(tag.getColor()));
								GradientDrawable bgShape = (GradientDrawable)tappedTag.getBackground();
								bgShape.setStroke(1,Color.parseColor(tag.getColor()));
								bgShape.setColor(Color.parseColor("#fefefe"));
								userTagsNew.remove(tag);
							}
						}
					});

					layoutTags.addView(tagview);

				}
			} catch (SQLException e) {
				// On a database error the interests section is hidden and the rest of the form
				// still opens.
				e.printStackTrace();
				layoutInterests.setVisibility(View.GONE);
			}
		}
		
		return rootView;
	}

	@Override
	public void onActivityResult(
			final int requestCode, final int resultCode, final Intent data
	) {
		try {
			// Only request codes 9 and 10 are handled; every result still reaches the superclass
			// afterwards.
			if (requestCode == 9) {
				// RESULT FROM PICK
				takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromPicture(0, data);
			} else if (requestCode == 10) {
				// RESULT FROM CROP
				takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromCrop(
						2, data,
						new TakePhotoOrPickImageHelper.ResultFromCropListener() {
							@Override
							public void run(Activity activity) {
								// Decodes the cropped file near the picture view's size, then
								// scales exactly to it. A view not yet laid out reports 0, so a 0
								// by 120 view gives a 480 by 120 target.
								croppedImageFile = takePhotoOrPickImageHelper.getCroppedImageFile();
								final Bitmap photo_ = BitmapHelper.decodeSampledBitmapFromFile (
										croppedImageFile.getAbsolutePath(), userPicture.getWidth(),
										userPicture.getHeight()
								);
								if (photo_ != null) {
									selectedImage = Bitmap.createScaledBitmap (
											photo_,
											userPicture.getWidth()==0 ? 480 :
													userPicture.getWidth(),
											userPicture.getHeight()==0 ? 480 :
													userPicture.getHeight(),
											false
									);

									// changedPicture is set only on this successful path, so a
									// failed decode leaves the old picture in place for saving.
									imageBytes = new ByteArrayOutputStream();
									selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);
									userPicture.setImageBitmap(selectedImage);
									changedPicture = true;
								}
							}
						}
				);
			}
		} catch (Exception e) { e.printStackTrace(); }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered only while resumed, so a FileUploadedEvent posted while paused does not reach
		// this fragment.
		EventBusHelper.register(EventBus.getDefault(), this);

	}

	@Override
	public void onPause() {
		super.onPause();

		EventBusHelper.unregister(EventBus.getDefault(), this);
	}

	/**
	 * Each call with true creates and shows a new dialog, while false dismisses the last one.
	 * Exceptions are ignored, e.g. getString throws IllegalStateException when the fragment is not
	 * attached.
	 */
	private void setProgress(boolean show) {
		try {
			if(show) {
				dialog = new ProgressDialog(getActivity());
				dialog.setCanceledOnTouchOutside(false);
				dialog.setIndeterminate(true);
				dialog.setMessage(getString(R.string.progress_please_wait));
				dialog.show();
			} else if (!show && dialog != null){
				dialog.dismiss();
			}
		} catch(Exception ignored) {}
	}

	private void uploadPictureAndProceed() {
		setProgress(true);

		// With no new picture it goes straight to editProfile with an empty url; otherwise it
		// posts the upload, and editProfile runs later from onFileForProfileProcessed.
		if(croppedImageFile == null || !changedPicture) {
			editProfile("");
		} else {
			EventBus.getDefault().post(
					new FileService.UploadFileEvent(user.getTokenID(), croppedImageFile, getActivity())
			);
		}
	}

	/**
	 * Diffs the original and edited tag lists, e.g. original {A, B} and edited {B, C} dismisses A,
	 * binds C and sends B's and C's ids: the bind replaces the person's tags (clear=true), so every
	 * kept tag is sent too. The bind event is posted even with an empty id list, and the
	 * person ends up holding userTagsNew.
	 */
	private void setupTags() {
		List<Integer> tagsToSync = new ArrayList<>();
		if(userTags.size() != 0 || userTagsNew.size() != 0) {
			for (Tag tag : userTags)
				if (userTagsNew.indexOf(tag) == -1)
					user.dismissTag(tag, mainActivity);

			for (Tag tag : userTagsNew) {
				tagsToSync.add(tag.getId());
				if (userTags.indexOf(tag) == -1) {
					user.bindTag(tag, mainActivity);
				}
			}
		}
		
		EventBus.getDefault().post(new PersonService.PersonBindTagsEvent(user, tagsToSync));
		user.setTags(userTagsNew);
	}

	private void editProfile(String url) {
		setupTags();

		//Check what user fields have really changed
		List<String> paramsKey = new ArrayList<>();
		// Parallel lists: paramsKey at index i names the field whose new value is paramsVal at
		// index i.
		List<String> paramsVal = new ArrayList<>();

		// These comparisons must run before the setters below; after them every field would equal
		// the form and nothing would be reported as changed.
		if(!user.getName().equals(userName.getText().toString())) {
			paramsKey.add("name");
			paramsVal.add(userName.getText().toString());
		}

		if(!user.getRole().equals(userRole.getText().toString())) {
			paramsKey.add("role");
			paramsVal.add(userRole.getText().toString());
		}

		if(!user.getCompany().equals(userCompany.getText().toString())) {
			paramsKey.add("company");
			paramsVal.add(userCompany.getText().toString());
		}

		if(!user.getCity().equals(userCity.getText().toString())) {
			paramsKey.add("city");
			paramsVal.add(userCity.getText().toString());
		}

		if(!user.getTelephone().equals(userPhone.getText().toString())) {
			paramsKey.add("telephone");
			paramsVal.add(userPhone.getText().toString());
		}

		if(!user.getSummary().equals(userSummary.getText().toString())) {
			paramsKey.add("summary");
			paramsVal.add(userSummary.getText().toString());
		}

		if(!user.getLinkedIn().equals(userLinkedIn.getText().toString())) {
			paramsKey.add("linkedIn");
			paramsVal.add(userLinkedIn.getText().toString());
		}

		if(!user.getFacebook().equals(userFacebook.getText().toString())) {
			paramsKey.add("facebook");
			paramsVal.add(userFacebook.getText().toString());
		}

		if(!user.getTwitter().equals(userTwitter.getText().toString())) {
			paramsKey.add("twitter");
			paramsVal.add(userTwitter.getText().toString());
		}

		if(!user.getInstagram().equals(userInstagram.getText().toString())) {
			paramsKey.add("instagram");
			paramsVal.add(userInstagram.getText().toString());
		}

		user.setName(userName.getText().toString());
		user.setRole(userRole.getText().toString());
		user.setCompany(userCompany.getText().toString());
		user.setSummary(userSummary.getText().toString());
		// The headline is derived, e.g. role "Designer" and company "Studio" give "Designer @
		// Studio"; it is not added to paramsKey.
		user.setHeadline(userRole.getText().toString() + " @ " + userCompany.getText().toString());
		user.setCity(userCity.getText().toString());
		user.setTelephone(userPhone.getText().toString());
		user.setLinkedIn(userLinkedIn.getText().toString());
		user.setFacebook(userFacebook.getText().toString());
		user.setTwitter(userTwitter.getText().toString());
		user.setInstagram(userInstagram.getText().toString());

		// An image url is sent only when it came from uploading a changed picture; the empty url
		// from the no-picture path takes the else branch.
		if(!url.equals("") && changedPicture) {
			user.setImage(url);
			paramsKey.add("image");
			paramsVal.add(url);
		}else if (dialog == null || !dialog.isShowing()) {
			setProgress(true);
		}

		//Save privacy
		if(currentEvent != null)
			privacyManager.updatePrivacy(switchPrivate.isChecked() ? false : true);
			
		// Saves locally and replaces the global authenticated user before posting the edit event,
		// so other screens read the new values without waiting for the server.
		user.saveToBD(mainActivity);
		GlobalContents.getGlobalContents(mainActivity).setAuthenticatedUser(user);

		EventBus.getDefault().post(
				new PersonService.PersonEventEditEvent(user, currentEvent, paramsKey, paramsVal)
		);

		// The dialog is dismissed and the activity finished right after posting, without waiting
		// for the edit to complete.
		setProgress(false);
		mainActivity.finish();
	}

	/**
	 * MAIN mode delivers this event on the main thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFileForProfileProcessed(FileService.FileUploadedEvent ev) {
		// A null response means the upload failed: the dialog is dismissed, an error snackbar is
		// shown, and the form stays open so saving can be retried.
		if(ev.response == null) {
			dialog.dismiss();
			SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
		} else {
			// The picture url is read from the url member of response.self and passed to
			// editProfile.
			String url = ev.response.self.get("url").getAsString();
			editProfile(url);
		}
	}

	// OTHER STUFF ==============================================================================
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu so that only the edit_profile actions appear.
		if(menu.hasVisibleItems())
			menu.clear();

		inflater.inflate(R.menu.edit_profile, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every check runs and sets this flag, so all failing fields show their errors at once.
		boolean err = false;
		switch (item.getItemId()) {
			case R.id.action_cancel:
				GlobalContents.dismissKeyboard(mainActivity);
				mainActivity.finish();
				break;
			case R.id.action_save:
				GlobalContents.dismissKeyboard(mainActivity);
				// The result code is set before validation, so it is already in place even when
				// validation fails and the activity stays open.
				mainActivity .setResult(100);

				// Validate required fields
				if (userName.getText().toString().equals("") || userName.getText().length() < 3) {
					userName.setError(getString(R.string.errTextTooShort));
					err=true;
				}
				
				if (userRole.getText().toString().equals("") || userRole.getText().length() < 3) {
					userRole.setError(getString(R.string.errTextTooShort));
					err=true;
				} 
				
				if (userCompany.getText().toString().equals("") 
						|| userCompany.getText().length() < 3) {
					userCompany.setError(getString(R.string.errTextTooShort));
					err=true;
				} 
				
				if (userPhone.getText().length() < 3 && !userPhone.getText().toString().equals("")) {
					userPhone.setError(getString(R.string.errTextTooShort));
					err=true;
				}

				if (!err) uploadPictureAndProceed();

				if(currentEvent != null && privacyManager != null)
					privacyManager.updatePrivacy(switchPrivate.isChecked() ? false:true);
				break;
		}
		// Returns true for every item, so each selection counts as handled here.
		return true;
	}

	/**
	 * Does nothing once the activity is gone or finishing, for example when a privacy reply
	 * arrives late. Otherwise only the in-memory authenticated person's private flag changes.
	 */
	private void updateUser(boolean isPrivate) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		Person loggedUser = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
		if (loggedUser != null) {
			loggedUser.setPrivate(isPrivate);
		}
	}

	/**
	 * Sends the privacy requests for the current event; type records which request was sent last
	 * so requestResults can tell a load reply from an update reply.
	 */
	private class PrivacyManager extends Delegate {
		private int type = 0;
		private DefAPI api;

		public PrivacyManager(){
			this.api = new DefAPI(this);
			loadPrivacy();
		}

		public void loadPrivacy() {
			type = 0;
			user.loadPrivacy(currentEvent.getEventID(), api);
		}

		public void updatePrivacy(boolean isPrivate) {
			type = 1;
			user.updatePrivacy(currentEvent.getEventID(), isPrivate, api);
		}

		@Override
		public void requestResults(boolean connection, Response<String> response, JSONObject obj,
								   String err
		) {
			// Only load replies change the view: the switch is shown and the loader hidden. The
			// switch is first set checked, meaning public, and stays that way if the reply fails
			// or does not parse.
			if(type == 0) {
				switchPrivate.setVisibility(View.VISIBLE);
				loadPrivate.setVisibility(View.GONE);
				switchPrivate.setChecked(true);

				if (connection && response.code() == 200) {
					try {
						// A data[0].private value of 1 means private, so 1 leaves the switch
						// unchecked and calls updateUser(true); any other value checks it. A
						// setChecked that changes the state also fires the switch listener, which
						// calls updateUser with the same flag.
						boolean check = obj.getJSONArray("data").getJSONObject(0).getInt("private") == 1 ?
								true : false;
						switchPrivate.setChecked(check ? false : true);
						updateUser(check);
					} catch (JSONException e) {}
				}
			}
		}

		@Override
		public Context getContext() {return null;}

		@Override
		public DefAPI getAPI() {return null;}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {}
	}
}
