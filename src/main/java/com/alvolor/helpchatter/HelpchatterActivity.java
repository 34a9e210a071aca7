/*
 * Shows MessageManager's shared list through MessageListAdapter and turns the player's actions
 * into ServerApiHelper calls: sending text, images and videos, resending unsent messages and
 * paging in older ones. Server callbacks arrive on the main thread. loadOlderMessage's callback is
 * moved there with runOnUiThread. The static instance is set only once the chat has started and is
 * cleared in onDestroy.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The conversation screen: the stored messages, an input to write and send a message or attach an
 * image or a video, and the older messages on demand. Unsent messages are sent again whenever it comes to the
 * front, and a screenshot from the shake popup is sent when it opens.
 */
public class HelpchatterActivity extends Activity {
    /**
     * Passed to the picker and checked in onActivityResult, where results with any other request
     * code are ignored.
     */
    static final int PICK_IMAGE_REQUEST = 3101;
    private static final int OLDER_PAGE = 10;

    /**
     * Lets push and upload code reach the open screen; null when no screen is open.
     */
    private static HelpchatterActivity instance;

    MessageListAdapter adapter;
    private RecyclerView messageList;
    private EditText messageInput;

    public static HelpchatterActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened from a chat notification after the app was closed: the chat starts from its
        // kept settings, if any.
        if (!Helpchatter.getInstance().isInit() && !Helpchatter.initFromSettings(this)) {
            // With no kept settings there is no server to talk to, so the screen closes before the
            // instance or any view is set up.
            finish();
            return;
        }
        instance = this;
        setTitle(R.string.hc_conversation_title);
        setContentView(R.layout.activity_helpchatter);

        MessageManager manager = MessageManager.getInstance();
        messageList = findViewById(R.id.recycler_messages);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets manager.messages itself, so whatever MessageManager adds or changes
        // only shows after a notify call. That is why the callbacks below end in refreshAll or
        // refreshKeepingPlace.
        adapter = new MessageListAdapter(this, this, manager.messages);
        messageList.setAdapter(adapter);
        Utilities.getInstance().setTouchCallback(messageList, () -> Utilities.getInstance().hideKeyboard(this));

        messageInput = findViewById(R.id.edit_message);
        Button sendButton = findViewById(R.id.button_send);
        sendButton.setOnClickListener(v -> onSendClicked());
        Button attachButton = findViewById(R.id.button_attach);
        attachButton.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"}), PICK_IMAGE_REQUEST));
        Button olderButton = findViewById(R.id.button_older);
        olderButton.setOnClickListener(v -> onOlderClicked());
        scrollToEnd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MessageManager manager = MessageManager.getInstance();
        if (!manager.shakePopupImage.isEmpty()) {
            String screenshot = manager.shakePopupImage;
            // Cleared before sending, so a later onResume does not send the same screenshot a
            // second time.
            manager.shakePopupImage = "";
            send("(image)", screenshot);
        }
        // Runs on every return to the front. fetchMessages ends by sending unsent messages, then
        // onFetched refreshes the list.
        ServerApiHelper.getInstance().fetchMessages(this::onFetched);
    }

    /** A conversation that is still empty on both sides starts with the support's welcome. */
    private void onFetched() {
        MessageManager manager = MessageManager.getInstance();
        // Only when neither the list nor getOlderCount has any message are the support info and
        // welcome set and saved.
        if (manager.getCount() == 0 && manager.getOlderCount() == 0) {
            manager.setSupportInfo(getString(R.string.hc_support_welcome_message), "");
            manager.addSupportWelcome(this);
            manager.saveMessages();
        }
        refreshAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessageManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer screen may have set instance before this one is destroyed; clearing only this
        // screen's entry keeps the newer one reachable.
        if (instance == this) {
            instance = null;
        }
    }

    private void onSendClicked() {
        // Trimmed first, so input of only spaces counts as empty and resends the unsent messages
        // instead.
        String text = messageInput.getText().toString().trim();
        if (text.isEmpty()) {
            // Nothing new to send: the unsent messages, marked for resending, go again.
            ServerApiHelper.getInstance().sendUnsentMessages(this::refreshAll);
            return;
        }
        messageInput.setText("");
        Utilities.getInstance().hideKeyboard(this);
        send(text, "");
    }

    private void send(String text, String imageDataUri) {
        // The list refreshes twice: right away, to show the new message as unsent, and again when
        // sending ends, whether it succeeded or not.
        ServerApiHelper.getInstance().sendMessage(text, imageDataUri, this::refreshAll);
        refreshAll();
    }

    private void onOlderClicked() {
        // Older messages kept on the device come first; the server's history is asked for only
        // when getOlderCount is zero. Neither path scrolls, so the reader keeps their place.
        if (MessageManager.getInstance().getOlderCount() > 0) {
            MessageManager.getInstance().loadOlderMessage(OLDER_PAGE, () -> runOnUiThread(this::refreshKeepingPlace));
        } else {
            ServerApiHelper.getInstance().fetchHistory(OLDER_PAGE, this::refreshKeepingPlace);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request or a result without a URI is ignored.
        if (requestCode != PICK_IMAGE_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri picked = data.getData();
        String type = getContentResolver().getType(picked);
        // A null content type counts as an image, so such a file takes the image path.
        boolean video = type != null && type.startsWith("video/");
        Utilities.getInstance().checkMemoryAndWarn(this, fileSize(picked), () -> {
            if (video) {
                // A video goes as a client message with its attachment; its upload shows its progress.
                MessageManager.getInstance().addClientMessage(System.currentTimeMillis(), "(video)", "",
                        new MessageAttachment(true, picked));
                ServerApiHelper.getInstance().sendUnsentMessages(this::refreshAll);
                refreshAll();
                return;
            }
            String dataUri = MessageManager.getInstance().uriToBase64(picked, getContentResolver());
            // A "" from uriToBase64 is treated as a failed read and answered with the error
            // dialog.
            if (dataUri.isEmpty()) {
                Utilities.getInstance().showSystemErrorDialog(this);
            } else {
                send("(image)", dataUri);
            }
        }, null);
    }

    private long fileSize(Uri uri) {
        try (AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(uri, "r")) {
            // 0 when there is no descriptor or opening it fails.
            return descriptor == null ? 0 : descriptor.getLength();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Shows the message's new state, such as a survey score. */
    public void refreshMessage(ChatMessage message) {
        // indexOf compares with equals; a message not in the list is still saved, and only the
        // redraw is skipped.
        int position = MessageManager.getInstance().messages.indexOf(message);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
        MessageManager.getInstance().saveMessage(message);
    }

    void refreshAll() {
        adapter.notifyDataSetChanged();
        scrollToEnd();
    }

    private void refreshKeepingPlace() {
        adapter.notifyDataSetChanged();
    }

    private void scrollToEnd() {
        // Skips an empty list, where the last position would be -1.
        if (adapter.getItemCount() > 0) {
            messageList.scrollToPosition(adapter.getItemCount() - 1);
        }
    }
}
