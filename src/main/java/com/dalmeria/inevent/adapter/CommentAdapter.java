/*
 * Shows the comments in a ListView, each row with the author's name and picture, a relative time,
 * the text, and a label while the comment awaits approval. getView reuses rows through a
 * ViewHolder kept in the view's tag and rebinds all fields and listeners on each call. Admins and
 * the comment's author get an options menu: approve and disapprove post edit requests on the
 * EventBus, while delete is confirmed in a dialog and then passed to the CommentActionListener.
 * The signed-in user is read once in the constructor and decides which menu options appear.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.TimeHelper;
import com.dalmeria.inevent.service.CommentService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class CommentAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Public and used directly as the backing list; replace edits its elements in place.
     */
    public List<Comment> data;
    /**
     * Read once at construction, so a later change of signed-in user is not seen by this adapter.
     */
    private Person user;

    private GlobalContents globalContents;
    private CommentActionListener listener;

    private LayoutInflater inflater = null;

    public static class ViewHolder {
        public TextView commentPersonName;
        public TextView commentTime;
        public TextView commentText;
        public TextView waitingForApproval;
        public ImageView personImage;
        public View buttonOptions;
        public Comment comment;
    }

    public CommentAdapter(Activity a, List<Comment> d, CommentActionListener commentActionListener) {
        activity = a;
        data = d;
        listener = commentActionListener;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        globalContents = GlobalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();
    }

    /**
     * Finds the first comment with the same id and copies over only the approval state and text,
     * leaving other fields and the list order as they were. It does not redraw the list, so the
     * caller has to refresh the view after it. If no id matches, nothing changes.
     */
    public void replace(Comment comment) {
        for (Comment c : data) {
            if (c.getCommentID() == comment.getCommentID()) {
                c.setApproved(comment.getApproved());
                c.setText(comment.getText());
                break;
            }
        }
    }

    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of throwing.
        return data == null ? 0 : data.size();
    }

    public View getItem(int position) {
        return null;
    }

    /**
     * The row position serves as the id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder boundHolder;
        ViewHolder holder;
        // Only a freshly inflated row needs its child views looked up; a reused row gets its
        // holder back from the tag set at the end of this method.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_comment, null);

            holder = new ViewHolder();

            holder.commentPersonName = (TextView) convertView
                    .findViewById(R.id.commentMemberName);
            holder.commentTime = (TextView) convertView
                    .findViewById(R.id.commentTime);
            holder.commentText = (TextView) convertView
                    .findViewById(R.id.commentText);
            holder.personImage = (ImageView) convertView.findViewById(R.id.image);
            holder.buttonOptions = convertView.findViewById(R.id.buttonOptions);
            holder.waitingForApproval = (TextView) convertView.findViewById(R.id.waitingForApproval);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An approval value of "0" marks a comment still waiting for approval, which shows the
        // label; any other value hides it.
        if (data.get(position).getApproved().equals("0"))
            holder.waitingForApproval.setVisibility(View.VISIBLE);
        else
            holder.waitingForApproval.setVisibility(View.GONE);

        holder.comment = data.get(position);
        holder.commentText.setText(holder.comment.getText());
        holder.commentPersonName.setText(holder.comment.getName());
        // A final copy lets the anonymous listeners below reach the holder. They read
        // boundHolder.comment when the event fires, so after the row is reused they act on the
        // comment bound at that time.
        boundHolder = holder;

        boundHolder.commentPersonName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handledHere = false;

                // Only the finger-up action opens the author's profile and consumes the event;
                // other actions return false.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(activity, PersonActivity.class);
                    intent.putExtra("personID", boundHolder.comment.getPersonID());
                    activity.startActivity(intent);
                }
                else {
                    return handledHere;
                }

                return true;
            }
        });

        Calendar date = new GregorianCalendar();
        // The comment date is in seconds, so it is multiplied by 1000 for the millisecond
        // Timestamp; the 1000L keeps the product in long range. For example, 1,500 seconds becomes
        // 1,500,000 ms.
        date.setTime(new Timestamp(holder.comment.getDate()*1000L));
        date.setTimeZone(TimeZone.getDefault());
        // Seconds are zeroed so the relative time works on whole minutes.
        date.set(Calendar.SECOND, 0);
        holder.commentTime.setText(TimeHelper.fromNow(date.getTime(), activity));

        // The options button shows only for admins or the comment's own author, and it is hidden
        // otherwise, so a reused row does not keep a button from an earlier comment.
        if (user.isAdmin() || holder.comment.getPersonID() == user.getPersonID()) {
            boundHolder.buttonOptions.setVisibility(View.VISIBLE);
            boundHolder.buttonOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, boundHolder.buttonOptions);

                    // Admins get the staff menu even on their own comments. Of approve and
                    // disapprove, only the one that changes the current state stays visible:
                    // anything other than "1" hides disapprove.
                    if (user.isAdmin()) {
                        popup.getMenuInflater().inflate(R.menu.menu_question_staff,
                                popup.getMenu());

                        if (!boundHolder.comment.getApproved().equals("1"))
                            popup.getMenu().findItem(R.id.action_disapprove).setVisible(false);
                        else
                            popup.getMenu().findItem(R.id.action_approve).setVisible(false);
                    } else if (boundHolder.comment.getPersonID() == user.getPersonID()) {
                        popup.getMenuInflater().inflate(R.menu.menu_question_self,
                                popup.getMenu());
                    } else
                        return;
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_approve:
                                    // The approval change is only posted as an EditComment event
                                    // with the id as a string; the local comment stays unchanged
                                    // until replace is called with the updated one.
                                    EventBus.getDefault().post(new CommentService.EditComment(globalContents.getAuthenticatedUser(),
                                            "" + boundHolder.comment.getCommentID(),
                                            "approved", "1"));
                                    break;
                                case R.id.action_disapprove:
                                    EventBus.getDefault().post(new CommentService.EditComment(globalContents.getAuthenticatedUser(),
                                            "" + boundHolder.comment.getCommentID(),
                                            "approved", "0"));
                                    break;
                                case R.id.action_remove:
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Called only when the user confirms with the positive
                                            // button; cancel has no listener and simply closes the
                                            // dialog.
                                            listener.deleteComment(boundHolder.comment);
                                        }
                                    };
                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext())
                                            .setTitle(R.string.deleteGenericTitle)
                                            .setMessage(R.string.deleteGenericMessage)
                                            .setPositiveButton(R.string.buttonYes, dialogClickListener)
                                            .setNegativeButton(R.string.buttonCancel, null);
                                    builder.create().show();
                                    break;
                            }

                            return true;
                        }
                    });
                    popup.show();
                }
            });
        } else {
            holder.buttonOptions.setVisibility(View.GONE);
        }

        // The name is passed along with the image address to the image loader.
        globalContents.getImageLoader(holder.comment.getImage(), holder.personImage, holder.comment.getName());

        // A non-empty image address makes the picture open full screen.
        if (!holder.comment.getImage().equals("")) {
            holder.personImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity, FullScreenSinglePhotoActivity.class);
                    i.putExtra("photoUrl", boundHolder.comment.getImage());
                    i.putExtra("display", true);
                    activity.startActivity(i);
                }
            });
        } else {
            // recycled rows must not keep the photo listener of a previous comment
            holder.personImage.setOnClickListener(null);
        }

        // Set after binding, so a newly inflated row is tagged before it is returned and reused
        // later.
        convertView.setTag(holder);

        return convertView;
    }

    /**
     * Implemented by the screen that owns the list; it receives the comment after the user
     * confirms deletion.
     */
    public interface CommentActionListener {
        void deleteComment(Comment comment);
    }
}
