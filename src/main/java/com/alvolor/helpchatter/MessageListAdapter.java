/*
 * Turns a list of ChatMessage objects into rows of a RecyclerView chat screen. getItemViewType
 * picks a numeric type for each message, onCreateViewHolder inflates the layout mapped to that
 * type and wraps it in a holder, and onBindViewHolder fills the holder from the message. Sent
 * image and video holders are also recorded per message, so requestUpdate can later change their
 * time label on the UI thread, with a throttle. Rating and survey holders write the user's choice
 * back to the message, report it through ServerApiHelper and then redraw.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends RecyclerView.Adapter
{
    /**
     * Used for resources and for starting the photo, video and store activities from click
     * handlers.
     */
    private Context context;
    private HelpchatterActivity activity;
    /**
     * Kept as given, so getItemCount and the bind methods always read the caller's current list.
     */
    private List<ChatMessage> messages;
    /**
     * Value of SystemClock.elapsedRealtime, in milliseconds, when requestUpdate last let an update
     * through; 0 means none has gone through yet.
     */
    private long lastRefreshTime;
    /**
     * Maps a message to the sent image or sent video holder currently showing it; onBindViewHolder
     * keeps each holder under at most one message.
     */
    private Map<ChatMessage, RecyclerView.ViewHolder> holdersByMessage;
    /**
     * Maps each view type returned by getItemViewType to its layout resource; onCreateViewHolder
     * returns null for any type missing here.
     */
    private Map<Integer, Integer> layoutIdByViewType;

    public MessageListAdapter(Context context, HelpchatterActivity activity, List<ChatMessage> messages) {
        this.context = context;
        this.activity = activity;
        this.messages = messages;
        lastRefreshTime = 0;
        holdersByMessage = new HashMap<>();
        layoutIdByViewType = new HashMap<>();
        // View types: 1 date title, 2 ask rating, 3 chat survey,
        // 10-12 sent text/image/video, 20-22 received text/image/video
        layoutIdByViewType.put(1, R.layout.item_date_title);
        layoutIdByViewType.put(2, R.layout.item_ask_rating);
        layoutIdByViewType.put(3, R.layout.item_chat_survey);
        layoutIdByViewType.put(10, R.layout.item_message_sent);
        layoutIdByViewType.put(11, R.layout.item_image_sent);
        layoutIdByViewType.put(12, R.layout.item_video_sent);
        layoutIdByViewType.put(20, R.layout.item_message_received);
        layoutIdByViewType.put(21, R.layout.item_image_received);
        layoutIdByViewType.put(22, R.layout.item_video_received);
    }

    /**
     * Looks up the holder with the same tests and in the same order as getItemViewType uses for
     * sent messages, so the cast matches the holder class that was bound. Only sent holders are
     * stored, so a received image or video gives a null lookup and nothing happens.
     */
    private void updateHolder(ChatMessage message, boolean updateText) {
        if(message.hasImage()) {
            SentImageHolder holder = (SentImageHolder)holdersByMessage.get(message);
            if (holder != null)
                holder.updateProgress(message, updateText);
        }
        else if(message.isStateReady() || message.hasVideo())
        {
            SentVideoHolder holder = (SentVideoHolder)holdersByMessage.get(message);
            if (holder != null)
                holder.updateProgress(message, updateText);
        }
    }

    /**
     * Throttles progress redraws: a call with updateText false is dropped if the last accepted
     * call was under 1000 ms ago, while updateText true always passes. For example, a call
     * accepted at 5000 ms drops a plain call at 5400 ms, but a text call at 5400 ms runs and moves
     * the mark to 5400.
     */
    public void requestUpdate(final ChatMessage message, boolean updateText)
    {
        if (lastRefreshTime != 0 && !updateText && SystemClock.elapsedRealtime() - lastRefreshTime < 1000)
            return;

        // The mark is taken when the update is scheduled, not when it runs, so queued updates also
        // count toward the 1000 ms window.
        lastRefreshTime = SystemClock.elapsedRealtime();

        // Holder views may only be touched on the main thread, so the update is posted through the
        // activity returned by getInstance rather than run on the calling thread.
        HelpchatterActivity activity = HelpchatterActivity.getInstance();
        activity.runOnUiThread(() -> updateHolder(message, updateText));
    }

    // Number of messages shown (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        return messages.size();
    }

    // Determine which layout to use based on the message direction and type
    @Override
    public int getItemViewType(int position)
    {
        // The order of the tests decides ties: a placeholder is always a date title, even if it
        // also carries a rating or survey, and a survey is checked only after a rating request.
        ChatMessage message = messages.get(position);
        if (message.isPlaceholderFlag())
            return 1;
        if (message.hasAskRating())
            return 2;
        if(message.hasChatSurvey())
            return 3;

        // A client message with an image is type 11 before any video test. Otherwise it is a video
        // row (12) when it is ready or has a video. Only a message with neither is plain text
        // (10).
        if (message.getSource() == ChatMessage.MessageSource.Client) {
            if(message.hasImage())
                return 11;
            if(message.isStateReady() || message.hasVideo())
                return 12;
            else
                return 10;
        } else {
            // Received messages skip the ready-state test, so only an image (21) or a video (22)
            // changes them from plain text (20).
            if(message.hasImage())
                return 21;
            if(message.hasVideo())
                return 22;
            else
                return 20;
        }
    }

    // Create new views.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // An unmapped view type gets no layout and yields a null holder instead of an inflate
        // call.
        if (!layoutIdByViewType.containsKey(viewType))
        {
            return null;
        }

        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutIdByViewType.get(viewType), parent, false);

        switch (viewType)
        {
            case 1:
                return new DateTitleHolder(v);
            case 2:
                return new AskRatingHolder(v);
            case 3:
                // The survey holder needs the activity for refreshMessage, so it is given one here
                // before it is ever bound.
                ChatSurveyHolder chatSurveyHolder = new ChatSurveyHolder(v);
                chatSurveyHolder.setActivity(activity);
                return chatSurveyHolder;
            case 10:
                return new SentTextHolder(v);
            case 11:
                return new SentImageHolder(v);
            case 12:
                return new SentVideoHolder(v);
            case 20:
                return new ReceivedTextHolder(v);
            case 21:
                return new ReceivedImageHolder(v);
            case 22:
                return new VideoMessageHolder(v);
            default:
                return null;
        }
    }

    // Bind the message to its holder; sent image and video holders are remembered for progress updates
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast target comes from holder.getItemViewType(), which RecyclerView sets from
        // getItemViewType for this position when the holder is created.
        ChatMessage message = messages.get(position);

        switch (holder.getItemViewType()) {
            case 1:
                ((DateTitleHolder) holder).bind(message);
                break;
            case 2:
                ((AskRatingHolder) holder).bind(message);
                break;
            case 3:
                ((ChatSurveyHolder) holder).bind(message);
                break;
            case 10:
                ((SentTextHolder) holder).bind(message);
                break;
            case 11:
                // Only sent image and video holders are recorded, because updateHolder looks up
                // and casts only those two holder classes. A recycled holder drops its earlier message.
                holdersByMessage.values().remove(holder);
                holdersByMessage.put(message, holder);
                ((SentImageHolder) holder).bind(message);
                break;
            case 12:
                // Same bookkeeping as the image case, so updateHolder finds the video holder that
                // now shows this message.
                holdersByMessage.values().remove(holder);
                holdersByMessage.put(message, holder);
                ((SentVideoHolder) holder).bind(message);
                break;
            case 20:
                ((ReceivedTextHolder) holder).bind(message);
                break;
            case 21:
                ((ReceivedImageHolder) holder).bind(message);
                break;
            case 22:
                ((VideoMessageHolder) holder).bind(message);
                break;
        }
    }

    /**
     * Shows the date label for a placeholder message.
     */
    private class DateTitleHolder extends RecyclerView.ViewHolder
    {
        TextView dateTitle;

        DateTitleHolder(View itemView) {
            super(itemView);
            dateTitle = itemView.findViewById(R.id.text_date_title);
        }

        void bind(ChatMessage message)
        {
            // The text is built from the message's creation time by Utilities.formatRelativeDate,
            // not from the message body.
            String dateString = Utilities.getInstance().formatRelativeDate(message.getCreatedAt());
            dateTitle.setText(dateString);
        }
    }

    /**
     * Row that asks the user to review the app, with a button that opens the store link.
     */
    private class AskRatingHolder extends RecyclerView.ViewHolder
    {
        TextView messageBody;
        Button reviewButton;

        AskRatingHolder(View itemView) {
            super(itemView);
            messageBody = itemView.findViewById(R.id.text_message_body);
            reviewButton = itemView.findViewById(R.id.button_review);
        }

        private void onReviewClick(ChatMessage message, View v)
        {
            // With an empty link the click is only logged. The rating state, the saved message and
            // the display all stay as they were.
            String appStoreLink = Helpchatter.getInstance().getAppStoreLink();
            if (appStoreLink.isEmpty())
            {
                Utilities.getInstance().logInfo("MessageListAdapter", "AskRatingMessageHolder: Open app store error! appStoreLink="+appStoreLink);
                return;
            }

            // 1: review still pending, 2: review done
            if (message.getAskRating() == 1)
                ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");

            // Marking the request done and saving it before leaving the screen keeps the event
            // from being tagged again on a later click. notifyDataSetChanged rebinds the rows so
            // this button turns gray.
            message.setAskRating(2);
            MessageManager.getInstance().saveMessage(message);
            notifyDataSetChanged();

            // ACTION_VIEW lets the system choose which app handles the store link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
            context.startActivity(intent);
        }

        void bind(ChatMessage message)
        {
            String appName = Helpchatter.getInstance().getAppName();
            // The placeholder is replaced in the view's current text, so the name is filled in the
            // first time this view is bound; later binds find no placeholder and leave the text as
            // it is.
            String bodyText = messageBody.getText().toString().replace("{app_name}", appName);
            messageBody.setText(bodyText);

            // State 1 (pending) gets the blue star-colored button; any other value gets the gray
            // style.
            if (message.getAskRating() == 1)
            {
                reviewButton.setTextColor(context.getResources().getColor(R.color.colorStar));
                reviewButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
            }
            else
            {
                int color = context.getResources().getColor(R.color.colorCameraIcon);
                reviewButton.setTextColor(color);
                reviewButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
            }

            // The listener is set again on every bind, so a recycled row acts on the message it
            // now shows.
            reviewButton.setOnClickListener((v) -> onReviewClick(message, v));
        }
    }

    /**
     * Survey row with five star buttons, a result line, feedback and new-conversation buttons and
     * a rate-us area. Clicks change the message, redraw it through the activity and send the
     * rating to the server.
     */
    private class ChatSurveyHolder extends RecyclerView.ViewHolder
    {
        TextView messageBody;
        /**
         * Filled in star order, so index i is star i + 1 for the click handlers and for
         * updateStars.
         */
        List<ImageButton> stars;
        TextView starResult;
        Button feedbackButton;
        Space conversationSpace;
        ConstraintLayout rateUsLayout;
        Button rateUsButton;
        Button newConversationButton;
        /**
         * Set by setActivity from onCreateViewHolder; onStarClick and logNewConversationResult
         * call refreshMessage on it.
         */
        HelpchatterActivity activity;

        ChatSurveyHolder(View itemView) {
            super(itemView);
            stars = new ArrayList<>();
            messageBody = itemView.findViewById(R.id.text_message_body);
            stars.add((ImageButton)itemView.findViewById(R.id.button_star1));
            stars.add((ImageButton)itemView.findViewById(R.id.button_star2));
            stars.add((ImageButton)itemView.findViewById(R.id.button_star3));
            stars.add((ImageButton)itemView.findViewById(R.id.button_star4));
            stars.add((ImageButton)itemView.findViewById(R.id.button_star5));
            starResult = itemView.findViewById(R.id.text_star_result);
            feedbackButton = itemView.findViewById(R.id.button_feedback);
            conversationSpace = itemView.findViewById(R.id.space_conversation);
            rateUsLayout = itemView.findViewById(R.id.layout_rate_us);
            rateUsButton = itemView.findViewById(R.id.button_rate_us);
            newConversationButton = itemView.findViewById(R.id.button_new_conversation);
        }

        /**
         * Stars stop responding once the survey is flagged. Otherwise the chosen value 1 to 5 is
         * stored first, so both the redraw and the server request use the new score.
         */
        private void onStarClick(ChatMessage message, int chatSurvey, View v)
        {
            if (message.isSurveyFlagged())
                return;

            message.setChatSurvey(chatSurvey);
            activity.refreshMessage(message);

            ServerApiHelper.getInstance().ratingConversation(
                    message.getChatSurvey(),
                    message.getCreatedAt(),
                    (success, data) -> logRatingResult(message, success, data));
        }

        private void onRateUsClick(ChatMessage message, View v)
        {
            String appStoreLink = Helpchatter.getInstance().getAppStoreLink();
            // With an empty link the click is only logged and no event is tagged.
            if (appStoreLink.isEmpty())
            {
                Utilities.getInstance().logInfo("MessageListAdapter", "ChatSurveyHolder: Open app store error! appStoreLink="+appStoreLink);
                return;
            }

            // The rating event is tagged only while the survey is unflagged; the store still opens
            // after that.
            if (!message.isSurveyFlagged())
                ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
            context.startActivity(intent);
        }

        private void logRatingResult(ChatMessage message, boolean success, String data)
        {
            if (!success)
                Utilities.getInstance().logInfo("MessageListAdapter", "ChatSurveyHolder: buttonStarListener failed! chatSurvey=" + message.getChatSurvey() + "data=" + data);
        }

        /**
         * Shared by the feedback and new-conversation buttons. The flag is set before the request,
         * so repeated clicks send nothing more, and it stays set even if the request fails.
         */
        private void onNewConversationClick(ChatMessage message, View v)
        {
            if (!message.isSurveyFlagged())
            {
                message.setSurveyFlag();

                ServerApiHelper.getInstance().ratingConversation(
                        message.getChatSurvey(),
                        message.getCreatedAt(),
                        (success, data) -> logNewConversationResult(message, success, data));
            }
        }

        /**
         * Only a successful request triggers refreshMessage, which redraws the buttons in their
         * gray flagged style.
         */
        private void logNewConversationResult(final ChatMessage message, boolean success, String data)
        {
            if (!success) {
                Utilities.getInstance().logInfo("MessageListAdapter", "ChatSurveyHolder: newConversationButtonListener failed! chatSurvey=" + message.getChatSurvey() + "data=" + data);
            } else {
                activity.refreshMessage(message);
            }
        }

        public void setActivity(HelpchatterActivity activity) {
            this.activity = activity;
        }

        void bind(ChatMessage message)
        {
            String appName = Helpchatter.getInstance().getAppName();
            String bodyText = messageBody.getText().toString().replace("{app_name}", appName);
            messageBody.setText(bodyText);

            // updateStars runs before the listeners are set, so the row shows the stored score
            // before any click can change it.
            updateStars(message);

            for (int i = 0; i < 5; ++i)
            {
                // Copied into its own variable so that each lambda keeps its own star number, 1
                // through 5.
                int star = i + 1;
                stars.get(i).setOnClickListener((v) -> onStarClick(message, star, v));
            }

            rateUsButton.setOnClickListener((v) -> onRateUsClick(message, v));

            // One listener instance serves both buttons because both go through
            // onNewConversationClick.
            View.OnClickListener listener = (v) -> onNewConversationClick(message, v);
            feedbackButton.setOnClickListener(listener);
            newConversationButton.setOnClickListener(listener);
        }

        void updateStars(ChatMessage message)
        {
            // 8 hides every result view; 1 or 2 shows the low-score text and the feedback button;
            // 3 to 5 shows the high-score text, and only 5 shows the rate-us area and the spacing.
            // Any other value leaves these views as an earlier bind set them.
            int score = message.getSurveyStatus();
            if (score == 8) {
                starResult.setVisibility(View.GONE);
                feedbackButton.setVisibility(View.GONE);
                conversationSpace.setVisibility(View.GONE);
                rateUsLayout.setVisibility(View.GONE);
            } else if (score == 1 || score == 2) {
                starResult.setVisibility(View.VISIBLE);
                starResult.setText(context.getResources().getString(R.string.hc_chat_survey_star1_2));
                feedbackButton.setVisibility(View.VISIBLE);
                conversationSpace.setVisibility(View.VISIBLE);
                rateUsLayout.setVisibility(View.GONE);
            } else if (score == 3 || score == 4 || score == 5) {
                starResult.setVisibility(View.VISIBLE);
                starResult.setText(context.getResources().getString(R.string.hc_chat_survey_star3_4_5));
                feedbackButton.setVisibility(View.GONE);
                if (score == 3 || score == 4)
                    conversationSpace.setVisibility(View.GONE);
                else
                    conversationSpace.setVisibility(View.VISIBLE);
                if (score == 5)
                    rateUsLayout.setVisibility(View.VISIBLE);
                else
                    rateUsLayout.setVisibility(View.GONE);
            }

            // 8 is drawn as zero filled stars. For other values the first score stars are filled,
            // so 3 fills stars one to three, and any value above 5 fills all five.
            if (score == 8) {
                score = 0;
            }
            for(int i = 0; i < 5; i++) {
                if(i < score) {
                    stars.get(i).setImageResource(R.drawable.star_rate_filled);
                } else {
                    stars.get(i).setImageResource(R.drawable.star_rate_empty);
                }
            }

            // A flagged survey draws its buttons in the gray icon color; an open one uses the star
            // color.
            int color;
            if (message.isSurveyFlagged())
                color = context.getResources().getColor(R.color.colorCameraIcon);
            else
                color = context.getResources().getColor(R.color.colorStar);

            // The feedback button is restyled only for scores 1 and 2, the only scores where it is
            // shown.
            if (score == 1 || score == 2) {
                feedbackButton.setTextColor(color);
                if (message.isSurveyFlagged()) {
                    feedbackButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
                } else {
                    feedbackButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
                }
            }
            newConversationButton.setTextColor(color);
            if (message.isSurveyFlagged()) {
                newConversationButton.setBackgroundResource(R.drawable.rounded_rectangle_gray_button);
            } else {
                newConversationButton.setBackgroundResource(R.drawable.rounded_rectangle_blue_button);
            }
        }
    }

    /**
     * Row for a text message sent by the client, showing whether it is still waiting to be sent.
     */
    private class SentTextHolder extends RecyclerView.ViewHolder
    {
        ImageView resendIcon;
        TextView messageBody;
        TextView messageTime;

        SentTextHolder(View itemView) {
            super(itemView);
            messageBody = itemView.findViewById(R.id.text_message_body);
            messageTime = itemView.findViewById(R.id.text_message_time);
            resendIcon = itemView.findViewById(R.id.image_view_resend);
        }

        void bind(ChatMessage message)
        {
            // Links in the text are made tappable by linkify; LinkMovementMethod is what lets the
            // view pass taps on them through.
            messageBody.setText(Utilities.getInstance().linkify(message.getMessage()));
            messageBody.setMovementMethod(LinkMovementMethod.getInstance());

            // A pending message gets the offline bubble and the resend icon; sent ones hide the
            // icon again, which a recycled view needs.
            if (message.isPending())
            {
                messageBody.setBackgroundResource(R.drawable.rounded_rectangle_offline_sent);
                resendIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                messageBody.setBackgroundResource(R.drawable.rounded_rectangle_sent);
                resendIcon.setVisibility(View.GONE);
            }

            messageTime.setText(message.getDisplayTime());
        }
    }

    /**
     * Row for a received text message, labelled with the sender and company.
     */
    private class ReceivedTextHolder extends RecyclerView.ViewHolder
    {
        TextView messageBody;
        TextView messageTime;
        TextView messageName;

        ReceivedTextHolder(View itemView) {
            super(itemView);
            messageBody = itemView.findViewById(R.id.text_message_body);
            messageTime = itemView.findViewById(R.id.text_message_time);
            messageName = itemView.findViewById(R.id.text_message_name);
        }

        void bind(ChatMessage message)
        {
            messageBody.setText(Utilities.getInstance().linkify(message.getMessage()));
            messageBody.setMovementMethod(LinkMovementMethod.getInstance());
            messageTime.setText(message.getDisplayTime());

            String companyName = Helpchatter.getInstance().getCompanyName();
            // The label has the form "sender | company", with the company read from Helpchatter.
            messageName.setText(String.format("%s | %s", message.getSender().getName(), companyName));
        }
    }

    /**
     * Row for a received image; tapping the thumbnail opens PhotoViewActivity.
     */
    private class ReceivedImageHolder extends RecyclerView.ViewHolder
    {
        TextView messageTime;
        TextView messageName;
        ImageButton photoButton;

        ReceivedImageHolder(View itemView) {
            super(itemView);
            messageTime = itemView.findViewById(R.id.text_message_time);
            messageName = itemView.findViewById(R.id.text_message_name);
            photoButton = itemView.findViewById(R.id.image_message_photo);
        }

        private void onPhotoClick(ChatMessage message, View v)
        {
            Intent intent = new Intent(context, PhotoViewActivity.class);
            // The message reaches PhotoViewActivity through a static field set just before the
            // start, not through intent extras.
            PhotoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }

        void bind(ChatMessage message)
        {
            messageTime.setText(message.getDisplayTime());

            String companyName = Helpchatter.getInstance().getCompanyName();
            messageName.setText(String.format("%s | %s", message.getSender().getName(), companyName));

            // MessageManager.setThumbnail fills the button with the image preview.
            MessageManager.getInstance().setThumbnail(context, message, photoButton);
            photoButton.setOnClickListener((v) -> onPhotoClick(message, v));
        }
    }

    /**
     * Row for a sent image. Besides bind it has updateProgress, which requestUpdate reaches
     * through holdersByMessage.
     */
    private class SentImageHolder extends RecyclerView.ViewHolder
    {
        ImageView resendIcon;
        TextView messageTime;
        ImageButton photoButton;

        SentImageHolder(View itemView) {
            super(itemView);
            messageTime = itemView.findViewById(R.id.text_message_time);
            photoButton = itemView.findViewById(R.id.image_message_photo);
            resendIcon = itemView.findViewById(R.id.image_view_resend);
        }

        private void onPhotoClick(ChatMessage message, View v)
        {
            Intent intent = new Intent(context, PhotoViewActivity.class);
            PhotoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }

        void bind(ChatMessage message)
        {
            messageTime.setText(message.getDisplayTime());
            MessageManager.getInstance().setThumbnail(context, message, photoButton);
            photoButton.setOnClickListener((v) -> onPhotoClick(message, v));

            // The resend icon is shown only while the message is pending.
            if (message.isPending()) {
                resendIcon.setVisibility(View.VISIBLE);
            } else {
                resendIcon.setVisibility(View.GONE);
            }
        }

        /**
         * With updateText true the time label shows the processing text; with false it shows the
         * message time again.
         */
        public void updateProgress(ChatMessage message, boolean updateText)
        {
            if (updateText)
            {
                messageTime.setText(R.string.hc_processing_text);
            }
            else
            {
                messageTime.setText(message.getDisplayTime());
            }
        }
    }

    /**
     * Row for a received video, with a thumbnail loaded in the background and a tap that opens
     * VideoViewActivity.
     */
    private class VideoMessageHolder extends RecyclerView.ViewHolder
    {
        TextView messageBody;
        TextView messageTime;
        TextView messageName;
        ImageButton videoButton;
        ThumbnailTask thumbnailTask;

        VideoMessageHolder(View itemView) {
            super(itemView);
            messageBody = itemView.findViewById(R.id.text_message_body);
            messageTime = itemView.findViewById(R.id.text_message_time);
            messageName = itemView.findViewById(R.id.text_message_name);
            videoButton = itemView.findViewById(R.id.image_message_video);
        }

        private void onVideoClick(ChatMessage message, View v)
        {
            Intent intent = new Intent(context, VideoViewActivity.class);
            VideoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }

        void bind(ChatMessage message)
        {
            String messageText = message.getMessage();
            // A body of exactly "(video)" is shown as the linkified video URL; any other body is
            // shown linkified as is.
            if (messageText.equals("(video)"))
                messageBody.setText(Utilities.getInstance().linkify(message.getVideoUrl()));
            else
                messageBody.setText(Utilities.getInstance().linkify(messageText));
            messageBody.setMovementMethod(LinkMovementMethod.getInstance());

            messageTime.setText(message.getDisplayTime());

            String companyName = Helpchatter.getInstance().getCompanyName();
            messageName.setText(String.format("%s | %s", message.getSender().getName(), companyName));

            // A recycled holder may still have a task loading the previous message's thumbnail;
            // cancelling it keeps that image out of this row.
            if (thumbnailTask != null)
                thumbnailTask.cancel(true);

            thumbnailTask = new ThumbnailTask(context, videoButton);
            // THREAD_POOL_EXECUTOR lets thumbnail tasks of several rows run in parallel rather
            // than one at a time.
            thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);

            videoButton.setOnClickListener((v) -> onVideoClick(message, v));
        }
    }

    /**
     * Row for a sent video. Pending videos show an upload icon and cannot be opened; sent ones get
     * a thumbnail and open VideoViewActivity.
     */
    private class SentVideoHolder extends RecyclerView.ViewHolder
    {
        ImageView resendIcon;
        TextView messageBody;
        TextView messageTime;
        ImageButton videoButton;
        ThumbnailTask thumbnailTask;

        SentVideoHolder(View itemView) {
            super(itemView);
            messageBody = itemView.findViewById(R.id.text_message_body);
            messageTime = itemView.findViewById(R.id.text_message_time);
            videoButton = itemView.findViewById(R.id.image_message_video);
            resendIcon = itemView.findViewById(R.id.image_view_resend);
        }

        private void onVideoClick(ChatMessage message, View v)
        {
            Intent intent = new Intent(context, VideoViewActivity.class);
            VideoViewActivity.currentMessage = message;
            context.startActivity(intent);
        }

        void bind(ChatMessage message)
        {
            boolean isPending = message.isPending();
            if (isPending)
            {
                // While pending, the placeholder text is shown without linkify, and the movement
                // method is not set.
                messageBody.setText("(video)");
            }
            else
            {
                String messageText = message.getMessage();
                if (messageText.equals("(video)"))
                    messageBody.setText(Utilities.getInstance().linkify(message.getVideoUrl()));
                else
                    messageBody.setText(Utilities.getInstance().linkify(messageText));
                messageBody.setMovementMethod(LinkMovementMethod.getInstance());
            }

            messageTime.setText(message.getDisplayTime());

            // A recycled holder neither gets the thumbnail nor opens the video of its earlier message.
            if (thumbnailTask != null)
                thumbnailTask.cancel(true);

            // No task is started for a pending video, so the cancelled task is not replaced and
            // the upload icon stays. Clearing the listener stops a recycled row from opening an
            // earlier video.
            if (isPending) {
                videoButton.setOnClickListener(null);
                videoButton.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
                videoButton.setImageResource(android.R.drawable.stat_sys_upload);
            } else {
                thumbnailTask = new ThumbnailTask(context, videoButton);
                thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
                videoButton.setOnClickListener((v) -> onVideoClick(message, v));
            }

            // Same pending styling as sent text: offline bubble plus resend icon, or the normal
            // bubble with the icon hidden.
            if (isPending)
            {
                messageBody.setBackgroundResource(R.drawable.rounded_rectangle_offline_sent);
                resendIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                messageBody.setBackgroundResource(R.drawable.rounded_rectangle_sent);
                resendIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Mirrors SentImageHolder.updateProgress: only the time label changes, between the
         * processing text and the message time.
         */
        public void updateProgress(ChatMessage message, boolean updateText)
        {
            if (updateText)
            {
                messageTime.setText(R.string.hc_processing_text);
            }
            else
            {
                messageTime.setText(message.getDisplayTime());
            }
        }
    }
}
