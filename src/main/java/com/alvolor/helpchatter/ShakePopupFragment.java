/*
 * Shows a popup over the current activity with a screenshot of it, from which the user can send
 * the image into a conversation or close the popup. show captures the window's decor view through
 * MessageManager, keeps the bitmap in the static screenshot field and adds a new fragment over
 * android.R.id.content. The static isShowing, set in onCreate and cleared in onDetach, makes
 * further show calls return early while a popup is attached. Sending passes the screenshot to
 * MessageManager and opens the conversation before the popup removes itself.
 */
package com.alvolor.helpchatter;

import chat.support.core.log.Logger;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class ShakePopupFragment extends Fragment {
    /**
     * True from onCreate until onDetach; show does not set it itself.
     */
    public static boolean isShowing = false;
    public static Bitmap screenshot;
    /**
     * Set by show and cleared in onDetach; dismiss removes this instance when present.
     */
    private static ShakePopupFragment shakePopup;

    View.OnClickListener dismissListener = this::onDismissClicked;

    private static void onPopupClicked(View view) {
        //ignore clicks on popup view area
    }

    private void onDismissClicked(View view) {
        dismiss();
    }

    private void onSendClicked(View view) {
        MessageManager.getInstance().setShakePopupImage(screenshot);
        Helpchatter.openConversation();
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isShowing = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_helpchatter_shake_popup, container, false);

        View background = rootView.findViewById(R.id.view_background);
        View popup = rootView.findViewById(R.id.view_shake_popup);
        ImageView imageView = rootView.findViewById(R.id.image_view_shake_popup);
        Button sendButton = rootView.findViewById(R.id.button_send_image);
        Button cancelButton = rootView.findViewById(R.id.button_cancel);

        if (screenshot != null) {
            imageView.setImageBitmap(screenshot);
        }

        background.setOnClickListener(dismissListener);
        // Giving the popup its own listener keeps taps inside it from reaching the background,
        // whose listener dismisses.
        popup.setOnClickListener(view -> onPopupClicked(view));
        sendButton.setOnClickListener(view -> onSendClicked(view));
        cancelButton.setOnClickListener(dismissListener);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isShowing = false;
        shakePopup = null;
    }

    private void dismiss() {
        // Falls back to this when the static reference is already null.
        ShakePopupFragment shakePopup = ShakePopupFragment.shakePopup != null ? ShakePopupFragment.shakePopup : this;
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.remove(shakePopup);
        // Allows the removal even after the activity has saved its state, at the cost of that
        // state not recording it.
        transaction.commitAllowingStateLoss();
    }

    static public void show(Activity activity) {
        // Returns without capturing while a popup is already attached.
        if (isShowing) {
            return;
        }

        View rootView = activity.getWindow().getDecorView();
        int contentOrientation = activity.getResources().getConfiguration().orientation;
        screenshot = MessageManager.getInstance().captureView(activity, rootView, contentOrientation);

        // No popup is added when the capture fails, and isShowing stays false.
        if (screenshot == null) {
            Logger.warn("Helpchatter", "Helpchatter capture screen failed");
            return;
        }

        shakePopup = new ShakePopupFragment();
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Added over the content, so that the fragments already there stay.
        transaction.add(android.R.id.content, shakePopup, "hcShakePopup");
        transaction.commitAllowingStateLoss();
    }
}
