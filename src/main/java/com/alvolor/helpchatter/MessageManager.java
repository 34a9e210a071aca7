/*
 * Keeps one shared copy of the chat history in memory and stores it in preferences. The visible
 * list mixes real messages with date placeholder entries, and entries trimmed from its front can
 * be brought back one at a time. A parallel list records what gets written under the hcMsg keys,
 * and a third tracks client messages not yet confirmed. load() rebuilds these lists from
 * preferences, incoming messages arrive through addMessage, saveDownloadedMessage and
 * insertMessage, and flush() writes everything back, with lastTimestamp deciding where new date
 * placeholders go. Image helpers convert between data URIs, bitmaps and base64 and capture a view
 * into a bitmap.
 */
package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.util.prefs.Prefs;
import chat.support.core.log.Logger;

public class MessageManager {
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static MessageManager instance;

    /**
     * Display order, oldest first, with placeholder entries mixed in; the last element is the
     * newest, which needsRating, isLastMessage and insertBeforeLast all depend on.
     */
    public List<ChatMessage> messages = new ArrayList<ChatMessage>();
    /**
     * Filled oldest-first by the trimming at the end of load; loadOlderMessage takes from the end,
     * so the newest hidden message comes back first.
     */
    public List<ChatMessage> olderMessages = new ArrayList<ChatMessage>();
    /**
     * Messages in the order they were stored; saveMessages writes only the last 100 of these, not
     * the visible list.
     */
    private List<ChatMessage> savedMessages = new ArrayList<ChatMessage>();
    /**
     * Client messages still awaiting confirmation, persisted under the hcMsgUnsent keys by
     * saveUnsent.
     */
    private List<ChatMessage> unsentMessages = new ArrayList<ChatMessage>();
    /**
     * Creation time of the most recently stored message; insertBeforeLast compares a new message's
     * day with it before it is updated. load resets it to 0.
     */
    private long lastTimestamp;
    private String supportId = "";
    private String supportName = "";
    /**
     * Data URI text set by setShakePopupImage; keeps its previous value if encoding fails.
     */
    String shakePopupImage = "";

    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }

        return instance;
    }

    /**
     * Clears all four lists first so a repeated call does not duplicate entries.
     */
    public void load() {
        messages.clear();
        olderMessages.clear();
        savedMessages.clear();
        unsentMessages.clear();
        lastTimestamp = 0;

        // Version 0 reads the hcMsg slots but keeps only pending ones, treating them as unsent.
        // Version 1 is the layout saveMessages writes, since it stamps hcMsgVer with 1. Any other
        // value loads nothing.
        int recordVer = Prefs.getInt("hcMsgVer");

        if (recordVer == 0) {
            int oldMsgCount = Prefs.getInt("hcMsgCount");
            for (int i = 0; i < oldMsgCount; i++) {
                String jsonString = Prefs.getString("hcMsg" + i);
                // A missing or empty slot is logged and skipped, so one bad slot does not lose the
                // rest of the history.
                if(jsonString == null || jsonString.isEmpty()) {
                    String logMessage = "oldMsgCount=" + oldMsgCount + ",i=" + i + ",jsonString=" + jsonString + ",recordVer=" + recordVer;
                    Logger.error("Helpchatter", "loadMessages PREFERENCES_SAVE: " + logMessage);
                    Utilities.getInstance().logInfo("MessageManager.loadMessages PREFERENCES_SAVE", logMessage);
                    continue;
                }
                ChatMessage theMsg = ChatMessage.fromJsonString(jsonString);
                if (theMsg != null) {
                    // The slot index is kept in the rating score field; saveMessage reads it back
                    // to rewrite exactly this hcMsg slot.
                    theMsg.setRatingScore(i);
                    if (theMsg.isPending()) {
                        messages.add(theMsg);
                        unsentMessages.add(theMsg);
                    }
                }
            }
        } else if (recordVer == 1) {
            int oldMsgCount = Prefs.getInt("hcMsgCount");
            for (int i = 0; i < oldMsgCount; i++) {
                String jsonString = Prefs.getString("hcMsg" + i);
                if(jsonString == null || jsonString.isEmpty()) {
                    String logMessage = "oldMsgCount=" + oldMsgCount + ",jsonString=" + jsonString + ",recordVer=" + recordVer;
                    Logger.error("Helpchatter", "loadMessages PREFERENCES_SAVE: " + logMessage);
                    Utilities.getInstance().logInfo("MessageManager.loadMessages PREFERENCES_SAVE", logMessage);
                    continue;
                }
                ChatMessage theMsg = ChatMessage.fromJsonString(jsonString);
                if (theMsg != null) {
                    theMsg.setRatingScore(i);
                    messages.add(theMsg);
                    // Runs after the add, while lastTimestamp still holds the previous message's
                    // time, so a date placeholder is inserted just before this message when the
                    // day changes.
                    insertBeforeLast(theMsg);
                    savedMessages.add(theMsg);
                    lastTimestamp = theMsg.getCreatedAt();
                }
            }

            int oldMsgUnsentCount = Prefs.getInt("hcMsgUnsentCount");
            for (int i = 0; i < oldMsgUnsentCount; i++) {
                // Unsent entries are appended after the saved ones, so pending messages sit at the
                // end of the visible list.
                String jsonString = Prefs.getString("hcMsgUnsent" + i);
                if(jsonString == null || jsonString.isEmpty()) {
                    String logMessage = "oldMsgCount=" + oldMsgUnsentCount + ",jsonString=" + jsonString;
                    Logger.error("Helpchatter", "loadMessages PREFERENCES_UNSENT: " + logMessage);
                    Utilities.getInstance().logInfo("MessageManager.loadMessages PREFERENCES_UNSENT", logMessage);
                    continue;
                }
                ChatMessage theMsg = ChatMessage.fromJsonString(jsonString);
                if (theMsg != null) {
                    messages.add(theMsg);
                    unsentMessages.add(theMsg);
                }
            }
        }

        // keep at most 10 messages visible, the rest can be loaded on demand
        while (messages.size() > 10) {
            // A placeholder at the front is dropped rather than kept, because prependMessage
            // creates a fresh one when a message comes back. The loop stops at the first pending
            // message, so more than 10 entries can stay visible. For example, with 14 entries of
            // which none are pending, the first 4 are removed and the non-placeholders among them
            // go to olderMessages.
            ChatMessage chatMessage = messages.get(0);
            if (!chatMessage.isPending()) {
                if (!chatMessage.isPlaceholderFlag()) {
                    olderMessages.add(chatMessage);
                }

                messages.remove(0);
            } else {
                break;
            }
        }
    }

    /**
     * The pending rating is sent first so the survey flag is already set on the last message
     * before the messages are serialized.
     */
    public void flush() {
        sendPendingRating();
        saveMessages();
        saveUnsent();
    }

    private void saveUnsent() {
        // Walks backwards so that removing by index does not skip the following element; video
        // placeholders are dropped from both the unsent and visible lists and are never persisted.
        for (int i = unsentMessages.size() - 1; i >= 0; i--) {
            ChatMessage chatMessage = unsentMessages.get(i);
            if (chatMessage.isClientVideoPlaceholder()) {
                unsentMessages.remove(i);
                messages.remove(chatMessage);
            }
        }

        int saved = 0;
        // The counter keeps the written keys contiguous from hcMsgUnsent0, whatever the list
        // index.
        for (int i = 0; i < unsentMessages.size(); i++) {
            ChatMessage chatMessage = unsentMessages.get(i);
            if (!chatMessage.isClientVideoPlaceholder()) {
                String jsonString = chatMessage.toJsonString();
                Prefs.putString("hcMsgUnsent" + saved, jsonString);
                saved++;
            }
        }

        // Higher-numbered keys left over from an earlier, longer save are not deleted, but load
        // reads only up to this count.
        Prefs.putInt("hcMsgUnsentCount", saved);
        Prefs.apply();
    }

    public void saveMessages() {
        // The version stamp is written even when there is nothing to save.
        Prefs.putInt("hcMsgVer", 1);
        Prefs.apply();

        int size = savedMessages.size();
        // With no saved messages, the stored count and slots from earlier saves are left
        // untouched.
        if (size > 0) {
            int start = 0;

            // only the last 100 messages are stored
            if (size > 100) {
                // For example, 130 saved messages give start 30 and size 100, so elements 30 to
                // 129 are written to slots hcMsg0 to hcMsg99.
                start = size - 100;
                size = 100;
            }

            Prefs.putInt("hcMsgCount", size);
            for (int i = 0; i < size; i++) {
                ChatMessage theMsg = savedMessages.get(start + i);
                String jsonString = theMsg.toJsonString();
                Prefs.putString("hcMsg" + i, jsonString);
            }

            Prefs.apply();
        }
    }

    /**
     * Returns the oldest unsent message in insertion order, or null when none is waiting.
     */
    public ChatMessage getFirstUnsent() {
        if (unsentMessages.size() > 0) {
            return unsentMessages.get(0);
        }
        return null;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public int getCount() {
        return messages.size();
    }

    public ChatMessage addClientMessage(long sid, String messageText, String imageUrl, MessageAttachment attachment) {
        // Created with a timestamp of 0 and the client source. The survey on the previous last
        // message is sent before this message becomes the last entry. It goes only to the unsent
        // list until resendMessage or updateMessage moves it to the saved list.
        ChatMessage chatMessage = new ChatMessage(sid, messageText, new MessageSender(Helpchatter.getInstance().getUsername()), 0, ChatMessage.MessageSource.Client, imageUrl, attachment, 0, 0);
        sendPendingRating();
        messages.add(chatMessage);
        unsentMessages.add(chatMessage);
        return chatMessage;
    }

    /**
     * Applies the confirmed timestamp, moves the message to the end of the visible list and from
     * the unsent list to the saved list. The remove then add is what moves it to the end.
     */
    public void resendMessage(ChatMessage chatMessage, long timestamp) {
        chatMessage.setCreatedAt(timestamp);

        unsentMessages.remove(chatMessage);

        messages.remove(chatMessage);
        messages.add(chatMessage);

        // The message is now last, so any placeholder for a new day lands just before it.
        insertBeforeLast(chatMessage);
        savedMessages.add(chatMessage);

        lastTimestamp = chatMessage.getCreatedAt();
    }

    /**
     * Like resendMessage, but the message keeps its place in the visible list. videoUrl must not
     * be null, because isEmpty is called on it. An empty videoUrl leaves the video and state
     * unchanged.
     */
    public void updateMessage(ChatMessage chatMessage, long timestamp, String videoUrl) {
        chatMessage.setCreatedAt(timestamp);

        if (!videoUrl.isEmpty()) {
            chatMessage.setVideoUrl(videoUrl);
            chatMessage.clearState();
        }

        unsentMessages.remove(chatMessage);

        insertBeforeLast(chatMessage);
        savedMessages.add(chatMessage);

        lastTimestamp = chatMessage.getCreatedAt();
    }

    public int getOlderCount() {
        return olderMessages.size();
    }

    public void setSupportInfo(String supportId, String supportName) {
        this.supportId = supportId;
        this.supportName = supportName;
    }

    public void addSupportWelcome(Context context) {

        // Does nothing without a support id. A fallback name read from resources is stored in the
        // field, so later calls reuse it.
        if (!supportId.isEmpty()) {
            if (supportName.isEmpty()) {
                supportName = context.getResources().getString(R.string.hc_message_list_customer_support_name);
            }
            ChatMessage chatMessage = ChatMessage.create(supportId, supportName, ChatMessage.MessageSource.Server);
            messages.add(chatMessage);

            insertBeforeLast(chatMessage);

            savedMessages.add(chatMessage);

            lastTimestamp = chatMessage.getCreatedAt();
        }

    }

    public void setSupportId(String supportId) {
        this.supportId = supportId;
    }

    public void insertMessage(JSONObject jsonObject, DownloadCallback callback) {
        try {
            // Builds the message from server JSON, where optional fields default to an empty
            // string or 0. The source number indexes the enum values directly, so an out-of-range
            // number throws an exception that this catch does not handle.
            long timestamp = jsonObject.getLong("timestamp");
            ChatMessage chatMessage = new ChatMessage(
                    jsonObject.getLong("sid"),
                    jsonObject.getString("message"),
                    new MessageSender(jsonObject.getString("sender")),
                    timestamp,
                    ChatMessage.MessageSource.values()[jsonObject.getInt("source")],
                    jsonObject.has("image") ? jsonObject.getString("image") : "",
                    jsonObject.has("video") ? jsonObject.getString("video") : "",
                    jsonObject.has("askRating") ? jsonObject.getInt("askRating") : 0,
                    jsonObject.has("chatSurvey") ? jsonObject.getInt("chatSurvey") : 0
            );
            // Put at the front of the visible list only; it is not added to the saved list and
            // lastTimestamp stays unchanged, so this message is not persisted.
            prependMessage(chatMessage);

            chatMessage.downloadImage(callback);
        } catch (JSONException ex) {
            Logger.error("Helpchatter", "insertMessage error: " + ex);
            Utilities.getInstance().logError("MessageManager", "insertMessage error", ex);

            // On a JSON error the callback is still completed here, because downloadImage never
            // runs.
            callback.onComplete();
        }
    }

    public void addMessage(JSONObject jsonObject, DownloadCallback callback) {
        try {
            long timestamp = jsonObject.getLong("timestamp");
            ChatMessage chatMessage = new ChatMessage(
                    jsonObject.getLong("sid"),
                    jsonObject.getString("message"),
                    new MessageSender(jsonObject.getString("sender")),
                    timestamp,
                    ChatMessage.MessageSource.values()[jsonObject.getInt("source")],
                    jsonObject.has("image") ? jsonObject.getString("image") : "",
                    jsonObject.has("video") ? jsonObject.getString("video") : "",
                    jsonObject.has("askRating") ? jsonObject.getInt("askRating") : 0,
                    jsonObject.has("chatSurvey") ? jsonObject.getInt("chatSurvey") : 0
            );
            // Appends to the end without the duplicate check that saveDownloadedMessage does.
            sendPendingRating();
            messages.add(chatMessage);

            insertBeforeLast(chatMessage);

            savedMessages.add(chatMessage);

            lastTimestamp = chatMessage.getCreatedAt();

            chatMessage.downloadImage(callback);
        } catch (JSONException ex) {
            Logger.error("Helpchatter", "addMessage error: " + ex);
            Utilities.getInstance().logError("MessageManager", "addMessage error", ex);

            callback.onComplete();
        }
    }

    public void saveDownloadedMessage(JSONObject jsonObject, DownloadCallback callback) {
        try {
            long sid = jsonObject.getLong("sid");
            long timestamp = jsonObject.getLong("timestamp");
            boolean alreadyStored = isAlreadyStored(sid, timestamp);
            // Runs whether or not the message is a duplicate, so a server copy with the same sid
            // clears the matching local unsent entry.
            removeUnsent(sid);
            if (alreadyStored) // to save lastTimestamp
            {
                // A duplicate only advances lastTimestamp and completes the callback without
                // adding anything.
                lastTimestamp = timestamp;
                callback.onComplete();
                return;
            }

            ChatMessage chatMessage = new ChatMessage(
                    sid,
                    jsonObject.getString("message"),
                    new MessageSender(jsonObject.getString("sender")),
                    timestamp,
                    ChatMessage.MessageSource.values()[jsonObject.getInt("source")],
                    jsonObject.has("image") ? jsonObject.getString("image") : "",
                    jsonObject.has("video") ? jsonObject.getString("video") : "",
                    jsonObject.has("askRating") ? jsonObject.getInt("askRating") : 0,
                    jsonObject.has("chatSurvey") ? jsonObject.getInt("chatSurvey") : 0
            );
            sendPendingRating();
            messages.add(chatMessage);
            insertBeforeLast(chatMessage);

            savedMessages.add(chatMessage);

            lastTimestamp = chatMessage.getCreatedAt();

            chatMessage.downloadImage(callback);
        } catch (JSONException ex) {
            Logger.error("Helpchatter", "onDownloadMessage error: " + ex);
            Utilities.getInstance().logError("MessageManager", "onDownloadMessage error", ex);

            callback.onComplete();
        }
    }

    private boolean isAlreadyStored(long sid, long createdAt)
    {
        // Scans from newest to oldest and skips placeholders. It returns true only on an exact sid
        // and timestamp match, and returns false as soon as it meets a stored entry whose sid and
        // timestamp are both greater than the incoming ones.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage chatMessage = messages.get(i);
            if (!chatMessage.isPlaceholderFlag()) {
                long storedSid = chatMessage.getSid();
                long storedCreatedAt = chatMessage.getCreatedAt();
                if (sid < storedSid && createdAt < storedCreatedAt) {
                    return false;
                }
                if (sid == storedSid && createdAt == storedCreatedAt) {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeUnsent(long sid) {
        // Removes only the first match, and only from the unsent list; the message stays in the
        // visible list.
        for (int i = 0; i < unsentMessages.size(); i++) {
            ChatMessage chatMessage = unsentMessages.get(i);
            long msgSid = chatMessage.getSid();
            if (sid == msgSid) {
                unsentMessages.remove(i);
                return;
            }
        }
    }

    // adds a date placeholder before the last message when a new day starts
    private void insertBeforeLast(ChatMessage chatMessage) {
        // Callers add the message first, so the list has at least one entry and the insert index
        // size-1 is valid; on an empty list that index would be -1. A pending message is checked
        // against the current time instead of its own timestamp.
        int count = messages.size();
        long checkTimestamp = chatMessage.getCreatedAt();
        long now = System.currentTimeMillis();
        if (chatMessage.isPending()) {
            checkTimestamp = now;
        }

        if (count == 0 || !Utilities.getInstance().isSameDay(checkTimestamp, lastTimestamp)) {
            messages.add(messages.size() - 1, ChatMessage.createPlaceholder(checkTimestamp));
        }
    }

    public void prependMessage(ChatMessage chatMessage) {
        // Always puts a placeholder and the message at the front, then drops the following
        // placeholder if it is for the same day. For example, [P(day2), m] with m0 from day 2
        // becomes [P, m0, P, m] and then [P, m0, m].
        long createdAt = chatMessage.getCreatedAt();
        messages.add(0, ChatMessage.createPlaceholder(createdAt));
        messages.add(1, chatMessage);

        ChatMessage nextChatMessage = messages.size() > 2 ? messages.get(2) : null;
        if (nextChatMessage != null && nextChatMessage.isPlaceholderFlag()) {
            long nextCreatedAt = nextChatMessage.getCreatedAt();
            if (Utilities.getInstance().isSameDay(createdAt, nextCreatedAt)) {
                messages.remove(2);
            }
        }
    }

    public void loadOlderMessage(int count, DownloadCallback callback) {
        // Takes the newest hidden message, shows it, and only after its image download completes
        // moves on to the next one through loadOlder with count-1. The callback therefore fires
        // once, after count messages or when nothing is left. A count of 0 or less still loads one
        // message.
        int numOlder = olderMessages.size();
        if (numOlder == 0) {
            callback.onComplete();
            return;
        }
        ChatMessage chatMessage = olderMessages.get(numOlder - 1);
        olderMessages.remove(chatMessage);

        prependMessage(chatMessage);

        chatMessage.downloadImage(() -> loadOlder(count - 1, callback));
    }

    private void loadOlder(int count, DownloadCallback callback) {
        if (count > 0) {
            loadOlderMessage(count, callback);
        } else {
            callback.onComplete();
        }
    }

    public void saveMessage(ChatMessage chatMessage) {
        // The rating score holds the slot index that load assigned; it is set to -1 after writing,
        // so the slot is rewritten once, and -1 means there is nothing to write.
        int atIndex = chatMessage.getRatingScore();
        if (atIndex != -1) {
            chatMessage.setRatingScore(-1);
            String jsonString = chatMessage.toJsonString();
            Prefs.putString("hcMsg" + atIndex, jsonString);
            Prefs.apply();
        }
    }

    // rating
    public boolean needsRating() {
        // Checks only the last visible entry: a survey is needed when it carries one that has not
        // been flagged yet.
        boolean bNeed = false;

        int count = messages.size();
        if (count > 0) {
            ChatMessage chatMessage = messages.get(messages.size() - 1);
            if (chatMessage.hasChatSurvey() && !chatMessage.isSurveyFlagged()) {
                bNeed = true;
            }
        }

        return bNeed;
    }

    public boolean isLastMessage(ChatMessage chatMessage) {
        boolean bLast = false;

        int count = messages.size();
        if (count > 0) {
            // Compares by identity, not by content.
            if (chatMessage == messages.get(messages.size() - 1)) {
                bLast = true;
            }
        }

        return bLast;
    }

    public void sendPendingRating() {
        if (needsRating()) {
            // The flag is set before the request, so the same survey is not reported twice. The
            // request carries no callback.
            ChatMessage chatMessage = messages.get(messages.size() - 1);
            chatMessage.setSurveyFlag();
            ServerApiHelper.getInstance().ratingConversation(chatMessage.getChatSurvey(), chatMessage.getCreatedAt(), null);
        }
    }

    private void loadThumbnail(Context context, ChatMessage chatMessage, ImageButton thumbButton) // from callback
    {
        setThumbnail(context, chatMessage, thumbButton);
    }

    public void setThumbnail(Context context, ChatMessage chatMessage, ImageButton thumbButton) {
        // Cached bitmaps are keyed by the message sid. On a miss the data URI is decoded and
        // scaled to 220dp wide, keeping the aspect ratio, whether that enlarges or shrinks it. At
        // density 2, an 800x600 image becomes 440x330.
        String key = String.valueOf(chatMessage.getSid());
        Bitmap bitmap = BitmapCache.getInstance().get(key);

        if (bitmap != null) {
            thumbButton.setImageBitmap(bitmap);
        } else {
            try {
                bitmap = decodeDataUri(chatMessage.getImageUrl());

                int maxWidth = dpToPx(context, 220);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                height = (int) Math.floor(height * ((double) maxWidth / width));
                width = maxWidth;

                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                thumbButton.setImageBitmap(bitmap);
                BitmapCache.getInstance().put(key, bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
                String strUrl = chatMessage.getImageUrl();
                if (URLUtil.isValidUrl(strUrl)) {
                    chatMessage.downloadImage(() -> {
                        loadThumbnail(context, chatMessage, thumbButton);
                    });
                }
            }
        }
    }

    public Bitmap decodeDataUri(String strDataUri) {
        // Decodes everything after the first comma; with no comma, indexOf gives -1 and the whole
        // string is decoded. BitmapFactory returns null when the bytes are not an image.
        int index = strDataUri.indexOf(",");
        byte[] bytes = Base64.decode(strDataUri.substring(index + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public byte[] dataUriToPngBytes(String strDataUri) {
        // Re-encodes the decoded image as PNG and recycles the temporary bitmap once its bytes are
        // taken.
        Bitmap bitmap = decodeDataUri(strDataUri);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();

        bitmap.recycle();

        return bytes;
    }

    Bitmap captureView(Context context, View view, int orientation) {
        // Lays the view out again at its current size, with width and height swapped when they do
        // not match the requested orientation. For example, a 1920x1080 view with portrait
        // requested is measured as 1080x1920. Measure uses the current size while layout uses the
        // earlier measured size, and both pairs are swapped together.
        int left = (int) view.getX();
        int top = (int) view.getY();
        int width = view.getWidth();
        int height = view.getHeight();
        int newWidth = view.getMeasuredWidth();
        int newHeight = view.getMeasuredHeight();

        // swap dimensions when they don't match the requested orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT && width > height || orientation == Configuration.ORIENTATION_LANDSCAPE && height > width) {
            int t = height;
            height = width;
            width = t;

            t = newHeight;
            newHeight = newWidth;
            newWidth = t;
        }

        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(left, top, newWidth + left, newHeight + top);

        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap orgCaptured = view.getDrawingCache();
        Bitmap captured = null;

        // getDrawingCache can return null, and then this method returns null.
        if (orgCaptured != null) {
            captured = Bitmap.createBitmap(orgCaptured);
        }

        // The drawing cache is turned off again after the result is taken.
        view.setDrawingCacheEnabled(false);

        return captured;
    }

    public String uriToBase64(Uri theUri, ContentResolver contentResolver)
    {
        // A null URI or any failure gives an empty string.
        if (theUri == null) {
            return "";
        }
        String strDataType = "data:image/png;base64,";
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

        String strUriCheck = theUri.toString();
        if (strUriCheck.contains(".")) {
            int index = strUriCheck.lastIndexOf(".");
            String ext = strUriCheck.substring(index + 1);
            if (ext.equals("jpg") || ext.equals("jpeg")) {
                format = Bitmap.CompressFormat.JPEG;
                strDataType = "data:image/jpeg;base64,";
            } else if (ext.equals("gif"))
            {
                strDataType = "data:image/gif;base64,";
            }
        }

        // The stream is closed automatically. A null decode result fails inside scaleBitmapToWidth
        // and ends in the catch, which returns "".
        try (InputStream inputStream = contentResolver.openInputStream(theUri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            bitmap = scaleBitmapToWidth(bitmap, 500);

            return bitmapToBase64(bitmap, format, strDataType);
        } catch (Exception ex) {
            Logger.error("Helpchatter", "UriToBase64 error:" + ex.getMessage());
            Utilities.getInstance().logError("MessageManager", "UriToBase64 error", ex);
            return "";
        }
    }

    String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat compressFormat, String strDataType) {
        try {
            ByteArrayOutputStream theOutputStream = new ByteArrayOutputStream();
            // PNG ignores the quality value; Base64.DEFAULT wraps the output across several lines.
            bitmap.compress(compressFormat, 100, theOutputStream);
            byte[] byteArray = theOutputStream.toByteArray();

            return strDataType + Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception ex) {
            Logger.error("Helpchatter", "bitmapToBase64 error:" + ex.getMessage());
            Utilities.getInstance().logError("MessageManager", "bitmapToBase64", ex);
            return "";
        }
    }

    void setShakePopupImage(Bitmap bitmap) {
        // Same encoding as bitmapToBase64 with PNG, after limiting the width to 500 pixels.
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        String strDataType = "data:image/png;base64,";
        try {
            bitmap = scaleBitmapToWidth(bitmap, 500);
            ByteArrayOutputStream theOutputStream = new ByteArrayOutputStream();
            bitmap.compress(format, 100, theOutputStream);
            byte[] byteArray = theOutputStream.toByteArray();

            shakePopupImage = strDataType + Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception ex) {
            Logger.error("Helpchatter", "setShakePopupMessage error:" + ex.getMessage());
            Utilities.getInstance().logError("MessageManager", "setShakePopupMessage error", ex);
        }
    }

    private Bitmap scaleBitmapToWidth(Bitmap bitmap, int maxWidth) {
        // Only shrinks, keeping the aspect ratio: 1000x750 with a limit of 500 becomes 500x375,
        // and narrower bitmaps are returned unchanged.
        int width = bitmap.getWidth();

        if (width > maxWidth) {
            int height = bitmap.getHeight();

            height = (int) Math.floor(height * ((double) maxWidth / width));
            width = maxWidth;

            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    private int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel; at density 2.75, 220dp gives 605.
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
