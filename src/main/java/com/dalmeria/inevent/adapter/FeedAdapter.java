/*
 * Binds a list of Feed items to RecyclerView rows, choosing one of four layouts from each item's
 * type string and filling that layout according to the type. getItemViewType and onBindViewHolder
 * both map the type through ViewType, so the layout inflated in onCreateViewHolder and the builder
 * that fills it always agree. Each builder sets text, images and visibility, and every builder
 * except the photo one calls configureFeedControlsLayout, which decides the like, comment, share
 * and approval controls from the item, the signed-in user and the tool settings. Each ViewHolder
 * looks up its views once, tags the tappable ones, and forwards taps to a single OnClickListener,
 * passing the row position stored at bind time.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FeedCommentActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.GifDataDownloader;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.felipecsl.gifimageview.library.GifImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Adapter para a lista do Feed
 */
public class FeedAdapter extends BaseRecyclerAdapter<Feed, FeedAdapter.ViewHolder> {

    /**
     * Shared app-wide contents used for every image load and, in the constructor, for reading the
     * signed-in user.
     */
    private GlobalContents globalContents;

    /**
     * Raw-typed listener handed to each ViewHolder when the holder is created; while it is null,
     * taps are ignored.
     */
    private OnClickListener onClickListener;
    private Tool tool;
    /**
     * Signed-in user captured once in the constructor; its admin flag decides whether unapproved
     * posts show the waiting label and the approve button.
     */
    private Person user;
    private ToolbarActivity activity;

    /**
     * Links the feed type string to the integer view type that RecyclerView passes back into
     * onCreateViewHolder. TWITTER, FACEBOOK, INSTAGRAM and CHATTER share one layout but keep
     * separate ids, so binding can still tell them apart.
     */
    public enum ViewType {
        UNDEFINED(-1, "undefined"),
        FEED(1, "feed"),
        MATERIAL(2,"material"),
        PHOTO(3, "photo"),
        TWITTER(4, "tw"),
        FACEBOOK(5, "fb"),
        INSTAGRAM(6, "is"),
        CHATTER(7, "ch");

        public int id;
        public String type;

        ViewType(int id, String type) {
            this.id = id;
            this.type = type;
        }

        /**
         * Linear scan comparing the type string exactly and case-sensitively. Any unlisted string,
         * including "", gives UNDEFINED, so callers map null to "" first. For example, "tw" gives
         * TWITTER (id 4), while "Tw" gives UNDEFINED (id -1).
         */
        public static ViewType parseType(@NonNull String type) {
            for (ViewType viewType : ViewType.values())
                if (viewType.type.equals(type))
                    return viewType;

            return UNDEFINED;
        }

        /**
         * Reverse of parseType, used on the id RecyclerView hands back; an unknown id, including
         * -1, yields UNDEFINED.
         */
        public static ViewType parseId(int id) {
            for (ViewType viewType : ViewType.values())
                if (viewType.id == id)
                    return viewType;

            return UNDEFINED;
        }
    }

    /**
     * Each callback receives the tapped view, the holder and the holder's pos as set by the last
     * bind, not a freshly queried adapter position.
     */
    public interface OnClickListener<T extends RecyclerView.ViewHolder> {
        void onPersonClick(View view, T viewHolder, int pos);
        void onPersonPictureClick(View view, T viewHolder, int pos);
        void onFeedOptionsClick(View view, T viewHolder, int pos);
        void onItemClick(View view, T viewHolder, int pos);
        void onPictureClick(View view, T viewHolder, int pos);
        void onLikeClick(View view, T viewHolder, int pos);
        void onShareClick(View view, T viewHolder, int pos);
        void onCommentsClick(View view, T viewHolder, int pos);
        void onReportClick(View view, T viewHolder, int pos);
        void onLikedTextClick(View view, T viewHolder, int pos);
        void onExternalLayoutClick(View view, T viewHolder, int pos);
        void onButtonActionClick(View view, T viewHolder, int pos);
        void onLayoutViaSocialMediaClick(View view, T viewHolder, int pos);
    }

    /**
     * Holders copy the listener when they are created in onCreateViewHolder, so a listener set
     * after rows exist does not reach those holders; it must be set before the list first lays
     * out.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Reads the global contents, tool settings and authenticated user once; a later change of
     * signed-in user is not seen by this adapter instance.
     */
    public FeedAdapter(ToolbarActivity activity) {
        this.globalContents = GlobalContents.getGlobalContents(activity);
        this.tool = GlobalContents.getTool(activity);
        this.user = globalContents.getAuthenticatedUser();
        this.activity = activity;
    }

    @Override
    public FeedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        View convertView;

        // FEED, MATERIAL and PHOTO each get their own layout, and the four social types share
        // adapter_feed_social. UNDEFINED falls back to the plain feed layout, matching the default
        // branch in onBindViewHolder, which builds such items as plain posts.
        switch (ViewType.parseId(viewType)) {
            case FEED:
                layout =  R.layout.adapter_feed;
                convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                break;
            case MATERIAL:
                layout =  R.layout.adapter_feed_materials;
                convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                break;
            case PHOTO:
                layout =  R.layout.adapter_feed_photo;
                convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                break;
            case TWITTER:
                layout = R.layout.adapter_feed_social;
                convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                break;
            case FACEBOOK:
                layout = R.layout.adapter_feed_social;
                convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                break;
            case INSTAGRAM:
                layout = R.layout.adapter_feed_social;
                convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                break;
            case CHATTER:
                layout = R.layout.adapter_feed_social;
                convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                break;
            default:
                layout =  R.layout.adapter_feed;
                convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }

        // Views absent from the chosen layout stay null inside the holder, which is why the holder
        // and some builders null-check them.
        return new ViewHolder(convertView, onClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        // A null type is mapped to "" before parsing. onBindViewHolder uses the same mapping, so
        // the layout and the builder chosen for a row always match.
        Feed item = dataList.get(position);
        return ViewType.parseType(item.getType() == null ? "" : item.getType()).id;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Feed item = dataList.get(position);

        // Stores the position the click handlers report. It is refreshed on every bind because a
        // recycled holder moves between positions.
        holder.pos = holder.getAdapterPosition();

        switch(ViewType.parseType(item.getType() == null ? "" : item.getType())) {
            case FEED:
                buildFeedContent(item, holder);
                break;
            case MATERIAL:
                buildMaterialContent(item, holder);
                break;
            case PHOTO:
                buildPhotoContent(item, holder);
                break;
            case TWITTER:
                buildTwitterContent(item, holder);
                break;
            case FACEBOOK:
                buildFacebookContent(item, holder);
                break;
            case CHATTER:
                buildChatterContent(item, holder);
                break;
            case INSTAGRAM:
                buildInstagramContent(item, holder);
                break;
            default:
                buildFeedContent(item, holder);
        }
        // Only layouts containing the options button have it; when present, it is shown for every
        // bound row whatever the type.
        if (holder.buttonFeedOptions != null)
            holder.buttonFeedOptions.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the plain post layout: author block, optional title, text, one media slot, an optional
     * link preview, then the shared controls.
     */
    private void buildFeedContent(Feed item, ViewHolder holder) {
        holder.layoutViaSocialMedia.setVisibility(View.GONE);

        holder.layoutPersonalInformation.setVisibility(View.VISIBLE);
        holder.layoutContent.setVisibility(View.VISIBLE);

        holder.personImage.setVisibility(View.VISIBLE);
        globalContents.getImageLoader(item.getImage(), holder.personImage, item.getName());
        holder.personName.setText(item.getName());
        holder.personHeadline.setText(item.getHeadline());
        // The pending label appears only when the post is unapproved and the viewer is an admin;
        // other users never see it.
        if (!item.isApproved() && user.isAdmin()) {
            holder.waitingForApproval.setVisibility(View.VISIBLE);
        } else {
            holder.waitingForApproval.setVisibility(View.GONE);
        }

        // The headline text set above is always hidden in this layout.
        holder.personHeadline.setVisibility(View.GONE);

        // Title, picture, video and external URL are compared with "" by calling equals on them,
        // so Feed must return non-null strings for these fields or the bind throws.
        if (item.getTitle().equals("")) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(item.getTitle());
        }

        holder.date.setText(buildDate(item, holder.getContext()));
        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(item.getText());


        // Media is chosen in this order. With no picture, a video shows the frame and the
        // placeholder. A picture ending in ".gif" is animated and hides all video views. Any other
        // picture loads as a still, with the video frame shown over it when a video is also
        // present. Every branch sets every media view, so a recycled holder never keeps the
        // previous row's media.
        if (item.getPicture().equals("")) {
            holder.picture.setVisibility(View.GONE);
            holder.gif.setVisibility(View.GONE);
            if(!item.getVideo().equals("")){
                holder.videoFrame.setVisibility(View.VISIBLE);
                holder.videoPlaceholder.setVisibility(View.VISIBLE);
            } else {
                holder.videoFrame.setVisibility(View.GONE);
                holder.videoPlaceholder.setVisibility(View.GONE);
            }
        } else {
            // The suffix test is case-sensitive, so a name ending in ".GIF" takes the still-image
            // path.
            if(item.getPicture().endsWith(".gif")) {
                holder.videoPlaceholder.setVisibility(View.GONE);
                holder.videoFrame.setVisibility(View.GONE);
                holder.picture.setVisibility(View.GONE);
                holder.gif.setVisibility(View.VISIBLE);
                loadGif(holder.gif, item.getPicture());
            } else {
                holder.picture.setVisibility(View.VISIBLE);
                holder.gif.setVisibility(View.GONE);
                holder.videoPlaceholder.setVisibility(View.GONE);

                // event_cover is the drawable passed to the loader along with the picture URL.
                globalContents.getImageLoader(item.getPicture(), holder.picture, R.drawable.event_cover);
                if(!item.getVideo().equals("")){
                    holder.videoFrame.setVisibility(View.VISIBLE);
                } else {
                    holder.videoFrame.setVisibility(View.GONE);
                }
            }
        }


        // The link preview appears only when the item has an external URL; its title, URL text and
        // picture are then filled from the item's external fields.
        if (item.getExternalUrl().equals("")) {
            holder.externalLayout.setVisibility(View.GONE);
        } else {
            holder.externalLayout.setVisibility(View.VISIBLE);

            holder.externalTitle.setText(item.getExternalTitle());

            holder.externalUrl.setText(item.getExternalUrl());

            globalContents.getImageLoader(item.getExternalPicture(), holder.externalPicture);
        }

        // Called last so that its controls and approval decisions apply on top of the content set
        // above.
        configureFeedControlsLayout(item, holder);
    }

    /**
     * The download runs asynchronously. If the holder is rebound to another gif before it
     * finishes, the late bytes are dropped.
     */
    private void loadGif(final GifImageView gifView, final String uri) {
        // Uses a keyed tag so it does not overwrite the plain CLICK_PICTURE tag that the holder's
        // onClick relies on for gif taps.
        gifView.setTag(R.id.gif, uri);
        new GifDataDownloader() {
            @Override
            protected void onPostExecute(final byte[] bytes) {
                // Only the URL is compared, so a holder rebound to the same URL still accepts the
                // bytes.
                if (!uri.equals(gifView.getTag(R.id.gif)))
                    return;
                gifView.setBytes(bytes);
                gifView.startAnimation();
            }
        }.execute(uri);
    }

    private void buildMaterialContent(Feed item, ViewHolder holder) {
        // Drops as many trailing characters as the extension has. A 10-character name with a
        // 3-character extension keeps the first 7. A name shorter than its extension makes
        // substring throw.
        holder.materialName.setText(item.getName().substring(0, item.getName().length() - item.getExtension().length()));
        holder.materialExt.setText(item.getExtension().toUpperCase());
        // Uses the material layout's own date view rather than the shared date field.
        holder.materialDate.setText(buildDate(item, holder.getContext()));

        // Runs before the two lines below because it may hide layoutAction or set the approve
        // label; the download button set afterwards always wins for materials.
        configureFeedControlsLayout(item, holder);

        holder.buttonAction.setText(R.string.buttonDownloadFile);
        holder.buttonAction.setVisibility(View.VISIBLE);

        holder.layoutAction.setVisibility(View.VISIBLE);
    }

    /**
     * Shared controls for every type except photo: share, like and comment buttons with their
     * counters, the liked-by line, and the admin approve action.
     */
    private void configureFeedControlsLayout(final Feed item, ViewHolder holder) {
        holder.controlsLayout.setVisibility(View.VISIBLE);
        // Reads the sharing flag from the tool settings on each bind, via the holder's context.
        // When sharing is blocked, the share button and its count are hidden.
        if (GlobalContents.getTool(holder.getContext()).isBlockSharing()) {
            holder.share.setVisibility(View.GONE);
            if (holder.txtShareCount != null)
                holder.txtShareCount.setVisibility(View.GONE);
        } else {
            holder.share.setVisibility(View.VISIBLE);
            if (holder.txtShareCount != null) {
                holder.txtShareCount.setVisibility(View.VISIBLE);
                holder.txtShareCount.setText(String.valueOf(item.getShares()));
            }
        }
        // An event ID of 0 hides liking and commenting together with their counters; the liked-by
        // line below is still passed to formatLikedText in that case.
        if (item.getEventID() == 0) {
            holder.like.setVisibility(View.GONE);
            holder.comment.setVisibility(View.GONE);
            holder.txtLikeCount.setVisibility(View.GONE);
            holder.txtCommentCount.setVisibility(View.GONE);
        } else {
            holder.like.setVisibility(View.VISIBLE);
            holder.comment.setVisibility(View.VISIBLE);
            holder.txtLikeCount.setVisibility(View.VISIBLE);
            holder.txtCommentCount.setVisibility(View.VISIBLE);
            // The like button is a text glyph: the filled heart string when the item is already
            // liked, the outline string otherwise.
            if (item.isLiked()) {
                holder.like.setText(R.string.md_favorite);
            } else {
                holder.like.setText(R.string.md_favorite_outline);
            }
            if (holder.txtLikeCount != null)
                holder.txtLikeCount.setText(String.valueOf(item.getLikes()));
            if (holder.txtCommentCount != null)
                holder.txtCommentCount.setText(String.valueOf(item.getComments()));
        }

        // Delegates the liked-by summary to FeedCommentActivity, so this row and that screen use
        // the same formatting.
        FeedCommentActivity.formatLikedText(activity, holder.likesLayout, holder.txtLikesText, item);

        // Same admin-and-unapproved rule as the waiting label; otherwise the action row is hidden,
        // and buildMaterialContent later overrides that.
        if (!item.isApproved() && user.isAdmin()) {
            holder.layoutAction.setVisibility(View.VISIBLE);
            holder.buttonAction.setText(R.string.buttonApprove);
        } else {
            holder.layoutAction.setVisibility(View.GONE);
        }
    }

    /**
     * Photo rows only load the picture from the item's URL; no text, date or controls are set.
     */
    private void buildPhotoContent(Feed item, ViewHolder holder) {
        globalContents.getImageLoader(item.getUrl(), holder.picture);
    }

    /**
     * Twitter usernames get a leading "@"; the other social builders show the username unchanged.
     */
    private void buildTwitterContent(Feed item, ViewHolder holder) {
        holder.personName.setText("@" + item.getExtraUsername());

        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);

        holder.personHeadline.setVisibility(View.GONE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.twitter_logo);

        holder.feedSocialMediaName.setText(R.string.on_twitter);
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.md_material_blue_600));

        // buildSocialContent runs before the controls step, so configureFeedControlsLayout decides
        // the final state of layoutAction after buildSocialContent has hidden it.
        buildSocialContent(item, holder);

        configureFeedControlsLayout(item, holder);
    }

    private void buildFacebookContent(Feed item, ViewHolder holder) {
        holder.personName.setText(item.getExtraUsername());

        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);

        holder.personHeadline.setVisibility(View.GONE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.facebook_logo);

        holder.feedSocialMediaName.setText(R.string.on_facebook);
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.com_facebook_blue));

        buildSocialContent(item, holder);

        configureFeedControlsLayout(item, holder);
    }

    private void buildInstagramContent(Feed item, ViewHolder holder) {
        holder.personName.setText(item.getExtraUsername());

        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);

        holder.personHeadline.setVisibility(View.GONE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.ic_insta);

        holder.feedSocialMediaName.setText(R.string.on_instagram);
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.com_facebook_blue));

        buildSocialContent(item, holder);

        configureFeedControlsLayout(item, holder);

        // Loads the post picture after the shared steps; none of the other social builders set the
        // picture view.
        globalContents.getImageLoader(item.getPicture(), holder.picture);
    }

    private void buildChatterContent(Feed item, ViewHolder holder) {
        holder.personName.setText(item.getExtraUsername());

        holder.layoutViaSocialMedia.setVisibility(View.VISIBLE);

        holder.personHeadline.setVisibility(View.GONE);

        holder.feedSocialMediaLogo.setImageResource(R.drawable.salesforce_chatter);

        // Unlike the fixed source strings used for Twitter, Facebook and Instagram, the Chatter
        // source label comes from the item's extra name.
        holder.feedSocialMediaName.setText(item.getExtraName());
        holder.feedSocialMediaName.setTextColor(holder.getContext().getResources().getColor(R.color.com_facebook_blue));

        buildSocialContent(item, holder);

        configureFeedControlsLayout(item, holder);
    }

    /**
     * Common part of every social row: no title, a relative date, the body text, the action row
     * hidden, and the avatar taken from the extra image.
     */
    private void buildSocialContent(Feed item, ViewHolder holder) {
        holder.title.setVisibility(View.GONE);


        holder.date.setText(buildDate(item, holder.getContext()));

        holder.text.setVisibility(View.VISIBLE);
        holder.text.setText(item.getText());

        holder.layoutAction.setVisibility(View.GONE);

        handleSocialMediaPersonImage(item, holder);
    }

    /**
     * The avatar comes from the item's extra image, not from the image used by plain posts.
     */
    private void handleSocialMediaPersonImage(Feed item, ViewHolder holder) {
        holder.personImage.setVisibility(View.VISIBLE);
        globalContents.getImageLoader(item.getExtraImage(), holder.personImage);
    }

    /**
     * Returns the first non-empty value of photo, image and extra image, in that order, or "" when
     * all are empty. Each getter must return non-null, since equals is called on it.
     */
    public static String handlePersonImage(Feed item) {
        if (!item.getPhoto().equals(""))
            return item.getPhoto();
        else if (!item.getImage().equals(""))
            return item.getImage();
        else if (!item.getExtraImage().equals(""))
            return item.getExtraImage();
        else
            return "";
    }

    /**
     * Turns the item's date, a count of seconds stored as a string, into a relative age in whole
     * minutes, hours or days using the format strings in resources. If the date cannot be parsed,
     * it returns "".
     */
    private String buildDate(Feed item, Context context) {
        String dateFormatted = null;

        try {
            dateFormatted = "";
            long diff_min, diff_hours, diff_days;
            Calendar c1, c2;

            c1 = new GregorianCalendar();
            // Seconds are multiplied by 1000 because Calendar works in milliseconds.
            c1.setTimeInMillis(Long.parseLong(item.getDate()) * 1000L);
            // Setting UTC on both calendars does not change the instants, so the subtraction below
            // compares absolute times.
            c1.setTimeZone(TimeZone.getTimeZone("UTC"));

            c2 = new GregorianCalendar();
            c2.setTimeZone(TimeZone.getTimeZone("UTC"));

            long diff = c2.getTimeInMillis() - c1.getTimeInMillis();

            // Each unit is first taken from the full difference; the larger units are then
            // subtracted so that minutes fall in 0 to 59 and hours in 0 to 23.
            diff_min = diff / 1000 / 60;
            diff_hours = diff / 1000 / 3600;
            diff_days = diff / 1000 / 86400;

            diff_min = diff_min - (diff_hours * 60);
            diff_hours = diff_hours - (diff_days * 24);

            // round 59 minutes up to the next hour and 23 hours up to the next day
            if (diff_min + 1 == 60) {
                // Example: 2 h 59 min 30 s gives 179 min and 2 h, reduced to 59 min; this branch
                // turns that into 0 min and 3 h, which is shown as three hours.
                diff_min = 0;
                diff_hours++;
            }

            // Uses >= so that hours raised to 24 by the minute rounding also roll over; 23 h 30
            // min becomes one day.
            if (diff_hours + 1 >= 24) {
                diff_hours = 0;
                diff_days++;
            }

            // Only the largest non-zero unit is shown, with the singular string for exactly 1; for
            // example, 2 days 5 hours shows as two days.
            if (diff_days > 0) {
                dateFormatted = String.format(diff_days == 1 ? context.getResources().getString(R.string.formatted_day) : context.getResources().getString(R.string.formatted_days), diff_days);
            } else if (diff_hours > 0) {
                dateFormatted = String.format(diff_hours == 1 ? context.getResources().getString(R.string.formatted_hour) : context.getResources().getString(R.string.formatted_hours), diff_hours);
            } else if (diff_min >= 0) {
                // Zero minutes also matches, so a post less than a minute old gets the plural
                // minutes string with 0.
                dateFormatted = String.format(diff_min == 1 ? context.getResources().getString(R.string.formatted_minute) : context.getResources().getString(R.string.formatted_minutes), diff_min);
            }
        } catch (Exception ignored) {}

        // Any exception yields "" rather than null, because the first step inside the try sets
        // dateFormatted to "".
        return dateFormatted;
    }

    /**
     * Removes the item from the backing list by object match.
     */
    public void remove(Feed item) {
        dataList.remove(item);
    }

    /**
     * Holds the looked-up views for one row; any view missing from the inflated layout stays null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * String tags stored on the tappable views; onClick compares a view's tag with these
         * constants to choose the callback.
         */
        private final String CLICK_PERSON = "clickPerson";
        private final String CLICK_PERSON_PICTURE = "clickPersonPicture";
        private final String CLICK_FEED_OPTIONS = "clickFeedOptions";
        private final String CLICK_PICTURE = "clickPicture";
        private final String CLICK_EXTERNAL_LAYOUT = "clickExternalLayout";
        private final String CLICK_BUTTON_ACTION = "clickButtonAction";
        private final String CLICK_LIKE = "clickLike";
        private final String CLICK_SHARE = "clickShare";
        private final String CLICK_LAYOUT_VIA_SOCIAL_MEDIA = "clickLayoutViaSocialMedia";
        private final String CLICK_COMMENTS = "clickComments";
        private final String CLICK_REPORT = "clickReport";
        private final String CLICK_LIKED_TEXT = "clickReport";
        private View rootView;
        private OnClickListener<ViewHolder> onClickListener;
        /**
         * Position reported to the callbacks; onBindViewHolder writes it, and it stays 0 until the
         * first bind.
         */
        public int pos = 0;
        public ImageView personImage;
        public TextView personName;
        public TextView personHeadline;
        public TextView title;
        public TextView text;
        public TextView date;
        public ImageView picture;
        public GifImageView gif;
        public View videoPlaceholder;
        public TextView videoFrame;
        public View externalLayout;
        public ImageView externalPicture;
        public TextView externalTitle;
        public TextView externalUrl;
        public View controlsLayout;
        public TextView like;
        public TextView comment;
        public TextView share;
        public View layoutAction;
        public Button buttonAction;

        public View layoutPersonalInformation;
        public View layoutContent;

        public View layoutViaSocialMedia;
        public TextView feedSocialMediaName;
        public ImageView feedSocialMediaLogo;

        public View buttonFeedOptions;

        public TextView waitingForApproval;

//        Material
        public View layoutMaterial;
        public TextView materialExt;
        public TextView materialName;
        public TextView materialDate;

        public TextView txtLikeCount;
        public TextView txtCommentCount;
        public TextView txtShareCount;

        public TextView txtLikesText;
        public View likesLayout;

        public ViewHolder(View rootView, OnClickListener<ViewHolder> onClickListener) {
            super(rootView);

            // The root view has no tag, so taps on it fall through to onItemClick in onClick.
            rootView.setOnClickListener(this);

            this.rootView = rootView;
            this.onClickListener = onClickListener;

            personImage = (ImageView) rootView.findViewById(R.id.image);
            personName = (TextView) rootView.findViewById(R.id.name);
            personHeadline = (TextView) rootView.findViewById(R.id.headline);
            title = (TextView) rootView.findViewById(R.id.title);
            text = (TextView) rootView.findViewById(R.id.text);
            date = (TextView) rootView.findViewById(R.id.date);
            picture = (ImageView) rootView.findViewById(R.id.picture);
            gif = (GifImageView) rootView.findViewById(R.id.gif);
            externalLayout = rootView.findViewById(R.id.externalLayout);
            externalPicture = (ImageView) rootView.findViewById(R.id.externalPicture);
            externalTitle = (TextView) rootView.findViewById(R.id.externalTitle);
            externalUrl = (TextView) rootView.findViewById(R.id.externalUrl);
            controlsLayout = rootView.findViewById(R.id.controlsLayout);
            like = (TextView) rootView.findViewById(R.id.like);
            comment = (TextView) rootView.findViewById(R.id.comment);
            share = (TextView) rootView.findViewById(R.id.share);
            layoutAction = rootView.findViewById(R.id.layoutAction);
            buttonAction = (Button) rootView.findViewById(R.id.buttonAction);
            videoPlaceholder = rootView.findViewById(R.id.videoPlaceholder);
            videoFrame = (TextView) rootView.findViewById(R.id.videoFrame);

            layoutPersonalInformation = rootView.findViewById(R.id.layoutPersonalInformation);
            layoutContent = rootView.findViewById(R.id.layoutContent);

            layoutViaSocialMedia = rootView.findViewById(R.id.layoutViaSocialMedia);
            feedSocialMediaName = (TextView) rootView.findViewById(R.id.feedSocialMediaName);
            feedSocialMediaLogo = (ImageView) rootView.findViewById(R.id.feedSocialMediaLogo);

            buttonFeedOptions = rootView.findViewById(R.id.buttonFeedOptions);

            waitingForApproval = (TextView) rootView.findViewById(R.id.waitingForApproval);

            //material
            layoutMaterial = rootView.findViewById(R.id.layoutMaterial);
            materialExt = (TextView) rootView.findViewById(R.id.materialExt);
            materialName = (TextView) rootView.findViewById(R.id.materialName);
            materialDate = (TextView) rootView.findViewById(R.id.materialDate);

            txtLikeCount = (TextView) rootView.findViewById(R.id.txtLikeCount);
            txtCommentCount = (TextView) rootView.findViewById(R.id.txtCommentCount);
            txtShareCount = (TextView) rootView.findViewById(R.id.txtShareCount);

            txtLikesText = (TextView) rootView.findViewById(R.id.txtLikesText);
            likesLayout = rootView.findViewById(R.id.likesLayout);

            // Each tappable view gets a tag naming its action and uses this holder as its click
            // listener; the null checks cover layouts that lack the view.
            if (personName != null) {
                personName.setTag(CLICK_PERSON);
                personName.setOnClickListener(this);
            }
            if (personImage != null) {
                personImage.setTag(CLICK_PERSON_PICTURE);
                personImage.setOnClickListener(this);
            }
            if (buttonFeedOptions != null) {
                buttonFeedOptions.setTag(CLICK_FEED_OPTIONS);
                buttonFeedOptions.setOnClickListener(this);
            }
            // A tap on the body text is reported as a comments tap.
            if (text != null) {
                text.setTag(CLICK_COMMENTS);
                text.setOnClickListener(this);
            }
            if (picture != null) {
                picture.setTag(CLICK_PICTURE);
                picture.setOnClickListener(this);
            }
            // The gif view shares the CLICK_PICTURE tag, so animated and still pictures reach the
            // same callback.
            if (gif != null) {
                gif.setTag(CLICK_PICTURE);
                gif.setOnClickListener(this);
            }
            if (externalLayout != null) {
                externalLayout.setTag(CLICK_EXTERNAL_LAYOUT);
                externalLayout.setOnClickListener(this);
            }
            if (buttonAction != null) {
                buttonAction.setTag(CLICK_BUTTON_ACTION);
                buttonAction.setOnClickListener(this);
            }
            // Like, the liked-by line, comment and share use touch listeners instead of click
            // listeners. The callback fires when the finger lifts, and returning false for other
            // actions leaves those events to the view's own handling.
            if (like != null) {
                like.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (ViewHolder.this.onClickListener != null) {
                                ViewHolder.this.onClickListener.onLikeClick(view, ViewHolder.this, pos);
                            }
                        } else {
                            return false;
                        }

                        return true;
                    }
                });
            }

            // Finger lift on the liked-by line goes to onLikedTextClick with the bound pos.
            if (likesLayout != null) {
                likesLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (ViewHolder.this.onClickListener != null) {
                                ViewHolder.this.onClickListener.onLikedTextClick(view, ViewHolder.this, pos);
                            }
                        } else {
                            return false;
                        }

                        return true;
                    }
                });
            }
            // Same finger-lift handling as like, reported as a comments tap.
            if (comment != null) {
                comment.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (ViewHolder.this.onClickListener != null) {
                                ViewHolder.this.onClickListener.onCommentsClick(view, ViewHolder.this, pos);
                            }
                        } else {
                            return false;
                        }

                        return true;
                    }
                });
            }
            // Same finger-lift handling, reported as a share tap; the button may be hidden by the
            // sharing flag at bind time.
            if (share != null) {
                share.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (ViewHolder.this.onClickListener != null) {
                                ViewHolder.this.onClickListener.onShareClick(view, ViewHolder.this, pos);
                            }
                        } else {
                            return false;
                        }

                        return true;
                    }
                });
            }

            // Taps on the strip naming the social network are reported through
            // onLayoutViaSocialMediaClick.
            if (layoutViaSocialMedia != null) {
                layoutViaSocialMedia.setTag(CLICK_LAYOUT_VIA_SOCIAL_MEDIA);
                layoutViaSocialMedia.setOnClickListener(this);
            }
        }

        /**
         * The builders use this context for resources and for reading the tool settings.
         */
        public Context getContext() {
            return rootView.getContext();
        }

        @Override
        public void onClick(View view) {
            // With a listener set, a tagged view goes to the callback matching its tag, and an
            // untagged view, such as the row root, goes to onItemClick. A tag matching no branch
            // does nothing, and without a listener every tap is dropped.
            if (onClickListener != null && view.getTag() != null) {
                if (view.getTag().equals(CLICK_PERSON)) {
                    onClickListener.onPersonClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_PERSON_PICTURE)) {
                    onClickListener.onPersonPictureClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_FEED_OPTIONS)) {
                    onClickListener.onFeedOptionsClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_PICTURE)) {
                    onClickListener.onPictureClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_COMMENTS)) {
                    onClickListener.onCommentsClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_REPORT)) {
                    onClickListener.onReportClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_EXTERNAL_LAYOUT)) {
                    onClickListener.onExternalLayoutClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_BUTTON_ACTION)) {
                    onClickListener.onButtonActionClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_LAYOUT_VIA_SOCIAL_MEDIA)) {
                    onClickListener.onLayoutViaSocialMediaClick(view, this, pos);
                } else if (view.getTag().equals(CLICK_REPORT)) {
                    onClickListener.onLikedTextClick(view, this, pos);
                }
            } else if (onClickListener != null) {
                onClickListener.onItemClick(view, this, pos);
            }
        }
    }
}
