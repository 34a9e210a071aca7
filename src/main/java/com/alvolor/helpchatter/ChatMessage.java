/*
 * Holds one chat message (text, sender, timestamps, media URLs, rating and survey codes) and
 * converts it to and from JSON. Instances come from create for locally written text, from
 * fromJsonString for stored or received data, or from createPlaceholder. A createdAt of zero marks
 * a message as pending, which getDisplayTime shows as upload progress instead of a time.
 * downloadImage rewrites imageUrl in place as a base64 data URI on a background thread and then
 * calls the callback, so callers should read getImageUrl after onComplete. Bit 1 << 4 of
 * chatSurvey is a flag that setChatSurvey and getSurveyStatus keep apart from the survey status
 * value.
 */
package com.alvolor.helpchatter;

import chat.support.core.log.Logger;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    public enum MessageSource {
        Client,
        Server,
    }

    private long sid;
    private String message;
    private MessageSender sender;
    private long createdAt;
    private ChatMessage.MessageSource source;
    private String imageUrl = "";
    private String videoUrl = "";
    /**
     * Stays -1 until setRatingScore is called, and toJsonString never writes it, so it does not
     * survive a JSON round trip.
     */
    private int ratingScore = -1;
    /**
     * Zero means no rating request: hasAskRating tests for nonzero, toJsonString omits zero and
     * fromJsonString falls back to zero when the key is absent.
     */
    private int askRating = 0;
    private int chatSurvey = 0; //bit 1 << 4 is the survey flag
    /**
     * Null means the attachment is not ready, which isStateReady and isClientVideoPlaceholder rely
     * on; only the constructor that takes it and clearState write it.
     */
    private MessageAttachment state;
    /**
     * Shown by getDisplayTime only while createdAt is 0.
     */
    private String uploadProgress = "0%";
    /**
     * Set only by createPlaceholder, whose message, sender and source are left null.
     */
    private boolean isPlaceholder;

    public ChatMessage() {
        super();
    }

    /**
     * Leaves videoUrl at its empty default, so video detection falls back to URLs in the message
     * text.
     */
    public ChatMessage(long sid, String message, MessageSender sender, long createdAt, MessageSource source, String imageUrl, MessageAttachment state, int askRating, int chatSurvey) {
        super();
        this.sid = sid;
        this.message = message;
        this.sender = sender;
        this.createdAt = createdAt;
        this.source = source;
        this.imageUrl = imageUrl;
        this.state = state;
        this.askRating = askRating;
        this.chatSurvey = chatSurvey;
    }

    /**
     * Leaves state null, so isStateReady returns false for messages built here, including every
     * message from fromJsonString.
     */
    public ChatMessage(long sid, String message, MessageSender sender, long createdAt, MessageSource source, String imageUrl, String videoUrl, int askRating, int chatSurvey) {
        super();
        this.sid = sid;
        this.message = message;
        this.sender = sender;
        this.createdAt = createdAt;
        this.source = source;
        this.imageUrl = imageUrl;
        this.videoUrl = videoUrl;
        this.askRating = askRating;
        this.chatSurvey = chatSurvey;
    }

    public static ChatMessage create(String message, String senderName, ChatMessage.MessageSource source) {
        // The same clock reading becomes both sid and createdAt, so the new message is never
        // pending.
        long tempSid = System.currentTimeMillis();
        ChatMessage msg = new ChatMessage();
        msg.sid = tempSid;
        msg.message = message;
        msg.sender = new MessageSender(senderName);
        msg.createdAt = tempSid;
        msg.source = source;
        msg.imageUrl = "";
        msg.videoUrl = "";
        msg.askRating = 0;
        msg.chatSurvey = 0;
        return msg;
    }

    public static ChatMessage createPlaceholder(long createdAt) {
        ChatMessage placeHolder = new ChatMessage();
        placeHolder.createdAt = createdAt;
        placeHolder.isPlaceholder = true;
        return placeHolder;
    }

    /**
     * Returns null when any required key (sid, message, sender, createdAt, source) is missing or
     * mistyped, or when source is not exactly "Client" or "Server"; optional keys default to empty
     * strings or 0. For example
     * {"sid":5,"message":"hi","sender":"agent","createdAt":100,"source":"Server"} yields a message
     * with no image or video and askRating 0.
     */
    static public ChatMessage fromJsonString(String jsonString) {
        ChatMessage message = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            long sid = jsonObject.getLong("sid");
            String content = jsonObject.getString("message");
            MessageSender from = new MessageSender(jsonObject.getString("sender"));
            long createdAt = jsonObject.getLong("createdAt");
            // valueOf throws IllegalArgumentException for an unknown name, which the general catch
            // below handles.
            MessageSource source = MessageSource.valueOf(jsonObject.getString("source"));
            String imageUrl = "";
            if (jsonObject.has("image")) {
                imageUrl = jsonObject.getString("image");
            }
            String videoUrl = "";
            if (jsonObject.has("video")) {
                videoUrl = jsonObject.getString("video");
            }
            int askRating = 0;
            if (jsonObject.has("askRating")) {
                askRating = jsonObject.getInt("askRating");
            }
            int chatSurvey = 0;
            if (jsonObject.has("chatSurvey")) {
                chatSurvey = jsonObject.getInt("chatSurvey");
            }
            message = new ChatMessage(sid, content, from, createdAt, source, imageUrl, videoUrl, askRating, chatSurvey);
        } catch (org.json.JSONException e) {
            Logger.error("Helpchatter", "fromJsonString error:" + e.getMessage());
            Utilities.getInstance().logError("Message", "fromJsonString: jsonString=" + jsonString, e);
        } catch (Exception e) {
            Logger.error("Helpchatter", "fromJsonString error:" + e.getMessage());
            Utilities.getInstance().logError("Message", "fromJsonString: jsonString=" + jsonString, e);
        }
        return message;
    }

    //module internal
    void clearState() {
        state = null;
    }

    public void setAskRating(int score) {
        askRating = score;
    }

    public void setCreatedAt(long timestamp) {
        createdAt = timestamp;
    }

    public void downloadImage(DownloadCallback callback) {
        // An empty or invalid URL calls the callback at once on the caller's thread; every other
        // path calls it on the worker thread.
        if (URLUtil.isValidUrl(imageUrl)) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    URL imageURL = null;
                    try {
                        imageURL = new URL(imageUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        callback.onComplete();
                        return;
                    }

                    // Picks the format from the URL's ending: ".jpg" or ".jpeg" gives JPEG, and
                    // any other ending gives PNG.
                    String imagePrefix = "data:image/png;base64,";
                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
                    if (imageUrl.endsWith(".jpg") || imageUrl.endsWith(".jpeg")) {
                        compressFormat = Bitmap.CompressFormat.JPEG;
                        imagePrefix = "data:image/jpeg;base64,";
                    } else if (imageUrl.endsWith(".gif")) {
                        //gif is compressed as png, only the prefix differs
                        imagePrefix = "data:image/gif;base64,";
                    }

                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) imageURL.openConnection();
                        conn.setReadTimeout(20 * 1000); // milliseconds
                        conn.setConnectTimeout(30 * 1000); // milliseconds
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);

                        // Starts the query
                        conn.connect();
                        // For a .txt URL, imageUrl is replaced by the response's body, the image's
                        // data URI.
                        if (imageUrl.startsWith("http") && imageUrl.endsWith(".txt")) {
                            // The "\\A" delimiter makes the Scanner return the whole body as one
                            // token; an empty body clears imageUrl.
                            try (Scanner body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                                imageUrl = body.hasNext() ? body.next().trim() : "";
                            }
                        } else {
                            // HttpURLConnection reports -1 when the length is unknown, so such
                            // responses and empty ones leave imageUrl unchanged.
                            int contentLength = conn.getContentLength();
                            if (contentLength > 0) {
                                try (InputStream stream = conn.getInputStream()) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                    imageUrl = MessageManager.getInstance().bitmapToBase64(bitmap, compressFormat, imagePrefix);
                                }
                            }
                        }
                        // Runs whether or not imageUrl was replaced, so the callback alone does
                        // not tell whether the download worked.
                        callback.onComplete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onComplete();
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }
            };
            thread.start();
        } else {
            callback.onComplete();
        }
    }

    public void setUploadProgress(String progress) {
        uploadProgress = progress;
    }

    public void setSurveyFlag() {
        // Sets bit 16; the lower bits keep the survey status.
        chatSurvey |= 1 << 4;
    }

    public void setChatSurvey(int chatSurvey) {
        // Once the flag is set, later status values are ignored, so this setter can never clear
        // the flag.
        if (!isSurveyFlagged()) {
            this.chatSurvey = chatSurvey;
        }
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
    }

    public String getDisplayTime() {
        if (createdAt == 0) {
            // A pending message shows the upload progress, for example "↖ 45%".
            return "↖ " + uploadProgress;
        } else {
            return Utilities.getInstance().formatTime(createdAt);
        }
    }

    public void setRatingScore(int score) {
        ratingScore = score;
    }

    public int getAskRating() {
        return askRating;
    }

    public int getChatSurvey() {
        return chatSurvey;
    }

    /**
     * For example chatSurvey 18 (16 + 2) gives status 2, and an unflagged 2 also gives 2.
     */
    public int getSurveyStatus() {
        int status = chatSurvey;
        //strip the survey flag bit
        if ((status & (1 << 4)) != 0) {
            status = status & ~(1 << 4);
        }
        return status;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    //module internal
    MessageAttachment getState() {
        return state;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMessage() {
        return message;
    }

    public long getSid() {
        return sid;
    }

    public int getRatingScore() {
        return ratingScore;
    }

    public MessageSender getSender() {
        return sender;
    }

    public MessageSource getSource() {
        return source;
    }

    public String getVideoUrl() {
        // Without an explicit video URL, the first URL found in the message text is returned, even
        // if it is not a video.
        if (!videoUrl.isEmpty()) {
            return videoUrl;
        } else {
            List<String> urls = Utilities.getInstance().extractUrls(message);
            if (urls.size() > 0) {
                return urls.get(0);
            }
        }

        return "";
    }

    public boolean hasImage() {
        return !imageUrl.isEmpty();
    }

    //module internal
    boolean hasVideo() {
        if (videoUrl.isEmpty()) {
            List<String> urls = Utilities.getInstance().extractUrls(message);
            if (urls.size() > 0) {
                String url = urls.get(0);
                if (Utilities.getInstance().isYoutubeUrl(url)) {
                    return true;
                } else {
                    //check if its video
                    return Utilities.getInstance().isVideoFile(url);
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public boolean hasAskRating() {
        return askRating != 0;
    }

    public boolean hasChatSurvey() {
        return chatSurvey != 0;
    }

    public boolean isSurveyFlagged() {
        return (chatSurvey & (1 << 4)) == (1 << 4);
    }

    public boolean isPlaceholderFlag() {
        return isPlaceholder;
    }

    //module internal
    boolean isStateReady() {
        return state != null ? state.ready : false;
    }

    public boolean isPending() {
        return createdAt == 0;
    }

    //module internal
    boolean isClientVideoPlaceholder() {
        // Matches a client message still pending under the "(video)" text whose attachment state
        // is ready but which has no videoUrl yet.
        return source == MessageSource.Client &&
               createdAt == 0 &&
               message.equals("(video)") &&
               videoUrl.isEmpty() &&
               isStateReady();
    }

    boolean isVideoPlayable() {
        // Goes through getVideoUrl, so a YouTube link in the message text counts even when
        // videoUrl is empty.
        return Utilities.getInstance().isYoutubeUrl(getVideoUrl());
    }

    /**
     * Optional keys are omitted when empty or zero, matching the defaults in fromJsonString;
     * ratingScore, state, uploadProgress and the placeholder flag are not written.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sid", sid);
            jsonObject.put("message", message);
            jsonObject.put("sender", sender.getName());
            jsonObject.put("createdAt", createdAt);
            jsonObject.put("source", source.name());
            if (hasImage()) {
                jsonObject.put("image", imageUrl);
            }
            // hasVideo can be true from a URL in the message while videoUrl is empty, in which
            // case "video" is written as an empty string.
            if (hasVideo()) {
                jsonObject.put("video", videoUrl);
            }
            if (hasAskRating()) {
                jsonObject.put("askRating", askRating);
            }
            if (hasChatSurvey()) {
                jsonObject.put("chatSurvey", chatSurvey);
            }
        } catch (org.json.JSONException e) {
            Logger.error("Helpchatter", "toJsonString error:" + e.getMessage());
            Utilities.getInstance().logError("Message", "toJsonString error", e);
        }

        return jsonObject.toString();
    }
}
