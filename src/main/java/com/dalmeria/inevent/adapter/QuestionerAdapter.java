/*
 * Binds each Question in the list to a recycled row: author photo, name, headline, relative time,
 * text, vote count, approval badge and vote icon. Each row caches its child views in a ViewHolder
 * stored as the row's tag. A tap on the photo or the name opens another screen. A tap on the vote
 * icon hands the question to the UpDownVoteClick given at construction. The options menu, shown to
 * admins and to the question's author, starts approve, disapprove or remove requests through the
 * base class's Edit helper, which redraws the list when the server answers.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.TimeHelper;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class QuestionerAdapter extends QuestionerBaseAdapter {

    private UpDownVoteClick upDownVoteClick;

    public QuestionerAdapter(Activity activity, SwipeRefreshLayout swipeRefreshLayout,
                             UpDownVoteClick upDownVoteClick) {
        this.activity = activity;
        this.mSwipeRefreshLayout = swipeRefreshLayout;
        this.upDownVoteClick = upDownVoteClick;
        // The signed-in user is read once here, so every admin and ownership check in getView uses
        // the user known when the adapter was built.
        globalContents = GlobalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();
    }

    @Override
    public long getItemId(int i) {
        // The row id is the question's own id rather than its position.
        return dataSet.get(i).getQuestionID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder view;

        // A fresh row inflates the layout and looks up each child once; a recycled row reuses the
        // holder that was stored as its tag at the end of its first bind.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_questioner, parent, false);
            view = new ViewHolder();
            view.personQuestion = (TextView) convertView.findViewById(R.id.personQuestion);
            view.questionTime = (TextView) convertView.findViewById(R.id.questionTime);
            view.personImage = (ImageView) convertView.findViewById(R.id.image);
            view.personName = (TextView) convertView.findViewById(R.id.name);
            view.personHeadline = (TextView) convertView.findViewById(R.id.headline);
            view.votes = (TextView) convertView.findViewById(R.id.votes);
            view.voteUp = (TextView) convertView.findViewById(R.id.voteUp);
            view.waitingForApproval = convertView.findViewById(R.id.waitingForApproval);
            view.likeLayout = convertView.findViewById(R.id.likeLayout);
            view.buttonOptions = convertView.findViewById(R.id.buttonOptions);
        } else {
            view = (ViewHolder) convertView.getTag();
        }

        final Question question = dataSet.get(position);

        // TIME
        Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // getDate() is in seconds; the 1000L literal makes the product a long, so 1,500,000,000 s
        // becomes 1,500,000,000,000 ms instead of overflowing int. Seconds are then zeroed before
        // the relative time is shown.
        date.setTime(new Timestamp(question.getDate() * 1000L));
        date.set(Calendar.SECOND, 0);

        // PERSON IMAGE
        globalContents.getImageLoader(question.getImage(), view.personImage, question.getName());

        // IMAGE VISUALIZATION
        if(!question.getImage().equals("")) {
            // Only rows with a non-empty image URL get the full-screen viewer; otherwise the
            // listener is cleared so a recycled row does not keep the previous question's handler.
            view.personImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", question.getImage());
                    intent.putExtra("display", true);
                    activity.startActivity(intent);
                }
            });
        } else
            view.personImage.setOnClickListener(null);

        // PERSON NAME
        view.personName.setText(question.getName());
        // Opens the author's profile on finger lift and consumes only that event; every other
        // action returns false. personID is held as text and parsed, so a non-numeric id throws
        // NumberFormatException.
        view.personName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(activity, PersonActivity.class);
                    intent.putExtra("personID", Integer.parseInt(question.getPersonID()));
                    activity.startActivity(intent);
                } else
                    return false;
                return true;
            }
        });

        // PERSON HEADLINE
        if (question.getHeadline().trim().equals("@"))
            view.personHeadline.setVisibility(View.GONE);
        else {
            // The headline is hidden when it is only "@" after trimming, e.g. " @ "; visibility is
            // set in both branches because rows are recycled.
            view.personHeadline.setVisibility(View.VISIBLE);
            view.personHeadline.setText(question.getHeadline());
        }

        // TIME FROM NOW
        view.questionTime.setText(TimeHelper.fromNow(date.getTime(), activity));

        // QUESTION
        view.personQuestion.setText(question.getText());
        view.votes.setText(String.format(activity.getString(R.string.votes), question.getVotes()));
        view.object = question;

        // APPROVAL
        if(question.getApproved().equals("1"))
            view.waitingForApproval.setVisibility(View.GONE);
        else
            view.waitingForApproval.setVisibility(View.VISIBLE);

        // Storing the holder makes the next getView for this recycled row take the else branch
        // above.
        convertView.setTag(view);

        // HIDE LIKE LAYOUT IF THE QUESTION IS THE USER'S OWN
        if (Integer.parseInt(question.getPersonID()) == user.getPersonID())
            view.likeLayout.setVisibility(View.GONE);
        else
            view.likeLayout.setVisibility(View.VISIBLE);

        // Own questions hide the like layout above, so authors get no vote control on their own
        // rows; the options button shows for admins and for the author only.
        if(user.isAdmin() || Integer.parseInt(question.getPersonID()) == user.getPersonID()) {
            final ViewHolder holder1 = view;
            view.buttonOptions.setVisibility(View.VISIBLE);
            view.buttonOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // holder1 is a final copy of the holder so the anonymous listener can anchor
                    // the popup to this row's button.
                    PopupMenu popup = new PopupMenu(activity, holder1.buttonOptions);

                    // If is a staff
                    if(user.isAdmin()) {
                        // The staff menu shows only the state-changing choice: an approved
                        // question ("1") hides Approve, and any other value hides Disapprove.
                        popup.getMenuInflater().inflate(R.menu.menu_question_staff, popup.getMenu());
                        if(!question.getApproved().equals("1"))
                            popup.getMenu().findItem(R.id.action_disapprove).setVisible(false);
                        else
                            popup.getMenu().findItem(R.id.action_approve).setVisible(false);
                    // Otherwise it's the author of the question
                    } else {

                        // If the user is not admin and the question is from someone else, return nothing
                        if(Integer.parseInt(question.getPersonID()) != user.getPersonID())
                            return;

                        // Authors who are not admins get the self menu instead.
                        popup.getMenuInflater().inflate(R.menu.menu_question_self, popup.getMenu());
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Each action builds a new Edit; the base class's shared loading flag
                            // drops it if another request is still pending.
                            switch (item.getItemId()) {
                                case R.id.action_approve:
                                    (new Edit(question)).approve();
                                    break;
                                case R.id.action_disapprove:
                                    (new Edit(question)).disapprove();
                                    break;
                                case R.id.action_remove:
                                    // Removal runs only after the user confirms with Yes; Cancel
                                    // just closes the dialog.
                                    new AlertDialog.Builder(v.getContext())
                                        .setTitle(R.string.deleteGenericTitle)
                                        .setMessage(R.string.deleteGenericMessage)
                                        .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                (new Edit(question)).remove();
                                            }
                                        })
                                        .setNegativeButton(R.string.buttonCancel, null)
                                        .create()
                                        .show();
                                    break;
                            }
                            // Returns true for every item, including ids not handled above, so the
                            // click counts as consumed.
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        } else
            view.buttonOptions.setVisibility(View.GONE);

        // A filled heart means the current user already upvoted ("1"); the outline is shown
        // otherwise.
        if(question.getUpvoted().equals("1"))
            view.voteUp.setText(R.string.md_favorite);
        else {
            view.voteUp.setText(R.string.md_favorite_outline);
            view.voteUp.setTag(question);
        }

        // The adapter does not change the vote count or icon itself; the callback gets the
        // question, and the row changes only when it is bound again.
        view.voteUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upDownVoteClick.onClick(question);
            }
        });

        return convertView;
    }

    /**
     * Child views of one row, looked up once; object holds the question last bound to the row.
     */
    public static class ViewHolder {
        public TextView votes;
        public TextView voteUp;
        public TextView personName;
        public TextView personHeadline;
        public TextView personQuestion;
        public TextView questionTime;
        public ImageView personImage;
        public Question object;
        public View likeLayout;
        public View waitingForApproval;
        public View buttonOptions;
    }

    /**
     * Passed to the constructor and called with the question whose vote icon was tapped.
     */
    public interface UpDownVoteClick {
        void onClick(Question question);
    }
}
